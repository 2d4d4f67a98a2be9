package com.evlarel.simplelpr;

import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;
import com.evlarel.simplelpr.internal.NativeLibraryLoader;
import com.evlarel.simplelpr.internal.SimpleLPRNative;

import java.lang.ref.Cleaner;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The SimpleLPR engine is the central entry point of this library. It exposes
 * country support and weights, the product key, and the creation of
 * processors, processor pools, video sources and plate candidate trackers.
 */
public final class SimpleLPR implements AutoCloseable {

	/**
	 * A single shared cleaner thread for all engines.
	 */
	private static final Cleaner CLEANER = Cleaner.create();

	/**
	 * Shared with the cleanable. run() releases the engine handle once and nulls it, whether it is
	 * reached from close() or from the cleaner.
	 */
	private static final class NativeState implements Runnable {
		final SimpleLPRNative fn;
		Pointer hEngine;

		NativeState(final SimpleLPRNative fn, final Pointer hEngine) {
			this.fn = fn;
			this.hEngine = hEngine;
		}

		@Override
		public synchronized void run() {
			if (hEngine != null) {
				fn.SIMPLELPR_ReferenceCounted_release(hEngine);
				hEngine = null;
			}
		}

		synchronized Pointer handleOrThrow() {
			if (hEngine == null) {
				throw new IllegalStateException("The SimpleLPR engine has been closed.");
			}
			return hEngine;
		}
	}

	/**
	 * The state must not refer back to this object, or the cleaner would never run it.
	 */
	private final NativeState state;
	private final Cleaner.Cleanable cleanable;

	/** Path of the native library this engine was loaded from. */
	private final Path nativeLibraryPath;

	/**
	 * Private: engines are created only through setup, which checks that the handle is not null.
	 */
	private SimpleLPR(final SimpleLPRNative fn, final Pointer hEngine,
	                  final Path nativeLibraryPath) {
		this.state = new NativeState(fn, hEngine);
		this.cleanable = CLEANER.register(this, state);
		this.nativeLibraryPath = nativeLibraryPath;
	}

	/** Sets up a new engine, locating the native library automatically.
	 *  @param params GPU and concurrency setup parameters
	 *  @return the newly created engine
	 */
	public static SimpleLPR setup(final EngineSetupParams params) {
		return setupImpl(params, null);
	}

	/** Sets up an engine using the SimpleLPR native library found in a
	 *  specific folder.
	 *  @param params              setup parameters for this engine
	 *  @param nativeFolderPath    directory holding the native library; must
	 *                             not be null
	 *  @return the newly created engine
	 */
	public static SimpleLPR setup(final EngineSetupParams params,
	                              final Path nativeFolderPath) {
		// Null is rejected here because setupImpl treats a null folder as a request to locate the
		// library automatically.
		if (nativeFolderPath == null) {
			throw new IllegalArgumentException(
				"nativeFolderPath must not be null; use setup(params) for automatic location.");
		}
		return setupImpl(params, nativeFolderPath);
	}

	/** Shared body of the two public {@code setup} overloads. */
	private static SimpleLPR setupImpl(
			final EngineSetupParams params,
			final Path nativeFolderPath) {
		if (params == null) {
			throw new IllegalArgumentException("params must not be null.");
		}
		// This may throw if the native library cannot be found or loaded. At that point no native
		// handle exists yet, so nothing needs releasing.
		final NativeLibraryLoader.LoadedNative loaded = NativeLibraryLoader.load(nativeFolderPath);
		final SimpleLPRNative fn = loaded.functions;

		SimpleLPRNative.EngineSetupParms nativeParms = new SimpleLPRNative.EngineSetupParms();
		nativeParms.cudaDeviceId = params.getCudaDeviceId();
		nativeParms.enableImageProcessingWithGPU = params.isEnableImageProcessingWithGPU() ? 1 : 0;
		nativeParms.enableClassificationWithGPU  = params.isEnableClassificationWithGPU() ? 1 : 0;
		nativeParms.maxConcurrentImageProcessingOps = params.getMaxConcurrentImageProcessingOps();
		// Structure guard value expected by the native library.
		nativeParms.guard = SimpleLPRNative.SETUP_PARMS_GUARD;

		// Null means failure. The reason is then read from the global error, because there is no
		// engine handle to ask.
		Pointer hEngine = fn.SIMPLELPR_Setup(nativeParms);
		if (hEngine == null) {
			throw setupFailure(fn);
		}
		return new SimpleLPR(fn, hEngine, loaded.libraryPath);
	}

	/**
	 * Builds the exception for a failed setup. It never throws itself: it falls back to a generic
	 * message if no diagnostic can be read.
	 */
	private static SimpleLPRException setupFailure(final SimpleLPRNative fn) {
		try {
			// The error handle is reference counted and is released in the inner finally block.
			Pointer hErr = fn.SIMPLELPR_lastGlobalError_get(1);
			if (hErr != null) {
				try {
					int code = fn.SIMPLELPR_ErrorInfo_errorCode_get(hErr);
					WString desc = fn.SIMPLELPR_ErrorInfo_description_get(hErr);
					return new SimpleLPRException(code,
						"SIMPLELPR_Setup failed: " + (desc != null ? desc.toString() : "<no description>"));
				} finally {
					fn.SIMPLELPR_ReferenceCounted_release(hErr);
				}
			}
		} catch (UnsatisfiedLinkError ignore) {
			// No global error function available; fall through to the generic failure.
		}
		return new SimpleLPRException("SIMPLELPR_Setup failed (no further diagnostics available).");
	}

	// ------------------------------------------------------------------
	// Inspection / configuration
	// ------------------------------------------------------------------

	/** Returns the version of the native SimpleLPR library. */
	public VersionNumber getVersionNumber() {
		SimpleLPRNative.VersionNumberStruct v = new SimpleLPRNative.VersionNumberStruct();
		// The struct is filled in by the native call. Its fields are read only after checkBool
		// confirms success.
		checkBool(state.fn.SIMPLELPR_versionNumber_get(state.handleOrThrow(), v),
		    "SIMPLELPR_versionNumber_get");
		return new VersionNumber(v.A, v.B, v.C, v.D);
	}

	/** Returns the number of supported countries.
	 *  See {@link #getSupportedCountries()} for an enumerated list
	 */
	public int getNumSupportedCountries() {
		return state.fn.SIMPLELPR_numSupportedCountries_get(state.handleOrThrow());
	}

	/** Returns the code of the country with the given index, or null if none.
	 *  @param countryIndex an index in the range 0 to
	 *         {@link #getNumSupportedCountries() getNumSupportedCountries}
	 *         minus 1
	 */
	public String getCountryCode(final int countryIndex) {
		PointerByReference out = new PointerByReference();
		checkBool(state.fn.SIMPLELPR_countryCode_get(state.handleOrThrow(), countryIndex, out),
		    "SIMPLELPR_countryCode_get");
		Pointer p = out.getValue();
		// A null pointer from the native side is returned as null rather than as an empty string.
		return p != null ? p.getWideString(0) : null;
	}

	/** Returns all the country codes supported by the engine. */
	public List<String> getSupportedCountries() {
		// Each code is fetched with its own native call. A failure at any index throws, and no
		// partial list is returned.
		int count = getNumSupportedCountries();
		List<String> result = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			result.add(getCountryCode(i));
		}
		return Collections.unmodifiableList(result);
	}

	/** Reads the weight of a country, used to resolve plate candidate country
	 *  ambiguity.
	 *  @param countryCode the country code.
	 *  @return the weight for the given country.
	 */
	public float getCountryWeight(final String countryCode)
	{
		float[] out = new float[1];
		checkBool(state.fn.SIMPLELPR_countryFromStringWeight_get(
		    state.handleOrThrow(), new WString(countryCode), out),
		    "SIMPLELPR_countryFromStringWeight_get");
		return out[0];
	}

	/** Sets the weight of a country, used to resolve plate candidate country
	 *  ambiguity. Follow up with {@link #realizeCountryWeights} to apply the
	 *  changes.
	 *  @param countryCode the country code.
	 *  @param weight the weight for the given country
	 */
	public void setCountryWeight(final String countryCode, final float weight)
	{
		checkBool(state.fn.SIMPLELPR_countryFromStringWeight_set(
		    state.handleOrThrow(), new WString(countryCode), weight),
		    "SIMPLELPR_countryFromStringWeight_set");
	}

	/** Applies the country weights set with {@link #setCountryWeight}. */
	public void realizeCountryWeights()
	{
		checkBool(state.fn.SIMPLELPR_realizeCountryWeights(state.handleOrThrow()),
		    "SIMPLELPR_realizeCountryWeights");
	}

	/** Sets the product key from the given file path. */
	public void setProductKey(final Path productKeyPath) {
		// Only the path is passed. The native side reads the key file itself, so the path must be
		// readable from the native process.
		checkBool(state.fn.SIMPLELPR_productKeyFromFile_set(state.handleOrThrow(),
		    new WString(productKeyPath.toString())), "SIMPLELPR_productKeyFromFile_set");
	}

	// ------------------------------------------------------------------
	// Instance creation
	// ------------------------------------------------------------------

	/** Returns the path of the native library this engine was loaded from. */
	public Path getNativeLibraryPath() {
		return nativeLibraryPath;
	}

	/** Creates and returns a new processor bound to this engine. */
	public Processor createProcessor() {
		Pointer hProcessor = state.fn.SIMPLELPR_createProcessor(state.handleOrThrow());
		if (hProcessor == null) {
			throw lastError("SIMPLELPR_createProcessor");
		}
		return new Processor(this, hProcessor);
	}

	/** Creates a new processor pool with a processor count of 0, leaving the
	 *  choice to the native library.
	 */
	public ProcessorPool createProcessorPool() {
		// A count of 0 is passed through as is, and the native library picks the number of
		// processors.
		return createProcessorPool(0);
	}

	/** Creates a new processor pool bound to this engine.
	 *  @param maxThreadCount number of processors in the pool.
	 */
	public ProcessorPool createProcessorPool(final int maxThreadCount) {
		Pointer hPool = state.fn.SIMPLELPR_createProcessorPool(
		    state.handleOrThrow(), maxThreadCount);
		if (hPool == null) {
			throw lastError("SIMPLELPR_createProcessorPool");
		}
		// The pool keeps this engine reachable through its owner field. Closing the engine while
		// pools are still open is not prevented here.
		return new ProcessorPool(this, hPool);
	}

	/** Opens a video source identified by a URI or path and returns a handle
	 *  from which it can be read frame by frame as {@link VideoFrame} values.
	 * @param uri source URI / path.
	 * @param format pixel format of every decoded frame.
	 * @param maxWidthCap maximum frame width.
	 * @param maxHeightCap maximum frame height.
	 * @throws SimpleLPRException if the source could not be opened.
	 */
	public VideoSource openVideoSource(final String uri, final FrameFormat format,
			final int maxWidthCap, final int maxHeightCap) {
		// format.toNative() runs before the call, so a null format throws before anything is
		// opened.
		Pointer hSource = state.fn.SIMPLELPR_openVideoSource(
			state.handleOrThrow(), new WString(uri), format.toNative(),
			maxWidthCap, maxHeightCap);
		if (hSource == null) {
			throw lastError("SIMPLELPR_openVideoSource");
		}
		return new VideoSource(this, hSource);
	}

	/** Creates a new tracker using the specified settings. */
	public PlateCandidateTracker createPlateCandidateTracker(final PlateCandidateTrackerSetupParams params) {
		// The setup parameters are copied into the native struct field by field. A null params
		// throws before any native call.
		SimpleLPRNative.TrackerSetupParms nativeParms = new SimpleLPRNative.TrackerSetupParms();
		nativeParms.fTriggerWindowInSec    = params.getTriggerWindowInSec();
		nativeParms.fMaxIdleTimeInSec      = params.getMaxIdleTimeInSec();
		nativeParms.cMinTriggerFrameCount  = params.getMinTriggerFrameCount();
		nativeParms.thumbnailWidth         = params.getThumbnailWidth();
		nativeParms.thumbnailHeight        = params.getThumbnailHeight();

		Pointer hTracker = state.fn.SIMPLELPR_createPlateCandidateTracker(
		    state.handleOrThrow(), nativeParms);
		if (hTracker == null) {
			throw lastError("SIMPLELPR_createPlateCandidateTracker");
		}
		return new PlateCandidateTracker(this, hTracker);
	}

	// ------------------------------------------------------------------
	// Package-internal access for the instance facades
	// ------------------------------------------------------------------

	SimpleLPRNative fn() {
		// The function table remains usable after close(). Only the handle becomes invalid.
		return state.fn;
	}

	private void checkBool(final int ok, final String function) {
		if (ok == 0) {
			throw lastError(function);
		}
	}

	/** Reads and releases the engine's last error as a SimpleLPRException. */
	SimpleLPRException lastError(final String function) {
		// A null handle means no error was recorded, and a generic exception is returned instead.
		Pointer hErr = state.fn.SIMPLELPR_lastError_get(state.handleOrThrow(), 1);
		if (hErr == null) {
			return new SimpleLPRException(function + " failed (no error information available).");
		}
		try {
			int code = state.fn.SIMPLELPR_ErrorInfo_errorCode_get(hErr);
			WString desc = state.fn.SIMPLELPR_ErrorInfo_description_get(hErr);
			// The code and description are copied into the exception before the error handle is
			// released.
			return new SimpleLPRException(code,
			    function + " failed: " + (desc != null ? desc.toString() : "<no description>"));
		} finally {
			state.fn.SIMPLELPR_ReferenceCounted_release(hErr);
		}
	}

	@Override
	public void close() {
		// A second call does nothing. Objects created from this engine still hold their own native
		// handles.
		cleanable.clean();
	}
}
