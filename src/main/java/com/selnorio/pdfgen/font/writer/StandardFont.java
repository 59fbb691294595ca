/*
 * Writes a non-embedded Type 1 font dictionary that names one of the base-14 fonts, chosen by
 * StandardFonts from the Java font's family and style. Text is turned into bytes with the encoding
 * passed to the constructor, while the dictionary declares WinAnsiEncoding.
 */
package com.selnorio.pdfgen.font.writer;

import com.selnorio.pdfgen.font.StandardFonts;
import com.selnorio.pdfgen.io.PdfOutputStream;
import com.selnorio.pdfgen.util.PdfGlobalInfo;

import java.awt.Font;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * A font shown with one of the 14 standard PDF fonts, not embedded, in WinAnsiEncoding.
 */
public class StandardFont extends AbstractFont
{
	private final String baseFontName;

	public StandardFont(Font javaFont, String fontRefName, String fontFileName, String encoding, PdfGlobalInfo gInfo)
	{
		super(javaFont, fontRefName, fontFileName, encoding, gInfo);
		String name = StandardFonts.getBaseFontName(javaFont);
		// a font that is not standard falls back to Helvetica
		this.baseFontName = name != null ? name : StandardFonts.getBaseFontName(new Font("Helvetica", javaFont.getStyle(), 1));
		this.fontPostScriptName = baseFontName;
	}

	public byte[] convertToBytes(String text)
	{
		// An encoding name that Charset.forName does not know makes it throw instead of returning
		// bytes.
		return text.getBytes(Charset.forName(encoding));
	}

	public void includeFont() throws IOException
	{
		PdfOutputStream out = gInfo.getOutputStream();
		// The object number is looked up in gInfo by the reference name, and /Name repeats that
		// reference, e.g. /F1.
		out.writeObject(gInfo.getRefNo(getReference()), " 0 obj\r\n" +
				"<<\r\n" +
				getTab(1) + "/Type /Font\r\n" +
				getTab(1) + "/Subtype /Type1\r\n" +
				getTab(1) + "/Name " + getReference() + "\r\n" +
				getTab(1) + "/BaseFont /" + baseFontName + "\r\n" +
				getTab(1) + "/Encoding /WinAnsiEncoding\r\n" +
				">>\r\n" +
				"endobj\r\n\r\n", gInfo);
	}
}
