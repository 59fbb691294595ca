package com.selnorio.pdfgen.io;

import com.selnorio.pdfgen.objects.PDFConstants;
import com.selnorio.pdfgen.objects.PdfImage;
import com.selnorio.pdfgen.objects.PdfPage;
import com.selnorio.pdfgen.objects.PdfPaintElement;
import com.selnorio.pdfgen.objects.PdfStream;
import com.selnorio.pdfgen.util.PdfGlobalInfo;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;

/**
 * One element of a page's content stream. Coordinates are the page's (points, y down); each
 * element flips y itself when it writes its operators.
 */
public abstract class PdfStreamElement extends PDFConstants
{
	protected double x;
	protected double y;
	protected Paint paint;
	protected Paint oldPaint;
	protected Shape clipArea;
	protected Rectangle clipRect;
	protected PdfPage page;

	public PdfStreamElement(double x, double y, Paint paint, Paint oldPaint, Shape clipArea, Rectangle clipRect, PdfPage page)
	{
		this.x = x;
		this.y = y;
		this.paint = paint;
		this.oldPaint = oldPaint;
		this.clipArea = clipArea;
		this.clipRect = clipRect;
		this.page = page;
	}

	public double getPageHeight()
	{
		return page.getPageFormat().getHeight();
	}

	public abstract String getOutputString(PdfStream pdfstream, PdfGlobalInfo gInfo);

	/**
	 * The state written before the element's operators, for filling (type 1) or stroking (type
	 * 2): a colour where it differs from the stream's current one, its alpha through an
	 * ExtGState, or a GradientPaint or TexturePaint as a pattern.
	 */
	protected StringBuffer getPrefix(PdfStream stream, PdfGlobalInfo gInfo, int type)
	{
		StringBuffer buf = new StringBuffer();
		boolean fill = type == 1;
		// The stream remembers the last colour per operator, so a run of elements in one colour
		// writes it once.
		Color current = fill ? stream.getFillColor() : stream.getStrokeColor();
		// A null current colour counts as opaque.
		int currentAlpha = current != null ? current.getAlpha() : 255;
		if (paint instanceof Color)
		{
			Color c = (Color) paint;
			// Only RGB is compared here; the alpha byte is masked off and handled through an
			// ExtGState.
			if (current == null || (current.getRGB() & 0xffffff) != (c.getRGB() & 0xffffff))
			{
				float[] rgb = c.getRGBColorComponents(null);
				buf.append(fixedPrecision(rgb[0]) + " " + fixedPrecision(rgb[1]) + " " + fixedPrecision(rgb[2]) +
						(fill ? " rg" : " RG") + "\r\n");
			}
			if (c.getAlpha() != currentAlpha)
			{
				buf.append(getAlphaState(gInfo, fill, c.getAlpha()));
			}
			// Recorded so the next element can skip an unchanged colour.
			if (fill)
				stream.setFillColor(c);
			else
				stream.setStrokeColor(c);
		}
		else if (paint instanceof GradientPaint || paint instanceof TexturePaint)
		{
			// A pattern is painted opaque, so a lower alpha left by an earlier colour is reset to
			// 1.
			if (currentAlpha != 255)
			{
				buf.append(getAlphaState(gInfo, fill, 255));
			}
			PdfImage textureImage = null;
			if (paint instanceof TexturePaint)
			{
				// A new PdfImage of the same BufferedImage equals any earlier one, so the texture
				// shares one XObject name.
				textureImage = new PdfImage(gInfo, ((TexturePaint) paint).getImage(), new AffineTransform(), null, page);
			}
			String name = gInfo.getDelayPaintQueue().addDelayPaint(new PdfPaintElement(paint, page.getPageFormat(), textureImage));
			// cs/scn select a pattern for filling, CS/SCN for stroking.
			buf.append(fill ? "/Pattern cs /" + name + " scn\r\n" : "/Pattern CS /" + name + " SCN\r\n");
			// the next colour is written again
			if (fill)
				stream.setFillColor(null);
			else
				stream.setStrokeColor(null);
		}
		return buf;
	}

	private String getAlphaState(PdfGlobalInfo gInfo, boolean fill, int alpha)
	{
		// For example, an alpha of 128 gives 128 / 255 ≈ 0.502.
		float a = alpha / 255f;
		// -1 leaves the other alpha unset. A fill alpha of 128 asks for (0.502, -1).
		String name = gInfo.getDelayExtGStateQueue().addExtGState(fill ? a : -1, fill ? -1 : a);
		return "/" + name + " gs\r\n";
	}
}
