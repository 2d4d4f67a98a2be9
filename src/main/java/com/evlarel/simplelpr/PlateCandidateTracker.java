package com.evlarel.simplelpr;

import com.sun.jna.Pointer;
import com.evlarel.simplelpr.internal.SimpleLPRNative;

import java.lang.ref.Cleaner;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Multiframe plate candidate tracker. Fed with the results of successive frames, it tracks plate candidate
 * appearances over the frames.
 *
 * <p>Feed it one frame at a time and poll each {@link TrackerResult} for
 * {@linkplain TrackerResult#getNewTracks() new} and
 * {@linkplain TrackerResult#getClosedTracks() closed} tracked candidates. Call {@link #flush()} once
 * the feed ends to obtain the remaining tracks.
 */
public final class PlateCandidateTracker implements AutoCloseable
{
	/**
	 * One cleaner thread is shared by all trackers; it releases the native tracker if close is
	 * never called.
	 */
	private static final Cleaner CLEANER = Cleaner.create();

	private final SimpleLPR owner;
	private final NativeState state;
	private final Cleaner.Cleanable cleanable;

	PlateCandidateTracker( SimpleLPR owner, Pointer hTracker )
	{
		this.owner = owner;
		this.state = new NativeState( owner.fn(), hTracker );
		// Only the state object is registered, so the cleaner holds no reference to the tracker
		// and cannot keep it reachable.
		this.cleanable = CLEANER.register( this, state );
	}

	/**
	 * Processes a video frame together with the plate candidates it was analyzed for.
	 *
	 * @param result a pooled analysis result.
	 * @param frame a video frame buffer.
	 *
	 * @return the tracker result for this frame.
	 *
	 * @throws IllegalArgumentException if the pool result carries no native candidates (i.e. it reported a
	 *         failure, or was already closed).
	 * @throws IllegalStateException if the tracker was already closed.
	 */
	public TrackerResult processFrameCandidates( PoolTrackingResult result, VideoFrame frame )
	{
		// Validated before the tracker handle is read, so a failed or closed pool result throws
		// IllegalArgumentException even on a closed tracker.
		Pointer hCandidates = requireCandidates( result );
		Pointer hResult = this.state.fn.SIMPLELPR_PlateCandidateTracker_processFrameCandidatesWithFrame
			( this.state.handleOrThrow(), frame.handle(), hCandidates );
		return snapshotResult( hResult, "SIMPLELPR_PlateCandidateTracker_processFrameCandidatesWithFrame" );
	}

	/**
	 * Processes a frame given only by its ID and timestamp, together with its plate candidates. Tracked
	 * candidates produced this way carry no frame to build a thumbnail from.
	 *
	 * @param frameId a frame ID number.
	 * @param timestampInSec frame timestamp in seconds.
	 * @param result a pooled analysis result.
	 *
	 * @return the tracker result for this frame.
	 *
	 * @throws IllegalArgumentException if the pool result carries no native candidates (i.e. it reported a
	 *         failure, or was already closed).
	 * @throws IllegalStateException if the tracker was already closed.
	 */
	public TrackerResult processFrameCandidates( long frameId, double timestampInSec,
														 PoolTrackingResult result )
	{
		Pointer hCandidates = requireCandidates( result );
		Pointer hResult = this.state.fn.SIMPLELPR_PlateCandidateTracker_processFrameCandidates
			( this.state.handleOrThrow(), (int) frameId, timestampInSec, hCandidates );
		return snapshotResult( hResult, "SIMPLELPR_PlateCandidateTracker_processFrameCandidates" );
	}

	/**
	 * Flushes the tracker. Call this once all the frames have been processed.
	 *
	 * @return the tracker result of the flush.
	 *
	 * @throws IllegalStateException if the tracker was already closed.
	 */
	public TrackerResult flush()
	{
		// Flush is meant for the end of the feed; it returns the tracks still open.
		Pointer hResult = this.state.fn.SIMPLELPR_PlateCandidateTracker_flush( this.state.handleOrThrow() );
		return snapshotResult( hResult, "SIMPLELPR_PlateCandidateTracker_flush" );
	}

	private static Pointer requireCandidates( PoolTrackingResult result )
	{
		Pointer h = result.candidatesHandleOrNull();
		if( h == null ) {
			throw new IllegalArgumentException( "The pool result carries no native candidates: it either reported a "
				+ "failure (check isSuccess() before feeding the tracker) or has already been closed." );
		}
		return h;
	}

	// Snapshots the tracker result and releases the native result. Each track's representative candidate
	// is snapshotted and released too; the representative thumbnail is handed over as a VideoFrame.
	private TrackerResult snapshotResult( Pointer hResult, String function )
	{
		// A null result means the native call failed; the engine's last error is turned into the
		// exception.
		if( hResult == null ) {
			throw this.owner.lastError( function );
		}

		SimpleLPRNative fn = this.state.fn;

		try {
			int numNew = fn.SIMPLELPR_PlateCandidateTrackerResult_numNewTracks_get( hResult );
			List<TrackedPlateCandidate> newTracks = new ArrayList<>( numNew );
			for( int i=0; i<numNew; i++ ) {
				Pointer hTrack = fn.SIMPLELPR_PlateCandidateTrackerResult_newTrack_get( hResult, i );
				try {
					newTracks.add( snapshotTrack( fn, hTrack ) );
				} finally {
					// Each track handle is released even if snapshotting it throws, so no native
					// reference leaks on a partial result.
					fn.SIMPLELPR_ReferenceCounted_release( hTrack );
				}
			}

			int numClosed = fn.SIMPLELPR_PlateCandidateTrackerResult_numClosedTracks_get( hResult );
			List<TrackedPlateCandidate> closedTracks = new ArrayList<>( numClosed );
			for( int i=0; i<numClosed; i++ ) {
				Pointer hTrack = fn.SIMPLELPR_PlateCandidateTrackerResult_closedTrack_get( hResult, i );
				try {
					closedTracks.add( snapshotTrack( fn, hTrack ) );
				} finally {
					fn.SIMPLELPR_ReferenceCounted_release( hTrack );
				}
			}

			// The lists are wrapped read-only before the native result is released in the finally
			// block.
			return new TrackerResult(
				Collections.unmodifiableList( newTracks ), Collections.unmodifiableList( closedTracks ) );
		} finally {
			fn.SIMPLELPR_ReferenceCounted_release( hResult );
		}
	}

	// Snapshots one tracked candidate. The representative candidate is snapshotted and released here,
	// while the thumbnail reference is transferred to a VideoFrame.
	private static TrackedPlateCandidate snapshotTrack( SimpleLPRNative fn, Pointer hTrack )
	{
		// Native frame IDs are read as unsigned 32-bit values, so a native -1 becomes 4294967295.
		long firstId = Integer.toUnsignedLong
			( fn.SIMPLELPR_TrackedPlateCandidate_firstDetectionFrameId_get( hTrack ) );
		double firstTs = fn.SIMPLELPR_TrackedPlateCandidate_firstDetectionTimestamp_get( hTrack );
		long newestId = Integer.toUnsignedLong
			( fn.SIMPLELPR_TrackedPlateCandidate_newestDetectionFrameId_get( hTrack ) );
		double newestTs = fn.SIMPLELPR_TrackedPlateCandidate_newestDetectionTimestamp_get( hTrack );
		long reprId = Integer.toUnsignedLong
			( fn.SIMPLELPR_TrackedPlateCandidate_representativeFrameId_get( hTrack ) );
		double reprTs = fn.SIMPLELPR_TrackedPlateCandidate_representativeTimestamp_get( hTrack );

		Candidate reprCandidate = null;
		// The representative candidate may be absent; then the snapshot carries a null candidate.
		Pointer hCandidate = fn.SIMPLELPR_TrackedPlateCandidate_representativeCandidate_get( hTrack );
		if( hCandidate != null ) {
			try {
				reprCandidate = Snapshots.candidate( fn, hCandidate );
			} finally {
				fn.SIMPLELPR_ReferenceCounted_release( hCandidate );
			}
		}

		Pointer hThumb = fn.SIMPLELPR_TrackedPlateCandidate_representativeThumbnail_get( hTrack );
		// The thumbnail reference is not released here; ownership passes to the VideoFrame, which
		// must release it.
		VideoFrame thumbnail = hThumb != null ? new VideoFrame( fn, hThumb ) : null;

		return new TrackedPlateCandidate(
			firstId, firstTs, newestId, newestTs, reprId, reprTs, reprCandidate, thumbnail );
	}

	/**
	 * Closes the tracker and releases its underlying native object (idempotent).
	 */
	@Override
	public void close()
	{
		// Cleaning runs the state at most once, so repeated close calls and a later cleaner run do
		// nothing more.
		this.cleanable.clean();
	}

	// Holds the single native reference to the tracker; the cleanable captures only this state, never the
	// facade.
	private static final class NativeState implements Runnable
	{
		final SimpleLPRNative fn;
		Pointer hTracker;

		NativeState( SimpleLPRNative fn, Pointer hTracker )
		{
			this.fn = fn;
			this.hTracker = hTracker;
		}

		@Override
		public synchronized void run()
		{
			if( this.hTracker != null ) {
				this.fn.SIMPLELPR_ReferenceCounted_release( this.hTracker );
				// Nulling the handle makes release idempotent and makes later calls fail with
				// IllegalStateException.
				this.hTracker = null;
			}
		}

		synchronized Pointer handleOrThrow()
		{
			if( this.hTracker == null ) {
				throw new IllegalStateException( "The plate candidate tracker has been closed." );
			}
			return this.hTracker;
		}
	}
}
