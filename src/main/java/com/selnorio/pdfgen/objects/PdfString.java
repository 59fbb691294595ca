package com.selnorio.pdfgen.objects;

import com.selnorio.common.utils.AtDebug;
import com.selnorio.pdfgen.font.FontEntry;
import com.selnorio.pdfgen.font.FontWriter;
import com.selnorio.pdfgen.io.PdfStreamElement;
import com.selnorio.pdfgen.util.PdfGlobalInfo;

import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.io.Serializable;

/**
 * PdfString writes a text object (BT ... ET) to the PDF content stream.
 * 
 */
public class PdfString extends PdfStreamElement implements Serializable
{

	// The string content in Unicode
	protected String content;
	// the font to be used.
	protected Font font;
	// A transform to be applied on this string.
	protected AffineTransform transform;
	// spacing between characters
	protected double charSpacing = 0;
	// Set to true if this is a Type3 font
	protected boolean isType3 = false;
	// gInfo reference to PdfGlobalInfo
	private PdfGlobalInfo gInfo;

	public PdfString(double x, double y,double charSpacing, String content,Font font, boolean isType3,
					Paint paint, Paint oldPaint, AffineTransform at, Area clippingArea, Rectangle userClipRect, PdfPage pdfPage)
	{
		super(x, y, paint, oldPaint, clippingArea, userClipRect,pdfPage);
		this.isType3 = isType3;
		this.charSpacing = charSpacing;
		this.font = font;
		this.content = content;
		// The transform is copied, so later changes to the caller's transform do not move this
		// string.
		transform = new AffineTransform(at);
	}

	protected boolean isType3Font()
	{
		return this.isType3;
	}

	// Return a String to be inserted into the content stream:
	// the text matrix, the character spacing and the encoded text between BT and ET.
	// pdfstream - passed on to getPrefix()
	public String getOutputString(PdfStream pdfstream, PdfGlobalInfo gInfo)
	{
		this.gInfo = gInfo;
		// The prefix (state setup) must come before BT, since it is written outside the text
		// object.
		StringBuffer buf = getPrefix(pdfstream, gInfo, 1);
		buf.append("BT" + "\r\n");
		AffineTransform at2 = new AffineTransform(transform);
		at2.translate(x, y);
		AffineTransform fontAt = font.getTransform();
		// Order matters: user transform, then the string origin, then the font's own transform.
		at2.concatenate(fontAt);
		// flip the y axis to PDF page coordinates
		double[] matrix = new double[6];
		AffineTransform at = AffineTransform.getTranslateInstance(0, 0);
		at.getMatrix(matrix);
		// This matrix maps y to pageHeight - y, turning Java's top-down space into PDF's bottom-up
		// space.
		matrix[3] = -1;
		matrix[5] = getPageHeight();
		at = new AffineTransform(matrix);
		at.concatenate(at2);
		AffineTransform pdfFlipper = AffineTransform.getScaleInstance(1 ,-1);
		// Flipping y again keeps glyphs upright, since the page flip above would otherwise mirror
		// them.
		at.concatenate(pdfFlipper);
		double[] m = new double[6];
		at.getMatrix(m);
		buf.append(m[0] + " " + m[1] + " " + m[2] + " " + m[3] + " " + m[4] + " " + m[5] + " " + "Tm" + "\r\n");
		// Written for every string, so a Tc set by an earlier string is reset by this one.
		buf.append(fixedPrecision(charSpacing) + " " + "Tc" + "\r\n");
		try
		{
			Font fontTemp = getFont();
			FontEntry fontEntry = null;
			String encodedText = null;

			FontWriter fontWriter = gInfo.getDelayFontQueue().getFontWriter();
			if (isType3Font())
				fontEntry = fontWriter.getType3FontEntry(fontTemp);
			else
				fontEntry = fontWriter.getFontEntry(fontTemp);
			encodedText = fontEntry.getEncodedText(content);
			buf.append(encodedText);
		}
		catch (Throwable t)
		{
			AtDebug.debug(9, "ERROR: PdfString.getOutputString()");
			AtDebug.debug(9, t);
			// The Throwable is wrapped; the message is the string content.
			throw new RuntimeException(content, t);
		}
		buf.append("ET");

		buf.append("\r\n");
		return buf.toString();
	}

	public Font getFont()
	{
		return font;
	}
}
