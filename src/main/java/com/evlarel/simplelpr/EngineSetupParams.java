package com.evlarel.simplelpr;

/**
 * Engine-wide setup parameters.
 */
public final class EngineSetupParams
{
	/** CUDA device ID to use. */
	private int cudaDeviceId = -1;
	/** Enable GPU to perform image processing operations. */
	private boolean enableImageProcessingWithGPU = false;
	/** Enable GPU to perform image classification operations. */
	private boolean enableClassificationWithGPU = false;
	/** Max concurrent image processing ops. */
	private int maxConcurrentImageProcessingOps = 0;

	/**
	 * A device ID of -1 is the default, left unset until a caller picks a device.
	 */
	public int getCudaDeviceId()
	{
		return cudaDeviceId;
	}

	/**
	 * Setters return this so calls can be chained when building the parameters.
	 */
	public EngineSetupParams setCudaDeviceId( int cudaDeviceId )
	{
		this.cudaDeviceId = cudaDeviceId;
		return this;
	}

	public boolean isEnableImageProcessingWithGPU()
	{
		return enableImageProcessingWithGPU;
	}

	public EngineSetupParams setEnableImageProcessingWithGPU( boolean value )
	{
		this.enableImageProcessingWithGPU = value;
		return this;
	}

	public boolean isEnableClassificationWithGPU()
	{
		return enableClassificationWithGPU;
	}

	public EngineSetupParams setEnableClassificationWithGPU( boolean value )
	{
		this.enableClassificationWithGPU = value;
		return this;
	}

	public int getMaxConcurrentImageProcessingOps()
	{
		return maxConcurrentImageProcessingOps;
	}

	/**
	 * Zero is the default; no range check is made here, so negative values pass through unchanged.
	 */
	public EngineSetupParams setMaxConcurrentImageProcessingOps( int value )
	{
		this.maxConcurrentImageProcessingOps = value;
		return this;
	}
}
