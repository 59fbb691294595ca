package com.selnorio.pdfgen.objects;

import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;

/**
 * A paint other than a colour that a content element uses, queued to become a pattern. The
 * paint is already in page space (points, y down).
 */
public class PdfPaintElement extends PDFConstants
{
	private final Paint paint;
	private final AffineTransform transform;
	private final Shape clipArea;
	private final Rectangle clipRect;
	private final PageFormat pageFormat;
	private final PdfImage textureImage;
	private String shadingName;

	public PdfPaintElement(Paint paint, AffineTransform transform, Shape clipArea, Rectangle clipRect,
			PageFormat pageFormat, PdfImage textureImage)
	{
		this.paint = paint;
		this.transform = transform;
		this.clipArea = clipArea;
		this.clipRect = clipRect;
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

	public AffineTransform getTransform()
	{
		return transform;
	}

	public Shape getClipArea()
	{
		return clipArea;
	}

	public Rectangle getClipRect()
	{
		return clipRect;
	}

	public PageFormat getPageFormat()
	{
		return pageFormat;
	}

	public double getPageWidth()
	{
		return pageFormat.getWidth();
	}

	public double getPageHeight()
	{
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
