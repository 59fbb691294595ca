/*
 * Loads a glyph-name table from a text resource into two static maps, one from code point to name
 * and one from name to code point, and serves lookups through a single lazily created instance.
 * The maps are filled only by the private constructor, which getInstance runs once, so callers
 * must go through getInstance before any lookup sees entries. Any failure while reading is logged
 * and the instance is kept with whatever entries had been read by then.
 */
package com.selnorio.pdfgen.util;

import com.selnorio.common.utils.AtDebug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

public class GlyphList
{
	public static final char HIGH_SURROGATE_LOWER_LIMIT = '\uD800';

	public static final char HIGH_SURROGATE_UPPER_LIMIT = '\uDBFF';

	public static final char LOW_SURROGATE_LOWER_LIMIT = '\uDC00';

	public static final char LOW_SURROGATE_UPPER_LIMIT = '\uDFFF';

	public static final int SUPPLEMENTARY_CODE_POINT_LOWER_LIMIT = 0x10000;

	private static final String FONT_RESOURCE_PACKAGE = "/com/selnorio/pdfgen/resource/font/";

	// glyph names and their corresponding code points, read from glyphlist.txt
	private static final Map unicodeToGlyphNames = new Hashtable();

	/**
	 * Keyed by glyph name; when a name appears on several lines, the last value read replaces the
	 * earlier ones, and the same holds for a code point with several names in unicodeToGlyphNames.
	 */
	private static final Map glyphNameToUnicodes = new Hashtable();

	private static volatile GlyphList inst = null;

	/**
	 * Double-checked lazy creation; inst is volatile, so no thread sees it before its maps are
	 * filled.
	 */
	public static GlyphList getInstance()
	{
		if (inst == null)
		{
			synchronized (GlyphList.class)
			{
				if (inst == null)
				{
					inst = new GlyphList();
				}
			}
		}
		return inst;
	}

	private GlyphList()
	{
		try
		{
			populateGlyphMaps();
		}
		catch (Throwable t)
		{
			AtDebug.debug(9, t);
		}
	}

	private void populateGlyphMaps() throws IOException
	{
		InputStream glyphlistStream = null;
		String glyphList = FONT_RESOURCE_PACKAGE + "glyphlist.txt";
		// The resource is looked up on the classpath at an absolute path inside the font resource
		// package.
		glyphlistStream = GlyphList.class.getResourceAsStream(glyphList);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Read chunk size only; the whole resource is collected in the byte stream before parsing.
		byte[] buf = new byte[40960];//40k
		int bytesCount = 0;
		while ((bytesCount = glyphlistStream.read(buf)) != -1)
			bytes.write(buf, 0, bytesCount);
		byte[] data = bytes.toByteArray();
		glyphlistStream.close();
		bytes.close();
		// Decoded with the platform default charset.
		String input = new String(data);
		// Splitting on both CR and LF handles either line ending; a CRLF pair gives no empty
		// token.
		StringTokenizer tk = new StringTokenizer(input, "\r\n");
		while (tk != null && tk.hasMoreTokens())
		{
			String aLine = tk.nextToken();
			aLine = aLine.trim();
			// Blank lines and lines starting with '#' are skipped.
			if (aLine.length() == 0 || aLine.charAt(0) == '#')
				continue;
			// Now get the two tokens from this string
			StringTokenizer lineTk = new StringTokenizer(aLine, " ;\r\n\t\f");
			int tokenCount = lineTk.countTokens();
			// Only lines with exactly a name and one hex value are kept: "A;0041" gives the pair A
			// and 0x41 = 65, while "name;0041 0301" has three tokens and is skipped.
			if (tokenCount != 2)
				continue;
			String name = lineTk.nextToken();
			String hexValue = lineTk.nextToken();
			name = name.trim();
			hexValue = hexValue.trim();
			try
			{
				// A value that is not valid hex is logged and its line dropped, while parsing
				// continues with the next line.
				Integer base16 = Integer.valueOf(hexValue, 16);
				unicodeToGlyphNames.put(base16, name);
				glyphNameToUnicodes.put(name, base16);
			}
			catch (NumberFormatException nfe)
			{
				AtDebug.debug(9, nfe);
			}
		}
	}

	public final String unicodeToGlyphName(int ch)
	{
		// Returns null for a code point with no entry.
		String glyphName = (String) unicodeToGlyphNames.get(new Integer(ch));
		return glyphName;
	}

	public final int getGlyphNameToUnicode(String glyphName)
	{
		Integer value = (Integer) glyphNameToUnicodes.get(glyphName);
		return value.intValue();
	}

	public int getGlyphCount()
	{
		// Counts distinct glyph names, which can differ from the number of distinct code points.
		int count = glyphNameToUnicodes.size();
		return count;
	}
}
