/*
 * Writes a Type 3 glyph procedure's content to the counting PDF stream. glyph() emits the advance
 * and bounding box with d1, and drawPath() emits the outline as m, l, c and h operators and
 * returns the winding rule. Call glyph first, because d1 must be the first operator in a glyph
 * procedure. drawPath tracks the last end point so that quadratic segments, which PDF lacks, can
 * be raised to cubics.
 */
package com.selnorio.pdfgen.io.enc;

import com.selnorio.pdfgen.io.PdfOutputStream;
import com.selnorio.pdfgen.objects.PDFConstants;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.io.IOException;

/**
 * Writes the content of a Type 3 glyph procedure: the glyph metrics (d1) and its outline as path
 * operators, in the glyph space of the outline.
 */
public class PdfEncoder extends PDFConstants
{
	private final PdfOutputStream out;

	public PdfEncoder(PdfOutputStream out)
	{
		this.out = out;
	}

	public void glyph(double wx, double wy, double llx, double lly, double urx, double ury) throws IOException
	{
		out.write(fixedPrecision(wx) + " " + fixedPrecision(wy) + " " + fixedPrecision(llx) + " " +
				fixedPrecision(lly) + " " + fixedPrecision(urx) + " " + fixedPrecision(ury) + " d1\r\n");
	}

	/**
	 * Writes the path; returns true when the shape fills by the even-odd rule.
	 */
	public boolean drawPath(Shape shape, AffineTransform at) throws IOException
	{
		// The iterator applies the transform, so coordinates are written as they come, with no y
		// flip.
		PathIterator iter = shape.getPathIterator(at);
		double[] c = new double[6];
		double x0 = 0, y0 = 0;
		while (!iter.isDone())
		{
			switch (iter.currentSegment(c))
			{
				case PathIterator.SEG_MOVETO:
					out.write(point(c[0], c[1]) + "m\r\n");
					x0 = c[0];
					y0 = c[1];
					break;
				case PathIterator.SEG_LINETO:
					out.write(point(c[0], c[1]) + "l\r\n");
					x0 = c[0];
					y0 = c[1];
					break;
				case PathIterator.SEG_QUADTO:
					// Each cubic control lies two thirds of the way from an end point towards the
					// quad control: start (0,0), control (3,3) and end (6,0) give controls (2,2)
					// and (4,2).
					out.write(point(x0 + 2 * (c[0] - x0) / 3, y0 + 2 * (c[1] - y0) / 3) +
							point(c[2] + 2 * (c[0] - c[2]) / 3, c[3] + 2 * (c[1] - c[3]) / 3) +
							point(c[2], c[3]) + "c\r\n");
					x0 = c[2];
					y0 = c[3];
					break;
				case PathIterator.SEG_CUBICTO:
					out.write(point(c[0], c[1]) + point(c[2], c[3]) + point(c[4], c[5]) + "c\r\n");
					x0 = c[4];
					y0 = c[5];
					break;
				case PathIterator.SEG_CLOSE:
					out.write("h\r\n");
					break;
			}
			iter.next();
		}
		return iter.getWindingRule() == PathIterator.WIND_EVEN_ODD;
	}

	private static String point(double x, double y)
	{
		return fixedPrecision(x) + " " + fixedPrecision(y) + " ";
	}
}
