/*
 * Checks whole documents written by PdfWriter, reading them back with PDFBox or scanning the raw
 * bytes as ISO-8859-1 text. The tests cover page sizes and document info, the cross-reference
 * table and trailer with and without compression, and free entries for reserved but unwritten
 * object numbers. They also cover the Java version gate, rectangle attributes, which streams get
 * flate-compressed, and the prepress rendering hints. The version test changes the java.version
 * system property and puts it back in its finally block.
 */
package com.selnorio.pdfgen;

import static com.selnorio.pdfgen.PdfTestSupport.*;
import static org.junit.Assert.*;

import com.selnorio.common.conversion.PdfProperties;
import com.selnorio.common.utils.JreUtil;
import com.selnorio.pdfgen.io.PdfOutputStream;
import com.selnorio.pdfgen.util.PdfGenUtil;
import com.selnorio.pdfgen.util.PdfGlobalInfo;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.junit.Test;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DocumentTest
{
	/**
	 * Prints the 1-based page number, so the second page of the book shows "Page 2", which the
	 * first test looks for in the extracted text.
	 */
	private static final Printable TEXT = (g, pf, i) -> {
		g.drawString("Page " + (i + 1), 72, 72);
		return Printable.PAGE_EXISTS;
	};

	@Test
	public void eachPageKeepsItsSizeAndOrientationAndTheInfoIsWritten() throws Throwable
	{
		Book book = new Book();
		PageFormat landscape = new PageFormat();
		landscape.setOrientation(PageFormat.LANDSCAPE);
		book.append(TEXT, new PageFormat());
		book.append(TEXT, landscape);
		PdfProperties props = props(PdfProperties.TITLE, "The title", PdfProperties.AUTHOR, "The author",
				PdfProperties.SUBJECT, "The subject", PdfProperties.KEYWORDS, "a b", PdfProperties.PRODUCER, "The producer",
				PdfProperties.CREATION_DATE, "20261212103000");

		try (PDDocument doc = Loader.loadPDF(save(book, props)))
		{
			assertEquals(2, doc.getNumberOfPages());
			// A default PageFormat is portrait letter, 612 by 792 points; the landscape page swaps
			// these, giving a media box 792 wide and 612 high.
			assertEquals(612, doc.getPage(0).getMediaBox().getWidth(), 0.01);
			assertEquals(792, doc.getPage(0).getMediaBox().getHeight(), 0.01);
			assertEquals(792, doc.getPage(1).getMediaBox().getWidth(), 0.01);
			assertEquals(612, doc.getPage(1).getMediaBox().getHeight(), 0.01);
			PDDocumentInformation info = doc.getDocumentInformation();
			assertEquals("The title", info.getTitle());
			assertEquals("The author", info.getAuthor());
			assertEquals("The subject", info.getSubject());
			assertEquals("a b", info.getKeywords());
			assertEquals("The producer", info.getProducer());
			assertEquals(2026, info.getCreationDate().get(java.util.Calendar.YEAR));
			assertEquals(30, info.getCreationDate().get(java.util.Calendar.MINUTE));
			assertTrue(text(doc).contains("Page 2"));
		}
	}

	@Test
	public void everyXrefEntryPointsAtItsObjectAndSizeCountsThem() throws Throwable
	{
		for (boolean compress : new boolean[] { false, true })
		{
			Book book = new Book();
			book.append((g, pf, i) -> {
				Graphics2D g2 = (Graphics2D) g;
				g2.setColor(new Color(255, 0, 0, 100));
				g2.fillRect(10, 10, 50, 50);
				g2.drawImage(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), 100, 100, null);
				g2.drawString("x", 10, 100);
				return Printable.PAGE_EXISTS;
			}, new PageFormat());
			String pdf = PdfGenUtil.encode(save(book, props(PdfProperties.USE_COMPRESSION, compress)));

			// The file must end with startxref, the table's byte offset and %%EOF, each line
			// ending in CR LF; "xref" and subsection "0 ..." must start at that offset.
			Matcher start = Pattern.compile("startxref\r\n(\\d+)\r\n%%EOF\r\n$").matcher(pdf);
			assertTrue(start.find());
			int xref = Integer.parseInt(start.group(1));
			assertTrue(pdf.startsWith("xref\r\n0 ", xref));
			// Each entry is a 10-digit offset, a 5-digit generation and n or f; matching stops at
			// the trailer, and n caps the loop at 1000 entries.
			Matcher entries = Pattern.compile("(\\d{10}) (\\d{5}) ([nf])\r\n").matcher(pdf.substring(xref));
			int objects = 0;
			for (int n = 0; entries.find() && entries.start() < pdf.length() - xref && n < 1000; n++)
			{
				if (entries.group(3).equals("n"))
				{
					// For an in-use entry n, the bytes at its offset must start with "n 0 obj", so
					// the entries follow object number order.
					assertTrue("object " + n, pdf.startsWith(n + " 0 obj", Integer.parseInt(entries.group(1))));
				}
				objects = n + 1;
			}
			// /Size must equal the entry count, every object needs its endobj, and no object
			// before the table may carry the number /Size itself.
			assertTrue(pdf.contains("/Size " + objects + "\r\n"));
			assertEquals(count(pdf, " 0 obj"), count(pdf, "endobj"));
			assertFalse(pdf.substring(0, xref).matches("(?s).*\\b" + objects + " 0 obj.*"));
		}
	}

	@Test
	public void numbersHandedOutButNeverWrittenAreFreeEntries() throws Throwable
	{
		// Reserves numbers 1, 2 and 3 but writes only 1 and 3, so number 2 stays free.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PdfOutputStream out = new PdfOutputStream(bytes);
		PdfGlobalInfo gInfo = new PdfGlobalInfo(new PdfProperties(), out);
		int a = gInfo.getRefNo("a");
		gInfo.getRefNo("b");
		int c = gInfo.getRefNo("c");
		out.write("%PDF-1.4\r\n");
		out.writeObject(a, " 0 obj\r\nnull\r\nendobj\r\n", gInfo);
		out.writeObject(c, " 0 obj\r\nnull\r\nendobj\r\n", gInfo);
		long offset = gInfo.getAtPdfXRefTable().write(out);
		out.flush();

		assertEquals(3, gInfo.getAtPdfXRefTable().getNumObjects());
		// Entry 0 heads the free list and points at 2, whose next-free 0 ends it, both with
		// generation 65535; object 1 sits at 10, just after the 10-byte header, and object 3 at
		// 33, after the 23 bytes of "1 0 obj\r\nnull\r\nendobj\r\n".
		assertEquals("xref\r\n0 4\r\n" +
				"0000000002 65535 f\r\n" +
				"0000000010 00000 n\r\n" +
				"0000000000 65535 f\r\n" +
				"0000000033 00000 n\r\n", bytes.toString("ISO-8859-1").substring((int) offset));
	}

	@Test
	public void refusesJdk15AndAcceptsEveryJdkFrom16Up()
	{
		// PdfWriter and JreUtil read this system property, so the real value is kept here and
		// restored in finally.
		String version = System.getProperty("java.version");
		try
		{
			System.setProperty("java.version", "1.5.0_22");
			try
			{
				new PdfWriter();
				fail("1.5 accepted");
			}
			catch (RuntimeException expected)
			{
			}
			for (String v : new String[] { "1.6.0_20", "1.8.0", "9", "17.0.15" })
			{
				System.setProperty("java.version", v);
				new PdfWriter();
			}
			// "17.0.15" splits into major 17, minor 0 and mild 15; in the "1.6.0_20" form, the
			// mild number is the 20 after the underscore.
			assertArrayEquals(new int[] { 17, 0, 15 }, new int[] { JreUtil.getJREMajorVersionNumber(),
					JreUtil.getJREMinorVersionNumber(), JreUtil.getJREMildVersionNumber() });
			System.setProperty("java.version", "1.6.0_20");
			assertEquals(20, JreUtil.getJREMildVersionNumber());
		}
		finally
		{
			System.setProperty("java.version", version);
		}
	}

	@Test
	public void aRectangleAttributeIsReadFromItsCorners()
	{
		HashMap map = new HashMap();
		map.put("box", "10 20 110 220");
		// The value lists two corners, so 10 20 110 220 gives x 10, y 20, width 110 − 10 = 100 and
		// height 220 − 20 = 200.
		assertEquals(new Rectangle2D.Double(10, 20, 100, 200), PdfGenUtil.getRectangleAttribute("box", map, false));
	}

	@Test
	public void compressionFlatesPageContentImagesAndFontData() throws Throwable
	{
		Printable printable = (g, pf, i) -> {
			g.setFont(new Font("Serif", Font.PLAIN, 30));
			g.drawString("Ab", 72, 72);
			g.drawImage(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), 72, 100, null);
			return Printable.PAGE_EXISTS;
		};
		for (boolean compress : new boolean[] { false, true })
		{
			try (PDDocument doc = print(printable, props(PdfProperties.USE_COMPRESSION, compress,
					PdfProperties.EMBED_FONTS, Boolean.TRUE, PdfProperties.EMBED_FONTS_AS, "Type3")))
			{
				List streams = new ArrayList();
				PDResources res = doc.getPage(0).getResources();
				streams.add(doc.getPage(0).getCOSObject().getDictionaryObject(COSName.CONTENTS));
				streams.add(res.getXObject(res.getXObjectNames().iterator().next()).getCOSObject());
				PDType3Font font = (PDType3Font) res.getFont(res.getFontNames().iterator().next());
				streams.add(font.getCharProcs().getDictionaryObject(font.getCharProcs().keySet().iterator().next()));
				for (Object s : streams)
				{
					// The page contents, the first image and the first Type 3 glyph procedure each
					// carry FlateDecode when compressed and no filter otherwise.
					assertEquals(compress ? COSName.FLATE_DECODE : null, ((COSStream) s).getFilters());
				}
				// A new TYPE_INT_RGB image is all zero, so black; drawn at 72,100 it covers 72 to
				// 80 across and 100 to 108 down, and point 75,100 shows it still decodes.
				assertTrue(near(Color.BLACK, pixel(render(doc), 75, 100)));
			}
		}
	}

	@Test
	public void applyPrepressSetsTheRenderingHintsOfPdfGenUtil() throws Throwable
	{
		List hints = new ArrayList();
		Printable printable = (g, pf, i) -> {
			hints.add(((Graphics2D) g).getRenderingHint(RenderingHints.KEY_RENDERING));
			return Printable.PAGE_EXISTS;
		};
		print(printable, props(PdfProperties.APPLY_PREPRESS, Boolean.TRUE)).close();
		print(printable).close();
		// With APPLY_PREPRESS, KEY_RENDERING equals PdfGenUtil's value; without it, the hint is
		// unset and reads null.
		assertEquals(PdfGenUtil.getRenderingHints().get(RenderingHints.KEY_RENDERING), hints.get(0));
		assertNull(hints.get(1));
	}
}
