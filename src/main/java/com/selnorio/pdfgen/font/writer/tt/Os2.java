/*
 * Holds the values read from the OS/2 table of a TrueType font as public fields, with no logic of
 * its own. Only panose and vendorId are given a size up front, 10 and 4 bytes, which are the
 * lengths of those fields in the table.
 */
package com.selnorio.pdfgen.font.writer.tt;

/**
 * The fields of the TrueType 'OS/2' table that are read.
 */
public class Os2
{
	public int avgCharWidth;
	public int usWeightClass;
	public int usWidthClass;
	// embedding licence: 2 forbids embedding
	public int fsType;
	public int ySubscriptXSize;
	public int ySubscriptYSize;
	public int ySubscriptXOffset;
	public int ySubscriptYOffset;
	public int ySuperscriptXSize;
	public int ySuperscriptYSize;
	public int ySuperscriptXOffset;
	public int ySuperscriptYOffset;
	public int yStrikeoutSize;
	public int yStrikeoutPosition;
	public int sFamilyClass;
	public byte[] panose = new byte[10];
	/**
	 * The four-byte vendor tag is kept as raw bytes, not as a string.
	 */
	public byte[] vendorId = new byte[4];
	public int fsSelection;
	public int usFirstCharIndex;
	public int usLastCharIndex;
	public int sTypoAscender;
	public int sTypoDescender;
	public int sTypoLineGap;
	public int usWinAscent;
	public int usWinDescent;
	public int ulCodePageRange1;
	public int ulCodePageRange2;
	public int sCapHeight;
}
