/*
 * Drives ProcessorPool asynchronously. Each request is launched with a stream id, a request id and
 * a timestamp, runs on one of the pool's processors, and is polled back either per stream or from
 * any stream. The tests check that every input kind (file, encoded bytes, gray, 3- and 4-channel
 * buffers) returns its own result, and that a failure comes back as a failed result rather than an
 * exception. They also check that a launch waits or gives up when every processor is busy, that
 * settings reach the pool's processors, and that in-memory images stay retained until their
 * results are polled or the pool is closed.
 */
package com.evlarel.simplelpr;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ProcessorPoolTest extends WithEngine
{
	/** Polls {@code count} results of the stream, keyed by request id. */
	static Map<Long, PoolResult> poll( ProcessorPool pool, int streamId, int count )
	{
		// Results can arrive in completion order rather than launch order, so they are keyed by
		// request id for the assertions.
		Map<Long, PoolResult> results = new HashMap<>();
		for( int i = 0; i < count; i++ ) {
			// Each result gets up to 60 s; a null means the wait ran out, and the assertion names
			// the result index and the stream.
			PoolResult result = pool.pollNextResult( streamId, 60000 );
			assertNotNull( result, "result " + i + " of stream " + streamId );
			assertEquals( streamId, result.getStreamId() );
			results.put( result.getRequestId(), result );
		}
		return results;
	}

	static String text( PoolResult result )
	{
		// On failure the whole result is printed, so a failed request shows its error instead of a
		// bare candidate-count mismatch.
		assertTrue( result.isSuccess(), result.toString() );
		return ProcessorTest.text( result.getCandidates() );
	}

	@Test
	void requestsOfEveryKindComeBackOnTheirStreams( @TempDir Path folder ) throws Exception
	{
		int w = Plates.WIDTH;
		int h = Plates.HEIGHT;
		BufferedImage spanish = Plates.draw( "1234BCD" );
		BufferedImage french = Plates.draw( "AB123CD" );
		Path file = Plates.pngFile( spanish, folder.resolve( "plate.png" ) );
		// Four bytes per pixel with a row step of exactly w * 4, so the 4-channel launch gets a
		// tightly packed BGRX buffer of w * 4 * h bytes.
		byte[] bgrx = Plates.pixels( french, 4, w * 4 );
		ByteBuffer direct = ByteBuffer.allocateDirect( bgrx.length ).put( bgrx );
		// The flip moves the position back to 0 and sets the limit at the end of the pixels
		// written by put.
		direct.flip();
		try( ProcessorPool pool = lpr.createProcessorPool( 2 ) ) {
			// Streams 1 and 2 are interleaved across the launches: stream 1 gets request ids 10,
			// 11 and 0xFFFFFFFF, and stream 2 gets 20 and 21.
			assertTrue( pool.launchAnalyzeFile( 1, 10, 1.5, ProcessorPool.TIMEOUT_INFINITE, file ) );
			assertTrue( pool.launchAnalyzeEncodedImage( 2, 20, 2.5, ProcessorPool.TIMEOUT_INFINITE, Plates.png( french ) ) );
			assertTrue( pool.launchAnalyzeGray8( 1, 11, 3.5, ProcessorPool.TIMEOUT_INFINITE, Plates.pixels( french, 1, w ), w, w, h ) );
			assertTrue( pool.launchAnalyzeC3( 2, 21, 4.5, ProcessorPool.TIMEOUT_INFINITE, Plates.pixels( spanish, 3, w * 3 ), w * 3, w, h,
				0.114f, 0.587f, 0.299f ) );
			// Request id 0xFFFFFFFF checks that the largest unsigned 32-bit value comes back
			// unchanged as a positive long.
			assertTrue( pool.launchAnalyzeC4( 1, 0xFFFFFFFFL, 5.5, ProcessorPool.TIMEOUT_INFINITE, direct, w * 4, w, h,
				0.114f, 0.587f, 0.299f ) );
			// The four in-memory images (encoded, gray, C3 and direct C4) are retained while the
			// file request holds no buffer, and the count falls only as results are polled.
			assertEquals( 4, pool.retainedBufferCount(), "in-memory images are held until polled" );
			// Stream 3 has no requests, so an immediate poll returns null without waiting.
			assertNull( pool.pollNextResult( 3, ProcessorPool.TIMEOUT_IMMEDIATE ) );

			// Stream 1 launched three requests and stream 2 launched two, so these two calls drain
			// every result.
			Map<Long, PoolResult> first = poll( pool, 1, 3 );
			Map<Long, PoolResult> second = poll( pool, 2, 2 );
			assertEquals( "1234BCD", text( first.get( 10L ) ) );
			assertEquals( 1.5, first.get( 10L ).getTimestamp() );
			assertEquals( "AB123CD", text( first.get( 11L ) ) );
			assertEquals( 3.5, first.get( 11L ).getTimestamp() );
			assertEquals( "AB123CD", text( first.get( 0xFFFFFFFFL ) ) );
			assertEquals( "AB123CD", text( second.get( 20L ) ) );
			assertEquals( 2.5, second.get( 20L ).getTimestamp() );
			assertEquals( "1234BCD", text( second.get( 21L ) ) );
			// With all five results polled, no request is ongoing on any stream and every retained
			// buffer has been released.
			assertEquals( 0, pool.getOngoingRequestCount( ProcessorPool.STREAM_ID_ANY ) );
			assertEquals( 0, pool.retainedBufferCount() );
			// A short timed poll on a drained pool returns null after the wait rather than
			// throwing.
			assertNull( pool.pollNextResult( ProcessorPool.STREAM_ID_ANY, 50 ) );
		}
	}

	@Test
	void aFailedRequestComesBackAsAFailedResult( @TempDir Path folder ) throws Exception
	{
		try( ProcessorPool pool = lpr.createProcessorPool( 1 ) ) {
			// The launch for a missing file still succeeds; the failure appears only in the polled
			// result, with code 2 and a message naming the file.
			assertTrue( pool.launchAnalyzeFile( 7, 1, 0, ProcessorPool.TIMEOUT_INFINITE, folder.resolve( "missing.png" ) ) );
			assertTrue( pool.launchAnalyzeEncodedImage( 7, 2, 0, ProcessorPool.TIMEOUT_INFINITE, Plates.png( Plates.draw( "1234BCD" ) ) ) );
			// With a single processor the two requests run in launch order, so the first result
			// from any stream is the failed request 1.
			PoolResult failed = pool.pollNextResult( ProcessorPool.STREAM_ID_ANY, 60000 );
			assertEquals( 1, failed.getRequestId() );
			assertFalse( failed.isSuccess() );
			assertEquals( 2, failed.getError().getErrorCode() );
			assertTrue( failed.getError().getMessage().contains( "missing.png" ), failed.getError().getMessage() );
			assertTrue( failed.getCandidates().isEmpty() );
			// The failure does not stall the stream: the encoded image launched after it is still
			// read.
			assertEquals( "1234BCD", text( pool.pollNextResult( 7, 60000 ) ) );
			assertEquals( 0, pool.getOngoingRequestCount( 7 ) );
		}
	}

	@Test
	void aLaunchWaitsForAFreeProcessor() throws Exception
	{
		byte[] png = Plates.png( Plates.draw( "1234BCD" ) );
		try( ProcessorPool pool = lpr.createProcessorPool( 1 ) ) {
			// With one processor, the first launch takes it, and an immediate second launch
			// returns false instead of waiting.
			assertTrue( pool.launchAnalyzeEncodedImage( 1, 1, 0, ProcessorPool.TIMEOUT_IMMEDIATE, png ) );
			assertFalse( pool.launchAnalyzeEncodedImage( 1, 2, 0, ProcessorPool.TIMEOUT_IMMEDIATE, png ),
				"the one processor is busy" );
			// Only request 1's image is retained, because the refused launch released its own
			// copy.
			assertEquals( 1, pool.retainedBufferCount(), "a failed launch releases its image" );
			// An infinite-timeout launch blocks until request 1 frees the processor, so the
			// results come back as 1 and then 3.
			assertTrue( pool.launchAnalyzeEncodedImage( 1, 3, 0, ProcessorPool.TIMEOUT_INFINITE, png ) );
			assertEquals( 1, poll( pool, 1, 1 ).keySet().iterator().next() );
			assertEquals( 3, poll( pool, 1, 1 ).keySet().iterator().next() );
		}
	}

	@Test
	void settingsApplyToThePoolsProcessors() throws Exception
	{
		byte[] png = Plates.png( Plates.draw( "AB123CD" ) );
		try( ProcessorPool pool = lpr.createProcessorPool() ) {
			// A zero weight on the pool drops France from every processor it owns, so the
			// French-style text is matched only to IT in the final check.
			pool.setCountryWeight( "FR", 0f );
			pool.realizeCountryWeights();
			assertEquals( 0f, pool.getCountryWeight( "FR" ) );
			// With region detection off, the polled candidate must report a region detection
			// confidence of 0.
			pool.setPlateRegionDetectionEnabled( false );
			assertFalse( pool.isPlateRegionDetectionEnabled() );
			pool.setCropToPlateRegionEnabled( true );
			assertTrue( pool.isCropToPlateRegionEnabled() );
			pool.setContrastSensitivityFactor( 1f );
			assertEquals( 1f, pool.getContrastSensitivityFactor() );
			// An out-of-range factor and an unknown country both throw at once from the pool, as
			// they do on a single processor.
			assertThrows( SimpleLPRException.class, () -> pool.setContrastSensitivityFactor( -0.1f ) );
			assertThrows( SimpleLPRException.class, () -> pool.setCountryWeight( "XX", 1f ) );

			assertTrue( pool.launchAnalyzeEncodedImage( 0, 0, 0, ProcessorPool.TIMEOUT_INFINITE, png ) );
			Candidate candidate = pool.pollNextResult( 0, 60000 ).getCandidates().get( 0 );
			assertEquals( List.of( "IT" ), ProcessorTest.countries( candidate ) );
			assertEquals( 0f, candidate.getPlateRegionDetectionConfidence() );
		}
	}

	@Test
	void closeReleasesRetainedDataAndTheHandle() throws Exception
	{
		ProcessorPool pool = lpr.createProcessorPool( 1 );
		assertTrue( pool.launchAnalyzeGray8( 0, 0, 0, ProcessorPool.TIMEOUT_INFINITE, new byte[64 * 64], 64, 64, 64 ) );
		assertEquals( 1, pool.retainedBufferCount() );
		// The loop waits up to 60 s for the request to finish without polling its result, so close
		// has to release a buffer whose result was never taken.
		long deadline = System.currentTimeMillis() + 60000;
		while( pool.getOngoingRequestCount( 0 ) > 0 && System.currentTimeMillis() < deadline ) {
			Thread.sleep( 10 );
		}
		pool.close();
		assertEquals( 0, pool.retainedBufferCount() );
		// A second close must be harmless; only the calls after it throw IllegalStateException.
		pool.close();
		assertThrows( IllegalStateException.class, () -> pool.pollNextResult( 0, 0 ) );
		assertThrows( IllegalStateException.class, () -> pool.getOngoingRequestCount( 0 ) );

		// A request still running at close reads its copy (too large for the heap, so freeing unmaps it) to the end.
		ProcessorPool busy = lpr.createProcessorPool( 1 );
		// An 8000 x 5000 gray image is 40,000,000 bytes, and the pool is closed right after the
		// launch while the request may still be running.
		assertTrue( busy.launchAnalyzeGray8( 0, 0, 0, ProcessorPool.TIMEOUT_INFINITE, new byte[8000 * 5000], 8000, 8000, 5000 ) );
		busy.close();
		// Close brings the retained count to 0 even with a request in flight.
		assertEquals( 0, busy.retainedBufferCount() );
	}

	@Test
	void requestsSharingTheirIdsKeepTheirImagesUntilTheLastResult() throws Exception
	{
		try( ProcessorPool pool = lpr.createProcessorPool( 2 ) ) {
			assertTrue( pool.launchAnalyzeEncodedImage( 0, 5, 0, ProcessorPool.TIMEOUT_INFINITE, Plates.png( Plates.draw( "1234BCD" ) ) ) );
			// Both requests share stream 0 and request id 5, so a polled result alone cannot tell
			// which image it used.
			assertTrue( pool.launchAnalyzeEncodedImage( 0, 5, 0, ProcessorPool.TIMEOUT_INFINITE, Plates.png( Plates.draw( "AB123CD" ) ) ) );
			assertEquals( 2, pool.retainedBufferCount() );
			String first = text( pool.pollNextResult( 0, 60000 ) );
			// Because the ids match, the pool keeps both images until the last result carrying
			// that id has been polled.
			assertEquals( 2, pool.retainedBufferCount(), "the other request may still be reading its image" );
			String second = text( pool.pollNextResult( 0, 60000 ) );
			assertEquals( Set.of( "1234BCD", "AB123CD" ), Set.of( first, second ) );
			assertEquals( 0, pool.retainedBufferCount() );
		}
	}
}
