package com.selnorio.pdfgen.io;

import com.selnorio.pdfgen.objects.PDFConstants;
import com.selnorio.pdfgen.util.PdfGlobalInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The byte offsets of the objects written; a number below the highest that was never written is
 * a free entry.
 */
public class PdfXRefTable extends PDFConstants
{
	private final PdfGlobalInfo gInfo;
	/**
	 * Integer object number to Long byte offset; writing a number again replaces its offset.
	 */
	private final Map offsets = new HashMap();
	private int numObjects = 0;

	public PdfXRefTable(PdfGlobalInfo gInfo)
	{
		this.gInfo = gInfo;
	}

	public void addObject(int refNo, long offset)
	{
		offsets.put(new Integer(refNo), new Long(offset));
		numObjects = Math.max(numObjects, refNo);
	}

	/**
	 * The highest object number written.
	 */
	public int getNumObjects()
	{
		return numObjects;
	}

	/**
	 * Writes the xref section and returns its offset. Free entries form a list: each holds the
	 * number of the next free one, the last 0.
	 */
	public long write(PdfOutputStream out) throws IOException
	{
		long start = out.getByteCount();
		StringBuffer buf = new StringBuffer();
		// One subsection starting at 0. Object 0 is never written, so it is always a free entry.
		buf.append("xref\r\n0 " + (numObjects + 1) + "\r\n");
		for (int i = 0; i <= numObjects; i++)
		{
			Long offset = (Long) offsets.get(new Integer(i));
			if (offset != null)
			{
				// Every entry is 20 bytes: 10 digits, space, 5 digits, space, a letter, CR LF.
				buf.append(pad(offset.longValue(), 10) + " 00000 n\r\n");
			}
			else
			{
				int next = 0;
				// Finds the next number that was never written. With 1, 2 and 4 written, entry 0
				// points to 3, and entry 3 points to 0.
				for (int j = i + 1; j <= numObjects && next == 0; j++)
				{
					next = offsets.containsKey(new Integer(j)) ? 0 : j;
				}
				buf.append(pad(next, 10) + " 65535 f\r\n");
			}
		}
		out.write(buf.toString());
		// The offset of the "xref" keyword, as startxref needs it.
		return start;
	}

	private static String pad(long n, int len)
	{
		String s = "0000000000" + n;
		// Keeps the last len digits, e.g. pad(1234, 10) is "0000001234".
		return s.substring(s.length() - len);
	}
}
