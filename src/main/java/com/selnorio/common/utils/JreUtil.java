/*
 * Splits java.version on runs of non-digits and maps both the old 1.x scheme and the newer scheme
 * onto three numbers. Each getter re-reads the property and parses it again.
 */
package com.selnorio.common.utils;

/**
 * Reads the runtime version: "1.6.0_20" is 1, 6, 20, and a runtime that reports the newer form
 * ("17.0.15") is 17, 0, 15.
 */
public class JreUtil
{
	public static String getJREVersion()
	{
		return System.getProperty("java.version");
	}

	public static int getJREMajorVersionNumber()
	{
		return getVersionNumbers()[0];
	}

	public static int getJREMinorVersionNumber()
	{
		return getVersionNumbers()[1];
	}

	public static int getJREMildVersionNumber()
	{
		return getVersionNumbers()[2];
	}

	private static int[] getVersionNumbers()
	{
		// A version reported as just "11" splits into one part, so the missing parts read as 0 and
		// the result is 11, 0, 0.
		String[] parts = getJREVersion().split("[^0-9]+");
		int first = getPart(parts, 0);
		if (first == 1)
		{
			// 1.minor.0_mild
			return new int[] { 1, getPart(parts, 1), getPart(parts, 3) };
		}
		// feature.interim.update
		return new int[] { first, getPart(parts, 1), getPart(parts, 2) };
	}

	private static int getPart(String[] parts, int i)
	{
		// An absent index or an empty part, such as the leading part when the string starts with a
		// non-digit, counts as 0.
		return i < parts.length && parts[i].length() > 0 ? Integer.parseInt(parts[i]) : 0;
	}
}
