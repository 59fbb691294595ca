package com.selnorio.pdfgen.font.writer.tt;

/**
 * The horizontal metrics of the glyphs, by glyph index, in 1000 units per em.
 */
public class Glyph
{
	public int[] widths;
	public int[] leftSideBearings;
}
