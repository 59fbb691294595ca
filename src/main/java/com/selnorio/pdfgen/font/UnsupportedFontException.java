package com.selnorio.pdfgen.font;

/**
 * Thrown when a font file is of a kind that cannot be read.
 */
public class UnsupportedFontException extends Exception
{
    /**
     * Carries only the message; no cause is attached.
     */
    public UnsupportedFontException(String message)
    {
        super(message);
    }
}
