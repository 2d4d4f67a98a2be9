package com.evlarel.simplelpr;

/**
 * Video frame buffer formats supported by {@link VideoFrame} and
 * {@link Processor#analyzeVideoFrame(VideoFrame, Rect)}.
 */
public enum FrameFormat
{
	/** 8-bit single channel frame buffer. */
	GRAY8( 0 ),
	/** BGR 24-bit, 3 channels of 8 bits each, 1 byte per channel. */
	BGR24( 1 );

	/**
	 * The native integer code passed to and read from the engine; it must match the engine's
	 * numbering.
	 */
	private final int nativeValue;

	FrameFormat( int nativeValue )
	{
		this.nativeValue = nativeValue;
	}

	int toNative()
	{
		return nativeValue;
	}

	static FrameFormat fromNative( int value )
	{
		// Any value other than BGR24's maps to GRAY8, so unknown native formats fall back silently
		// to grayscale.
		return value == BGR24.nativeValue ? BGR24 : GRAY8;
	}
}
