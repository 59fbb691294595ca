/*
 * Holds the name, page index and non-stroke (ca) and stroke (CA) alpha of one graphics state, all
 * starting at -1 until set, with a text form for logging.
 */
package com.selnorio.pdfgen.objects;

public class PdfExtGState extends PDFConstants {
    public String gsName;
    public int pageIndex = -1;
    public float ca = -1.0f;//alpha, non-stroke
    public float CA = -1.0f;//alpha, stroke

    public String toString() {
        String s = "name=" + gsName + ", pageIndex=" + pageIndex +
                ", ca=" + ca + ", CA=" + CA;
        return s;

    }

}
