/*
 * Exposes the document's single FontWriter to drawing code and, after the pages are written,
 * writes the shared font resource dictionary and then hands writing of the font objects to that
 * writer. The dictionary lists only the entries marked used, each under its reference name and
 * pointing to the object number registered for that name.
 */
package com.selnorio.pdfgen.objects;

import com.selnorio.pdfgen.font.FontEntry;
import com.selnorio.pdfgen.font.FontWriter;
import com.selnorio.pdfgen.io.PdfOutputStream;
import com.selnorio.pdfgen.util.PdfGlobalInfo;

import java.io.IOException;
import java.util.Iterator;

/**
 * Owns the document's FontWriter; writes the shared /Font dictionary of the font entries that
 * were drawn with, then has the FontWriter write their objects.
 */
public class PDFDelayFontQueue extends PDFConstants implements DelayQueue
{
	private final FontWriter fontWriter;

	public PDFDelayFontQueue(PdfGlobalInfo gInfo)
	{
		this.fontWriter = new FontWriter(gInfo);
	}

	public FontWriter getFontWriter()
	{
		return fontWriter;
	}

	public int writeReferences(PdfGlobalInfo gInfo, PdfOutputStream out) throws IOException
	{
		int count = fontWriter.getUsedFontCount();
		// When no font was used, nothing is written, so no empty /Font object or xref entry
		// appears; the count of zero is still returned.
		if (count > 0)
		{
			out.writeObject(gInfo.getRefNo("/Font"), " 0 obj\r\n", gInfo);
			out.write("<<\r\n");
			for (Iterator i = fontWriter.getFonts().iterator(); i.hasNext();)
			{
				FontEntry e = (FontEntry) i.next();
				if (e.isFontUsed())
				{
					out.write(getTab(1) + e.getReference() + " " + gInfo.getRefNo(e.getReference()) + " 0 R\r\n");
				}
			}
			out.write(">>\r\nendobj\r\n\r\n");
		}
		return count;
	}

	public void writeObjects(PdfGlobalInfo gInfo, PdfOutputStream out) throws IOException
	{
		fontWriter.writeFonts();
	}
}
