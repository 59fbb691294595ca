package com.selnorio.pdfgen.font.writer.tt;

import java.util.Map;

/**
 * The kerning pairs (left glyph << 16 | right glyph) and their values.
 */
public class Kern
{
	/**
	 * Left glyph 3 and right glyph 7 give the key 3 << 16 | 7 = 196615.
	 */
	public Map kerning;
}
