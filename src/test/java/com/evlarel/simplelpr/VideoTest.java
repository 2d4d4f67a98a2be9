/*
 * Checks that image-sequence video sources deliver frames in the requested pixel format and sized
 * within the width and height caps, that frames can be saved as JPEG, and that they can be
 * analyzed whole or in a region, directly or through a processor pool. Each test writes a
 * synthetic plate sequence into a temporary folder and opens it through the shared engine `lpr`
 * from `WithEngine`. `readSequence` holds the checks common to both formats, and `pixel` reads raw
 * bytes out of a frame copy.
 */
package com.evlarel.simplelpr;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import javax.imageio.ImageIO;

class VideoTest extends WithEngine
{
	/**
	 * Returns the first channel of pixel (x, y), which is blue for BGR24, as 0..255. The offset is
	 * y rows of getWidthStep bytes plus x times the bytes per pixel. For example, with BGR24, a
	 * step of 1600 and (5, 5), it is 5*1600 + 5*3 = 8015.
	 */
	static int pixel( VideoFrame frame, byte[] data, int x, int y )
	{
		// The mask turns Java's signed byte into an unsigned value, so white reads as 255 instead
		// of -1.
		return data[y * frame.getWidthStep() + x * ( frame.getFormat() == FrameFormat.BGR24 ? 3 : 1 )] & 0xFF;
	}

	/** Reads the four frames of the sequence with the given caps, expecting the given frame size. */
	static void readSequence( Processor processor, String uri, FrameFormat format, int maxWidth, int maxHeight, int width, int height )
	{
		int channels = format == FrameFormat.BGR24 ? 3 : 1;
		// Plate positions are given for a 640-wide frame, so they are scaled to the asked width.
		double scale = width / 640.0;
		try( VideoSource source = lpr.openVideoSource( uri, format, maxWidth, maxHeight ) ) {
			assertFalse( source.isLiveSource() );
			assertEquals( VideoSourceState.OPEN, source.getState() );
			double previous = -1;
			for( int i = 0; i < 4; i++ ) {
				try( VideoFrame frame = source.nextFrame() ) {
					assertEquals( i, frame.getSequenceNumber() );
					assertTrue( frame.getTimestamp() > previous, "timestamps grow" );
					previous = frame.getTimestamp();
					assertEquals( format, frame.getFormat() );
					assertEquals( width, frame.getWidth() );
					assertEquals( height, frame.getHeight() );
					// Rows may be padded, so the step is only bounded below by width times
					// channels.
					assertTrue( frame.getWidthStep() >= width * channels );
					byte[] data = frame.copyData();
					assertEquals( frame.getWidthStep() * height, data.length );
					assertEquals( 110, pixel( frame, data, 5, 5 ), 2, "grey background" );
					// The plate moves 20 units right on each frame. For GRAY8 at width 481 the
					// scale is 0.7516, so frame 0 is checked at x = (int)(125*0.7516) = 93 and y =
					// (int)(135*0.7516) = 101.
					assertEquals( 255, pixel( frame, data, (int) ( ( 120 + 20 * i + 5 ) * scale ), (int) ( 135 * scale ) ), 2, "white plate" );
					if( i == 0 ) {
						assertEquals( "1234BCD", ProcessorTest.text( processor.analyzeVideoFrame( frame ) ) );
					}
				}
			}
			// After the four frames the source reports end of stream with null and the EOF state.
			// reconnect then reopens it, and frames of the same size come again.
			assertNull( source.nextFrame() );
			assertEquals( VideoSourceState.EOF, source.getState() );
			assertTrue( source.reconnect() );
			assertEquals( VideoSourceState.OPEN, source.getState() );
			try( VideoFrame again = source.nextFrame() ) {
				assertEquals( width, again.getWidth() );
			}
		}
	}

	@Test
	void sequenceFramesComeInTheAskedFormatWithinTheCaps( @TempDir Path folder ) throws Exception
	{
		String uri = Plates.sequence( folder, "1234BCD", 120, 140, 160, 180 ).toString();
		try( Processor processor = lpr.createProcessor() ) {
			// The width cap binds in the first call (481 wide, 270 high) and the height cap in the
			// second (300 high, 533 wide).
			readSequence( processor, uri, FrameFormat.GRAY8, 481, 1000, 481, 270 );
			readSequence( processor, uri, FrameFormat.BGR24, 2000, 300, 533, 300 );
		}
	}

	@Test
	void aSourceThatCannotBeOpenedFails( @TempDir Path folder )
	{
		SimpleLPRException e = assertThrows( SimpleLPRException.class,
			() -> lpr.openVideoSource( folder.resolve( "none%03d.png" ).toString(), FrameFormat.GRAY8, 640, 480 ) );
		// Opening a missing file pattern fails with error code 2, and the message names the
		// pattern.
		assertEquals( 2, e.getErrorCode() );
		assertTrue( e.getMessage().contains( "none%03d.png" ), e.getMessage() );
	}

	@Test
	void frameIsSavedAsJPEG( @TempDir Path folder ) throws Exception
	{
		String uri = Plates.sequence( folder, "1234BCD", 120 ).toString();
		try( VideoSource source = lpr.openVideoSource( uri, FrameFormat.BGR24, 300, 300 );
			 VideoFrame frame = source.nextFrame() ) {
			Path jpeg = folder.resolve( "frame.jpg" );
			frame.saveAsJPEG( jpeg, 90 );
			BufferedImage image = ImageIO.read( jpeg.toFile() );
			assertEquals( frame.getWidth(), image.getWidth() );
			assertEquals( frame.getHeight(), image.getHeight() );
			// A tolerance of 8 allows for JPEG loss at quality 90.
			assertEquals( 255, image.getRaster().getSample( 100, 80, 0 ), 8, "white plate" );
		}
	}

	@Test
	void framesAreAnalyzedWholeOrInARegion( @TempDir Path folder ) throws Exception
	{
		String uri = Plates.sequence( folder, "1234BCD", 120 ).toString();
		try( VideoSource source = lpr.openVideoSource( uri, FrameFormat.BGR24, 640, 360 );
			 VideoFrame frame = source.nextFrame();
			 Processor processor = lpr.createProcessor();
			 ProcessorPool pool = lpr.createProcessorPool( 1 ) ) {
			// The top 100 rows hold no plate, so nothing is found.
			assertTrue( processor.analyzeVideoFrame( frame, new Rect( 0, 0, 640, 100 ) ).isEmpty() );
			Candidate inRegion = processor.analyzeVideoFrame( frame, new Rect( 100, 110, 450, 140 ) ).get( 0 );
			assertEquals( "1234BCD", inRegion.getMatches().get( 0 ).getText() );
			// The box of a plate found inside a region is reported in whole-frame coordinates, not
			// relative to the region.
			assertTrue( ProcessorTest.inside( inRegion.getBoundingBox(), 120, 130, 400, 100 ), "whole-frame coordinates" );

			// Both requests share stream 4 with request ids 40 and 41. The null region asks for
			// the whole frame, and the second request covers the bottom 110 rows, where there is
			// no plate.
			assertTrue( pool.launchAnalyzeVideoFrame( 4, 40, ProcessorPool.TIMEOUT_INFINITE, frame, null ) );
			assertTrue( pool.launchAnalyzeVideoFrame( 4, 41, ProcessorPool.TIMEOUT_INFINITE, frame, new Rect( 0, 250, 640, 110 ) ) );
			// The first result polled is expected to be request 40, and it carries the frame's
			// timestamp.
			PoolResult whole = pool.pollNextResult( 4, 60000 );
			assertEquals( 40, whole.getRequestId() );
			assertEquals( frame.getTimestamp(), whole.getTimestamp() );
			assertEquals( "1234BCD", ProcessorPoolTest.text( whole ) );
			assertTrue( pool.pollNextResult( 4, 60000 ).getCandidates().isEmpty() );
		}
	}
}
