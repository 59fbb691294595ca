/*
 * Draws through the Graphics2D that a Printable gets from PdfWriter and checks the result by
 * rendering page 1 at 72 dpi, where a pixel is a page point, then sampling colours within 40 per
 * channel. Some tests also read the decoded content stream for operators and their counts, or the
 * page resources for fonts, patterns, graphics states and images. Cases cover shapes and strokes,
 * transforms, clips and created graphics, and alpha. They also cover gradient and texture paints,
 * every drawImage form, text drawn as outlines or as Type 3 glyphs, and character spacing in
 * PdfString.
 */
package com.selnorio.pdfgen.g2d;

import static com.selnorio.pdfgen.PdfTestSupport.*;
import static org.junit.Assert.*;

import com.selnorio.common.conversion.PdfProperties;
import com.selnorio.pdfgen.font.FontUtilities;
import com.selnorio.pdfgen.io.PdfOutputStream;
import com.selnorio.pdfgen.objects.PdfPage;
import com.selnorio.pdfgen.objects.PdfStream;
import com.selnorio.pdfgen.objects.PdfString;
import com.selnorio.pdfgen.util.PdfGenUtil;
import com.selnorio.pdfgen.util.PdfGlobalInfo;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.junit.Test;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.QuadCurve2D;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PdfGraphics2DTest
{
	/**
	 * Lets each test pass its drawing as a lambda over Graphics2D.
	 */
	private interface Drawing
	{
		void draw(Graphics2D g);
	}

	private static Printable page(Drawing drawing)
	{
		return (g, pf, i) -> {
			drawing.draw((Graphics2D) g);
			return Printable.PAGE_EXISTS;
		};
	}

	/**
	 * A 4 by 4 image in one colour with a 2 by 2 top-left quarter in another, so a sampled pixel
	 * shows which part of the image landed there.
	 */
	private static BufferedImage image(Color color, Color topLeftQuarter)
	{
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 4, 4);
		g.setColor(topLeftQuarter);
		g.fillRect(0, 0, 2, 2);
		g.dispose();
		return image;
	}

	/**
	 * Counts pixels in [x0, x1) × [y0, y1) whose red is below 128, which on white paper marks
	 * black drawing.
	 */
	private static int darkPixels(BufferedImage image, int x0, int y0, int x1, int y1)
	{
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				n += pixel(image, x, y).getRed() < 128 ? 1 : 0;
		return n;
	}

	@Test
	public void shapesAreDrawnAndFilledInTheColourSetWithTheStroke() throws Throwable
	{
		try (PDDocument doc = print(page(g -> {
			g.setColor(Color.RED);
			g.fillRect(50, 50, 100, 50);
			g.setColor(Color.GREEN);
			g.fillOval(200, 50, 100, 50);
			g.fillPolygon(new int[] { 50, 150, 100 }, new int[] { 250, 250, 150 }, 3);
			g.setColor(Color.BLUE);
			g.setStroke(new BasicStroke(10, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL));
			g.drawLine(50, 300, 300, 300);
			g.setStroke(new BasicStroke(6, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] { 20, 20 }, 0));
			g.drawLine(50, 350, 300, 350);
			g.drawRoundRect(350, 50, 100, 60, 20, 20);
			g.fill(new QuadCurve2D.Double(350, 300, 450, 100, 550, 300));
		})))
		{
			BufferedImage page = render(doc);
			assertTrue(near(Color.RED, pixel(page, 100, 75)));
			assertTrue(near(Color.GREEN, pixel(page, 250, 75)));
			// The oval spans 200 to 300 across and 50 to 100 down, so 205,55, in its bounding box
			// corner, lies outside it.
			assertTrue(near(Color.WHITE, pixel(page, 205, 55)));
			assertTrue(near(Color.GREEN, pixel(page, 100, 230)));
			assertTrue(near(Color.BLUE, pixel(page, 100, 304)));
			assertTrue(near(Color.WHITE, pixel(page, 100, 308)));
			// The round cap reaches half the 10-point width past the start at x 50, so 47,300 is
			// blue, while y 308 lies past the 5-point half-width.
			assertTrue(near(Color.BLUE, pixel(page, 47, 300)));
			assertTrue(near(Color.BLUE, pixel(page, 60, 350)));
			// The dashes run 20 on and 20 off from x 50, so 60 falls in the first dash and 80 in
			// the first gap.
			assertTrue(near(Color.WHITE, pixel(page, 80, 350)));
			assertTrue(near(Color.BLUE, pixel(page, 400, 50)));
			// 348,48 lies outside the rounded corner of the round rectangle.
			assertTrue(near(Color.WHITE, pixel(page, 348, 48)));
			// the quadratic's top is at 450,200
			assertTrue(near(Color.BLUE, pixel(page, 450, 204)));
			// At t = 0.5 the curve's y is 0.25·300 + 0.5·100 + 0.25·300 = 200.
			assertTrue(near(Color.WHITE, pixel(page, 450, 196)));
			String content = content(doc);
			// Round cap is written as 1 J and bevel join as 2 j, after the width.
			assertTrue(content.contains("10 w\r\n1 J\r\n2 j\r\n"));
			assertTrue(content.contains("[20 20 ] 0 d"));
		}
	}

	@Test
	public void transformsMoveShapesTextAndImages() throws Throwable
	{
		try (PDDocument doc = print(page(g -> {
			g.translate(100, 100);
			g.rotate(Math.PI / 2);
			g.fillRect(0, 0, 50, 10);
			g.setTransform(AffineTransform.getTranslateInstance(300, 300));
			g.scale(10, 10);
			g.drawImage(image(Color.RED, Color.RED), 0, 0, null);
			g.setTransform(new AffineTransform());
			g.translate(200, 600);
			g.rotate(-Math.PI / 2);
			g.shear(0, 0);
			g.setFont(new Font("Serif", Font.BOLD, 40));
			g.drawString("IIII", 0, 0);
		})))
		{
			BufferedImage page = render(doc);
			// The 90° turn maps (x, y) to (−y, x), so the 50 by 10 bar drawn at 100,100 covers x
			// 90 to 100 and y 100 to 150, not its unrotated place.
			assertTrue(near(Color.BLACK, pixel(page, 95, 125)));
			assertTrue(near(Color.WHITE, pixel(page, 125, 95)));
			// The 4 by 4 image scaled by 10 from 300,300 covers 300 to 340.
			assertTrue(near(Color.RED, pixel(page, 335, 335)));
			assertTrue(near(Color.WHITE, pixel(page, 345, 345)));
			// Turned by −90°, the text runs upward from 200,600 with its glyphs left of x 200 and
			// nothing to the right.
			assertTrue(darkPixels(page, 165, 500, 200, 600) > 100);
			assertEquals(0, darkPixels(page, 200, 540, 300, 600));
		}
	}

	@Test
	public void clipLimitsWhatFollowsUntilSetClipNull() throws Throwable
	{
		try (PDDocument doc = print(page(g -> {
			g.setColor(Color.RED);
			g.clipRect(100, 100, 100, 100);
			g.clip(new Ellipse2D.Double(100, 100, 100, 100));
			g.fillRect(0, 0, 300, 300);
			g.setClip(null);
			g.fillRect(400, 400, 50, 50);
			g.setClip(new Rectangle(100, 500, 20, 20));
			g.fillRect(0, 400, 300, 300);
		})))
		{
			BufferedImage page = render(doc);
			// The clip is the circle inside the 100 to 200 square: 150,150 lies inside it, and
			// 103,103, in the square's corner, lies outside.
			assertTrue(near(Color.RED, pixel(page, 150, 150)));
			assertTrue(near(Color.WHITE, pixel(page, 103, 103)));
			assertTrue(near(Color.WHITE, pixel(page, 50, 50)));
			// setClip(null) drops the clip, and setClip with a rectangle replaces the clip instead
			// of intersecting it.
			assertTrue(near(Color.RED, pixel(page, 425, 425)));
			assertTrue(near(Color.RED, pixel(page, 110, 510)));
			assertTrue(near(Color.WHITE, pixel(page, 130, 510)));
		}
	}

	@Test
	public void aColourIsWrittenWhenItChangesAndAgainAfterAClip() throws Throwable
	{
		try (PDDocument doc = print(page(g -> {
			g.setColor(Color.RED);
			g.setStroke(new BasicStroke(3));
			g.fillRect(10, 10, 20, 20);
			g.fillRect(40, 10, 20, 20);
			g.drawLine(10, 50, 100, 50);
			g.clipRect(0, 0, 300, 300);
			g.fillRect(70, 10, 20, 20);
			g.drawLine(10, 60, 100, 60);
		})))
		{
			String content = content(doc);
			// Each colour and the 3-point width are written once on first use and again after
			// clipRect, because its Q q restores the state and the cached colours start over.
			assertEquals(2, count(content, "1 0 0 rg"));
			assertEquals(2, count(content, "1 0 0 RG"));
			assertEquals(2, count(content, "3 w"));
			BufferedImage page = render(doc);
			assertTrue(near(Color.RED, pixel(page, 80, 20)));
			assertTrue(near(Color.RED, pixel(page, 50, 60)));
		}
	}

	@Test
	public void aCreatedGraphicsKeepsItsClipAndStateToItself() throws Throwable
	{
		List answers = new ArrayList();
		try (PDDocument doc = print(page(g -> {
			g.translate(10, 20);
			Graphics2D child = (Graphics2D) g.create();
			child.clipRect(0, 0, 30, 40);
			child.setColor(Color.BLUE);
			// The child answers in its own user space: clip bounds 0,0,30,40 and the inherited
			// translation by 10,20.
			answers.add(child.getClipBounds());
			answers.add(child.getTransform());
			child.fillRect(0, 0, 100, 100);
			child.dispose();
			answers.add(g.getClip());
			answers.add(g.getColor());
			answers.add(Integer.valueOf(g.getFontMetrics().stringWidth("Hello")));
			g.setColor(Color.RED);
			g.fillRect(100, 100, 50, 50);
		})))
		{
			BufferedImage page = render(doc);
			// On the page the child clip covers 10 to 40 across and 20 to 60 down, so 35,55 is
			// blue and 45,65 is not.
			assertTrue(near(Color.BLUE, pixel(page, 35, 55)));
			assertTrue(near(Color.WHITE, pixel(page, 45, 65)));
			assertTrue(near(Color.RED, pixel(page, 130, 145)));
			assertEquals(new Rectangle(0, 0, 30, 40), answers.get(0));
			assertEquals(AffineTransform.getTranslateInstance(10, 20), answers.get(1));
			// After the child is disposed, the parent has no clip, the default black and the
			// metrics of the default Dialog 12 font.
			assertNull(answers.get(2));
			assertEquals(Color.BLACK, answers.get(3));
			assertEquals(new BufferedImage(1, 1, 1).createGraphics().getFontMetrics(new Font(Font.DIALOG, Font.PLAIN, 12))
					.stringWidth("Hello"), answers.get(4));
		}
	}

	@Test
	public void translucentColourAndAlphaCompositeDrawTranslucentThenOpaque() throws Throwable
	{
		try (PDDocument doc = print(page(g -> {
			g.setColor(new Color(255, 0, 0, 128));
			g.fillRect(10, 10, 50, 50);
			g.setColor(Color.RED);
			g.fillRect(70, 10, 50, 50);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
			g.setColor(Color.BLUE);
			g.fillRect(130, 10, 50, 50);
			g.setComposite(AlphaComposite.SrcOver);
			g.fillRect(190, 10, 50, 50);
		})))
		{
			BufferedImage page = render(doc);
			// Red at alpha 128 over white gives about 255,127,127; the 0.5 composite on opaque
			// blue gives 127,127,255.
			assertTrue(near(new Color(255, 127, 127), pixel(page, 30, 30)));
			assertTrue(near(Color.RED, pixel(page, 90, 30)));
			assertTrue(near(new Color(127, 127, 255), pixel(page, 150, 30)));
			// Setting SrcOver again makes the last fill opaque.
			assertTrue(near(Color.BLUE, pixel(page, 210, 30)));
			assertEquals(2, count(doc.getPage(0).getResources().getExtGStateNames()));
		}
	}

	@Test
	public void gradientAndTexturePaintsFillThroughPatterns() throws Throwable
	{
		Printable paints = page(g -> {
			g.translate(50, 0);
			// After the translation by 50, the gradient runs from red at page x 100 to blue at
			// 300, so x 200 is halfway, about 128,0,128.
			g.setPaint(new GradientPaint(50, 0, Color.RED, 250, 0, Color.BLUE));
			g.fillRect(50, 100, 200, 50);
			g.setPaint(new TexturePaint(image(Color.WHITE, Color.BLACK), new Rectangle(0, 0, 20, 20)));
			g.fill(new Ellipse2D.Double(0, 200, 200, 200));
		});
		Book book = new Book();
		book.append(paints, new PageFormat());
		// In the uncompressed file, the tiling pattern object is a stream carrying /Length before
		// its endobj.
		assertTrue(PdfGenUtil.encode(save(book, new PdfProperties())).matches("(?s).*/PatternType 1\r\n(?:(?!endobj).)*/Length \\d+\r\n.*"));
		try (PDDocument doc = print(paints))
		{
			BufferedImage page = render(doc);
			assertTrue(near(Color.RED, pixel(page, 102, 125)));
			assertTrue(near(Color.BLUE, pixel(page, 298, 125)));
			assertTrue(near(new Color(128, 0, 128), pixel(page, 200, 125)));
			// tiles anchored at 50,0 in page space
			assertTrue(near(Color.BLACK, pixel(page, 115, 305)));
			assertTrue(near(Color.WHITE, pixel(page, 125, 305)));
			assertTrue(near(Color.WHITE, pixel(page, 115, 315)));
			assertTrue(near(Color.BLACK, pixel(page, 135, 325)));
			// 52,202 lies outside the circle, though inside its bounding square.
			assertTrue(near(Color.WHITE, pixel(page, 52, 202)));
			assertEquals(2, count(doc.getPage(0).getResources().getPatternNames()));
		}
	}

	@Test
	public void everyDrawImageFormPlacesTheImageScaledAsAsked() throws Throwable
	{
		BufferedImage red = image(Color.RED, Color.BLUE);
		try (PDDocument doc = print(page(g -> {
			// Each sample below checks the colour that the blue quarter or the red rest should
			// give at that placement and scale.
			g.drawImage(red, 10, 10, null);
			g.drawImage(red, 10, 20, 40, 40, null);
			g.drawImage(red, 60, 20, 40, 40, Color.GREEN, null);
			// Source 0,0 to 2,2 is the blue quarter alone, stretched over 110 to 150 and 20 to 60;
			// source 2,2 to 4,4 in the next call is all red.
			g.drawImage(red, 110, 20, 150, 60, 0, 0, 2, 2, null);
			g.drawImage(red, 160, 20, 200, 60, 2, 2, 4, 4, Color.GREEN, null);
			g.drawImage(red, new AffineTransform(10, 0, 0, 10, 210, 20), null);
			g.drawImage(red, 260, 20, Color.GREEN, null);
			g.drawImage(red, null, 310, 20);
			// Scale 2 from the origin puts the image at 0 to 8, so 7,7 falls in its red
			// lower-right quarter.
			g.drawRenderedImage(red, AffineTransform.getScaleInstance(2, 2));
		})))
		{
			BufferedImage page = render(doc);
			assertTrue(near(Color.RED, pixel(page, 13, 13)));
			assertTrue(near(Color.BLUE, pixel(page, 15, 25)));
			assertTrue(near(Color.RED, pixel(page, 45, 55)));
			assertTrue(near(Color.RED, pixel(page, 95, 55)));
			assertTrue(near(Color.BLUE, pixel(page, 145, 55)));
			assertTrue(near(Color.RED, pixel(page, 165, 25)));
			assertTrue(near(Color.BLUE, pixel(page, 215, 25)));
			assertTrue(near(Color.RED, pixel(page, 245, 55)));
			assertTrue(near(Color.RED, pixel(page, 263, 23)));
			assertTrue(near(Color.RED, pixel(page, 313, 23)));
			assertTrue(near(Color.RED, pixel(page, 7, 7)));
			PDResources res = doc.getPage(0).getResources();
			int shared = 0;
			for (COSName name : res.getXObjectNames())
				shared += content(doc).split("/" + name.getName() + " Do").length - 1 > 1 ? 1 : 0;
			// The nine draws yield three image XObjects, and exactly one of them is invoked more
			// than once.
			assertEquals(1, shared);
			assertEquals(3, count(res.getXObjectNames()));
		}
	}

	@Test
	public void textAsGlyphFillsTheOutlinesAndWritesNoFont() throws Throwable
	{
		try (PDDocument doc = print(page(g -> {
			g.setFont(new Font("Serif", Font.PLAIN, 40));
			g.drawString("HH", 100, 100);
		}), props(PdfProperties.TEXT_AS_GLYPH, Boolean.TRUE)))
		{
			assertEquals(0, count(doc.getPage(0).getResources().getFontNames()));
			assertTrue(darkPixels(render(doc), 100, 60, 160, 100) > 200);
			// The glyphs are filled paths, so no text can be extracted.
			assertEquals("", text(doc).trim());
		}
	}

	@Test
	public void aStringWithNoSpacingResetsTheSpacingOfTheOneBefore()
	{
		PdfGlobalInfo gInfo = new PdfGlobalInfo(new PdfProperties(), new PdfOutputStream(new ByteArrayOutputStream()));
		PdfPage page = new PdfPage(new PageFormat(), 0);
		PdfStream stream = new PdfStream();
		Font font = new Font("Serif", Font.PLAIN, 12);
		// The first string writes 2 Tc; the second, given 0 where the first had 2, must write 0 Tc
		// on the same stream instead of inheriting 2.
		assertTrue(new PdfString(0, 0, 2, "a", font, false, Color.BLACK, null, new AffineTransform(), null, null, page)
				.getOutputString(stream, gInfo).contains("\r\n2 Tc\r\n"));
		assertTrue(new PdfString(0, 0, 0, "b", font, false, Color.BLACK, null, new AffineTransform(), null, null, page)
				.getOutputString(stream, gInfo).contains("\r\n0 Tc\r\n"));
	}

	@Test
	public void aFontWithNoFileIsDrawnAsOutlines() throws Throwable
	{
		try (PDDocument doc = print(page(g -> {
			g.setFont(new Font("DejaVu Sans", Font.PLAIN, 40));
			g.drawString("HH", 100, 100);
		}), props(PdfProperties.EMBED_FONTS, Boolean.TRUE)))
		{
			// No font resource is written, yet the text is still drawn, as filled outlines.
			assertEquals(0, count(doc.getPage(0).getResources().getFontNames()));
			assertTrue(darkPixels(render(doc), 100, 60, 160, 100) > 200);
		}
	}

	@Test
	public void type3EmbedsTheGlyphsDrawnForAnyFont() throws Throwable
	{
		try (PDDocument doc = print(page(g -> {
			g.setFont(new Font("DejaVu Sans", Font.PLAIN, 40));
			g.drawString("HAH", 100, 100);
		}), props(PdfProperties.EMBED_FONTS, Boolean.TRUE, PdfProperties.EMBED_FONTS_AS, "Type3")))
		{
			PDResources res = doc.getPage(0).getResources();
			PDType3Font font = (PDType3Font) res.getFont(res.getFontNames().iterator().next());
			// "HAH" needs two glyph procedures, as the second H reuses the first one's slot.
			assertEquals(2, font.getCharProcs().size());
			// slot 1 is the H, as wide as its advance
			Font h = new Font("DejaVu Sans", Font.PLAIN, 1000);
			// At size 1000, the advance is in the same thousandths of text space as the Type 3
			// width of slot 1.
			assertEquals(h.createGlyphVector(FontUtilities.getFontRenderContext(), "H").getGlyphMetrics(0).getAdvance(),
					font.getWidth(1), 1);
			BufferedImage page = render(doc);
			assertTrue(darkPixels(page, 100, 60, 180, 100) > 300);
			assertEquals(0, darkPixels(page, 190, 60, 300, 100));
		}
	}
}
