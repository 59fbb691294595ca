package com.selnorio.pdfgen.io.enc;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes Type 1 charstrings: numbers and commands in the Type 1 binary form. Outlines come in
 * Java's space (y down) and are written in glyph space (y up), rounded to whole units.
 */
public class StringEncoder
{
	/**
	 * Command codes of Type 1 charstrings. Each is written after its operands.
	 */
	private static final int HSBW = 13;
	private static final int CLOSEPATH = 9;
	private static final int RLINETO = 5;
	private static final int RRCURVETO = 8;
	private static final int RMOVETO = 21;
	private static final int ENDCHAR = 14;

	private final OutputStream out;
	// the current point, in whole units
	private int currX;
	private int currY;

	public StringEncoder(OutputStream out)
	{
		this.out = out;
	}

	/**
	 * hsbw: the left sidebearing and the advance width; the current point becomes (sidebearing, 0).
	 */
	public void startChar(double sidebearing, double width) throws IOException
	{
		// Rounded because charstring numbers are whole.
		currX = (int) Math.round(sidebearing);
		currY = 0;
		writeNumber(currX);
		writeNumber((int) Math.round(width));
		out.write(HSBW);
	}

	public void drawPath(Shape shape, AffineTransform at) throws IOException
	{
		PathIterator iter = shape.getPathIterator(at);
		double[] c = new double[6];
		while (!iter.isDone())
		{
			switch (iter.currentSegment(c))
			{
				case PathIterator.SEG_MOVETO:
					writePoint(c[0], c[1]);
					out.write(RMOVETO);
					break;
				case PathIterator.SEG_LINETO:
					writePoint(c[0], c[1]);
					out.write(RLINETO);
					break;
				case PathIterator.SEG_QUADTO:
				{
					// the cubic of the same curve: controls two thirds of the way to the quad control
					double x0 = currX, y0 = -currY;
					// x0, y0 are the rounded current point back in Java space, since writePoint
					// negates y again.
					writePoint(x0 + 2 * (c[0] - x0) / 3, y0 + 2 * (c[1] - y0) / 3);
					writePoint(c[2] + 2 * (c[0] - c[2]) / 3, c[3] + 2 * (c[1] - c[3]) / 3);
					writePoint(c[2], c[3]);
					out.write(RRCURVETO);
					break;
				}
				case PathIterator.SEG_CUBICTO:
					writePoint(c[0], c[1]);
					writePoint(c[2], c[3]);
					writePoint(c[4], c[5]);
					out.write(RRCURVETO);
					break;
				case PathIterator.SEG_CLOSE:
					out.write(CLOSEPATH);
					break;
			}
			iter.next();
		}
	}

	public void endchar() throws IOException
	{
		out.write(ENDCHAR);
	}

	public void flush() throws IOException
	{
		out.flush();
	}

	// writes the move from the current point to (x, -y) and makes it current
	private void writePoint(double x, double y) throws IOException
	{
		// Deltas are taken between rounded absolute points, so rounding errors do not add up along
		// the path.
		int nx = (int) Math.round(x);
		// Negated to turn Java's y-down into glyph space's y-up.
		int ny = (int) Math.round(-y);
		writeNumber(nx - currX);
		writeNumber(ny - currY);
		currX = nx;
		currY = ny;
	}

	private void writeNumber(int v) throws IOException
	{
		if (v >= -107 && v <= 107)
		{
			// One byte, e.g. 0 is written as 139 and -107 as 32.
			out.write(v + 139);
		}
		else if (v >= 108 && v <= 1131)
		{
			// Two bytes. For 500: 392 / 256 + 247 = 248, then 392 % 256 = 136.
			out.write((v - 108) / 256 + 247);
			out.write((v - 108) % 256);
		}
		else if (v >= -1131 && v <= -108)
		{
			// Two bytes. -500 gives 252 and then 136.
			out.write((-v - 108) / 256 + 251);
			out.write((-v - 108) % 256);
		}
		else
		{
			// 255 followed by the value as four bytes, high byte first. OutputStream.write keeps
			// only the low 8 bits of each shift.
			out.write(255);
			out.write(v >> 24);
			out.write(v >> 16);
			out.write(v >> 8);
			out.write(v);
		}
	}
}
