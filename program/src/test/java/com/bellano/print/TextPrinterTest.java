/*
 * Prints 150 short lines and one paragraph too long for the page width through TextPrinter, page
 * by page into a white image. It checks that the page texts, joined again, give back the exact
 * input. It also checks that each page's printable refuses the next page index and that ink
 * appears only from the imageable top.
 */
package com.bellano.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import org.junit.Test;

/**
 * The licence text printed as pages: lines wrapped to the page width, as many to a page as fit
 * below the header, each page printing only itself, with its header.
 */
public class TextPrinterTest
{
	@Test
	public void theTextIsWrappedAndSplitIntoPagesThatPrintThemselves() throws Exception
	{
		StringBuffer text = new StringBuffer();
		for( int i = 0; i < 150; i++ )
			text.append( "Line " + i + "\n" );
		StringBuffer paragraph = new StringBuffer();
		for( int i = 0; i < 100; i++ )
			paragraph.append( "word" + i + " " );
		text.append( paragraph );
		PageFormat format = new PageFormat();
		TextPrinter printer = new TextPrinter( format, text.toString() );
		// The header carries the {0}/{1} placeholders.
		printer.setHeaderText( "Licence {0}/{1}" );

		int pages = printer.getNumberOfPages();
		assertTrue( pages > 2 );
		StringBuffer printed = new StringBuffer();
		int wrapped = 0;
		// The first page's line count is the page size; every page but the last must have exactly
		// that many lines.
		int linesPerPage = ( (TextPrinter.PrintablePage) printer.getPrintable( 0 ) ).m_text.split( "\n" ).length;
		for( int page = 0; page < pages; page++ )
		{
			String[] lines = ( (TextPrinter.PrintablePage) printer.getPrintable( page ) ).m_text.split( "\n" );
			if( page < pages - 1 )
				assertEquals( linesPerPage, lines.length );
			for( int i = 0; i < lines.length; i++ )
			{
				// Short lines get their newline back, but wrapped pieces are joined as they are,
				// so the final equality holds only if the pieces keep every character of the
				// paragraph, spaces included.
				printed.append( lines[i].startsWith( "Line " ) ? lines[i] + "\n" : lines[i] );
				wrapped += lines[i].startsWith( "word" ) ? 1 : 0;
			}

			BufferedImage image = new BufferedImage( (int) format.getWidth(), (int) format.getHeight(), BufferedImage.TYPE_INT_RGB );
			Graphics2D g = image.createGraphics();
			g.setColor( Color.WHITE );
			g.fillRect( 0, 0, image.getWidth(), image.getHeight() );
			g.setColor( Color.BLACK );
			// Asked for page + 1, a page must answer NO_SUCH_PAGE and draw nothing, so no page
			// prints its neighbour.
			assertEquals( Printable.NO_SUCH_PAGE, printer.getPrintable( page ).print( g, format, page + 1 ) );
			assertTrue( blank( image, 0, image.getHeight() ) );
			assertEquals( Printable.PAGE_EXISTS, printer.getPrintable( page ).print( g, format, page ) );
			int top = (int) format.getImageableY();
			// The header must put ink in the 8 rows at the imageable top, and nothing may be drawn
			// above it.
			assertTrue( !blank( image, top, top + 8 ) );
			assertTrue( blank( image, 0, top ) );
		}
		assertEquals( text.toString(), printed.toString() );
		// More than one "word" line proves the paragraph was split.
		assertTrue( wrapped > 1 );
	}

	/**
	 * Checks the rows from fromRow up to but not including toRow; an empty range counts as blank.
	 */
	private static boolean blank( BufferedImage image, int fromRow, int toRow )
	{
		for( int y = fromRow; y < toRow; y++ )
			for( int x = 0; x < image.getWidth(); x++ )
				if( image.getRGB( x, y ) != Color.WHITE.getRGB() )
					return false;
		return true;
	}
}
