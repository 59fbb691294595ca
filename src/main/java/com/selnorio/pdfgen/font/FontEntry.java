/*
 * Links a Java Font to the writer that encodes and embeds it, together with its resource reference
 * name and encoding flags. getEncodedText turns a string into font-selection and text-showing
 * operators through that writer, and writeFont makes the writer include the font only after
 * setFontUsed(true). hasMetrics asks a UnicodeFont writer whether a character has glyph metrics.
 * The other writer kinds always answer false.
 */
package com.selnorio.pdfgen.font;

import com.selnorio.pdfgen.font.writer.AbstractFont;
import com.selnorio.pdfgen.font.writer.StandardFont;
import com.selnorio.pdfgen.font.writer.Type3Font;
import com.selnorio.pdfgen.font.writer.UnicodeFont;
import com.selnorio.pdfgen.objects.PDFConstants;
import com.selnorio.pdfgen.util.PdfGenUtil;

import java.awt.Font;
import java.io.IOException;

public class FontEntry extends PDFConstants
{
	protected String physicalFontFileName;
	protected Font font;
	protected String ref;
	protected String encoding;
	protected boolean isCjkFont = false;
	protected boolean isSubset = false;
	protected boolean isFontUsed = false;
	protected AbstractFont fontWriter;
	protected Type3Font type3Font;
	private final String EMPTY_STRING = "";
	
    /**
     * One buffer is cleared and reused on every getEncodedText call, so calls on the same entry
     * must not overlap.
     */
    private final StringBuffer outputBuf = new StringBuffer();
    
	public FontEntry(Font javaFont,AbstractFont fontWriter,String physicalFontFileName,String fontRefName,
			String encoding,boolean isSubset,boolean isCjkFont)
	{
		this.font = javaFont;
		this.fontWriter = fontWriter;
		this.physicalFontFileName = physicalFontFileName;
		this.ref = fontRefName;
		this.encoding = encoding;
		this.isCjkFont = isCjkFont;
		this.isSubset = isSubset;
	}

	public Font getFont()
	{
		return font;
	}

	public String getReference()
	{
		return ref;
	}
	
	protected void setReference(String ref)
	{
		this.ref = ref;
	}
	
	public String getEncoding()
	{
		return encoding;
	}

	public boolean isCjkFont()
	{
		return isCjkFont;
	}

	public String getPhysicalFontFileName()
	{
		return physicalFontFileName;
	}
	
	public AbstractFont getFontWriter()
	{
		return fontWriter;
	}
	
	public String toString()
	{
		StringBuffer buf  = new StringBuffer();
		
		// The text is the reference, "=", then the Font's own string, for example "/F1=" followed
		// by the font description.
		buf.append(ref).append("=").append(font);
		
		return buf.toString();
	}
	
	public Type3Font getType3Font()
	{
		return type3Font;
	}

	public void setType3Font(Type3Font type3Font)
	{
		this.type3Font = type3Font;
	}

	public boolean isFontUsed()
	{
		return isFontUsed;
	}
	
	public void setFontUsed(boolean used)
	{
		this.isFontUsed = used;
	}

	/**
	 * Writes the font on to the stream, if it is used.
	 * @throws IOException
	 */
	public void writeFont() throws IOException
	{
		// A font that was never marked used writes nothing, so setFontUsed(true) must be called
		// before this to get it into the output.
		if (!isFontUsed())
		{
			return;
		}
		
		fontWriter.includeFont();
	}
	
    /**
     * Encodes specified text with the font writer and returns the
     * font selection and text showing operators for it.
     */
    public String getEncodedText(String text)
    {
        // Null or empty text returns "" without touching the buffer or the font writer.
        if(text == null || text.length()==0)
            return EMPTY_STRING;

        // The buffer is emptied first so that output from an earlier call does not leak into this
        // one.
        outputBuf.delete(0, outputBuf.length());

        String fontRef = getReference();
        
        int fontSize = font.getSize();
        byte[] encodedBytes = fontWriter.convertToBytes(text);
        // One char a byte, so every byte is written as it is.
        String encText = PdfGenUtil.encode(encodedBytes);

        String escapedText = PdfGenUtil.escape(encText);

        // With reference /F1 and a 12-point font, the output is "/F1 12 Tf", then "(" with the
        // escaped bytes and ")Tj", each line ending in CRLF. The size is Font.getSize, an integer.
        outputBuf.append(fontRef);
        outputBuf.append(' ');
        outputBuf.append(fontSize);
        outputBuf.append(" Tf");
        outputBuf.append("\r\n");
        
        outputBuf.append('(');
        outputBuf.append(escapedText);
        outputBuf.append(")Tj");
        outputBuf.append("\r\n");
        
        return outputBuf.toString();
    }

	public boolean isEmbedFont()
	{
		// Only StandardFont writers count as not embedded; every other writer type returns true.
		if (fontWriter instanceof StandardFont)
		{
			return false;
		}
		
		return true;
	}

	public boolean isUnicodeFont()
	{	
		if (fontWriter instanceof UnicodeFont)
		{
			return true;
		}
		
		return false;
	}

	/**
	 * The int is cast to char, so code points above 0xFFFF lose their high bits: 0x1F600 is
	 * checked as 0xF600. Writers that are not UnicodeFont always get false.
	 */
	public boolean hasMetrics(int text)
	{
		if (fontWriter instanceof UnicodeFont)
		{
			boolean isSymbolic = fontWriter.isFontSpecific();
			
			UnicodeFont ttuWriter  = (UnicodeFont)fontWriter;
			
			if (isSymbolic)
			{
				// For symbolic fonts the character is checked by its bytes, as convertToBytes
				// encodes it, so 65 looks up 'A'.
				byte[] outputBuf = String.valueOf((char) text).getBytes();
				// Some byte of the character needs metrics for the result to be true; if no byte
				// has them, the method falls through to false.
				for (int i=0,outputBufLen=outputBuf.length;i<outputBufLen;i++)
				{
					int ch = outputBuf[i]&0xff;
					
					int[] metrics = ttuWriter.getMetrics(ch);
					if (metrics!=null)
					{
						return true;
					}
				}
			}
			else
			{
				// Non-symbolic fonts are looked up by the character value itself, with no byte
				// conversion.
				int[] metrics = ttuWriter.getMetrics(text);
				if (metrics != null)
				{
					return true;
				}
			}
		}
		
		return false;
	}
}
