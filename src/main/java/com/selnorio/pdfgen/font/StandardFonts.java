package com.selnorio.pdfgen.font;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

/**
 * The fonts shown with one of the 14 standard PDF fonts: the base-14 families and Java's logical
 * fonts, so that the default Java font prints.
 */
public class StandardFonts
{
	/**
	 * Keys are lower-case names. Each value holds four base-14 names indexed by style.
	 */
	private static final Map families = new HashMap();

	static
	{
		// the base-14 names of each family: plain, bold, italic, bold italic
		String[] times = { "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic" };
		String[] helvetica = { "Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique" };
		String[] courier = { "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique" };
		families.put("serif", times);
		families.put("times", times);
		families.put("times-roman", times);
		families.put("sansserif", helvetica);
		// Java's logical fonts map to the nearest standard family: Dialog to Helvetica,
		// DialogInput to Courier.
		families.put("dialog", helvetica);
		families.put("helvetica", helvetica);
		families.put("monospaced", courier);
		families.put("dialoginput", courier);
		families.put("courier", courier);
		families.put("symbol", new String[] { "Symbol", "Symbol", "Symbol", "Symbol" });
		families.put("zapfdingbats", new String[] { "ZapfDingbats", "ZapfDingbats", "ZapfDingbats", "ZapfDingbats" });
	}

	public static boolean isStandardFont(Font font)
	{
		return getBaseFontName(font) != null;
	}

	/**
	 * The base-14 name the font is shown with, e.g. "Times-Bold" for Serif bold; null for a font
	 * that is not standard.
	 */
	public static String getBaseFontName(Font font)
	{
		// Matched on the lower-cased font name, so "SansSerif" and "sansserif" both hit.
		String[] names = (String[]) families.get(font.getName().toLowerCase());
		// The style bits index the array: PLAIN 0, BOLD 1, ITALIC 2, bold italic 3.
		return names != null ? names[font.getStyle() & (Font.BOLD | Font.ITALIC)] : null;
	}
}
