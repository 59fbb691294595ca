package com.selnorio.pdfgen.objects;

import com.selnorio.pdfgen.io.PdfOutputStream;
import com.selnorio.pdfgen.util.PdfGlobalInfo;

import java.io.IOException;

/**
 * A shared resource collected while the pages are drawn and written after them: first the
 * resource dictionary object, then the objects it refers to.
 */
public interface DelayQueue
{
	/**
	 * Writes the dictionary object of the queued resources and returns how many there are; none
	 * writes nothing.
	 */
	int writeReferences(PdfGlobalInfo gInfo, PdfOutputStream out) throws IOException;

	/**
	 * Called after writeReferences. Both look up the same object numbers by name through gInfo.
	 */
	void writeObjects(PdfGlobalInfo gInfo, PdfOutputStream out) throws IOException;
}
