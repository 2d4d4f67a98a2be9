package com.evlarel.simplelpr;

/**
 * Setup parameters of a {@link PlateCandidateTracker}.
 */
public final class PlateCandidateTrackerSetupParams
{
	/**
	 * The defaults are 3 s trigger window, 3.5 s idle limit, 3 frames, and a 256 by 128 thumbnail;
	 * the idle limit exceeds the window by half a second.
	 */
	private float triggerWindowInSec = 3.0f;
	private float maxIdleTimeInSec = 3.5f;
	private int minTriggerFrameCount = 3;
	private int thumbnailWidth = 256;
	private int thumbnailHeight = 128;

	public float getTriggerWindowInSec()
	{
		return triggerWindowInSec;
	}

	/** Time window, in seconds, in which tracked objects trigger. */
	public PlateCandidateTrackerSetupParams setTriggerWindowInSec( float value )
	{
		this.triggerWindowInSec = value;
		return this;
	}

	public float getMaxIdleTimeInSec()
	{
		return maxIdleTimeInSec;
	}

	/** Maximum idle time, in seconds, of a tracked object. */
	public PlateCandidateTrackerSetupParams setMaxIdleTimeInSec( float value )
	{
		this.maxIdleTimeInSec = value;
		return this;
	}

	public int getMinTriggerFrameCount()
	{
		return minTriggerFrameCount;
	}

	/** Minimum count of frames in which a tracked object must appear to trigger. */
	public PlateCandidateTrackerSetupParams setMinTriggerFrameCount( int value )
	{
		// No range check is made here; the value goes to the engine as is.
		this.minTriggerFrameCount = value;
		return this;
	}

	public int getThumbnailWidth()
	{
		return thumbnailWidth;
	}

	/** Representative frame thumbnails' width. */
	public PlateCandidateTrackerSetupParams setThumbnailWidth( int value )
	{
		this.thumbnailWidth = value;
		return this;
	}

	public int getThumbnailHeight()
	{
		return thumbnailHeight;
	}

	/** Representative frame thumbnails' height. */
	public PlateCandidateTrackerSetupParams setThumbnailHeight( int value )
	{
		this.thumbnailHeight = value;
		return this;
	}
}
