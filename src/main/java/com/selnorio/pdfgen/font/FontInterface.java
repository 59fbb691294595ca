package com.selnorio.pdfgen.font;

import sun.font.Font2D;

/**
 * Interface that enables fetching font information for different platforms. All
 * the implementing classes should return appropriate information.
 *
 */
public interface FontInterface
{
    /**
     * Returns list of fonts registered on the platform.
     */
    public Font2D[] getRegisteredFonts();
    
    /**
     * Returns the font path
     */
    public String getFontPath(boolean prependToPath);
    
    /**
     * Returns the list of font names available on the system.
     */
    public String[] getFontNamesFromPlatform();
    
    /**
     * Returns the file name of a font. The fileName can be used to access the font file
     * for embedding.
     *
     */
    public String getFileNameForFontName(String fontname);
}
