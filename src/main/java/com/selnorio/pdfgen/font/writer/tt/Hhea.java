package com.selnorio.pdfgen.font.writer.tt;

/**
 * The fields of the TrueType 'hhea' table that are read.
 */
public class Hhea
{
	public int ascender;
	public int descender;
	public int lineGap;
	public int advanceWidthMax;
	public int minLeftSideBearing;
	public int minRightSideBearing;
	public int xMaxExtent;
	public int caretSlopeRise;
	public int caretSlopeRun;
	/**
	 * Count of entries in 'hmtx'; glyphs past it reuse the last advance width.
	 */
	public int numberOfHMetrics;
}
