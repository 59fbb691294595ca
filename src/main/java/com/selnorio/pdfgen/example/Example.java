/*
 * Builds a two-page Book that uses the same drawing routine for a portrait default PageFormat and
 * a landscape one, and hands the book with title and author properties to PdfWriter.saveAsPdf.
 * print draws text, a filled rectangle, a dashed oval, a clipped fill, rotated text, a translucent
 * rectangle, a gradient and a scaled bitmap, so the output shows how each of these Graphics2D
 * features comes out in the PDF.
 */
package com.selnorio.pdfgen.example;

import com.selnorio.common.conversion.PdfProperties;
import com.selnorio.pdfgen.PdfWriter;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Writes a two-page PDF, one page portrait and one landscape, to the path given.
 */
public class Example implements Printable
{
	public int print(Graphics graphics, PageFormat pf, int pageIndex)
	{
		Graphics2D g = (Graphics2D) graphics;
		// Moves the origin into the imageable area, so all coordinates below are relative to the
		// printable margin of each format.
		g.translate(pf.getImageableX(), pf.getImageableY());
		g.drawString("Page " + (pageIndex + 1) + (pf.getOrientation() == PageFormat.PORTRAIT ? " (portrait)" : " (landscape)"), 20, 30);

		g.setColor(new Color(30, 90, 200));
		g.fillRect(20, 50, 120, 60);
		g.setColor(Color.RED);
		// Sets a stroke 3 units wide with round caps and joins and a dash pattern of 12 on, 6 off.
		g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10, new float[] { 12, 6 }, 0));
		g.drawOval(160, 50, 120, 60);

		// a circle clipped to its upper half
		Graphics2D clipped = (Graphics2D) g.create();
		// The clip is 40 high over an oval 80 high that starts at the same y, so only the upper
		// half of the oval shows; it is set on a copy so later drawing is not clipped.
		clipped.clipRect(20, 130, 120, 40);
		clipped.setColor(new Color(0, 150, 0));
		clipped.fillOval(20, 130, 120, 80);
		clipped.dispose();

		Graphics2D rotated = (Graphics2D) g.create();
		// Rotates by -30 degrees about (200, 200) on a copy, so the drawing after it stays
		// upright.
		rotated.rotate(Math.toRadians(-30), 200, 200);
		rotated.setColor(Color.BLACK);
		rotated.drawString("Rotated text", 200, 200);
		rotated.dispose();

		// At half alpha the orange rectangle overlaps the blue rectangle and the oval
		// translucently; the composite is reset right after so the gradient draws opaque.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		g.setColor(Color.ORANGE);
		g.fillRect(100, 80, 120, 60);
		g.setComposite(AlphaComposite.SrcOver);

		g.setPaint(new GradientPaint(20, 240, Color.YELLOW, 260, 240, Color.MAGENTA));
		g.fillRect(20, 240, 240, 50);

		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 16; y++)
		{
			for (int x = 0; x < 16; x++)
			{
				// Pixels where x + y is even are black and the rest take the other colour, giving
				// a checkerboard.
				image.setRGB(x, y, ((x + y) % 2 == 0) ? 0x000000 : 0x00c0c0);
			}
		}
		// The 16 by 16 bitmap is scaled to 64 by 64, so each pixel covers 4 by 4 units.
		g.drawImage(image, 20, 310, 64, 64, null);
		// Returns PAGE_EXISTS for any index; the Book's two entries decide how many pages are
		// printed.
		return PAGE_EXISTS;
	}

	public static void main(String[] args) throws Throwable
	{
		// Writes to example.pdf in the working directory when no path is given.
		String path = args.length > 0 ? args[0] : "example.pdf";
		Book book = new Book();
		PageFormat portrait = new PageFormat();
		PageFormat landscape = new PageFormat();
		landscape.setOrientation(PageFormat.LANDSCAPE);
		book.append(new Example(), portrait);
		book.append(new Example(), landscape);

		PdfProperties props = new PdfProperties();
		props.setAttribute(PdfProperties.TITLE, "Example");
		props.setAttribute(PdfProperties.AUTHOR, "com.selnorio.pdfgen");
		OutputStream out = new FileOutputStream(path);
		new PdfWriter().saveAsPdf(out, book, props);
		System.out.println("Wrote " + path);
	}
}
