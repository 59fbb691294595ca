package com.selnorio.pdfgen;

import com.selnorio.common.conversion.PdfProperties;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes PDFs with saveAsPdf and reads them back with PDFBox.
 */
public class PdfTestSupport
{
	public static byte[] save(Book book, PdfProperties props) throws Throwable
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PdfWriter().saveAsPdf(out, book, props);
		return out.toByteArray();
	}

	/** One portrait letter page drawn by the printable. */
	public static PDDocument print(Printable printable, PdfProperties props) throws Throwable
	{
		Book book = new Book();
		book.append(printable, new PageFormat());
		return Loader.loadPDF(save(book, props));
	}

	public static PDDocument print(Printable printable) throws Throwable
	{
		return print(printable, new PdfProperties());
	}

	/**
	 * Arguments alternate key and value. Keys must be Strings, and an odd count fails on the last
	 * key.
	 */
	public static PdfProperties props(Object... keysAndValues)
	{
		PdfProperties props = new PdfProperties();
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			props.setAttribute((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return props;
	}

	/** The first page at 72 dpi, so a pixel is a point of page space. */
	public static BufferedImage render(PDDocument doc) throws IOException
	{
		return new PDFRenderer(doc).renderImageWithDPI(0, 72);
	}

	public static Color pixel(BufferedImage image, int x, int y)
	{
		// getRGB gives packed ARGB; this constructor ignores the alpha byte, so the colour is
		// opaque.
		return new Color(image.getRGB(x, y));
	}

	/** True when the colour is within 40 of the expected in each component. */
	public static boolean near(Color expected, Color actual)
	{
		// The bound is strict, and per channel it allows for anti-aliasing and blending at shape
		// edges.
		return Math.abs(expected.getRed() - actual.getRed()) < 40 && Math.abs(expected.getGreen() - actual.getGreen()) < 40
				&& Math.abs(expected.getBlue() - actual.getBlue()) < 40;
	}

	public static String text(PDDocument doc) throws IOException
	{
		return new PDFTextStripper().getText(doc);
	}

	/** The decoded content stream of the first page. */
	public static String content(PDDocument doc) throws IOException
	{
		PDPage page = doc.getPage(0);
		InputStream in = page.getContents();
		// ISO-8859-1 maps each byte to one char, so operators read back unchanged.
		return new String(in.readAllBytes(), "ISO-8859-1");
	}

	public static int count(Iterable items)
	{
		int n = 0;
		for (Object item : items)
		{
			n++;
		}
		return n;
	}

	public static int count(String s, String part)
	{
		int n = 0;
		// Searching resumes one char on, so overlapping hits count: "aa" occurs twice in "aaa".
		for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1))
		{
			n++;
		}
		return n;
	}
}
