package com.selnorio.pdfgen.objects;

import com.selnorio.pdfgen.io.PdfStreamElement;
import com.selnorio.pdfgen.util.PdfGlobalInfo;

import java.awt.BasicStroke;
import java.awt.Stroke;

/**
 * PdfStroke represents the stroke operators in PDF. They correspond to 
 * the Java's BasicStroke class.
 * 
 */
public class PdfStroke extends PdfStreamElement
{
	// oldStroke - is used by the writer for comparison 
	private Stroke oldStroke;
	// stroke is java's BasicStroke object
	private Stroke stroke;

	public PdfStroke(Stroke oldStroke, Stroke stroke, PdfPage pdfPage)
	{
		super(-1 ,-1, null, null, null, null, pdfPage);
		this.oldStroke = oldStroke;
		this.stroke = stroke;
	}

	// Return the String representing the stroke properties to be inserted into the PDF
	// content stream. pdfstream is ignored.
	public String getOutputString(PdfStream pdfstream, PdfGlobalInfo gInfo)
	{
		// A stroke that is not a BasicStroke yields an empty string, so no stroke operators are
		// written.
		StringBuffer b = new StringBuffer();
		if (stroke instanceof BasicStroke)
		{
			// -1 marks "no previous value", forcing every property to be written when there is no
			// old BasicStroke.
			int cap = -1;
			int join = -1;
			float w = -1;
			float limit = -1;
			if (oldStroke != null)
			{
				if (oldStroke instanceof BasicStroke)
				{
					BasicStroke bs = (BasicStroke) oldStroke;
					cap = bs.getEndCap();
					join = bs.getLineJoin();
					w = bs.getLineWidth();
					limit = bs.getMiterLimit();
				}
			}

			// only the properties that differ from the old stroke are written
			BasicStroke ns = (BasicStroke) stroke;
			float nw = ns.getLineWidth();
			if (w != nw || w == -1)
				b.append(fixedPrecision(nw) + " w" + "\r\n");

			int ncap = ns.getEndCap();
			if (cap != ncap || cap == -1)
				b.append(ncap + " J" + "\r\n");

			int njoin = ns.getLineJoin();
			if (join != njoin || join == -1)
				b.append(njoin + " j" + "\r\n");

			float nlimit = ns.getMiterLimit();
			// A new miter limit below 1 is skipped unless nothing was written before, in which
			// case it is written anyway.
			if (limit != nlimit && nlimit >= 1 || limit == -1)
				b.append(fixedPrecision(nlimit) + " M" + "\r\n");

			float[] ndash = ns.getDashArray();
			float nPhase = ns.getDashPhase();
			// the dash pattern is always written
			b.append("[");
			if (ndash != null && ndash.length > 0)
				for (int i = 0; i < ndash.length; i++)
					b.append(fixedPrecision(ndash[i]) + " ");
			b.append("] " + fixedPrecision(nPhase) + " d" + "\r\n");
		}
		String buf = b.toString();

		return buf;
	}
}
