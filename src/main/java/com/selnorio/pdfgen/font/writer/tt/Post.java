package com.selnorio.pdfgen.font.writer.tt;

/**
 * The fields of the TrueType 'post' table that are read.
 */
public class Post
{
	/**
	 * Degrees counterclockwise from vertical, negative for a forward slant.
	 */
	public double italicAngle;
	public int underlinePosition;
	public int underlineThickness;
	public boolean isFixedPitch;
}
