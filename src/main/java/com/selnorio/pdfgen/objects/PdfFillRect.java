/*
 * Fills a rectangle with a paint in a page content stream by adding the re and f operators after
 * the prefix that the base class builds.
 */
package com.selnorio.pdfgen.objects;

import com.selnorio.pdfgen.io.PdfStreamElement;
import com.selnorio.pdfgen.util.PdfGlobalInfo;

import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.io.Serializable;

public class PdfFillRect extends PdfStreamElement implements Serializable {
    private int width;
    private int height;

    public PdfFillRect(double x, double y, int width, int height, Paint paint, Paint oldPaint, Area area, Rectangle clipRect, PdfPage pdfPage) {
        super(x, y, paint, oldPaint, area, clipRect, pdfPage);
        this.width = width;
        this.height = height;
    }

    public String getOutputString(PdfStream pdfstream, PdfGlobalInfo gInfo) {
        StringBuffer b = getPrefix(pdfstream, gInfo, 1);
        // PDF places a rectangle by its lower-left corner with y going up, so on a 792-high page,
        // y 100 with height 50 gives 642, and f fills it.
        b.append(x + " " + (getPageHeight() - y - height) + " " + width + " " + height + " re" + "\r\n" +
                "f" + "\r\n");

        return b.toString();
    }

}
