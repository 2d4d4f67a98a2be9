package com.evlarel.simplelpr;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import javax.imageio.ImageIO;

/** Draws plate images for the tests: black text on a white plate, on a grey background. */
final class Plates
{
	static final int WIDTH = 640;
	static final int HEIGHT = 360;

	private Plates()
	{
	}

	/** A BGR image with the plate's white rectangle at {@code plateLeft, plateTop}, 400 x 100. */
	static BufferedImage draw( String text, int plateLeft, int plateTop )
	{
		// TYPE_3BYTE_BGR stores bytes in B, G, R order, which pixels() reads directly from the
		// raster.
		BufferedImage image = new BufferedImage( WIDTH, HEIGHT, BufferedImage.TYPE_3BYTE_BGR );
		Graphics2D g = image.createGraphics();
		g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
		g.setColor( new Color( 110, 110, 110 ) );
		g.fillRect( 0, 0, WIDTH, HEIGHT );
		g.setColor( Color.WHITE );
		g.fillRect( plateLeft, plateTop, 400, 100 );
		g.setColor( Color.BLACK );
		g.setFont( new Font( "DejaVu Sans Mono", Font.BOLD, 64 ) );
		// A baseline at top + 75 keeps the 64-point text inside the 100-pixel-high plate.
		g.drawString( text, plateLeft + 20, plateTop + 75 );
		g.dispose();
		return image;
	}

	static BufferedImage draw( String text )
	{
		// The default plate spans x 120 to 520 and y 130 to 230 of the 640 x 360 image.
		return draw( text, 120, 130 );
	}

	static byte[] png( BufferedImage image ) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write( image, "png", out );
		return out.toByteArray();
	}

	static Path pngFile( BufferedImage image, Path file ) throws IOException
	{
		ImageIO.write( image, "png", file.toFile() );
		return file;
	}

	/** Writes {@code frame000.png}, {@code frame001.png}, ... with the plate at each given left edge; returns the pattern. */
	static Path sequence( Path folder, String text, int... plateLefts ) throws IOException
	{
		for( int i = 0; i < plateLefts.length; i++ ) {
			pngFile( draw( text, plateLefts[i], 130 ), folder.resolve( String.format( "frame%03d.png", i ) ) );
		}
		// The returned path keeps %03d unformatted, so it names the whole sequence as a pattern.
		return folder.resolve( "frame%03d.png" );
	}

	/** The pixels in BGR order, {@code channels} bytes a pixel (a 4th byte is 0), rows {@code widthStep} apart. */
	static byte[] pixels( BufferedImage image, int channels, int widthStep )
	{
		// The raster is assumed to be WIDTH x HEIGHT at 3 bytes a pixel, which holds only for
		// images from draw().
		byte[] bgr = ( (DataBufferByte) image.getRaster().getDataBuffer() ).getData();
		byte[] out = new byte[widthStep * HEIGHT];
		for( int y = 0; y < HEIGHT; y++ ) {
			for( int x = 0; x < WIDTH; x++ ) {
				int from = ( y * WIDTH + x ) * 3;
				// Gray output takes the green byte alone (offset 1 in BGR); the plate colours are
				// all neutral, so the channels are equal.
				if( channels == 1 ) {
					out[y * widthStep + x] = bgr[from + 1];
				} else {
					// Only 3 bytes are copied per pixel; for 4 channels the 4th byte stays 0 from
					// allocation. widthStep must be at least WIDTH * channels, for example 640 * 4
					// = 2560.
					System.arraycopy( bgr, from, out, y * widthStep + x * channels, 3 );
				}
			}
		}
		return out;
	}
}
