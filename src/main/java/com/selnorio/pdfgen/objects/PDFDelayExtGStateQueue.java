package com.selnorio.pdfgen.objects;

import com.selnorio.pdfgen.io.PdfOutputStream;
import com.selnorio.pdfgen.util.PdfGlobalInfo;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Collects the alpha states that drawing asked for, one name (GS0, GS1 ...) per distinct pair of
 * fill and stroke alpha, and writes the shared /ExtGState dictionary and the state objects.
 */
public class PDFDelayExtGStateQueue extends PDFConstants implements DelayQueue
{
	private ArrayList states = new ArrayList();

	/**
	 * Returns the name of the state that sets these alphas; -1 leaves that alpha as it is.
	 */
	public String addExtGState(float ca, float CA)
	{
		for (int i = 0; i < states.size(); i++)
		{
			PdfExtGState gs = (PdfExtGState) states.get(i);
			// Exact float comparison works because equal alphas give equal floats from alpha /
			// 255f.
			if (gs.ca == ca && gs.CA == CA)
			{
				return gs.gsName;
			}
		}
		PdfExtGState gs = new PdfExtGState();
		// Names come from the list index. States are never removed, so names stay unique.
		gs.gsName = "GS" + states.size();
		gs.ca = ca;
		gs.CA = CA;
		states.add(gs);
		return gs.gsName;
	}

	public int writeReferences(PdfGlobalInfo gInfo, PdfOutputStream out) throws IOException
	{
		if (states.size() > 0)
		{
			// The dictionary's object number is looked up by the name "/ExtGState", and each
			// state's by its own name.
			out.writeObject(gInfo.getRefNo("/ExtGState"), " 0 obj\r\n", gInfo);
			out.write("<<\r\n");
			for (int i = 0; i < states.size(); i++)
			{
				String name = ((PdfExtGState) states.get(i)).gsName;
				out.write(getTab(1) + "/" + name + " " + gInfo.getRefNo(name) + " 0 R\r\n");
			}
			out.write(">>\r\nendobj\r\n\r\n");
		}
		return states.size();
	}

	public void writeObjects(PdfGlobalInfo gInfo, PdfOutputStream out) throws IOException
	{
		for (int i = 0; i < states.size(); i++)
		{
			PdfExtGState gs = (PdfExtGState) states.get(i);
			out.writeObject(gInfo.getRefNo(gs.gsName), " 0 obj\r\n", gInfo);
			out.write("<<\r\n" + getTab(1) + "/Type /ExtGState\r\n");
			// -1 marks an alpha the state does not set, so no key is written.
			if (gs.ca >= 0)
			{
				out.write(getTab(1) + "/ca " + fixedPrecision(gs.ca) + "\r\n");
			}
			if (gs.CA >= 0)
			{
				out.write(getTab(1) + "/CA " + fixedPrecision(gs.CA) + "\r\n");
			}
			out.write(">>\r\nendobj\r\n\r\n");
		}
	}
}
