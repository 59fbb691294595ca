package com.selnorio.pdfgen.font.writer.tt;

import java.util.HashMap;
import java.util.Map;

/**
 * The cmap subtables read, by platform key ("Win3-1", "Mac1-0" ...): each maps a character code
 * to {glyph index, width}.
 */
public class CMap
{
	/**
	 * Starts empty; only the subtables that were read get an entry.
	 */
	public Map cMap = new HashMap();
}
