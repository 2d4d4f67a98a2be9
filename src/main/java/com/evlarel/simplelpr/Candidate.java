package com.evlarel.simplelpr;

import java.util.List;

/**
 * A plate candidate detected in an image, as returned by {@link Processor#analyzeFile(java.nio.file.Path)}
 * and the rest of the {@link Processor} analysis methods.
 *
 * <p>Each candidate carries where the plate appears in the image and one or more possible OCR
 * {@linkplain #getMatches() readings}.
 *
 * <p>Instances are immutable snapshots of the engine result, so unlike {@link VideoFrame} this is a plain
 * value class, not an {@link AutoCloseable} handle wrapper.
 */
public final class Candidate
{
	/**
	 * Mirrors the engine's polarity flag; false means light characters on a dark background.
	 */
	private final boolean brightBackground;
	private final Rect boundingBox;
	private final float plateRegionDetectionConfidence;
	private final List<Point> plateRegionVertices;
	private final List<CountryMatch> matches;

	/**
	 * Package-private so that only the snapshot code builds candidates from engine results.
	 */
	Candidate( boolean brightBackground, Rect boundingBox, float plateRegionDetectionConfidence,
					  List<Point> plateRegionVertices, List<CountryMatch> matches )
	{
		this.brightBackground = brightBackground;
		this.boundingBox = boundingBox;
		this.plateRegionDetectionConfidence = plateRegionDetectionConfidence;
		// The list is stored as given, not copied; immutability holds only as far as the caller
		// never keeps and mutates it.
		this.plateRegionVertices = plateRegionVertices;
		this.matches = matches;
	}

	/** True if the plate in the image appears as dark characters on a light background. */
	public boolean isBrightBackground()
	{
		return brightBackground;
	}

	/** The bounding box of the candidate in the analyzed image. */
	public Rect getBoundingBox()
	{
		return boundingBox;
	}

	/** Confidence level of the plate region detection. */
	public float getPlateRegionDetectionConfidence()
	{
		return plateRegionDetectionConfidence;
	}

	/** The plate region's vertices in the analyzed image. */
	public List<Point> getPlateRegionVertices()
	{
		return plateRegionVertices;
	}

	/** The OCR matches for the candidate. */
	public List<CountryMatch> getMatches()
	{
		return matches;
	}

	/** Returns {@code Candidate <boundingBox>, N match(es)}. */
	@Override
	public String toString()
	{
		// toString relies on matches being non-null; a candidate built with a null list would
		// throw here.
		return "Candidate " + boundingBox + ", " + matches.size() + " match(es)";
	}
}
