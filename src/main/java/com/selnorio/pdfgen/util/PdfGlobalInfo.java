/*
 * Holds the state shared while one PDF document is written: the conversion properties, the output
 * stream, an image provider, the cross-reference table and four delay queues, plus the object
 * reference counter and the name maps. The provider, table and font queue are given this instance
 * when they are built, so they reach one another through it. Reference numbers come from a single
 * counter, whether asked for directly or through an attribute name, so both kinds of request draw
 * from one sequence. Page formats are recorded per page index and feature flags are read from the
 * properties on each call.
 */
package com.selnorio.pdfgen.util;

import com.selnorio.common.conversion.PdfProperties;
import com.selnorio.pdfgen.io.PdfOutputStream;
import com.selnorio.pdfgen.io.PdfXRefTable;
import com.selnorio.pdfgen.objects.PDFConstants;
import com.selnorio.pdfgen.objects.PDFDelayExtGStateQueue;
import com.selnorio.pdfgen.objects.PDFDelayFontQueue;
import com.selnorio.pdfgen.objects.PDFDelayPaintQueue;
import com.selnorio.pdfgen.objects.PDFDelayXObjectQueue;
import com.selnorio.pdfgen.objects.PdfImage;

import java.awt.print.PageFormat;
import java.util.Hashtable;
import java.util.Map;

public class PdfGlobalInfo extends PDFConstants
{

	private PdfImageProvider imageManager;

	private PdfXRefTable xRefTable;

	private PDFDelayExtGStateQueue delayExtGStateQueue;

	private PDFDelayPaintQueue delayPaintQueue;

	private PDFDelayXObjectQueue delayXObjectQueue;

	private PDFDelayFontQueue delayFontQueue;

	/**
	 * Starts at 1, so the first number handed out is 1.
	 */
	private int currRefNo = 1;

	// attribute name to reference number
	private Hashtable refMap = new Hashtable();

	private Hashtable imgMap = new Hashtable();

	private PdfProperties props;
	
	/*
	 * Add PageFormat Map to keep PageFormat for each page
	 */
	private Map pfMap = new Hashtable();
	
	private PdfOutputStream outputStream;

	public PdfGlobalInfo(PdfProperties pdfProperties, PdfOutputStream outputStream)
	{
		this.props = pdfProperties;
		this.outputStream = outputStream;
		// Props and output stream are assigned first, since this object is handed to the provider,
		// table and font queue while its constructor is still running.
		this.imageManager = new PdfImageProvider(this);
		this.xRefTable = new PdfXRefTable(this);
		this.delayExtGStateQueue = new PDFDelayExtGStateQueue();
		this.delayPaintQueue = new PDFDelayPaintQueue();
		this.delayXObjectQueue = new PDFDelayXObjectQueue();
		this.delayFontQueue = new PDFDelayFontQueue(this);
	}
	
	public void setPageFormat(int pageIndex, PageFormat pf) {
		Integer key = new Integer(pageIndex);
		// keep the page format in memory first time encountered
		if (pfMap.get(key) == null) {
			pfMap.put(key, pf);
		}
	}
	
	public PageFormat getPageFormat(int pageIndex) {
		Integer key = new Integer(pageIndex);
		// Returns null for a page index that was never recorded.
		return (PageFormat)pfMap.get(key);
	}	

	public PdfImageProvider getImageManager()
	{
		return imageManager;
	}

	public int getNextRefNumber()
	{
		// Post-increment returns the current value and then advances, so successive calls give 1,
		// 2, 3.
		return currRefNo++;
	}

	// If an object already has a refNo, return that value instead.
	public int getRefNo(String attr)
	{
		// Worked example on a new instance: getRefNo("F1") gives 1 and stores it, a second
		// getRefNo("F1") gives 1 again, getRefNo("F2") gives 2, and a following getNextRefNumber
		// gives 3.
		Integer i = (Integer) refMap.get(attr);
		if (i != null)
		{
			return i.intValue();
		}
		else
		{
			int refNo = currRefNo++;
			setRefNo(attr, refNo);
			return refNo;
		}
	}

	// Throws if the reference number is already assigned to another attribute.
	private void setRefNo(String attr, int refNo)
	{
		// containsValue scans every entry, so the cost grows with the number of named references.
		if (refMap.containsValue(new Integer(refNo)))
			throw new RuntimeException("Identical refno " + refNo);
		refMap.put(attr, new Integer(refNo));
	}

	public PdfXRefTable getAtPdfXRefTable()
	{
		return xRefTable;
	}

	/**
	 * @return Returns the delayExtGStateQueue.
	 */
	public PDFDelayExtGStateQueue getDelayExtGStateQueue()
	{
		return delayExtGStateQueue;
	}

	/**
	 * @return Returns the delayPaintQueue.
	 */
	public PDFDelayPaintQueue getDelayPaintQueue()
	{
		return delayPaintQueue;
	}

	/**
	 * @return Returns the delayXObjectQueue.
	 */
	public PDFDelayXObjectQueue getDelayXObjectQueue()
	{
		return delayXObjectQueue;
	}

	/**
	 * @return Returns the delayFontQueue.
	 */
	public PDFDelayFontQueue getDelayFontQueue()
	{
		return delayFontQueue;
	}

	public void setProperties(PdfProperties props)
	{
		this.props = props;
	}

	public PdfProperties getProperties()
	{
		return this.props;
	}

	public boolean addImageRef(PdfImage imageObj)
	{
		String imgName = imageObj.getImageName();
		// Images are matched by name; the first image with a name is kept and later ones with that
		// name return false.
		if (imgMap.get(imgName) != null)
			return false;
		imgMap.put(imageObj.getImageName(), imageObj);
		return true;
	}

	public boolean isDrawTextAsGlyphs()
	{
		// Read from the properties on each call, so a later setProperties changes the answer.
		boolean textAsGlyph = props.getPrimitiveBooleanAttribute("TEXT_AS_GLYPH");
		return textAsGlyph;
	}

	public boolean isEmbedFonts()
	{
		boolean embedFonts = props.getPrimitiveBooleanAttribute("EMBED_FONTS");
		return embedFonts;
	}

	public String getEmbedFontAs()
	{
		String embedFontAs = props.getStringAttribute("EMBED_FONTS_AS");

		return embedFontAs;
	}
	
	public PdfOutputStream getOutputStream () {
		return outputStream;
	}

}
