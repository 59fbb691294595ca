package com.selnorio.pdfgen.font.writer.tt;

/**
 * The fields of the TrueType 'head' table that are read.
 */
public class Head
{
	public int flags;
	/**
	 * Units per em of the outlines: a width of 2048 in a 2048-unit font is 1000 in PDF units.
	 */
	public int unitsPerEm;
	// xMin, yMin, xMax, yMax in font units
	public float[] FontBBox;
	public int macStyle;
}
