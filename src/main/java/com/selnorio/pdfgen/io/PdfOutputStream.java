package com.selnorio.pdfgen.io;

import com.selnorio.pdfgen.util.PdfGenUtil;
import com.selnorio.pdfgen.util.PdfGlobalInfo;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The stream a PDF is written to: it counts the bytes written, so objects can note their offset
 * in the xref table. Strings are written one byte a char.
 */
public class PdfOutputStream extends OutputStream
{
	private final OutputStream out;
	/**
	 * The count starts at 0 here, so offsets are measured from the first byte written through this
	 * stream. They are not measured from the start of the wrapped one.
	 */
	private long byteCount = 0;

	public PdfOutputStream(OutputStream out)
	{
		this.out = new BufferedOutputStream(out);
	}

	public void write(int b) throws IOException
	{
		out.write(b);
		byteCount++;
	}

	/**
	 * OutputStream.write(byte[]) lands here, so every write path counts its bytes exactly once.
	 */
	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
		byteCount += len;
	}

	public void write(String s) throws IOException
	{
		write(PdfGenUtil.encode(s));
	}

	/**
	 * Notes the offset of object refNo, then writes its number and body (" 0 obj ...").
	 */
	public void writeObject(int refNo, String body, PdfGlobalInfo gInfo) throws IOException
	{
		// The offset must be taken before the write, so it points at the first digit of the object
		// number.
		gInfo.getAtPdfXRefTable().addObject(refNo, byteCount);
		write(refNo + body);
	}

	public long getByteCount()
	{
		return byteCount;
	}

	public void flush() throws IOException
	{
		out.flush();
	}

	public void close() throws IOException
	{
		// Closing the BufferedOutputStream also closes the wrapped stream.
		out.close();
	}
}
