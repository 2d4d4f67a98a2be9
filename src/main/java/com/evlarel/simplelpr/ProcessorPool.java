package com.evlarel.simplelpr;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.evlarel.simplelpr.internal.SimpleLPRNative;

import java.lang.ref.Cleaner;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A multi-stream pool of SimpleLPR processors. Each request is launched with a
 * <i>stream id</i> and a <i>request id</i>; once a launch call has returned,
 * the launching thread is free for other work, and the result can be fetched
 * by any thread by calling either {@link #pollNextResult} or
 * {@link #pollNextTrackingResult}.
 * <p>
 * Requests are launched with {@link #launchAnalyzeFile},
 * {@link #launchAnalyzeEncodedImage}, {@link #launchAnalyzeGray8},
 * {@link #launchAnalyzeC3}, {@link #launchAnalyzeC4} and
 * {@link #launchAnalyzeVideoFrame}.
 * <p>
 * <b>Retained image data.</b> The image data passed to the in-memory launch
 * methods is kept alive for the duration of the request: a direct
 * {@code ByteBuffer} is retained as is, while a {@code byte[]} or any other
 * {@code ByteBuffer} is copied into native memory. The retained data is keyed
 * by the request's stream id and request id, and it is released as soon as
 * the matching result is returned from one of the poll methods (for requests
 * that share both ids, the last of their results), when the launch call
 * fails, or when the pool is closed with {@link #close()}.
 */
public final class ProcessorPool implements AutoCloseable {

	//
	// NATIVE STATE + CLEANUP
	//

	private static final Cleaner CLEANER = Cleaner.create();

	// Shared with the cleanable: run() releases the native handle and nulls
	// hPool, so the handle is released at most once, whether from close() or
	// from the cleaner.
	private static final class NativeState implements Runnable {
		/**
		 * The function table used for every native call on this pool. It is final, so close() and
		 * the cleaner thread see the same instance as the caller threads.
		 */
		final SimpleLPRNative fn;
		/**
		 * Written only under this object's lock. Null means the native pool has been released, and
		 * every later use fails in handleOrThrow.
		 */
		Pointer hPool;

		NativeState(final SimpleLPRNative fn, final Pointer hPool) {
			this.fn = fn;
			this.hPool = hPool;
		}

		@Override
		public synchronized void run() {
			if (hPool != null) {
				// This must run only once per handle, because each call drops one native
				// reference. The null check and reset below make repeated close() calls, or a
				// close() followed by the cleaner, harmless.
				fn.SIMPLELPR_ReferenceCounted_release(hPool);
				hPool = null;
			}
		}

		/**
		 * Every public method fetches the handle through here, so calls made after close() fail
		 * with IllegalStateException instead of passing a released pointer to native code. The
		 * lock only orders this read against run(). A native call that is already in progress is
		 * not protected from a concurrent close().
		 */
		synchronized Pointer handleOrThrow() {
			if (hPool == null) {
				throw new IllegalStateException("The processor pool has been closed.");
			}
			return hPool;
		}
	}

	/**
	 * Kept so that failed calls can be turned into exceptions through the engine's lastError. The
	 * pool holds this reference, so the engine stays reachable while the pool is.
	 */
	private final SimpleLPR owner;
	private final NativeState state;
	/**
	 * Registered against this object, not against state. NativeState must never refer back to the
	 * pool, or the cleaner could never run.
	 */
	private final Cleaner.Cleanable cleanable;

	/** Sentinel {@code timeoutInMs}: wait without time limit. */
	public static final int TIMEOUT_INFINITE = -1;
	/** {@code timeoutInMs}: check conditions and return immediately. */
	public static final int TIMEOUT_IMMEDIATE = 0;
	/** Sentinel {@code streamId}: any stream. */
	public static final int STREAM_ID_ANY = -1;

	//
	// IMAGE DATA RETENTION (keyed by stream/request id, held until the matching
	// result is fetched. Cleaned up at close())
	//

	private static Long retentionKey(final int streamId, final long requestId) {
		// Only the low 32 bits of the request id are used, matching the id sent to the native side.
		return (((long)streamId) << 32) ^ (requestId & 0xffffffffL);
	}

	/**
	 * The image data held under one retention key. Requests launched with the same stream id and
	 * request id share a key and their results cannot be told apart, so the data of all of them is
	 * held until the last of them has ended.
	 */
	private static final class Retained {
		final List<Object> data = new ArrayList<>();
		int pending;

		// Closes the Memory copies; borrowed direct buffers are dropped for GC.
		void free() {
			for (Object retained : data) {
				if (retained instanceof Memory) {
					((Memory)retained).close();
				}
			}
		}
	}

	/**
	 * Maps each retention key to its requests' data: direct ByteBuffers borrowed from the caller or
	 * Memory copies owned by the pool. Only Memory values need an explicit close(). A concurrent map
	 * is needed because launches and polls can happen on different threads.
	 */
	private final ConcurrentMap<Long, Retained> retainedImageData = new ConcurrentHashMap<>();

	// Holds the data of one more request under its key until that key's last request has ended.
	private void retain(final int streamId, final long requestId, final Object data) {
		retainedImageData.compute(retentionKey(streamId, requestId), (key, held) -> {
			Retained retained = held != null ? held : new Retained();
			retained.data.add(data);
			retained.pending++;
			return retained;
		});
	}

	// Keeps the image data of a launched request alive until its matching result
	// is fetched, and returns the buffer to hand to the native call.
	private ByteBuffer retainForLaunch(final int streamId, final long requestId, final ByteBuffer pixels) {
		// Only direct buffers have a native address that JNA can pass without copying. Heap
		// buffers, including those wrapping the byte[] overloads, have no stable address once the
		// call returns.
		if (pixels.isDirect()) {
			// A direct buffer can be addressed in place, so it is retained as is.
			retain(streamId, requestId, pixels);
			// The caller's buffer is returned unchanged, so the native side reads from its current
			// position. The caller must not modify or free this buffer until the result has been
			// polled.
			return pixels;
		}
		// Other buffers are copied (from position to limit) into native memory that
		// is owned by the pool for the duration of the request.
		ByteBuffer source = pixels.duplicate();
		// The size is position to limit of the source. The duplicate keeps the caller's position
		// untouched by the put below. For example, a buffer with position 10 and limit 110 gives a
		// 100-byte copy.
		final Memory copy = new Memory(source.remaining());
		// This view addresses the Memory block directly, so the native side reads exactly the
		// bytes stored in the retained copy.
		ByteBuffer view = copy.getByteBuffer(0, source.remaining());
		view.put(source);
		// The put advanced the view to its end. Rewinding sets position back to 0 so the native
		// call sees the data from its first byte.
		view.rewind();
		// This uses the same key that releaseRetained computes from the streamId and requestId
		// reported on the result.
		retain(streamId, requestId, copy);
		return view;
	}

	// Release the retained buffer for a result that has just been fetched —
	// either a success or a failure; both end a request. The underlying store
	// is a Memory copy (released here) or a borrowed direct buffer (dropped for GC).
	private void releaseRetained(final int streamId, final long requestId) {
		// The data of a key is freed when its last request has ended. Requests that retained
		// nothing, such as file or video-frame launches, also pass through here harmlessly.
		retainedImageData.computeIfPresent(retentionKey(streamId, requestId), (key, held) -> {
			if (--held.pending > 0) {
				return held;
			}
			held.free();
			return null;
		});
	}

	/**
	 * Package-private count of the requests whose image data is still held. After close() it is 0.
	 */
	int retainedBufferCount() {
		return retainedImageData.values().stream().mapToInt(held -> held.data.size()).sum();
	}

	// Package-private: created by SimpleLPR.createProcessorPool. The pool adopts
	// hPool and registers a cleaner to release it, unless an explicit close()
	// frees it first.
	ProcessorPool(final SimpleLPR owner, final Pointer hPool) {
		// The owner engine supplies the function table and error reporting for this pool.
		this.owner = owner;
		this.state = new NativeState(owner.fn(), hPool);
		// From this point the cleaner owns the release of hPool. The caller must not release the
		// same handle itself.
		this.cleanable = CLEANER.register(this, state);
	}

	//
	// COUNTRY WEIGHTS
	//

	/**
	 * Reads the weight of a country, used to resolve plate candidate country
	 * ambiguity.
	 * @param countryCode the country code.
	 * @return the weight for the given country.
	 */
	public float getCountryWeight(final String countryCode)
	{
		// This is a one-element out-parameter that the native getter writes into. Its value is
		// only meaningful when checkBool does not throw.
		float[] out = new float[1];
		checkBool(state.fn.SIMPLELPR_ProcessorPool_countryFromStringWeight_get(
		    state.handleOrThrow(), new WString(countryCode), out),
		    "SIMPLELPR_ProcessorPool_countryFromStringWeight_get");
		return out[0];
	}

	/**
	 * Sets the weight of a country, used to resolve plate candidate country
	 * ambiguity. Follow up with {@link #realizeCountryWeights} to apply the
	 * changes.
	 * @param countryCode the country code.
	 * @param weight the weight for the given country.
	 */
	public void setCountryWeight(final String countryCode, final float weight)
	{
		checkBool(state.fn.SIMPLELPR_ProcessorPool_countryFromStringWeight_set(
		    state.handleOrThrow(), new WString(countryCode), weight),
		    "SIMPLELPR_ProcessorPool_countryFromStringWeight_set");
	}

	/** Applies the country weights set with {@link #setCountryWeight}. */
	public void realizeCountryWeights()
	{
		checkBool(state.fn.SIMPLELPR_ProcessorPool_realizeCountryWeights(
		    state.handleOrThrow()),
		    "SIMPLELPR_ProcessorPool_realizeCountryWeights");
	}

	//
	// CONTRAST SENSITIVITY
	//

	/**
	 * Returns the contrast sensitivity factor of the processors within this
	 * pool.
	 */
	public float getContrastSensitivityFactor()
	{
		// This call returns the value directly and has no success flag, so no checkBool is done
		// here.
		return state.fn.SIMPLELPR_ProcessorPool_contrastSensitivityFactor_get(
		    state.handleOrThrow());
	}
	
	public void setContrastSensitivityFactor(final float contrastSensitivityFactor)
	{
		checkBool(state.fn.SIMPLELPR_ProcessorPool_contrastSensitivityFactor_set(
				state.handleOrThrow(), contrastSensitivityFactor),
				"SIMPLELPR_ProcessorPool_contrastSensitivityFactor_set");
	}
	
	//
	// PLATE REGION DETECTION + CROP CONFIGURATION
	//

	/**
	 * Checks whether plate region detection is used to localize plate candidates
	 * within an image.
	 * @return true if plate region detection is enabled, false if it isn't.
	 */
	public boolean isPlateRegionDetectionEnabled() {
		return state.fn.SIMPLELPR_ProcessorPool_plateRegionDetectionEnabled_get(
				state.handleOrThrow()) != 0;
	}
	/**
	 * Toggles plate region detection, which is used to localize plate candidates
	 * within an image.
	 */
	public void setPlateRegionDetectionEnabled(final boolean enabled) {
		// The native setter reports no status, so a failure here is not surfaced as an exception.
		state.fn.SIMPLELPR_ProcessorPool_plateRegionDetectionEnabled_set(
				state.handleOrThrow(), enabled ? 1 : 0);
	}

	/**
	 * Checks whether analysis is cropped to the detected plate region.
	 * @return true if crop-to-plate-region is enabled, false if it isn't.
	 */
	public boolean isCropToPlateRegionEnabled() {
		return state.fn.SIMPLELPR_ProcessorPool_cropToPlateRegionEnabled_get(
				state.handleOrThrow()) != 0;
	}
	/**
	 * Toggles cropping of the analysis to the detected plate region.
	 */
	public void setCropToPlateRegionEnabled(final boolean enabled) {
		state.fn.SIMPLELPR_ProcessorPool_cropToPlateRegionEnabled_set(
				state.handleOrThrow(), enabled ? 1 : 0);
	}

	//
	// QUEUEING ANALYSIS: FROM AN ENCODED IMAGE FILE OR A BUFFER THEREOF
	//

	/**
	 * Launches a request to apply ALPR to an encoded image file.
	 * <p>
	 * Keep calling
	 * {@link #pollNextResult pollNextResult}
	 * until the result of the requested operation can be retrieved (or a
	 * timeout has occurred).
	 * @param streamId an integer identifying the user-defined stream.
	 * @param requestId an integer identifying the specific request; only its
	 *        low 32 bits are used.
	 * @param timestampInSec timestamp reported back on the result.
	 * @param timeoutInMs Time out period (ms) after which the call fails if the
	 *        request cannot be launched. Two special values exist:
	 *        <ul>
	 *        <li>0 = check current state and return immediately</li>
	 *        <li>-1 = do not time out</li>
	 *        </ul>
	 * @param encodedImageFilePath Filepath to the encoded image to be analyzed
	 * @return true if the request was launched, false otherwise.
	 */
	public boolean launchAnalyzeFile(
			final int streamId,
			final long requestId,
			final double timestampInSec,
			final int timeoutInMs,
			final Path encodedImageFilePath)
	{
		// Nothing is retained for this launch, because the native side is given only the path. The
		// file must still exist when the request runs. The cast keeps only the low 32 bits of
		// requestId, which matches retentionKey.
		return state.fn.SIMPLELPR_ProcessorPool_launchAnalyzeFile(
				state.handleOrThrow(), streamId, (int)requestId,
				timestampInSec, timeoutInMs,
				new WString(encodedImageFilePath.toString())) != 0;
	}

	/**
	 * Submits an encoded image held in memory for ALPR. Unlike
	 * {@link #launchAnalyzeFile}, no file path is needed.
	 * <p>
	 * Keep calling
	 * {@link #pollNextResult pollNextResult}
	 * until the result of the requested operation can be retrieved (or a
	 * timeout has occurred).
	 * @param streamId an integer identifying the user-defined stream.
	 * @param requestId an integer identifying the specific request; only its
	 *        low 32 bits are used.
	 * @param timestampInSec timestamp reported back on the result.
	 * @param timeoutInMs Time out period (ms) after which the call fails if the
	 *        request cannot be launched. Two special values exist:
	 *        <ul>
	 *        <li>0 = check current state and return immediately</li>
	 *        <li>-1 = do not time out</li>
	 *        </ul>
	 * @param encodedImage image data
	 * @return true if the request was launched, false otherwise.
	 */
	public boolean launchAnalyzeEncodedImage(
			final int streamId,
			final long requestId,
			final double timestampInSec,
			final int timeoutInMs,
			final byte[] encodedImage)
	{
		// Retention happens before the launch, so the data is already held if the request starts
		// and finishes before the native call returns.
		ByteBuffer prepared = retainForLaunch(
		    streamId, requestId, ByteBuffer.wrap(encodedImage));
		// The length passed is the whole array. retainForLaunch copied the whole wrapped array as
		// well, because a fresh wrap has position 0.
		boolean launched = state.fn.SIMPLELPR_ProcessorPool_launchAnalyzeEncImage(
				state.handleOrThrow(),
				streamId, (int)requestId, timestampInSec, timeoutInMs,
				prepared, encodedImage.length) != 0;
		if (!launched) {
			// Nothing was queued, so the retained copy will never be consumed by a
			// result — release it immediately rather than leaking it on the pool.
			releaseRetained(streamId, requestId);
		}
		return launched;
	}

	/**
	 * Submits an 8-bit grayscale image from memory for ALPR.
	 * <p>
	 * Keep calling
	 * {@link #pollNextResult pollNextResult}
	 * until the result of the requested operation can be retrieved (or a
	 * timeout has occurred).
	 * @param streamId an integer identifying the user-defined stream.
	 * @param requestId an integer identifying the specific request; only its
	 *        low 32 bits are used.
	 * @param timestampInSec timestamp reported back on the result.
	 * @param timeoutInMs Time out period (ms) after which the call fails if the
	 *        request cannot be launched. Two special values exist:
	 *        <ul>
	 *        <li>0 = check current state and return immediately</li>
	 *        <li>-1 = do not time out</li>
	 *        </ul>
	 * @param pixels buffer holding the image rows, read from its current
	 *        {@code position}
	 * @param widthStep buffer row stride in bytes
	 * @param width image width
	 * @param height image height
	 * @return true if the request was launched, false otherwise.
	 */
	public boolean launchAnalyzeGray8(
			final int streamId,
			final long requestId,
			final double timestampInSec,
			final int timeoutInMs,
			final ByteBuffer pixels,
			final int widthStep,
			final int width,
			final int height)
	{
		// The pixel data is read from position to limit. With a heap buffer this copy is made on
		// every launch.
		ByteBuffer prepared = retainForLaunch(streamId, requestId, pixels);
		// widthStep, width and height describe the layout of prepared. They are passed through
		// without being checked against its size.
		boolean launched = state.fn.SIMPLELPR_ProcessorPool_launchAnalyzeBuffer(
				state.handleOrThrow(),
				streamId, (int)requestId, timestampInSec, timeoutInMs,
				prepared, widthStep, width, height) != 0;
		// This is the same cleanup as the encoded-image launch. No result will arrive for a
		// request that was never queued.
		if (!launched) {
			releaseRetained(streamId, requestId);
		}
		return launched;
	}

	/** Byte-array overload of {@link #launchAnalyzeGray8(int, long, double, int, ByteBuffer, int, int, int)
	 * launchAnalyzeGray8} — wraps the array and forwards to the
	 * {@link java.nio.Buffer Buffer} variant. */
	public boolean launchAnalyzeGray8(
			final int streamId,
			final long requestId,
			final double timestampInSec,
			final int timeoutInMs,
			final byte[] pixels,
			final int widthStep,
			final int width,
			final int height)
	{
		// ByteBuffer.wrap gives a heap buffer, so the array is always copied into native memory,
		// and the caller may reuse it right after this returns.
		return launchAnalyzeGray8(streamId, requestId, timestampInSec, timeoutInMs,
				ByteBuffer.wrap(pixels), widthStep, width, height);
	}

	/**
	 * Submits a 3-channel interleaved image from memory for ALPR.
	 * <p>
	 * Keep calling
	 * {@link #pollNextResult pollNextResult}
	 * until the result of the requested operation can be retrieved (or a
	 * timeout has occurred).
	 * @param streamId an integer identifying the user-defined stream.
	 * @param requestId an integer identifying the specific request; only its
	 *        low 32 bits are used.
	 * @param timestampInSec timestamp reported back on the result.
	 * @param timeoutInMs Time out period (ms) after which the call fails if the
	 *        request cannot be launched. Two special values exist:
	 *        <ul>
	 *        <li>0 = check current state and return immediately</li>
	 *        <li>-1 = do not time out</li>
	 *        </ul>
	 * @param pixels buffer holding the image rows, read from its current
	 *        {@code position}
	 * @param widthStep row stride in bytes
	 * @param width image width
	 * @param height image height
	 * @param weight0 weight applied to the first channel
	 * @param weight1 weight applied to the second channel
	 * @param weight2 weight applied to the third channel
	 * @return true if the request was launched, false otherwise.
	 */
	public boolean launchAnalyzeC3(
			final int streamId,
			final long requestId,
			final double timestampInSec,
			final int timeoutInMs,
			final ByteBuffer pixels,
			final int widthStep,
			final int width,
			final int height,
			final float weight0,
			final float weight1,
			final float weight2)
	{
		// The pixel data is retained from position to limit. Non-direct buffers are copied before
		// the launch.
		ByteBuffer prepared = retainForLaunch(streamId, requestId, pixels);
		boolean launched = state.fn.SIMPLELPR_ProcessorPool_launchAnalyzeBuffer_C3(
				state.handleOrThrow(),
				streamId, (int)requestId, timestampInSec, timeoutInMs,
				prepared, widthStep, width, height, weight0, weight1, weight2) != 0;
		// A failed launch will never produce a result, so the retained data is released here.
		if (!launched) {
			releaseRetained(streamId, requestId);
		}
		return launched;
	}

	/** Byte-array overload of {@link #launchAnalyzeC3(int, long, double, int, ByteBuffer, int, int, int, float, float, float)
	 * launchAnalyzeC3} — wraps the array and forwards to the
	 * {@link java.nio.Buffer Buffer} variant. */
	public boolean launchAnalyzeC3(
			final int streamId,
			final long requestId,
			final double timestampInSec,
			final int timeoutInMs,
			final byte[] pixels,
			final int widthStep,
			final int width,
			final int height,
			final float weight0,
			final float weight1,
			final float weight2)
	{
		// The wrapped array is heap-backed, so its contents are copied and the array is free to
		// reuse once this returns.
		return launchAnalyzeC3(streamId, requestId, timestampInSec, timeoutInMs,
				ByteBuffer.wrap(pixels), widthStep, width, height, weight0, weight1, weight2);
	}

	/**
	 * Submits a 4-channel interleaved image from memory for ALPR.
	 * <p>
	 * Keep calling
	 * {@link #pollNextResult pollNextResult}
	 * until the result of the requested operation can be retrieved (or a
	 * timeout has occurred).
	 * @param streamId an integer identifying the user-defined stream.
	 * @param requestId an integer identifying the specific request; only its
	 *        low 32 bits are used.
	 * @param timestampInSec timestamp reported back on the result.
	 * @param timeoutInMs Time out period (ms) after which the call fails if the
	 *        request cannot be launched. Two special values exist:
	 *        <ul>
	 *        <li>0 = check current state and return immediately</li>
	 *        <li>-1 = do not time out</li>
	 *        </ul>
	 * @param pixels buffer holding the image rows, read from its current
	 *        {@code position}
	 * @param widthStep row stride in bytes
	 * @param width image width
	 * @param height image height
	 * @param weight0 weight applied to the first channel
	 * @param weight1 weight applied to the second channel
	 * @param weight2 weight applied to the third channel
	 * @return true if the request was launched, false otherwise.
	 */
	public boolean launchAnalyzeC4(
			final int streamId,
			final long requestId,
			final double timestampInSec,
			final int timeoutInMs,
			final ByteBuffer pixels,
			final int widthStep,
			final int width,
			final int height,
			final float weight0,
			final float weight1,
			final float weight2)
	{
		// The pixel data is retained from position to limit. Non-direct buffers are copied before
		// the launch.
		ByteBuffer prepared = retainForLaunch(streamId, requestId, pixels);
		boolean launched = state.fn.SIMPLELPR_ProcessorPool_launchAnalyzeBuffer_C4(
				state.handleOrThrow(),
				streamId, (int)requestId, timestampInSec, timeoutInMs,
				prepared, widthStep, width, height, weight0, weight1, weight2) != 0;
		// A failed launch will never produce a result, so the retained data is released here.
		if (!launched) {
			releaseRetained(streamId, requestId);
		}
		return launched;
	}

	/** Byte-array overload of {@link #launchAnalyzeC4(int, long, double, int, ByteBuffer, int, int, int, float, float, float)
	 * launchAnalyzeC4} — wraps the array and forwards to the
	 * {@link java.nio.Buffer Buffer} variant. */
	public boolean launchAnalyzeC4(
			final int streamId,
			final long requestId,
			final double timestampInSec,
			final int timeoutInMs,
			final byte[] pixels,
			final int widthStep,
			final int width,
			final int height,
			final float weight0,
			final float weight1,
			final float weight2)
	{
		// The wrapped array is heap-backed, so its contents are copied and the array is free to
		// reuse once this returns.
		return launchAnalyzeC4(streamId, requestId, timestampInSec, timeoutInMs,
				ByteBuffer.wrap(pixels), widthStep, width, height, weight0, weight1, weight2);
	}

	/**
	 * Launches a request to apply ALPR to (a rectangular area in) a 
	 * {@link VideoFrame}.
	 * <p>
	 * Keep calling
	 * {@link #pollNextResult pollNextResult}
	 * until the result of the requested operation can be retrieved (or a
	 * timeout has occurred).
	 * @param regionOfInterest may be null.
	 */
	public boolean launchAnalyzeVideoFrame(
			final int streamId,
			final long requestId,
			final int timeoutInMs,
			final VideoFrame frame,
			final Rect regionOfInterest)
	{
		// A null roi is passed through to the native call, so a null regionOfInterest means no
		// region is given.
		SimpleLPRNative.RectStruct roi = null;
		if (regionOfInterest != null) {
			roi = new SimpleLPRNative.RectStruct();
			roi.left   = regionOfInterest.getLeft();
			roi.top    = regionOfInterest.getTop();
			roi.width  = regionOfInterest.getWidth();
			roi.height = regionOfInterest.getHeight();
		}
		// No image data is retained here. The frame's own handle is passed, so the caller keeps
		// the frame alive and open until the result is polled.
		return state.fn.SIMPLELPR_ProcessorPool_launchAnalyzeVideoFrame(
				state.handleOrThrow(), streamId, (int)requestId, timeoutInMs,
				frame.handle(), roi) != 0;
	}

	//
	// POLLING TO CHECK RESULT AVAILABILITY
	//

	/**
	 * Polls the pool and returns the next available result — a success
	 * (candidates) or a failure (error) for a completed request; see
	 * {@link PoolResult}. The candidates and error are copied out of the native
	 * result before this method returns.
	 * <p>
	 * <b>Retained image data.</b> Returning the result releases the image data
	 * that was kept alive for this request; see the "Retained image data"
	 * section on the {@link ProcessorPool} class javadoc.
	 * @param streamId Stream number to poll from, or
	 *        {@link #STREAM_ID_ANY STREAM_ID_ANY} for any stream.
	 * @param timeoutInMs Time out period (ms) to wait for a result. Two special
	 *   values exist:
	 *   <ul>
	 *   <li>0 = check current state and return immediately</li>
	 *   <li>-1 = do not time out</li>
	 *   </ul>
	 * @return the next available {@link PoolResult},
	 *         or {@code null} if none became available before the timeout.
	 */
	public PoolResult pollNextResult(
			final int streamId,
			final int timeoutInMs)
	{
		// The function table is read from the final field before handleOrThrow. Only the pool
		// handle depends on whether the pool is open.
		SimpleLPRNative fn = state.fn;
		Pointer hResult = fn.SIMPLELPR_ProcessorPool_pollNextResult(
				state.handleOrThrow(), streamId, timeoutInMs);
		// Null is returned when no result arrived within the timeout. No retained data is touched
		// in that case.
		if (hResult == null) {
			return null;
		}
		try {
			// The stream id is taken from the result, not from the argument. With STREAM_ID_ANY
			// the argument is -1 and would not match any retention key.
			int resultStreamId = fn.SIMPLELPR_ProcessorPoolResult_streamId_get(hResult);
			// The native id is a 32-bit int, read here as unsigned. For example, -1 becomes
			// 4294967295, whose low 32 bits match the key built at launch.
			long requestId = Integer.toUnsignedLong(fn.SIMPLELPR_ProcessorPoolResult_requestId_get(hResult));
			double timestamp = fn.SIMPLELPR_ProcessorPoolResult_timestamp_get(hResult);

			// An error and candidates are alternatives. Once an error handle is present, the
			// candidates are not read.
			Pointer hErr = fn.SIMPLELPR_ProcessorPoolResult_errorInfo_get(hResult);
			if (hErr != null) {
				// The error is copied into a Java exception before the result handle is released
				// in the finally block.
				SimpleLPRException error = Snapshots.error(fn, hErr, "request " + requestId + " failed");
				releaseRetained(resultStreamId, requestId);
				return new PoolResult(resultStreamId, requestId, timestamp, Collections.emptyList(), error);
			}
			Pointer hCandidates = fn.SIMPLELPR_ProcessorPoolResult_candidates_get(hResult);
			// A missing candidates handle becomes an empty list rather than null.
			List<Candidate> candidates = hCandidates != null 
				? Snapshots.candidates(fn, hCandidates)
				: Collections.emptyList();
			// The candidates have been copied out, so the retained image data can go
			releaseRetained(resultStreamId, requestId);
			// This is reached only after the copy, so the returned value does not depend on
			// hResult.
			return new PoolResult(resultStreamId, requestId, timestamp, candidates, null);
		} finally {
			// This runs on every exit, including exceptions thrown while copying. It drops the
			// reference taken by pollNextResult.
			fn.SIMPLELPR_ReferenceCounted_release(hResult);
		}
	}

	/**
	 * Polls the pool and returns the next available result — a success
	 * (candidates) or a failure (error) for a completed request — as a
	 * {@link PoolTrackingResult}. Like {@link #pollNextResult}, but the
	 * candidates are handed to the {@link PoolTrackingResult} as a native
	 * handle.
	 * <p>
	 * <b>Retained image data.</b> Returning the result releases the image data
	 * that was kept alive for this request; see the "Retained image data"
	 * section on the class javadoc.
	 * @param streamId Stream number to poll from, or
	 *        {@link #STREAM_ID_ANY STREAM_ID_ANY} for any stream.
	 * @param timeoutInMs Time out period (ms) to wait for a result. Two special
	 *   values exist:
	 *   <ul>
	 *   <li>0 = check current state and return immediately</li>
	 *   <li>-1 = do not time out</li>
	 *   </ul>
	 * @return the next available {@link PoolTrackingResult},
	 *         or {@code null} if none became available before the timeout.
	 */
	public PoolTrackingResult pollNextTrackingResult(
			final int streamId,
			final int timeoutInMs)
	{
		SimpleLPRNative fn = state.fn;
		Pointer hResult = fn.SIMPLELPR_ProcessorPool_pollNextResult(
				state.handleOrThrow(), streamId, timeoutInMs);
		// Null is returned when no result arrived within the timeout, and no retained data is
		// released.
		if (hResult == null) {
			return null;
		}
		try {
			int resultStreamId = fn.SIMPLELPR_ProcessorPoolResult_streamId_get(hResult);
			// The id is read as unsigned so that it matches the low-32-bit key used by
			// retainForLaunch.
			long requestId = Integer.toUnsignedLong(fn.SIMPLELPR_ProcessorPoolResult_requestId_get(hResult));
			double timestamp = fn.SIMPLELPR_ProcessorPoolResult_timestamp_get(hResult);

			Pointer hErr = fn.SIMPLELPR_ProcessorPoolResult_errorInfo_get(hResult);
			if (hErr != null) {
				// The error is copied before the result handle is released in the finally block.
				SimpleLPRException error = Snapshots.error(fn, hErr, "request " + requestId + " failed");
				releaseRetained(resultStreamId, requestId);
				return new PoolTrackingResult(fn, resultStreamId, requestId, timestamp, error, null);
			}
			// This raw handle is passed on uncopied. PoolTrackingResult is given it while hResult
			// is still held, before the finally block releases the result.
			Pointer hCandidates = fn.SIMPLELPR_ProcessorPoolResult_candidates_get(hResult);
			// The image data can go as soon as the result exists, because the candidates are
			// already produced.
			releaseRetained(resultStreamId, requestId);
			return new PoolTrackingResult(fn, resultStreamId, requestId, timestamp, null, hCandidates);
		} finally {
			fn.SIMPLELPR_ReferenceCounted_release(hResult);
		}
	}

	/** 
	 * Retrieves the number of launched requests that have not yet produced a
	 * result.
	 * @param streamId Stream number to check, or
	 *        {@link #STREAM_ID_ANY STREAM_ID_ANY} for any stream.
	 * @return the number of ongoing requests.
	 */
	public int getOngoingRequestCount(final int streamId) {
		// This is the number of requests launched but not yet completed. Results that are waiting
		// to be polled are handled by the native side.
		return state.fn.SIMPLELPR_ProcessorPool_ongoingRequestCount_get(
				state.handleOrThrow(), streamId);
	}

	// ------------------------------------------------------------------
	// Helpers
	// ------------------------------------------------------------------

	private void checkBool(final int ok, final String function) {
		// A zero return means failure. The detail is read from the engine's last error, so it must
		// be fetched before another engine call on this thread can replace it.
		if (ok == 0) {
			throw owner.lastError(function);
		}
	}

	/**
	 * The native pool is released first, which waits for the requests still running, and only then
	 * is the retained data freed. A second close() finds an already-released handle and an empty map.
	 */
	@Override
	public void close() {
		// Runs NativeState.run at most once and unregisters it, so the cleaner will not release
		// the handle again.
		cleanable.clean();
		// Drop any retained image data whose result was never fetched.
		for (Retained held : retainedImageData.values()) {
			held.free();
		}
		// Clearing here makes any later releaseRetained for these requests do nothing.
		retainedImageData.clear();
	}
}
