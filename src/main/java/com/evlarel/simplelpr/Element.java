package com.evlarel.simplelpr;

/**
 * A single detected element (character) of an OCR reading, nested inside a {@link CountryMatch}'s elements.
 */
public final class Element
{
	private final char glyph;
	private final float confidence;
	private final Rect boundingBox;

	Element( char glyph, float confidence, Rect boundingBox )
	{
		this.glyph = glyph;
		this.confidence = confidence;
		this.boundingBox = boundingBox;
	}

	/** The recognized character. */
	public char getGlyph()
	{
		return glyph;
	}

	/** Detection confidence. */
	public float getConfidence()
	{
		return confidence;
	}

	/** The element's bounding box. */
	public Rect getBoundingBox()
	{
		return boundingBox;
	}

	/** Returns {@code 'A' (90.725) <rectangle>}. */
	@Override
	public String toString()
	{
		// Formats the confidence to three decimals; 90.7254 prints as 90.725.
		return "'" + glyph + "' (" + String.format( "%.3f", confidence ) + ") " + boundingBox;
	}
}
