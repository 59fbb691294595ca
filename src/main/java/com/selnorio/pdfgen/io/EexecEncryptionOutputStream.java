package com.selnorio.pdfgen.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The Type 1 font encryption: key 55665 for the eexec part, 4330 for charstrings. It starts with
 * four bytes that the reader skips.
 */
public class EexecEncryptionOutputStream extends FilterOutputStream
{
	private static final int C1 = 52845;
	private static final int C2 = 22719;
	private int r;

	public EexecEncryptionOutputStream(OutputStream out, int key) throws IOException
	{
		super(out);
		this.r = key;
		// The four zero bytes go through the cipher too, so they advance r like any other byte;
		// the reader decrypts them and drops them.
		for (int i = 0; i < 4; i++)
		{
			write(0);
		}
	}

	public void write(int b) throws IOException
	{
		// Each plain byte is XORed with the high byte of the 16-bit key r.
		int c = ((b & 0xff) ^ (r >> 8)) & 0xff;
		// The key advances with the cipher byte c, not the plain byte. (c + r) * C1 can overflow
		// int, but the low 16 bits kept by the mask are still right.
		r = ((c + r) * C1 + C2) & 0xffff;
		out.write(c);
	}
}
