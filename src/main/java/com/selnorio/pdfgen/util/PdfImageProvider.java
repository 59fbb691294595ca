/*
 * Keeps the list of images used in a document, deduplicated by equals, and gives each image a name
 * when it is first asked for. Names are the prefix plus the count of images already named, so they
 * are Im0, Im1 and so on in order of first request. Naming uses its own map and works for images
 * never passed to addImage.
 */
package com.selnorio.pdfgen.util;

import com.selnorio.pdfgen.objects.PdfImage;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * PdfImageProvider manages all images used in the PDF assigning
 * unique image names to all the images use in the PDF.
 * 
 */
public class PdfImageProvider implements Serializable
{
	private static final String IMAGE_PREFIX = "Im";

	private Map imageRefsMap;

	private Vector images;

	private PdfGlobalInfo gInfo;

	public PdfImageProvider(PdfGlobalInfo gInfo)
	{
		this.imageRefsMap = new Hashtable();
		this.gInfo = gInfo;
		this.images = new Vector();
	}

	PdfGlobalInfo getGlobalInfo()
	{
		return gInfo;
	}

	public PdfImage addImage(PdfImage pdfimage)
	{
		PdfImage img = null;
		// indexOf compares with equals, so an equal image already stored is returned in place of
		// the new one.
		int i = images.indexOf(pdfimage);
		if (i == -1)
		{
			images.add(pdfimage);
			img = pdfimage;
		}
		else
		{
			img = (PdfImage) images.elementAt(i);
		}
		return img;
	}

	public PdfImage getImage(int i)
	{
		return (PdfImage) images.elementAt(i);
	}

	public int numImages()
	{
		return images.size();
	}

	public String getImageName(PdfImage pdfImage)
	{
		String imageName = (String) imageRefsMap.get(pdfImage);
		if (imageName == null)
		{
			// The map size before insertion makes names consecutive, starting at Im0.
			imageName = IMAGE_PREFIX + imageRefsMap.size();
			imageRefsMap.put(pdfImage, imageName);
		}
		return imageName;
	}
}
