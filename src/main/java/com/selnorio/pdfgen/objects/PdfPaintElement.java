package com.selnorio.pdfgen.objects;

import java.awt.Paint;
import java.awt.print.PageFormat;

/**
 * A paint other than a colour that a content element uses, queued to become a pattern. The
 * paint is already in page space (points, y down).
 */
public class PdfPaintElement extends PDFConstants
{
	private final Paint paint;
	private final PageFormat pageFormat;
	private final PdfImage textureImage;
	/**
	 * Null until setShadingName is called.
	 */
	private String shadingName;

	public PdfPaintElement(Paint paint, PageFormat pageFormat, PdfImage textureImage)
	{
		this.paint = paint;
		this.pageFormat = pageFormat;
		this.textureImage = textureImage;
	}

	public Paint getPaint()
	{
		return paint;
	}

	public String getShadingName()
	{
		return shadingName;
	}

	public void setShadingName(String shadingName)
	{
		this.shadingName = shadingName;
	}

	public PageFormat getPageFormat()
	{
		return pageFormat;
	}

	public double getPageHeight()
	{
		// Needed to flip the paint's y-down coordinates into PDF space.
		return pageFormat.getHeight();
	}

	/**
	 * The image of a TexturePaint, null for other paints.
	 */
	public PdfImage getTextureImage()
	{
		return textureImage;
	}
}
