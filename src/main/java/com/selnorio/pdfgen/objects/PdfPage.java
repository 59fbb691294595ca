/*
 * Holds a page's format and its content elements, and write() turns them into two PDF objects: the
 * page dictionary and its content stream. The elements are rendered in order into one PdfStream,
 * which carries the current fill and stroke colours from one element to the next so that repeated
 * colour operators are skipped. Object numbers are looked up by name in gInfo, so the page, its
 * contents and the /Pages parent can refer to one another before all of them are written.
 */
package com.selnorio.pdfgen.objects;

import com.selnorio.pdfgen.io.PdfDeflator;
import com.selnorio.pdfgen.io.PdfOutputStream;
import com.selnorio.pdfgen.io.PdfStreamElement;
import com.selnorio.pdfgen.util.PdfGlobalInfo;

import java.awt.print.PageFormat;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One page: its format and the content elements drawn on it, in drawing order. The resources
 * are inherited from the /Pages object.
 */
public class PdfPage extends PDFConstants
{
	private final PageFormat pageFormat;
	private final int pageIndex;
	private final List elements = new ArrayList();

	public PdfPage(PageFormat pageFormat, int pageIndex)
	{
		this.pageFormat = pageFormat;
		this.pageIndex = pageIndex;
	}

	public PageFormat getPageFormat()
	{
		return pageFormat;
	}

	public String getPageRefName()
	{
		return "/Page" + pageIndex;
	}

	public void addElement(PdfStreamElement element)
	{
		elements.add(element);
	}

	public void write(PdfGlobalInfo gInfo, PdfOutputStream out, boolean compress) throws IOException
	{
		// A fresh stream for each page, so colour state from one page never carries into the next.
		PdfStream stream = new PdfStream();
		for (int i = 0; i < elements.size(); i++)
		{
			stream.append(((PdfStreamElement) elements.get(i)).getOutputString(stream, gInfo));
		}
		// /Length must be the byte count after compression, so the data is compressed before the
		// dictionary is built.
		byte[] data = stream.getBytes();
		if (compress)
		{
			data = PdfDeflator.deflate(data);
		}

		int pageRefNo = gInfo.getRefNo(getPageRefName());
		int contentsRefNo = gInfo.getRefNo(getPageRefName() + "/Contents");
		out.writeObject(pageRefNo, " 0 obj\r\n" +
				"<<\r\n" +
				getTab(1) + "/Type /Page\r\n" +
				getTab(1) + "/Parent " + gInfo.getRefNo("/Pages") + " 0 R\r\n" +
				getTab(1) + "/MediaBox [0 0 " + fixedPrecision(pageFormat.getWidth()) + " " +
				fixedPrecision(pageFormat.getHeight()) + "]\r\n" +
				getTab(1) + "/Contents " + contentsRefNo + " 0 R\r\n" +
				">>\r\n" +
				"endobj\r\n\r\n", gInfo);

		out.writeObject(contentsRefNo, " 0 obj\r\n" +
				"<<\r\n" +
				getTab(1) + "/Length " + data.length + "\r\n" +
				(compress ? getTab(1) + "/Filter /FlateDecode\r\n" : "") +
				">>\r\n" +
				"stream\r\n", gInfo);
		out.write(data);
		out.write("\r\nendstream\r\nendobj\r\n\r\n");
	}
}
