/*
 * Checked exception that carries either a message or a wrapped cause.
 */
package com.selnorio.pdfgen.font;

public class FontNotFoundException extends Exception
{
    public FontNotFoundException(String message)
    {
        super(message);
    }

    public FontNotFoundException(Throwable t)
    {
        super(t);
    }
}
