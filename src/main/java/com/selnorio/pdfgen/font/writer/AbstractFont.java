package com.selnorio.pdfgen.font.writer;

import com.selnorio.pdfgen.objects.PDFConstants;
import com.selnorio.pdfgen.util.GlyphList;
import com.selnorio.pdfgen.util.PdfGlobalInfo;

import java.awt.Font;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

/**
 * Base of the font writers: a Java font, the reference it is shown under (e.g. "/F1"), the
 * 8-bit codes used and their widths. The names of the font's objects are derived from the
 * reference.
 */
public abstract class AbstractFont extends PDFConstants
{
	protected RandomAccessFile raf;
	protected String fontFileName;
	protected String fontPostScriptName;
	protected String[][] fontFullNames;
	protected String[][] fontFamilyNames;
	protected String[][] allEntries;
	// a symbol font, whose codes are not characters
	protected boolean fontSpecific = false;
	// glyph bounding boxes by glyph index
	protected int[][] bBoxes;
	// width of each code, 1000 units per em
	protected int[] widths = new int[256];
	// 1 for each code that was shown
	protected byte[] usedGlyphs = new byte[256];
	protected String encoding;
	protected PdfGlobalInfo gInfo;
	protected boolean applyNoEncoding = false;
	// the Unicode character of each code
	protected int[] unicodeDifferences = new int[256];
	/**
	 * Prefix of every derived object name: "/F1" gives "/F1/Widths".
	 */
	protected final String fontRefName;

	public AbstractFont(Font font, String fontRefName, String fontFileName, String encoding, PdfGlobalInfo gInfo)
	{
		this.fontRefName = fontRefName;
		this.fontFileName = fontFileName;
		this.encoding = encoding;
		this.gInfo = gInfo;
	}

	/**
	 * Writes the font's objects.
	 */
	public abstract void includeFont() throws IOException;

	/**
	 * The codes that show the text with this font.
	 */
	public abstract byte[] convertToBytes(String text);

	/**
	 * The width of a character, 1000 units per em.
	 */
	public int getCharWidth(int c, String glyphName)
	{
		// The base returns 0. A subclass without an override leaves every entry of widths at 0.
		return 0;
	}

	public boolean isFontSpecific()
	{
		return fontSpecific;
	}

	public String getReference()
	{
		return fontRefName;
	}

	public String getFontName()
	{
		return fontPostScriptName;
	}

	/**
	 * Fills the width and the Unicode character of each of the 256 codes of the encoding; a
	 * symbol font (or no encoding) takes each code as its own character.
	 */
	protected void readFontEncodings(String encoding, boolean fontSpecific) throws IOException
	{
		// Charset.forName throws for an unknown or unsupported encoding name.
		Charset charset = (encoding != null && !fontSpecific) ? Charset.forName(encoding) : null;
		for (int code = 0; code < 256; code++)
		{
			// Without a charset, code n stands for character n, e.g. 65 for 'A'.
			int unicode = code;
			if (charset != null)
			{
				// Decodes a single byte; a byte the charset does not map becomes U+FFFD, and that
				// is the character measured.
				unicode = new String(new byte[] { (byte) code }, charset).charAt(0);
			}
			unicodeDifferences[code] = unicode;
			// Both the character and its glyph name are passed, so a subclass may measure by
			// either.
			widths[code] = getCharWidth(unicode, GlyphList.getInstance().unicodeToGlyphName(unicode));
		}
	}

	public String getFontFileRefName()
	{
		return fontRefName + "/FontFile";
	}

	public String getFontDescriptorRefName()
	{
		return fontRefName + "/FontDescriptor";
	}

	public String getEncodingRefName()
	{
		return fontRefName + "/Encoding";
	}

	public String getWidthsRefName()
	{
		return fontRefName + "/Widths";
	}

	public String getDescendantFontsRefName()
	{
		return fontRefName + "/DescendantFonts";
	}

	public String getCharProcsRefName()
	{
		return fontRefName + "/CharProcs";
	}

	/**
	 * "/F1" and "a" give "/F1/CharProcs/a".
	 */
	public String createCharacterReference(String charName)
	{
		return fontRefName + "/CharProcs/" + charName;
	}
}
