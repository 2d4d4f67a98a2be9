package com.evlarel.simplelpr;

/**
 * An axis-aligned rectangle in image coordinates, as reported for {@link Candidate}, {@link CountryMatch}
 * and {@link Element} bounding boxes, and as passed for a region of interest.
 */
public final class Rect
{
	private final int left;
	private final int top;
	private final int width;
	private final int height;

	/**
	 * The constructor is public, unlike Point's, so callers can build a region of interest
	 * themselves.
	 */
	public Rect( int left, int top, int width, int height )
	{
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	/** The x coordinate of the left edge. */
	public int getLeft()
	{
		return left;
	}

	/** The y coordinate of the top edge. */
	public int getTop()
	{
		return top;
	}

	/**
	 * The right edge is getLeft() + getWidth(), for example 10 + 120 = 130 for [10, 20, 120x30].
	 */
	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	/** Returns {@code [left, top, width x height]}, e.g. {@code [10, 20, 120x30]}. */
	@Override
	public String toString()
	{
		return "[" + left + ", " + top + ", " + width + "x" + height + "]";
	}
}
