package com.selnorio.pdfgen.objects;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Helpers shared by the classes that write PDF syntax.
 */
public class PDFConstants
{
	private static final int PRECISION = 4;

	/**
	 * Indentation of a dictionary entry at the given depth.
	 */
	public static String getTab(int depth)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < depth; i++)
		{
			// Two spaces per level.
			buf.append("  ");
		}
		return buf.toString();
	}

	/**
	 * A PDF number: no exponent, '.' as decimal point in every locale, at most four decimals,
	 * e.g. 0.1f gives "0.1" and 1e-7 gives "0".
	 */
	public static String fixedPrecision(double value)
	{
		// new BigDecimal(double) takes the exact binary value and throws NumberFormatException for
		// NaN or infinity.
		BigDecimal d = new BigDecimal(value).setScale(PRECISION, RoundingMode.HALF_UP);
		// A value that rounds to zero, e.g. -0.00001, is written "0" whatever its scale.
		if (d.signum() == 0)
		{
			return "0";
		}
		return d.stripTrailingZeros().toPlainString();
	}
}
