/*
 * Compresses a whole byte array at the highest compression level in one call and returns the
 * zlib-format bytes.
 */
package com.selnorio.pdfgen.io;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * Compresses stream data as /FlateDecode reads it (zlib).
 */
public class PdfDeflator
{
	public static byte[] deflate(byte[] data)
	{
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
		byte[] buf = new byte[8192];
		// After finish(), the loop drains output in chunks until finished() is true, and end()
		// then frees the deflater's native resources.
		while (!deflater.finished())
		{
			int n = deflater.deflate(buf);
			out.write(buf, 0, n);
		}
		deflater.end();
		return out.toByteArray();
	}
}
