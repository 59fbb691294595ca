package com.selnorio.pdfgen.objects;

import com.selnorio.common.utils.AtDebug;
import com.selnorio.pdfgen.util.PdfGlobalInfo;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * A filled or stroked path, written with the path writers of PdfClip. The shape is already in
 * page space (points, y down).
 */
public class PdfPath extends PdfClip
{
	private final boolean fill;

	public PdfPath(Shape shape, boolean fill, Paint paint, Paint oldPaint, PdfPage page)
	{
		// Identity transform, since the shape is already in page space.
		super(shape, new AffineTransform(), page);
		this.fill = fill;
		this.paint = paint;
		this.oldPaint = oldPaint;
	}

	public String getOutputString(PdfStream stream, PdfGlobalInfo gInfo)
	{
		// 1 sets the fill colour, 2 the stroke colour
		StringBuffer buf = getPrefix(stream, gInfo, fill ? 1 : 2);
		try
		{
			buf.append(getClipOutput(clipArea));
		}
		catch (Throwable t)
		{
			// On failure the element keeps only its prefix, and the rest of the page is still
			// written.
			AtDebug.debug(9, t);
		}
		return buf.toString();
	}

	protected void clip(StringBuffer buf)
	{
		// Paints instead of clipping: f fills by nonzero winding, S strokes.
		buf.append(fill ? "f\r\n" : "S\r\n");
	}

	protected void clipEvenOdd(StringBuffer buf)
	{
		// Stroking has no even-odd form, so S is written either way.
		buf.append(fill ? "f*\r\n" : "S\r\n");
	}

	/**
	 * Nothing to add, since the painting operator already ends the path.
	 */
	protected void endPath(StringBuffer buf)
	{
	}
}
