/*
 * Tests how text fonts reach the PDF. Logical fonts map to unembedded standard fonts. TrueType
 * files are embedded whole, also from a collection or with altered cmaps, Identity-H gives CID
 * fonts with ToUnicode, and Type 1 programs come out encrypted. Other tests cover Type 3 slots,
 * licence refusal and the font file lookup. Fonts come from the system DejaVu Sans file, copied
 * and patched byte by byte where a test needs a changed font. The lookup is steered by setting
 * FontUtilities' private static fontFileNames table through reflection, and the @After method
 * clears it so no test inherits another's file.
 */
package com.selnorio.pdfgen.font;

import static com.selnorio.pdfgen.PdfTestSupport.*;
import static org.junit.Assert.*;

import com.selnorio.common.conversion.PdfProperties;
import com.selnorio.pdfgen.font.writer.CharGlyph;
import com.selnorio.pdfgen.font.writer.Type3Font;
import com.selnorio.pdfgen.io.PdfOutputStream;
import com.selnorio.pdfgen.util.GlyphList;
import com.selnorio.pdfgen.util.PdfGlobalInfo;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.junit.After;
import org.junit.Test;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class FontTest
{
	private static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

	/** What a platform that lists its font files would tell the lookup; null forgets it. */
	private static void lookupFinds(String file) throws Exception
	{
		Field field = FontUtilities.class.getDeclaredField("fontFileNames");
		field.setAccessible(true);
		Hashtable files = new Hashtable();
		if (file != null)
		{
			files.put("DejaVu Sans", file);
		}
		field.set(null, file != null ? files : null);
	}

	/** A copy of DejaVu Sans, to be changed. */
	private static File copyOfDejaVu(String name) throws Exception
	{
		File copy = File.createTempFile(name, ".ttf");
		copy.deleteOnExit();
		Files.copy(new File(DEJAVU).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return copy;
	}

	/** The offset of a table, from the table directory. */
	private static long tableOffset(RandomAccessFile raf, int tag) throws Exception
	{
		// numTables sits at byte 4 of the font header; the 16-byte table records start at byte 12
		// as tag, checksum, offset and length, so record 2's offset is read at 12 + 32 + 8 = 52.
		raf.seek(4);
		int tables = raf.readUnsignedShort();
		for (int i = 0; i < tables; i++)
		{
			raf.seek(12 + 16 * i);
			if (raf.readInt() == tag)
			{
				raf.seek(12 + 16 * i + 8);
				return raf.readInt();
			}
		}
		throw new IllegalArgumentException("no table " + Integer.toHexString(tag));
	}

	/** A copy of DejaVu Sans whose cmap records are renamed: platform, encoding, new platform, new encoding. */
	private static String dejaVuWithCmaps(int... renames) throws Exception
	{
		File copy = copyOfDejaVu("cmaps");
		try (RandomAccessFile raf = new RandomAccessFile(copy, "rw"))
		{
			long cmap = tableOffset(raf, 0x636D6170); // cmap
			// The cmap header holds a version and then the record count; 8-byte encoding records
			// follow from byte 4, each holding platform, encoding and subtable offset.
			raf.seek(cmap + 2);
			int records = raf.readUnsignedShort();
			for (int k = 0; k < records; k++)
			{
				raf.seek(cmap + 4 + 8 * k);
				// Platform and encoding are read as one int, so platform 3, encoding 1 reads
				// 0x00030001 and is matched against renames[r] << 16 | renames[r + 1].
				int id = raf.readInt();
				for (int r = 0; r < renames.length; r += 4)
				{
					if (id == (renames[r] << 16 | renames[r + 1]))
					{
						raf.seek(cmap + 4 + 8 * k);
						// Only the ids are rewritten; every subtable and its offset stay in place.
						raf.writeInt(renames[r + 2] << 16 | renames[r + 3]);
					}
				}
			}
		}
		return copy.getPath();
	}

	@After
	public void forgetFontFiles() throws Exception
	{
		// Runs after each test, failed ones included, so the next test starts with no file known.
		lookupFinds(null);
	}

	private static Printable lines(Font font, String... lines)
	{
		// Each line is drawn 30 points below the one before, starting at 50,50.
		return (g, pf, i) -> {
			g.setFont(font);
			for (int k = 0; k < lines.length; k++)
			{
				g.drawString(lines[k], 50, 50 + 30 * k);
			}
			return Printable.PAGE_EXISTS;
		};
	}

	private static PDFont firstFont(PDDocument doc) throws Exception
	{
		PDResources res = doc.getPage(0).getResources();
		return res.getFont(res.getFontNames().iterator().next());
	}

	/**
	 * Compression is always on here, so the embedded font files in these documents are flate
	 * streams.
	 */
	private static PdfProperties embedded(String encoding, String as)
	{
		PdfProperties props = props(PdfProperties.EMBED_FONTS, Boolean.TRUE, PdfProperties.ENCODING, encoding,
				PdfProperties.USE_COMPRESSION, Boolean.TRUE);
		if (as != null)
		{
			props.setAttribute(PdfProperties.EMBED_FONTS_AS, as);
		}
		return props;
	}

	@Test
	public void standardFontsShowTheLogicalFontsInEveryStyleWithLatinLetters() throws Throwable
	{
		List lines = new ArrayList();
		Printable printable = (g, pf, i) -> {
			int y = 40;
			g.drawString("Default é ü €", 40, y);
			for (String family : new String[] { "Serif", "SansSerif", "Monospaced" })
			{
				// Styles 0 to 3 are plain, bold, italic and bold italic, giving 12 lines over the
				// three families.
				for (int style = 0; style < 4; style++)
				{
					g.setFont(new Font(family, style, 12));
					String line = family + " " + style + " é ü € Straße";
					lines.add(line);
					g.drawString(line, 40, y += 20);
				}
			}
			return Printable.PAGE_EXISTS;
		};
		try (PDDocument doc = print(printable))
		{
			String text = text(doc);
			assertTrue(text.contains("Default é ü €"));
			for (Object line : lines)
			{
				assertTrue(text.contains((String) line));
			}
			Set names = new HashSet();
			PDResources res = doc.getPage(0).getResources();
			for (COSName name : res.getFontNames())
			{
				PDFont font = res.getFont(name);
				assertFalse(font.isEmbedded());
				names.add(font.getName());
			}
			// The set must be exactly these twelve base fonts, none embedded, so the default font
			// also maps onto one of them.
			assertEquals(new HashSet(Arrays.asList("Helvetica", "Times-Roman", "Times-Bold", "Times-Italic",
					"Times-BoldItalic", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique", "Courier",
					"Courier-Bold", "Courier-Oblique", "Courier-BoldOblique")), names);
		}
	}

	@Test
	public void trueTypeFontEmbedsTheFileWithItsWidths() throws Throwable
	{
		lookupFinds(DEJAVU);
		try (PDDocument doc = print(lines(new Font("DejaVu Sans", Font.PLAIN, 20), "Hello é ü €"), embedded("Cp1252", null)))
		{
			PDTrueTypeFont font = (PDTrueTypeFont) firstFont(doc);
			assertTrue(font.isEmbedded());
			assertFalse(font.isDamaged());
			for (int code : new int[] { ' ', 'H', 'o', 0xE9, 0x80 })
			{
				// Codes 0xE9 and 0x80 are é and € in Cp1252, so the widths must cover codes above
				// 127 and match the font program within one unit.
				assertEquals(font.getWidthFromFont(code), font.getWidth(code), 1);
			}
			// The FontFile2 stream decodes to as many bytes as the file has, and Length1 records
			// that same length.
			assertEquals(new File(DEJAVU).length(), font.getFontDescriptor().getFontFile2().toByteArray().length);
			assertEquals(new File(DEJAVU).length(), font.getFontDescriptor().getFontFile2().getCOSObject().getInt(COSName.LENGTH1));
			assertEquals(COSName.FLATE_DECODE, font.getFontDescriptor().getFontFile2().getCOSObject().getFilters());
			assertTrue(text(doc).contains("Hello é ü €"));
		}
	}

	@Test
	public void theFirstFontOfACollectionAndAFontWithOnlyAMacCmapAreEmbedded() throws Throwable
	{
		byte[] ttf = Files.readAllBytes(new File(DEJAVU).toPath());
		ByteBuffer ttc = ByteBuffer.allocate(16 + ttf.length);
		// Wraps the font in a one-font collection with a 16-byte header: tag, version, a font
		// count of 1 and the font's offset of 16.
		ttc.putInt(0x74746366).putInt(0x00010000).putInt(1).putInt(16).put(ttf);
		// The loop bound is numTables, read big-endian from bytes 4 and 5 of the font.
		for (int i = 0; i < ((ttf[4] & 0xff) << 8 | ttf[5] & 0xff); i++)
		{
			// The offset field of record i sits at 16 + 12 + 16·i + 8 in the collection, written
			// as 16 + 20 + 16·i; for i = 0 that is byte 36.
			ttc.putInt(16 + 20 + 16 * i, ttc.getInt(16 + 20 + 16 * i) + 16); // table offsets count from the file start
		}
		File collection = File.createTempFile("dejavu", ".ttc");
		collection.deleteOnExit();
		Files.write(collection.toPath(), ttc.array());
		Printable hello = lines(new Font("DejaVu Sans", Font.PLAIN, 20), "Hello");
		// The ",0" suffix selects the first font of the collection.
		lookupFinds(collection.getPath() + ",0");
		try (PDDocument doc = print(hello, embedded("Cp1252", null)))
		{
			// the whole collection is the font file
			assertEquals(collection.length(), ((PDTrueTypeFont) firstFont(doc)).getFontDescriptor().getFontFile2().toByteArray().length);
		}
		// Renames both platform 3 Unicode records, encoding 1 to 5 and encoding 10 to 11, so the
		// font must be read through its remaining records while the widths still match.
		lookupFinds(dejaVuWithCmaps(3, 1, 3, 5, 3, 10, 3, 11));
		try (PDDocument doc = print(hello, embedded("Cp1252", null)))
		{
			PDFont font = firstFont(doc);
			assertTrue(font.isEmbedded());
			assertEquals(font.getWidthFromFont('H'), font.getWidth('H'), 1);
		}
	}

	@Test
	public void unicodeFontWritesTheCidFontItsWidthsAndTheToUnicodeMap() throws Throwable
	{
		lookupFinds(DEJAVU);
		try (PDDocument doc = print(lines(new Font("DejaVu Sans", Font.PLAIN, 20), "Ωμέγα Привет", "Hello \uD800\uDF00"),
				embedded("Identity-H", null));
			TrueTypeFont ttf = new TTFParser().parse(new RandomAccessReadBufferedFile(DEJAVU)))
		{
			PDType0Font font = (PDType0Font) firstFont(doc);
			assertTrue(font.isEmbedded());
			assertNotNull(font.getCOSObject().getDictionaryObject(COSName.TO_UNICODE));
			for (char c : "ΩμПH ".toCharArray())
			{
				int gid = ttf.getUnicodeCmapLookup().getGlyphId(c);
				// CID widths are in thousandths of an em, advance × 1000 / unitsPerEm, and are
				// looked up by glyph id, as Identity-H codes are glyph ids.
				assertEquals(ttf.getAdvanceWidth(gid) * 1000f / ttf.getUnitsPerEm(), font.getWidth(gid), 1);
			}
			String text = text(doc);
			assertTrue(text.contains("Ωμέγα Привет"));
			// U+10300 is written as a surrogate pair and must still come back in the extracted
			// text.
			assertTrue(text.contains("Hello \uD800\uDF00"));
		}
	}

	@Test
	public void aSymbolFontShowsItsTextAsUnicode() throws Throwable
	{
		// Turns the platform 3 Unicode record into encoding 0, the symbol encoding, and renames
		// the others, yet the text must still extract as Hello.
		lookupFinds(dejaVuWithCmaps(3, 1, 3, 0, 3, 10, 3, 11, 1, 0, 1, 5));
		try (PDDocument doc = print(lines(new Font("DejaVu Sans", Font.PLAIN, 20), "Hello"), embedded("Identity-H", null)))
		{
			assertTrue(text(doc).contains("Hello"));
		}
	}

	@Test
	public void type1FontProgramIsEncryptedAndLoadsWithItsGlyphs() throws Throwable
	{
		lookupFinds(DEJAVU);
		try (PDDocument doc = print(lines(new Font("DejaVu Sans", Font.PLAIN, 20), "Hello é €"), embedded("Cp1252", "Type1")))
		{
			PDType1Font font = (PDType1Font) firstFont(doc);
			assertTrue(font.isEmbedded());
			assertFalse(font.isDamaged());
			// A non-empty eacute path shows that Cp1252 codes above 127 reach named glyphs in the
			// converted program.
			assertFalse(font.getPath("H").getBounds2D().isEmpty());
			assertFalse(font.getPath("eacute").getBounds2D().isEmpty());
			assertEquals(font.getWidthFromFont('H'), font.getWidth('H'), 1);
			COSStream file = font.getFontDescriptor().getFontFile().getCOSObject();
			byte[] program = font.getFontDescriptor().getFontFile().toByteArray();
			int length1 = file.getInt(COSName.LENGTH1);
			int length2 = file.getInt(COSName.LENGTH2);
			// The FontFile stream has three parts whose lengths sum to the whole: clear text
			// ending in "currentfile eexec", the encrypted part and the trailer.
			assertEquals(program.length, length1 + length2 + file.getInt(COSName.LENGTH3));
			assertTrue(new String(program, 0, length1, "ISO-8859-1").endsWith("currentfile eexec \r\n"));
			// /CharStrings lies in the encrypted part, so it must not be readable there as plain
			// text.
			assertFalse(new String(program, length1, length2, "ISO-8859-1").contains("/CharStrings"));
			assertTrue(text(doc).contains("Hello é €"));
		}
	}

	@Test
	public void aFontWhoseLicenceForbidsEmbeddingIsRefusedAndShownWithAStandardFont() throws Throwable
	{
		File restricted = copyOfDejaVu("restricted");
		try (RandomAccessFile raf = new RandomAccessFile(restricted, "rw"))
		{
			// fsType is the 16-bit field at byte 8 of the OS/2 table; the value 2 marks restricted
			// licence embedding.
			raf.seek(tableOffset(raf, 0x4F532F32) + 8); // OS/2
			raf.writeShort(2); // fsType: restricted licence
		}
		Font font = new Font("DejaVu Sans", Font.PLAIN, 20);
		PdfGlobalInfo gInfo = new PdfGlobalInfo(embedded("Cp1252", null), new PdfOutputStream(new ByteArrayOutputStream()));
		try
		{
			new com.selnorio.pdfgen.font.writer.TrueTypeFont(font, "/F1", restricted.getPath(), "Cp1252", gInfo);
			fail("embedded against its licence");
		}
		catch (UnlicensedFontException expected)
		{
		}

		lookupFinds(restricted.getPath());
		// Through the whole writer, the refusal falls back to unembedded Helvetica and keeps the
		// text.
		try (PDDocument doc = print(lines(font, "Hello"), embedded("Cp1252", null)))
		{
			PDFont shown = firstFont(doc);
			assertFalse(shown.isEmbedded());
			assertEquals("Helvetica", shown.getName());
			assertTrue(text(doc).contains("Hello"));
		}
	}

	@Test
	public void type3SlotsSkipControlBytesAndEndAt255() throws Throwable
	{
		PdfGlobalInfo gInfo = new PdfGlobalInfo(new PdfProperties(), new PdfOutputStream(new ByteArrayOutputStream()));
		Type3Font type3 = new Type3Font(new Font("Serif", Font.PLAIN, 12), "/F1", null, "Cp1252", gInfo);
		Set slots = new HashSet();
		int registered = 0;
		// Registers 300 distinct chars, more than fit: byte values 1 to 255 minus 8, 9, 10 and 13
		// leave 251 slots, and each char after that gets null.
		for (char c = 0x100; c < 0x100 + 300; c++)
		{
			CharGlyph glyph = type3.registerGlyph(c);
			if (glyph != null)
			{
				registered++;
				slots.add(Integer.valueOf(glyph.byteValue & 0xff));
			}
		}
		assertEquals(251, registered);
		assertEquals(251, slots.size());
		for (int excluded : new int[] { 0, 8, 9, 10, 13 })
		{
			assertFalse(slots.contains(Integer.valueOf(excluded)));
		}
		// Registering a char again returns the same glyph and takes no new slot.
		assertSame(type3.registerGlyph(0x100), type3.registerGlyph(0x100));
		// 0x100 and 0x101 hold slots 1 and 2; 0x300 came after the slots ran out, has no slot and
		// is left out of the bytes.
		assertArrayEquals(new byte[] { 1, 2 }, type3.convertToBytes("\u0100\u0300\u0101"));

		StringBuilder chars = new StringBuilder();
		// 140 chars placed from slot 1, skipping 8, 9, 10 and 13, fill slots 1 to 144, so codes
		// 128 to 144 must each name a glyph procedure.
		for (char c = 0x400; c < 0x400 + 140; c++)
		{
			chars.append(c);
		}
		try (PDDocument doc = print(lines(new Font("DejaVu Sans", Font.PLAIN, 4), chars.toString()),
				props(PdfProperties.EMBED_FONTS, Boolean.TRUE, PdfProperties.EMBED_FONTS_AS, "Type3")))
		{
			PDType3Font font = (PDType3Font) firstFont(doc);
			for (int code = 128; code <= 144; code++)
			{
				assertTrue("code " + code, font.getCharProcs().containsKey(COSName.getPDFName(font.getEncoding().getName(code))));
			}
		}
	}

	@Test
	public void lookupFindsPlatformFontsAndAutoCorrectSwapsALogicalFontForItsPhysicalOne() throws Throwable
	{
		assertTrue(Arrays.asList(FontUtilities.getAllAvailableFonts()).contains("DejaVu Sans"));
		assertTrue(LocalFontManager.getInstance().getRegisteredFonts().length > 0);
		Font serif = new Font("Serif", Font.BOLD, 12);
		// The physical font behind logical Serif has another family name but keeps the bold style.
		Font physical = FontUtilities.getPhysicalFont(serif);
		assertNotEquals("Serif", physical.getFamily());
		assertEquals(Font.BOLD, physical.getStyle());

		PdfGlobalInfo gInfo = new PdfGlobalInfo(new PdfProperties(), new PdfOutputStream(new ByteArrayOutputStream()));
		FontWriter writer = new FontWriter(gInfo);
		assertTrue(writer.isFontSupported(serif));
		// The writer supports DejaVu Sans only once the lookup knows its file, which
		// getFontFileForJavaFont then returns.
		assertFalse(writer.isFontSupported(new Font("DejaVu Sans", Font.PLAIN, 12)));
		lookupFinds(DEJAVU);
		assertEquals(DEJAVU, FontUtilities.getFontFileForJavaFont(new Font("DejaVu Sans", Font.PLAIN, 12)));
		assertTrue(writer.isFontSupported(new Font("DejaVu Sans", Font.PLAIN, 12)));

		List fonts = new ArrayList();
		Printable printable = (g, pf, i) -> {
			g.setFont(serif);
			fonts.add(g.getFont());
			return Printable.PAGE_EXISTS;
		};
		print(printable, props(PdfProperties.AUTO_CORRECT_FONT_NAME, Boolean.TRUE)).close();
		print(printable).close();
		// With AUTO_CORRECT_FONT_NAME, getFont after setFont gives back the physical font; without
		// it, the logical font stays.
		assertEquals(physical, fonts.get(0));
		assertEquals(serif, fonts.get(1));
	}

	@Test
	public void glyphListMapsTheLatinSetBothWays()
	{
		GlyphList list = GlyphList.getInstance();
		assertEquals("eacute", list.unicodeToGlyphName(0xE9));
		assertEquals("Euro", list.unicodeToGlyphName(0x20AC));
		assertEquals("A", list.unicodeToGlyphName('A'));
		assertEquals(0xFC, list.getGlyphNameToUnicode("udieresis"));
		assertEquals(0x2014, list.getGlyphNameToUnicode("emdash"));
		// The list maps names and code points both ways and holds 218 glyph names.
		assertEquals(218, list.getGlyphCount());
	}
}
