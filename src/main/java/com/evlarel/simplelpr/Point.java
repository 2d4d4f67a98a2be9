package com.evlarel.simplelpr;

/**
 * A point in image coordinates, such as a {@linkplain Candidate#getPlateRegionVertices() plate region vertex}.
 */
public final class Point
{
	private final int x;
	private final int y;

	/**
	 * The constructor is package-private, so only code in this package creates points.
	 */
	Point( int x, int y )
	{
		this.x = x;
		this.y = y;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	/** Returns {@code (x, y)}. */
	@Override
	public String toString()
	{
		return "(" + x + ", " + y + ")";
	}
}
