package com.selnorio.pdfgen.objects;

import com.selnorio.pdfgen.io.PdfDeflator;
import com.selnorio.pdfgen.io.PdfOutputStream;
import com.selnorio.pdfgen.io.PdfStreamElement;
import com.selnorio.pdfgen.util.PdfGlobalInfo;

import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * An image drawn on a page: the content element that places it ("cm" and "Do") and the image
 * XObject it names. Two elements of the same BufferedImage are equal, so the image manager gives
 * them one name and one object.
 */
public class PdfImage extends PdfStreamElement
{
	private final PdfGlobalInfo gInfo;
	private final BufferedImage image;
	// image space (pixels, y down) to page space
	private final AffineTransform transform;

	public PdfImage(PdfGlobalInfo gInfo, BufferedImage image, AffineTransform transform, Paint paint, PdfPage page)
	{
		// The position comes from transform, so x and y stay 0.
		super(0, 0, paint, null, null, null, page);
		this.gInfo = gInfo;
		this.image = image;
		// Copied, so later changes to the caller's transform do not move the image.
		this.transform = new AffineTransform(transform);
	}

	public String getImageName()
	{
		return gInfo.getImageManager().getImageName(this);
	}

	public String getOutputString(PdfStream pdfstream, PdfGlobalInfo gInfo)
	{
		StringBuffer buf = getPrefix(pdfstream, gInfo, 1);
		int w = image.getWidth();
		int h = image.getHeight();
		// page space flipped to PDF space, then the unit square of the image on to its pixels
		AffineTransform at = new AffineTransform(1, 0, 0, -1, 0, getPageHeight());
		at.concatenate(transform);
		at.concatenate(new AffineTransform(w, 0, 0, -h, 0, h));
		double[] m = new double[6];
		at.getMatrix(m);
		// q and Q keep the cm from reaching the elements after this one.
		buf.append("q\r\n");
		for (int i = 0; i < m.length; i++)
		{
			buf.append(fixedPrecision(m[i])).append(' ');
		}
		buf.append("cm\r\n/" + getImageName() + " Do\r\nQ\r\n");
		return buf.toString();
	}

	/**
	 * Writes the image XObject: 8-bit DeviceRGB samples, Flate-compressed when asked. An image
	 * whose name was written already is not written again.
	 */
	public void write(PdfGlobalInfo gInfo, PdfOutputStream out, boolean compress) throws IOException
	{
		// Equal images share one object, so only the first call writes it.
		if (!gInfo.addImageRef(this))
		{
			return;
		}
		int w = image.getWidth();
		int h = image.getHeight();
		byte[] data = new byte[w * h * 3];
		int k = 0;
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				int rgb = image.getRGB(x, y);
				// Alpha is dropped. Rows go top to bottom, the order an image XObject expects.
				data[k++] = (byte) (rgb >> 16);
				data[k++] = (byte) (rgb >> 8);
				data[k++] = (byte) rgb;
			}
		}
		if (compress)
		{
			data = PdfDeflator.deflate(data);
		}
		// /Length is the byte count after compression.
		out.writeObject(gInfo.getRefNo(getImageName()), " 0 obj\r\n" +
				"<<\r\n" +
				getTab(1) + "/Type /XObject\r\n" +
				getTab(1) + "/Subtype /Image\r\n" +
				getTab(1) + "/Width " + w + "\r\n" +
				getTab(1) + "/Height " + h + "\r\n" +
				getTab(1) + "/ColorSpace /DeviceRGB\r\n" +
				getTab(1) + "/BitsPerComponent 8\r\n" +
				getTab(1) + "/Length " + data.length + "\r\n" +
				(compress ? getTab(1) + "/Filter /FlateDecode\r\n" : "") +
				">>\r\n" +
				"stream\r\n", gInfo);
		out.write(data);
		out.write("\r\nendstream\r\nendobj\r\n\r\n");
	}

	public boolean equals(Object o)
	{
		// Compares the BufferedImage by identity and ignores the transform; hashCode matches this.
		return o instanceof PdfImage && ((PdfImage) o).image == image;
	}

	public int hashCode()
	{
		return System.identityHashCode(image);
	}
}
