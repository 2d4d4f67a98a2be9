/*
 * Feeds per-frame candidates from pool results into PlateCandidateTracker and checks when tracks
 * open, close and are flushed. A track is reported new once it has been seen in enough distinct
 * frames within the trigger window from its first detection. It is reported closed when no
 * detection arrives for longer than the maximum idle time, or when flush is called. Pool tracking
 * results, tracker results and video frames are closed in try-with-resources. The tests also cover
 * thumbnails cut from video frames, refusal of failed or closed results, and setup parameter
 * ranges.
 */
package com.evlarel.simplelpr;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

class TrackerTest extends WithEngine
{
	/** The pool tracking result of one image. */
	static PoolTrackingResult analyze( ProcessorPool pool, BufferedImage image ) throws Exception
	{
		// Each image is launched on stream 0 and polled as a tracking result, which is later given
		// to the tracker together with a frame id and a timestamp.
		assertTrue( pool.launchAnalyzeEncodedImage( 0, 0, 0, ProcessorPool.TIMEOUT_INFINITE, Plates.png( image ) ) );
		return pool.pollNextTrackingResult( 0, 60000 );
	}

	@Test
	void aTrackOpensWithinTheTriggerWindowAndClosesWhenIdle() throws Exception
	{
		PlateCandidateTrackerSetupParams params = new PlateCandidateTrackerSetupParams()
			.setTriggerWindowInSec( 1f ).setMaxIdleTimeInSec( 0.5f ).setMinTriggerFrameCount( 3 );
		// An empty string draws a blank white plate, giving frames in which the plate text is
		// absent.
		BufferedImage empty = Plates.draw( "", 120, 130 );
		try( ProcessorPool pool = lpr.createProcessorPool( 1 );
			 PoolTrackingResult plate = analyze( pool, Plates.draw( "1234BCD" ) );
			 PoolTrackingResult none = analyze( pool, empty );
			 PoolTrackingResult slow = analyze( pool, Plates.draw( "AB123CD" ) );
			 PlateCandidateTracker tracker = lpr.createPlateCandidateTracker( params ) ) {
			// With a minimum of 3 frames, frames 10 and 11 alone do not open a track.
			assertTrue( tracker.processFrameCandidates( 10, 0.0, plate ).isEmpty() );
			assertTrue( tracker.processFrameCandidates( 11, 0.1, plate ).isEmpty() );
			// Repeating frame id 11 does not count as a third frame.
			assertTrue( tracker.processFrameCandidates( 11, 0.1, plate ).isEmpty(), "a frame counts once" );
			// Frame 12 at 0.2 s is the third distinct frame and falls within 1 s of the first
			// detection at 0.0, so the track opens here.
			try( TrackerResult opened = tracker.processFrameCandidates( 12, 0.2, plate ) ) {
				assertEquals( 1, opened.getNewTracks().size() );
				assertTrue( opened.getClosedTracks().isEmpty() );
				TrackedPlateCandidate track = opened.getNewTracks().get( 0 );
				assertEquals( "1234BCD", track.getBestText() );
				assertEquals( 10, track.getFirstDetectionFrameId() );
				assertEquals( 0.0, track.getFirstDetectionTimestamp() );
				assertEquals( 12, track.getNewestDetectionFrameId() );
				assertEquals( 0.2, track.getNewestDetectionTimestamp(), 1e-9 );
				// All three frames used the same result, so the representative stays at the first
				// detection, frame 10.
				assertEquals( 10, track.getRepresentativeFrameId(), "ties keep the first detection" );
				assertEquals( 0.0, track.getRepresentativeTimestamp() );
				assertEquals( plate.getCandidates().get( 0 ).getBoundingBox().toString(),
					track.getRepresentativeCandidate().getBoundingBox().toString() );
				// Only frame ids and timestamps were given, with no image, so there is nothing to
				// cut a thumbnail from.
				assertNull( track.getRepresentativeThumbnail(), "no frames were given" );
			}
			assertTrue( tracker.processFrameCandidates( 13, 0.3, plate ).isEmpty(), "reported new once" );
			// The last detection was at 0.3 s, so at 0.7 s the track has been idle 0.4 s, under
			// the 0.5 s limit.
			assertTrue( tracker.processFrameCandidates( 14, 0.7, none ).isEmpty(), "idle for 0.4 s only" );
			// At 0.9 s the idle time is 0.6 s, over 0.5 s, so the track closes with frame 13 as
			// its newest detection.
			try( TrackerResult closed = tracker.processFrameCandidates( 15, 0.9, none ) ) {
				assertTrue( closed.getNewTracks().isEmpty() );
				assertEquals( 1, closed.getClosedTracks().size() );
				assertEquals( 13, closed.getClosedTracks().get( 0 ).getNewestDetectionFrameId() );
				assertEquals( "1234BCD", closed.getClosedTracks().get( 0 ).getBestText() );
			}
			// The closed track is not reported again at flush.
			assertTrue( tracker.flush().isEmpty() );

			// Seen three times, but not within the trigger window from its first detection: never reported,
			// and dropped at flush.
			try( PlateCandidateTracker patient = lpr.createPlateCandidateTracker( params.setMaxIdleTimeInSec( 5f ) ) ) {
				for( int i = 0; i < 3; i++ ) {
					// Detections come at 0.0, 0.8 and 1.6 s, so the third frame is 1.6 s after the
					// first, outside the 1 s window, while each 0.8 s gap stays under the 5 s idle
					// limit.
					assertTrue( patient.processFrameCandidates( i, 0.8 * i, slow ).isEmpty() );
				}
				assertTrue( patient.flush().isEmpty() );
			}
		}
	}

	@Test
	void framesGiveThumbnailsAndFlushClosesOpenTracks( @TempDir Path folder ) throws Exception
	{
		// Writes three PNG frames with the plate at the same place; the returned numbered-file
		// pattern is opened below as a video source.
		String uri = Plates.sequence( folder, "1234BCD", 120, 120, 120 ).toString();
		PlateCandidateTrackerSetupParams params = new PlateCandidateTrackerSetupParams()
			.setMinTriggerFrameCount( 2 ).setThumbnailWidth( 64 ).setThumbnailHeight( 32 );
		// Frames are delivered as BGR24 at 640 x 360, the size that Plates draws.
		try( VideoSource source = lpr.openVideoSource( uri, FrameFormat.BGR24, 640, 360 );
			 ProcessorPool pool = lpr.createProcessorPool( 1 );
			 PlateCandidateTracker tracker = lpr.createPlateCandidateTracker( params ) ) {
			double[] timestamps = new double[3];
			for( int i = 0; i < 3; i++ ) {
				try( VideoFrame frame = source.nextFrame() ) {
					timestamps[i] = frame.getTimestamp();
					// A video frame launch takes no timestamp argument; the frame carries its own.
					assertTrue( pool.launchAnalyzeVideoFrame( 0, i, ProcessorPool.TIMEOUT_INFINITE, frame, null ) );
					try( PoolTrackingResult result = pool.pollNextTrackingResult( 0, 60000 );
						 TrackerResult tracked = tracker.processFrameCandidates( result, frame ) ) {
						// With a minimum of 2 frames the track opens at the second frame, i == 1,
						// and at no other.
						assertEquals( i == 1 ? 1 : 0, tracked.getNewTracks().size() );
						if( i == 1 ) {
							TrackedPlateCandidate track = tracked.getNewTracks().get( 0 );
							assertEquals( 0, track.getFirstDetectionFrameId() );
							assertEquals( timestamps[1], track.getNewestDetectionTimestamp() );
							VideoFrame thumbnail = track.getRepresentativeThumbnail();
							// The thumbnail has the configured 64 x 32 size and the frame's BGR24
							// format.
							assertEquals( 64, thumbnail.getWidth() );
							assertEquals( 32, thumbnail.getHeight() );
							assertEquals( FrameFormat.BGR24, thumbnail.getFormat() );
						}
					}
				}
			}
			// Flush closes the still-open track, whose newest detection is the third frame, id 2.
			try( TrackerResult flushed = tracker.flush() ) {
				assertTrue( flushed.getNewTracks().isEmpty() );
				TrackedPlateCandidate track = flushed.getClosedTracks().get( 0 );
				assertEquals( 2, track.getNewestDetectionFrameId() );
				assertEquals( timestamps[2], track.getNewestDetectionTimestamp() );
				assertEquals( timestamps[0], track.getFirstDetectionTimestamp() );
				assertEquals( "1234BCD", track.getBestText() );
				assertNotNull( track.getRepresentativeThumbnail() );
			}
			// A second flush finds nothing left to close.
			assertTrue( tracker.flush().isEmpty() );
		}
	}

	@Test
	void failedOrClosedPoolResultsAreRefused( @TempDir Path folder ) throws Exception
	{
		try( ProcessorPool pool = lpr.createProcessorPool( 1 );
			 PlateCandidateTracker tracker = lpr.createPlateCandidateTracker( new PlateCandidateTrackerSetupParams() ) ) {
			assertTrue( pool.launchAnalyzeFile( 0, 0, 0, ProcessorPool.TIMEOUT_INFINITE, folder.resolve( "missing.png" ) ) );
			try( PoolTrackingResult failed = pool.pollNextTrackingResult( 0, 60000 ) ) {
				assertFalse( failed.isSuccess() );
				assertEquals( 2, failed.getError().getErrorCode() );
				assertTrue( failed.getCandidates().isEmpty() );
				// The tracker refuses a failed pool result with IllegalArgumentException.
				assertThrows( IllegalArgumentException.class, () -> tracker.processFrameCandidates( 0, 0, failed ) );
			}

			PoolTrackingResult result = analyze( pool, Plates.draw( "1234BCD" ) );
			List<Candidate> candidates = result.getCandidates();
			// After close the candidate list stays readable, but the tracker no longer accepts the
			// result.
			result.close();
			assertSame( candidates, result.getCandidates(), "the snapshot outlives close" );
			assertEquals( "1234BCD", candidates.get( 0 ).getMatches().get( 0 ).getText() );
			assertThrows( IllegalArgumentException.class, () -> tracker.processFrameCandidates( 1, 0, result ) );
		}
	}

	@Test
	void setupParametersOutOfRangeFail()
	{
		// Each parameter set has one value out of range: a zero window, a negative idle time, a
		// zero frame count, or a zero thumbnail side.
		List<PlateCandidateTrackerSetupParams> invalid = List.of(
			new PlateCandidateTrackerSetupParams().setTriggerWindowInSec( 0f ),
			new PlateCandidateTrackerSetupParams().setMaxIdleTimeInSec( -1f ),
			new PlateCandidateTrackerSetupParams().setMinTriggerFrameCount( 0 ),
			new PlateCandidateTrackerSetupParams().setThumbnailWidth( 0 ),
			new PlateCandidateTrackerSetupParams().setThumbnailHeight( 0 ) );
		for( PlateCandidateTrackerSetupParams params : invalid ) {
			SimpleLPRException e = assertThrows( SimpleLPRException.class, () -> lpr.createPlateCandidateTracker( params ) );
			assertEquals( 1, e.getErrorCode() );
		}
		PlateCandidateTracker tracker = lpr.createPlateCandidateTracker( new PlateCandidateTrackerSetupParams() );
		tracker.close();
		// A closed tracker refuses flush with IllegalStateException.
		assertThrows( IllegalStateException.class, tracker::flush );
	}
}
