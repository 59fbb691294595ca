package com.selnorio.pdfgen.font.writer.tt;

/**
 * Name ids of the TrueType 'name' table.
 */
public class Names
{
	/**
	 * These ids are fixed by the 'name' table format.
	 */
	public static final int FONT_FAMILY_NAME = 1;
	public static final int FULL_FONT_NAME = 4;
	public static final int POSTSCRIPT_NAME = 6;
}
