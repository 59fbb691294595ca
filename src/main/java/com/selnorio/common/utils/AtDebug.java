package com.selnorio.common.utils;

/**
 * Debug log of the library, quiet unless asked for: the system property "atdebug" gives the
 * lowest level that is printed to System.err (4 info, 7 warning, 9 error, 11 fatal).
 */
public class AtDebug
{
	/**
	 * Read once when the class loads. Without the property the level is MAX_VALUE, so only a
	 * message at that very level would print.
	 */
	private static final int LEVEL = Integer.getInteger("atdebug", Integer.MAX_VALUE).intValue();

	public static void debug(String message)
	{
		// Level 1 prints only when atdebug is 1 or lower.
		debug(1, message);
	}

	public static void debug(int level, String message)
	{
		if (level >= LEVEL)
		{
			System.err.println("[" + level + "] " + message);
		}
	}

	public static void debug(int level, Throwable t)
	{
		if (level >= LEVEL)
		{
			System.err.print("[" + level + "] ");
			t.printStackTrace();
		}
	}
}
