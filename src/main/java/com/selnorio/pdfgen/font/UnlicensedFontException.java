package com.selnorio.pdfgen.font;

/**
 * Thrown when the licence of a font does not allow it to be embedded.
 */
public class UnlicensedFontException extends Exception
{
    /**
     * Carries only the message; no cause is attached.
     */
    public UnlicensedFontException(String message)
    {
        super(message);
    }
}
