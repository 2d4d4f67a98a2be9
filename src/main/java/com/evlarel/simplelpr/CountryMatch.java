package com.evlarel.simplelpr;

import java.util.List;

/**
 * An OCR matching result against a specific country plate format, carried by a {@link Candidate}.
 *
 * <p>A match reports both the {@link #getCountry() country name} and the
 * {@link #getCountryISO() ISO code} of the matched country plate format.
 */
public final class CountryMatch
{
	private final String text;
	private final String country;
	private final String countryISO;
	private final float confidence;
	private final Rect boundingBox;
	private final List<Element> elements;

	CountryMatch( String text, String country, String countryISO, float confidence,
						 Rect boundingBox, List<Element> elements )
	{
		this.text = text;
		this.country = country;
		this.countryISO = countryISO;
		this.confidence = confidence;
		this.boundingBox = boundingBox;
		// The elements list is stored by reference and handed out as is by getElements.
		this.elements = elements;
	}

	/** The plate text. */
	public String getText()
	{
		return text;
	}

	/** The matched country plate format's country name. */
	public String getCountry()
	{
		return country;
	}

	/** The ISO code of the matched country plate format's country. */
	public String getCountryISO()
	{
		return countryISO;
	}

	/** Detection confidence of the match. */
	public float getConfidence()
	{
		return confidence;
	}

	/** The bounding box of the text. */
	public Rect getBoundingBox()
	{
		return boundingBox;
	}

	/** The detected elements making up the text, in order. */
	public List<Element> getElements()
	{
		return elements;
	}

	/** Returns {@code text [ISO] (confidence)}, e.g. {@code ABC-1234 [DE] (82.500)}. */
	@Override
	public String toString()
	{
		// Confidence is formatted to three decimals, so 82.5 prints as 82.500.
		return text + " [" + countryISO + "] (" + String.format( "%.3f", confidence ) + ")";
	}
}
