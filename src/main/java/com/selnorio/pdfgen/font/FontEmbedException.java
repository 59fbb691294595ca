package com.selnorio.pdfgen.font;

/**
 * Thrown when there is a problem in embedding font.
 */
public class FontEmbedException extends Exception
{
    /**
     * Carries no message; the cause is left to the caller.
     */
    public FontEmbedException() 
    {
    }

    public FontEmbedException(String message) 
    {
        super(message);
    }

}
