package com.selnorio.pdfgen.font.writer;

import java.awt.Shape;
import java.awt.font.GlyphMetrics;

/**
 * A character drawn with a Type 3 font: its slot, glyph name and outline.
 */
public class CharGlyph
{
	// the slot in the font's used glyphs
	public int characterIndex;
	// the byte written to the content stream
	public byte byteValue;
	public String charName;
	public GlyphMetrics metrics;
	public Shape shape;
	public double width;
	// the character code
	public int glyphValue;
}
