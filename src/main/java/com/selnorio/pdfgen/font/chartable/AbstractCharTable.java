package com.selnorio.pdfgen.font.chartable;

import java.util.HashMap;
import java.util.Map;

/**
 * An 8-bit encoding: the Unicode character of each code and the code of each character.
 */
public abstract class AbstractCharTable
{
	private final int[] unicodes = new int[256];
	/**
	 * Reverse map. If two codes share a character, the later put wins.
	 */
	private final Map codes = new HashMap();

	protected void put(int code, int unicode)
	{
		unicodes[code] = unicode;
		codes.put(new Integer(unicode), new Integer(code));
	}

	/**
	 * The code of a character, 0 (.notdef) when the encoding lacks it.
	 */
	public int toEncoding(char ch)
	{
		// Characters above 255 are looked up as well and give 0 when absent.
		Integer code = (Integer) codes.get(new Integer(ch));
		return code != null ? code.intValue() : 0;
	}

	/**
	 * The character of a code, 0 when the code is not used.
	 */
	public int toUnicode(int code)
	{
		// A code outside 0 to 255 throws ArrayIndexOutOfBoundsException.
		return unicodes[code];
	}

	public int size()
	{
		return unicodes.length;
	}
}
