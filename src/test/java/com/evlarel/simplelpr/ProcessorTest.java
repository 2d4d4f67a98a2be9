/*
 * Runs a single Processor synchronously on drawn plate images and checks the candidate text,
 * country matches and their order, bounding boxes, per-character elements and plate region data.
 * Other tests show that country weights take effect only after realize and that a new processor
 * starts with the engine's realized weights. The rest cover raw pixel buffers with row padding,
 * native errors as SimpleLPRException, the region-detection switches and use after close. The
 * static helpers text and countries are reused by the pool test.
 */
package com.evlarel.simplelpr;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

class ProcessorTest extends WithEngine
{
	static String text( List<Candidate> candidates )
	{
		// Requires exactly one candidate and returns the text of its first country match.
		assertEquals( 1, candidates.size(), candidates.toString() );
		return candidates.get( 0 ).getMatches().get( 0 ).getText();
	}

	static List<String> countries( Candidate candidate )
	{
		return candidate.getMatches().stream().map( CountryMatch::getCountryISO ).collect( Collectors.toList() );
	}

	static boolean inside( Rect inner, int left, int top, int width, int height )
	{
		// True when inner has a positive size and lies wholly inside the given rectangle, edges
		// included; for example, a 380 x 80 box at 130, 140 fits in 400 x 100 at 120, 130 because
		// 510 <= 520 and 220 <= 230.
		return inner.getLeft() >= left && inner.getTop() >= top && inner.getWidth() > 0 && inner.getHeight() > 0
			&& inner.getLeft() + inner.getWidth() <= left + width && inner.getTop() + inner.getHeight() <= top + height;
	}

	@Test
	void analyzeFileReadsThePlate( @TempDir Path folder ) throws Exception
	{
		// Plates.draw places the 400 x 100 plate at 120, 130, which is the rectangle the candidate
		// box must fall inside.
		Path file = Plates.pngFile( Plates.draw( "1234BCD" ), folder.resolve( "plate.png" ) );
		try( Processor processor = lpr.createProcessor() ) {
			List<Candidate> candidates = processor.analyzeFile( file );
			assertEquals( "1234BCD", text( candidates ) );
			Candidate candidate = candidates.get( 0 );
			assertEquals( List.of( "ES" ), countries( candidate ) );
			CountryMatch match = candidate.getMatches().get( 0 );
			assertEquals( "Spain", match.getCountry() );
			assertTrue( match.getConfidence() > 50, match.toString() );
			Rect box = candidate.getBoundingBox();
			assertTrue( inside( box, 120, 130, 400, 100 ), box.toString() );
			assertTrue( candidate.isBrightBackground() );
			// The four region vertices are expected to be the bounding box corners in the order
			// left-top, right-top, right-bottom, left-bottom.
			assertEquals( List.of( box.getLeft(), box.getTop(), box.getLeft() + box.getWidth(), box.getTop(),
					box.getLeft() + box.getWidth(), box.getTop() + box.getHeight(), box.getLeft(), box.getTop() + box.getHeight() ),
				candidate.getPlateRegionVertices().stream().flatMap( p -> List.of( p.getX(), p.getY() ).stream() )
					.collect( Collectors.toList() ) );
			// The region detection confidence here equals the first match's confidence.
			assertEquals( match.getConfidence(), candidate.getPlateRegionDetectionConfidence() );
			assertEquals( 7, match.getElements().size() );
			int left = box.getLeft();
			// Each of the seven elements carries its glyph in text order, lies inside the plate
			// box, and starts no further left than the element before it.
			for( int i = 0; i < 7; i++ ) {
				Element element = match.getElements().get( i );
				assertEquals( "1234BCD".charAt( i ), element.getGlyph() );
				assertTrue( inside( element.getBoundingBox(), box.getLeft(), box.getTop(), box.getWidth(), box.getHeight() ),
					element.toString() );
				assertTrue( element.getBoundingBox().getLeft() >= left, "elements run left to right" );
				left = element.getBoundingBox().getLeft();
			}
		}
	}

	@Test
	void countryWeightsOrderAndDropMatches() throws Exception
	{
		byte[] png = Plates.png( Plates.draw( "AB123CD" ) );
		try( Processor processor = lpr.createProcessor() ) {
			// By default both FR and IT match this text, with FR first.
			assertEquals( List.of( "FR", "IT" ), countries( processor.analyzeEncodedImage( png ).get( 0 ) ) );
			processor.setCountryWeight( "IT", 2f );
			// Between set and realize the old weights still apply, so the order is unchanged.
			assertEquals( List.of( "FR", "IT" ), countries( processor.analyzeEncodedImage( png ).get( 0 ) ),
				"a set weight waits for realizeCountryWeights" );
			processor.realizeCountryWeights();
			assertEquals( 2f, processor.getCountryWeight( "IT" ) );
			// Once realized, the raised IT weight of 2 moves IT ahead of FR.
			assertEquals( List.of( "IT", "FR" ), countries( processor.analyzeEncodedImage( png ).get( 0 ) ) );
			// The country is given here by its name rather than its code, and a zero weight
			// removes it from the matches.
			processor.setCountryWeight( "France", 0f );
			processor.realizeCountryWeights();
			assertEquals( List.of( "IT" ), countries( processor.analyzeEncodedImage( png ).get( 0 ) ) );
			processor.setCountryWeight( "IT", 0f );
			processor.realizeCountryWeights();
			// With both matching countries at zero, the candidate itself is gone and the list is
			// empty.
			assertTrue( processor.analyzeEncodedImage( png ).isEmpty() );
		}
	}

	@Test
	void processorStartsWithTheEnginesRealizedWeights() throws Exception
	{
		try( SimpleLPR engine = SimpleLPR.setup( new EngineSetupParams() ) ) {
			engine.setCountryWeight( "FR", 0f );
			engine.realizeCountryWeights();
			try( Processor processor = engine.createProcessor() ) {
				// The processor was created after the engine realized FR at 0, so it starts with
				// that weight, and FR is missing from its matches.
				assertEquals( 0f, processor.getCountryWeight( "FR" ) );
				assertEquals( List.of( "IT" ), countries( processor.analyzeEncodedImage( Plates.png( Plates.draw( "AB123CD" ) ) ).get( 0 ) ) );
			}
		}
	}

	@Test
	void rawBuffersAreRead()
	{
		BufferedImage image = Plates.draw( "1234BCD" );
		int width = Plates.WIDTH;
		int height = Plates.HEIGHT;
		try( Processor processor = lpr.createProcessor() ) {
			// A row step of width + 13 leaves 13 padding bytes per row, so the plate reads only if
			// rows are stepped by the stride and not by the width.
			assertEquals( "1234BCD", text( processor.analyzeGray8( Plates.pixels( image, 1, width + 13 ), width + 13, width, height ) ) );
			ByteBuffer bgr = ByteBuffer.wrap( Plates.pixels( image, 3, width * 3 ) );
			// C3 gets a heap buffer from wrap and C4 gets a direct buffer, so both buffer kinds
			// are read.
			assertEquals( "1234BCD", text( processor.analyzeC3( bgr, width * 3, width, height, 0.114f, 0.587f, 0.299f ) ) );
			byte[] bgrx = Plates.pixels( image, 4, width * 4 );
			ByteBuffer direct = ByteBuffer.allocateDirect( bgrx.length ).put( bgrx );
			direct.flip();
			assertEquals( "1234BCD", text( processor.analyzeC4( direct, width * 4, width, height, 0.114f, 0.587f, 0.299f ) ) );
			// With every channel weight at 0 the gray image is black and no plate is found.
			assertTrue( processor.analyzeC3( bgr, width * 3, width, height, 0f, 0f, 0f ).isEmpty(), "all-zero weights give a black image" );
		}
	}

	@Test
	void failuresCarryTheNativeError( @TempDir Path folder )
	{
		try( Processor processor = lpr.createProcessor() ) {
			SimpleLPRException missing = assertThrows( SimpleLPRException.class,
				() -> processor.analyzeFile( folder.resolve( "missing.png" ) ) );
			assertEquals( 2, missing.getErrorCode() );
			assertTrue( missing.getMessage().contains( "missing.png" ), missing.getMessage() );
			// Three arbitrary bytes do not decode as an image, so the call throws.
			assertThrows( SimpleLPRException.class, () -> processor.analyzeEncodedImage( new byte[] { 1, 2, 3 } ) );
			assertThrows( SimpleLPRException.class, () -> processor.getCountryWeight( "XX" ) );

			// The contrast factor starts at 0; 0.5 is accepted, while 1.5 is refused with code 1
			// and leaves 0.5 in place.
			assertEquals( 0f, processor.getContrastSensitivityFactor() );
			processor.setContrastSensitivityFactor( 0.5f );
			assertEquals( 0.5f, processor.getContrastSensitivityFactor() );
			SimpleLPRException outside = assertThrows( SimpleLPRException.class, () -> processor.setContrastSensitivityFactor( 1.5f ) );
			assertEquals( 1, outside.getErrorCode() );
			assertEquals( 0.5f, processor.getContrastSensitivityFactor() );
		}
	}

	@Test
	void plateRegionDetectionOffGivesNoRegion() throws Exception
	{
		try( Processor processor = lpr.createProcessor() ) {
			assertTrue( processor.isPlateRegionDetectionEnabled() );
			assertFalse( processor.isCropToPlateRegionEnabled() );
			// Crop can be switched on while detection is off, and the setting is kept and read
			// back.
			processor.setPlateRegionDetectionEnabled( false );
			processor.setCropToPlateRegionEnabled( true );
			assertTrue( processor.isCropToPlateRegionEnabled() );
			Candidate candidate = processor.analyzeEncodedImage( Plates.png( Plates.draw( "1234BCD" ) ) ).get( 0 );
			assertEquals( 0f, candidate.getPlateRegionDetectionConfidence() );
			// With detection off the plate is still read, but every region vertex sits at 0, 0 and
			// the confidence is 0.
			for( Point vertex : candidate.getPlateRegionVertices() ) {
				assertEquals( 0, vertex.getX() );
				assertEquals( 0, vertex.getY() );
			}
		}
	}

	@Test
	void useAfterCloseThrows()
	{
		Processor processor = lpr.createProcessor();
		processor.close();
		// A second close must be harmless; only the analysis call after it throws
		// IllegalStateException.
		processor.close();
		assertThrows( IllegalStateException.class, () -> processor.analyzeEncodedImage( new byte[1] ) );
	}
}
