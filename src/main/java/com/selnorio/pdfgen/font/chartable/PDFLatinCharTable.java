package com.selnorio.pdfgen.font.chartable;

import java.nio.charset.Charset;

/**
 * The 256 codes of the Latin set, as WinAnsiEncoding (Windows code page 1252) holds them.
 */
public class PDFLatinCharTable extends AbstractCharTable
{
	public PDFLatinCharTable()
	{
		Charset cp1252 = Charset.forName("Cp1252");
		for (int code = 32; code < 256; code++)
		{
			char ch = new String(new byte[] { (byte) code }, cp1252).charAt(0);
			// Skips DEL and the bytes Cp1252 leaves undefined, which decode to U+FFFD, so their
			// slots stay 0.
			if (ch != '\uFFFD' && code != 127)
			{
				put(code, ch);
			}
		}
	}
}
