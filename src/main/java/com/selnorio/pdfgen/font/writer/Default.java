/*
 * Base for font writers that take their glyphs from a Java font rather than from a font file. The
 * constructor keeps the font, a render context from FontUtilities and the font's PostScript name,
 * then calls init, which records the largest character bounds.
 */
package com.selnorio.pdfgen.font.writer;

import com.selnorio.pdfgen.font.FontUtilities;
import com.selnorio.pdfgen.util.PdfGlobalInfo;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/**
 * A font drawn from the outlines of its Java font, with no font file.
 */
public abstract class Default extends AbstractFont
{
	protected Font javaFont;
	protected FontRenderContext frc;
	protected Rectangle2D fontBBox;

	public Default(Font javaFont, String fontRefName, String fontFileName, String encoding, PdfGlobalInfo gInfo)
	{
		super(javaFont, fontRefName, fontFileName, encoding, gInfo);
		this.javaFont = javaFont;
		this.frc = FontUtilities.getFontRenderContext();
		this.fontPostScriptName = javaFont.getPSName();
		init();
	}

	public Font getFont()
	{
		return javaFont;
	}

	/**
	 * Called from the constructor, so a subclass override runs before the subclass's own field
	 * initializers have run.
	 */
	protected void init()
	{
		this.fontBBox = javaFont.getMaxCharBounds(frc);
	}
}
