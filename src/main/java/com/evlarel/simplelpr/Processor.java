package com.evlarel.simplelpr;

import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.evlarel.simplelpr.internal.SimpleLPRNative;

import java.lang.ref.Cleaner;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;

/**
 * A processor - the entry point for analyzing images and video frame buffers.
 *
 * <p>A processor is an {@link AutoCloseable} native handle wrapper; {@code close()} (or a cleaner)
 * releases the native object. The processor must not be used once closed.
 */
public final class Processor implements AutoCloseable
{
	/**
	 * Shared cleaner that releases the native processor if the processor is dropped without close.
	 */
	private static final Cleaner CLEANER = Cleaner.create();

	private final SimpleLPR owner;
	private final NativeState state;
	private final Cleaner.Cleanable cleanable;

	Processor( SimpleLPR owner, Pointer hProcessor )
	{
		this.owner = owner;
		this.state = new NativeState( owner.fn(), hProcessor );
		this.cleanable = CLEANER.register( this, this.state );
	}

	/**
	 * Gets the weight of a particular country in plate syntax matching.
	 *
	 * @param countryCode country code to get the weight for, e.g. {@code "US"}
	 *
	 * @return the country's weight.
	 *
	 * @throws SimpleLPRException if the native call fails.
	 */
	public float getCountryWeight( String countryCode )
	{
		// A one-element array serves as the native out-parameter; it is read only after the call
		// reports success.
		float[] out = new float[1];
		// A zero return means failure and is turned into an exception with the engine's last
		// error.
		checkBool( this.state.fn.SIMPLELPR_Processor_countryFromStringWeight_get(
			this.state.handleOrThrow(), new WString( countryCode ), out ),
			"SIMPLELPR_Processor_countryFromStringWeight_get" );
		return out[0];
	}

	/**
	 * Sets the weight of a particular country in plate syntax matching.
	 *
	 * @param countryCode country code to set the weight for, e.g. {@code "US"}
	 * @param weight weight for the country.
	 *
	 * @throws SimpleLPRException if the native call fails.
	 */
	public void setCountryWeight( String countryCode, float weight )
	{
		checkBool( this.state.fn.SIMPLELPR_Processor_countryFromStringWeight_set(
			this.state.handleOrThrow(), new WString( countryCode ), weight ),
			"SIMPLELPR_Processor_countryFromStringWeight_set" );
	}

	/**
	 * Applies the country weights set so far.
	 */
	public void realizeCountryWeights()
	{
		// Weights set through setCountryWeight are applied only after this call.
		checkBool( this.state.fn.SIMPLELPR_Processor_realizeCountryWeights( this.state.handleOrThrow() ),
			"SIMPLELPR_Processor_realizeCountryWeights" );
	}

	/**
	 * Gets the contrast sensitivity factor.
	 */
	public float getContrastSensitivityFactor()
	{
		// The getter is not checked for failure; the native value is returned as is.
		return this.state.fn.SIMPLELPR_Processor_contrastSensitivityFactor_get( this.state.handleOrThrow() );
	}

	/**
	 * Sets the contrast sensitivity factor.
	 *
	 * @param factor the contrast sensitivity factor.
	 */
	public void setContrastSensitivityFactor( float factor )
	{
		checkBool( this.state.fn.SIMPLELPR_Processor_contrastSensitivityFactor_set(
			this.state.handleOrThrow(), factor ), "SIMPLELPR_Processor_contrastSensitivityFactor_set" );
	}

	/**
	 * Checks whether detection of the plate region in the analyzed image is enabled.
	 */
	public boolean isPlateRegionDetectionEnabled()
	{
		return this.state.fn.SIMPLELPR_Processor_plateRegionDetectionEnabled_get( this.state.handleOrThrow() ) != 0;
	}

	/**
	 * Enables or disables detection of the plate region in the analyzed image.
	 */
	public void setPlateRegionDetectionEnabled( boolean enabled )
	{
		// The result of this native setter is not checked, unlike setContrastSensitivityFactor.
		this.state.fn.SIMPLELPR_Processor_plateRegionDetectionEnabled_set( this.state.handleOrThrow(),
			enabled ? 1 : 0 );
	}

	/**
	 * Checks whether cropping of plate candidates to detected plate regions is enabled.
	 */
	public boolean isCropToPlateRegionEnabled()
	{
		return this.state.fn.SIMPLELPR_Processor_cropToPlateRegionEnabled_get( this.state.handleOrThrow() ) != 0;
	}

	/**
	 * Enables or disables cropping of plate candidates to detected plate regions.
	 *
	 * @param enabled whether to crop plate candidates to detected plate regions.
	 */
	public void setCropToPlateRegionEnabled( boolean enabled )
	{
		this.state.fn.SIMPLELPR_Processor_cropToPlateRegionEnabled_set( this.state.handleOrThrow(),
			enabled ? 1 : 0 );
	}

	/**
	 * Analyzes an image file.
	 *
	 * @param imagePath the image file's path.
	 *
	 * @return the candidates.
	 *
	 * @throws SimpleLPRException on processing failure.
	 */
	public List<Candidate> analyzeFile( Path imagePath )
	{
		Pointer hCandidates = this.state.fn.SIMPLELPR_Processor_analyzeFile( this.state.handleOrThrow(),
			new WString( imagePath.toString() ) );
		return snapshotAndRelease( hCandidates, "SIMPLELPR_Processor_analyzeFile" );
	}

	/**
	 * Analyzes an encoded image stored in memory.
	 *
	 * @param encodedImage the encoded image.
	 *
	 * @return the candidates.
	 *
	 * @throws SimpleLPRException on processing failure.
	 */
	public List<Candidate> analyzeEncodedImage( byte[] encodedImage )
	{
		// The whole array length is passed; there is no offset or sub-range form.
		Pointer hCandidates = this.state.fn.SIMPLELPR_Processor_analyzeEncImage( this.state.handleOrThrow(),
			encodedImage, encodedImage.length );
		return snapshotAndRelease( hCandidates, "SIMPLELPR_Processor_analyzeEncImage" );
	}

	/**
	 * Analyzes a raw, single-channel (grayscale) image buffer.
	 *
	 * @param pixels raw image buffer.
	 *
	 * @return the candidates.
	 *
	 * @throws SimpleLPRException on processing failure.
	 */
	public List<Candidate> analyzeGray8( ByteBuffer pixels, int widthStep, int width, int height )
	{
		// widthStep is the row stride in bytes and may exceed width when rows are padded.
		Pointer hCandidates = this.state.fn.SIMPLELPR_Processor_analyzeBuffer( this.state.handleOrThrow(),
			pixels, widthStep, width, height );
		return snapshotAndRelease( hCandidates, "SIMPLELPR_Processor_analyzeBuffer" );
	}

	/** See {@link #analyzeGray8(ByteBuffer, int, int, int)}. */
	public List<Candidate> analyzeGray8( byte[] pixels, int widthStep, int width, int height )
	{
		// Wraps the array without copying; the engine reads the caller's bytes directly.
		return analyzeGray8( ByteBuffer.wrap( pixels ), widthStep, width, height );
	}

	/**
	 * Analyzes a raw, 3-channel image buffer using the given per-channel weights.
	 *
	 * @param pixels raw image buffer.
	 *
	 * @return the candidates.
	 *
	 * @throws SimpleLPRException on processing failure.
	 */
	public List<Candidate> analyzeC3( ByteBuffer pixels, int widthStep, int width, int height,
												float weight0, float weight1, float weight2 )
	{
		Pointer hCandidates = this.state.fn.SIMPLELPR_Processor_analyzeBuffer_C3( this.state.handleOrThrow(),
			pixels, widthStep, width, height, weight0, weight1, weight2 );
		return snapshotAndRelease( hCandidates, "SIMPLELPR_Processor_analyzeBuffer_C3" );
	}

	/** See {@link #analyzeC3(ByteBuffer, int, int, int, float, float, float)}. */
	public List<Candidate> analyzeC3( byte[] pixels, int widthStep, int width, int height,
												float weight0, float weight1, float weight2 )
	{
		return analyzeC3( ByteBuffer.wrap( pixels ), widthStep, width, height, weight0, weight1, weight2 );
	}

	/**
	 * Analyzes a raw, 4-channel image buffer using the given per-channel weights.
	 *
	 * @param pixels raw image buffer.
	 *
	 * @return the candidates.
	 *
	 * @throws SimpleLPRException on processing failure.
	 */
	public List<Candidate> analyzeC4( ByteBuffer pixels, int widthStep, int width, int height,
												float weight0, float weight1, float weight2 )
	{
		Pointer hCandidates = this.state.fn.SIMPLELPR_Processor_analyzeBuffer_C4( this.state.handleOrThrow(),
			pixels, widthStep, width, height, weight0, weight1, weight2 );
		return snapshotAndRelease( hCandidates, "SIMPLELPR_Processor_analyzeBuffer_C4" );
	}

	/** See {@link #analyzeC4(ByteBuffer, int, int, int, float, float, float)}. */
	public List<Candidate> analyzeC4( byte[] pixels, int widthStep, int width, int height,
												float weight0, float weight1, float weight2 )
	{
		return analyzeC4( ByteBuffer.wrap( pixels ), widthStep, width, height, weight0, weight1, weight2 );
	}

	/**
	 * Analyzes a whole video frame buffer.
	 *
	 * @param frame a video frame buffer.
	 *
	 * @return the candidates.
	 *
	 * @throws SimpleLPRException on processing failure.
	 */
	public List<Candidate> analyzeVideoFrame( VideoFrame frame )
	{
		// A null region means the whole frame is analyzed.
		return analyzeVideoFrame( frame, null );
	}

	/**
	 * Analyzes a video frame buffer, optionally limited to a region of interest.
	 *
	 * @param frame a video frame buffer.
	 * @param regionOfInterest region of interest to limit the analysis to, or null for the whole frame.
	 *
	 * @return the candidates.
	 *
	 * @throws SimpleLPRException on processing failure.
	 */
	public List<Candidate> analyzeVideoFrame( VideoFrame frame, Rect regionOfInterest )
	{
		Pointer hCandidates = this.state.fn.SIMPLELPR_Processor_analyzeVideoFrame( this.state.handleOrThrow(),
			frame.handle(), toRoi( regionOfInterest ) );
		return snapshotAndRelease( hCandidates, "SIMPLELPR_Processor_analyzeVideoFrame" );
	}

	// Builds a native RectStruct from a Rect (null stays null, passed as a null pointer).
	private static SimpleLPRNative.RectStruct toRoi( Rect r )
	{
		if( r == null ) {
			// A null RectStruct reaches the engine as a null pointer, meaning no region of
			// interest.
			return null;
		}
		SimpleLPRNative.RectStruct out = new SimpleLPRNative.RectStruct();
		out.left = r.getLeft();
		out.top = r.getTop();
		out.width = r.getWidth();
		out.height = r.getHeight();
		return out;
	}

	private List<Candidate> snapshotAndRelease( Pointer hCandidates, String function )
	{
		// A null handle means the call failed; the engine's last error becomes the exception.
		if( hCandidates == null ) {
			throw this.owner.lastError( function );
		}
		// Snapshots.candidates is the releasing variant, so the handle is not used again after
		// this.
		return Snapshots.candidates( this.state.fn, hCandidates );
	}

	private void checkBool( int ok, String function )
	{
		// Native boolean calls return zero on failure.
		if( ok == 0 ) {
			throw this.owner.lastError( function );
		}
	}

	/**
	 * Closes the processor and releases its underlying native object (idempotent).
	 */
	@Override
	public void close()
	{
		this.cleanable.clean();
	}

	// Holds the single native reference to the processor; the cleanable captures only this state, never
	// the facade.
	private static final class NativeState implements Runnable
	{
		final SimpleLPRNative fn;
		Pointer hProcessor;

		NativeState( SimpleLPRNative fn, Pointer hProcessor )
		{
			this.fn = fn;
			this.hProcessor = hProcessor;
		}

		@Override
		public synchronized void run()
		{
			if( this.hProcessor != null ) {
				this.fn.SIMPLELPR_ReferenceCounted_release( this.hProcessor );
				// Clearing the handle makes close idempotent.
				this.hProcessor = null;
			}
		}

		/**
		 * Every call first fetches the handle here, so use after close throws
		 * IllegalStateException instead of passing a released handle to the engine.
		 */
		synchronized Pointer handleOrThrow()
		{
			if( this.hProcessor == null ) {
				throw new IllegalStateException( "The processor has been closed." );
			}
			return this.hProcessor;
		}
	}
}
