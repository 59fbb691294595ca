/*
 * Static helpers for the PDF writer: a shared set of rendering hints handed out as copies, font
 * metrics from the default toolkit, colour copying, escaping of text for PDF string literals, and
 * random keys. It also converts between strings and bytes one char per byte, writes code points as
 * four-digit hex (surrogate pairs above the Basic Multilingual Plane), and reads typed values from
 * a map. The map readers accept either a value of the wanted type or any object whose toString can
 * be parsed, and can write the parsed value back so later reads skip parsing.
 */
package com.selnorio.pdfgen.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * PdfGenUtil is a utility class that provides misc static utility functions.
 */
public class PdfGenUtil implements Serializable
{

	// DELIMITERS 
	public static final String DELIMITERS = " ,\n\r\t\f";

	//Rendering hints
	private static RenderingHints hints = new RenderingHints(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

	/**
	 * The constructor call above sets interpolation; these five hints complete the shared set that
	 * getRenderingHints copies.
	 */
	static
	{
		hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		hints.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
		hints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		hints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
	}

	/**
	 * Returns a copy of the rendering hints.
	 */
	public static final RenderingHints getRenderingHints()
	{
		// A copy is returned so changes made by a caller do not reach the shared static hints.
		return (RenderingHints) hints.clone();
	}

	/**
	 * getFontMetrics.
	 * 
	 * @return the suggested font metrics
	 */
	public static FontMetrics getFontMetrics (Font font)
	{
		return Toolkit.getDefaultToolkit().getFontMetrics(font);
	}

	/**
	 * Returns a copy of the given paint if it is a Color; other paints are returned as is.
	 * 
	 * @param color
	 */
	public static final Paint cloneColor(Paint color)
	{
		if (color instanceof Color)
		{
			Color c = (Color) color;
			int r = c.getRed();
			int g = c.getGreen();
			int b = c.getBlue();
			int alpha = c.getAlpha();
			return new Color(r, g, b, alpha);
		}
		else
			// Do not know how to clone this Paint object
			return color;
	}

	/**
	 * Escapes '(', ')' and '\' with a backslash.
	 */
	public static String escape(String string)
	{
		StringBuffer escape = new StringBuffer();
		for (int i = 0; i < string.length(); i++)
		{
			char c = string.charAt(i);
			// For example a(b)\c becomes a\(b\)\\c, which keeps the parentheses balanced inside a
			// PDF literal string.
			switch (c)
			{
				case '(' :
					escape.append('\\');
					escape.append('(');
					break;
				case ')' :
					escape.append('\\');
					escape.append(')');
					break;
				case '\\' :
					escape.append('\\');
					escape.append('\\');
					break;
				default :
					escape.append(c);
			}
		}

		return escape.toString();

	}

	private static final String EMPTY_STRING = "";

	private static final Random rand = new Random();

	/**
	 * This generates a random key 
	 * of the desired length.
	 */
	public static String getUniqueKey(int len)
	{
		// A zero or negative length gives null, not an empty string.
		if (len <= 0)
			return null;

		byte[] data = new byte[len];
		// Each char of the result is in the range 0 to 255 and need not be printable.
		rand.nextBytes(data);
		// One char a byte, so the result has len chars.
		String s = encode(data);
		return s;
	}

	public static byte[] encode(String input)
	{
		// Null and empty input both give an empty array.
		if (input == null || input.length() == 0)
			return EMPTY_STRING.getBytes();

		int len = input.length();
		byte[] b = new byte[len];
		for (int k = 0; k < len; k++)
		{
			b[k] = (byte) (input.charAt(k));
		}
		return b;
	}

	public static String encode(byte[] input)
	{
		if (input == null || input.length == 0)
			return EMPTY_STRING;
		int len = input.length;
		char[] output = new char[len];
		for (int i = 0; i < len; i++)
		{
			// Masking with 0xFF maps negative bytes to 128 to 255 instead of sign-extending them.
			output[i] = (char) (input[i] & 0xFF);
		}
		String s = new String(output);
		return s;
	}

	/**
	 * Returns the code point as a hex string; supplementary code points
	 * are written as a surrogate pair.
	 * @param n
	 * @return String
	 */

	public static String getHexString(int n)
	{
		// Below 0x10000 the value is written as one four-digit group, for example 0x41 gives
		// <0041>.
		if (n < GlyphList.SUPPLEMENTARY_CODE_POINT_LOWER_LIMIT)
		{
			return "<" + getHexOfFour(n)+ ">";
		}
		else
		{
		 	// Worked example for 0x1F600: n becomes 0xF600 = 62976, high = 61 + 0xD800 = 0xD83D,
		 	// low = 512 + 0xDC00 = 0xDE00, giving [<d83dde00>] in lower-case hex.
		 	n -= GlyphList.SUPPLEMENTARY_CODE_POINT_LOWER_LIMIT;
			int high = (n/1024)+GlyphList.HIGH_SURROGATE_LOWER_LIMIT;
			int low = (n%1024)+GlyphList.LOW_SURROGATE_LOWER_LIMIT;
			return "[<"+getHexOfFour(high)+getHexOfFour(low)+">]";
		}
	}

	private static String getHexOfFour(int num)
	{
		StringBuffer b = new StringBuffer();
		String hexStr = Integer.toHexString(num);
		// Prefixing four zeros and keeping the last four chars pads short values, so 0x41 gives
		// 000041 and then 0041; values above 0xFFFF keep only their four low hex digits.
		b.append("0000");
		b.append(hexStr);
		String s = b.substring(b.length() - 4);
		return s;
	}

	public static int getPrimitiveIntegerAttribute(Object key, Map map, boolean updateMap)
	{
		Object o = map.get(key);
		int value;
		// A Number is narrowed with intValue; anything else is parsed from its string form, and a
		// parse failure throws NumberFormatException.
		if (o instanceof Number)
			value = ((Number) o).intValue();
		else
		{
			String s = null;
			if (!(o instanceof String))
				s = o.toString();
			else
				s = (String) o;
			value = Integer.parseInt(s);
		}

		// This int reader writes back even when the value was already a Number, while the long,
		// double and boolean readers return early for an already typed value without touching the
		// map.
		if (updateMap)
			map.put(key, new Integer(value));
		return value;
	}

	public static long getPrimitiveLongAttribute(Object key, Map map, boolean updateMap)
	{
		Object o = map.get(key);
		if (o instanceof Number)
			return ((Number) o).longValue();
		String s = null;
		if (!(o instanceof String))
			s = o.toString();
		else
			s = (String) o;
		long value = Long.parseLong(s);
		if (updateMap)
			map.put(key, new Long(value));
		return value;
	}

	public static double getPrimitiveDoubleAttribute(Object key, Map map, boolean updateMap)
	{
		Object o = map.get(key);
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		String s = null;
		if (!(o instanceof String))
			s = o.toString();
		else
			s = (String) o;
		double value = Double.parseDouble(s);
		if (updateMap)
			map.put(key, new Double(value));
		return value;
	}

	public static boolean getPrimitiveBooleanAttribute(Object key, Map map, boolean updateMap)
	{
		Object o = map.get(key);
		boolean value = false;
		if (o instanceof Boolean)
			return ((Boolean) o).booleanValue();
		String s = null;
		if (!(o instanceof String))
			s = o.toString();
		else
			s = (String) o;
		// Any text other than "true" in any letter case gives false.
		value = s.equalsIgnoreCase("true") ? true : false;
		if (updateMap)
			map.put(key, new Boolean(value));
		return value;
	}

	public static String getStringAttribute(Object key, Map map, boolean updateMap)
	{
		Object o = map.get(key);
		if (o instanceof String)
			return (String) o;
		// A non-String value is converted with toString, and with updateMap it is stored back as
		// that string.
		String value = o.toString();
		if (updateMap)
			map.put(key, value);
		return value;
	}

	// These parsing routines are lenient. They do no tightly check the grammar of
	// the underlying string.
	public static Rectangle2D getRectangleAttribute(Object key, Map map, boolean updateMap)
	{
		Object o = map.get(key);
		if (o instanceof Rectangle2D)
			return (Rectangle2D) o;
		String s = o.toString();
		StringTokenizer tk = new StringTokenizer(s, DELIMITERS);
		// Tokens may be separated by spaces, commas or line breaks; tokens past the fourth are
		// ignored and fewer than four throw NoSuchElementException.
		String s1 = tk.nextToken();
		String s2 = tk.nextToken();
		String s3 = tk.nextToken();
		String s4 = tk.nextToken();
		double llx = Double.parseDouble(s1);
		double lly = Double.parseDouble(s2);
		double urx = Double.parseDouble(s3);
		double ury = Double.parseDouble(s4);
		// The values are the lower-left and upper-right corners.
		Rectangle2D rect = new Rectangle2D.Double(llx, lly, urx - llx, ury - lly);
		if (updateMap)
			map.put(key, rect);
		return rect;
	}

	public static final Point2D getPointAttribute(Object key, Map map, boolean updateMap)
	{
		Object o = map.get(key);
		if (o instanceof Point2D)
			return (Point2D) o;
		String s = o.toString();
		StringTokenizer tk = new StringTokenizer(s, DELIMITERS);
		// Needs two tokens, for example "3,4" or "3 4"; tokens past the second are ignored.
		String s1 = tk.nextToken();
		String s2 = tk.nextToken();
		double x = Double.parseDouble(s1);
		double y = Double.parseDouble(s2);
		Point2D pt = new Point2D.Double(x, y);
		if (updateMap)
			map.put(key, pt);
		return pt;
	}

}
