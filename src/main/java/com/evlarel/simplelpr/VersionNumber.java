package com.evlarel.simplelpr;

/**
 * Version number of the native library, as returned by {@link SimpleLPR#getVersionNumber()}: four parts,
 * most significant first.
 */
public final class VersionNumber
{
	private final int a;
	private final int b;
	private final int c;
	private final int d;

	/**
	 * The constructor is package-private, so only this package builds version numbers, taking the
	 * four parts most significant first.
	 */
	VersionNumber( int a, int b, int c, int d )
	{
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
	}

	/** The major part. */
	public int getA()
	{
		return a;
	}

	/** The minor part. */
	public int getB()
	{
		return b;
	}

	public int getC()
	{
		return c;
	}

	public int getD()
	{
		return d;
	}

	/** Returns {@code A.B.C.D}, e.g. {@code 3.0.0.0}. */
	@Override
	public String toString()
	{
		return a + "." + b + "." + c + "." + d;
	}
}
