package com.selnorio.pdfgen.objects;

import com.selnorio.pdfgen.util.PdfGenUtil;

import java.awt.Color;

/**
 * One page's content stream. It opens with "q" and ends with "Q", so a clip can drop the state
 * it set with "Q q". It keeps the fill and stroke colour last written, alpha included; null
 * forces the next colour to be written and stands for the restored state (opaque black).
 */
public class PdfStream extends PDFConstants
{
	private final StringBuffer content = new StringBuffer("q\r\n");
	private Color fillColor;
	private Color strokeColor;

	public void append(String s)
	{
		content.append(s);
	}

	public Color getFillColor()
	{
		return fillColor;
	}

	/**
	 * Null makes the next fill colour be written even if it equals the last one, which is what a
	 * clip's "Q q" needs.
	 */
	public void setFillColor(Color fillColor)
	{
		this.fillColor = fillColor;
	}

	public Color getStrokeColor()
	{
		return strokeColor;
	}

	public void setStrokeColor(Color strokeColor)
	{
		this.strokeColor = strokeColor;
	}

	/**
	 * The stream's bytes, one a char, closed with "Q".
	 */
	public byte[] getBytes()
	{
		// "Q" is added to the copy only, so content never holds it; appends after getBytes still
		// land inside the q/Q pair, and calling it twice gives the same bytes.
		return PdfGenUtil.encode(content.toString() + "Q\r\n");
	}
}
