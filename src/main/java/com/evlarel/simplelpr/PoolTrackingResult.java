package com.evlarel.simplelpr;

import com.sun.jna.Pointer;
import com.evlarel.simplelpr.internal.SimpleLPRNative;

import java.lang.ref.Cleaner;
import java.util.Collections;
import java.util.List;

/**
 * Result of one pooled analysis request that keeps its native candidates, so it can feed a
 * {@link PlateCandidateTracker}. Read the candidates via {@link #getCandidates()} (snapshotted and cached
 * once obtained) and {@linkplain #close() close} the result when done.
 *
 * <p>On failure, {@link #isSuccess()} is false and {@link #getError()} carries why.
 *
 * <p>A cleaner releases the native candidates handle if this result isn't closed, but closing explicitly
 * is preferred.
 */
public final class PoolTrackingResult implements AutoCloseable
{
	/**
	 * Shared cleaner that releases the candidates handle if the result becomes unreachable without
	 * close.
	 */
	private static final Cleaner CLEANER = Cleaner.create();

	private final int streamId;
	private final long requestId;
	private final double timestamp;
	private final SimpleLPRException error;
	private final NativeState state;
	private final Cleaner.Cleanable cleanable;
	/**
	 * Once set, the snapshot is kept for the object's life, so getCandidates keeps returning it
	 * after close.
	 */
	private List<Candidate> snapshot; // cached snapshot, accessed under synchronized(this)

	// Holds the single native reference to the candidates handle; release is idempotent and runs on
	// close() or when the facade becomes garbage.
	private static final class NativeState implements Runnable
	{
		final SimpleLPRNative fn;
		Pointer hCandidates; // null when absent or once released

		NativeState( SimpleLPRNative fn, Pointer hCandidates )
		{
			this.fn = fn;
			this.hCandidates = hCandidates;
		}

		@Override
		public synchronized void run()
		{
			if( this.hCandidates != null ) {
				this.fn.SIMPLELPR_ReferenceCounted_release( this.hCandidates );
				// Cleared after release so a second close or the cleaner run does nothing.
				this.hCandidates = null;
			}
		}

		synchronized Pointer handleOrNull()
		{
			return this.hCandidates;
		}
	}

	PoolTrackingResult( SimpleLPRNative fn, int streamId, long requestId, double timestamp,
							 SimpleLPRException error, Pointer hCandidates )
	{
		this.streamId = streamId;
		this.requestId = requestId;
		this.timestamp = timestamp;
		this.error = error;
		this.state = new NativeState( fn, hCandidates );
		// Registered with the state only, so the cleaner holds no reference to this result.
		this.cleanable = CLEANER.register( this, this.state );
	}

	/** The ID of the stream that processed the request. */
	public int getStreamId()
	{
		return this.streamId;
	}

	/** The ID of the request that produced this result. */
	public long getRequestId()
	{
		return this.requestId;
	}

	/** The timestamp of this result. */
	public double getTimestamp()
	{
		return this.timestamp;
	}

	/** True if the analysis succeeded (i.e. {@link #getError()} is null). */
	public boolean isSuccess()
	{
		return this.error == null;
	}

	/** Why the analysis failed, or null on success. */
	public SimpleLPRException getError()
	{
		return this.error;
	}

	/**
	 * The plate candidates: snapshotted once and cached, so the snapshot stays valid after {@link #close()}.
	 * Empty if there is no native candidates handle (failure, or closed before the first call). Each call
	 * returns the same list.
	 */
	public synchronized List<Candidate> getCandidates()
	{
		if( this.snapshot == null ) {
			Pointer h = this.state.handleOrNull();
			// The no-release variant is used because this object still owns the handle and may
			// pass it on to a tracker.
			this.snapshot = h != null ? Snapshots.candidatesNoRelease( this.state.fn, h ) : Collections.emptyList();
		}
		return this.snapshot;
	}

	// The backing candidates handle for feeding a PlateCandidateTracker, or null when absent or once closed.
	Pointer candidatesHandleOrNull()
	{
		// Read under the state lock; a concurrent close can null it right after, so callers get a
		// value that may soon be stale.
		return this.state.handleOrNull();
	}

	/** Releases the underlying candidates handle (idempotent). */
	@Override
	public void close()
	{
		this.cleanable.clean();
	}
}
