/*
 * Turns a Java Shape into PDF clipping operators inside a page content stream. getOutputString
 * first closes the saved graphics state with Q and opens a new one with q, so the new clip
 * replaces the earlier one rather than cutting it down further. The stream must therefore already
 * be inside a q. getClipOutput walks the shape's path, flips each y to PDF coordinates and writes
 * m, l, c and h operators. The curX/curY and startX/startY fields track the pen through the path
 * so that quadratic segments can be turned into cubic ones. It ends with W or W* and then n, which
 * sets the clip without painting anything.
 */
package com.selnorio.pdfgen.objects;

import com.selnorio.common.utils.AtDebug;
import com.selnorio.pdfgen.io.PdfStreamElement;
import com.selnorio.pdfgen.util.PdfGlobalInfo;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.io.IOException;

public class PdfClip extends PdfStreamElement {

    /**
     * With the identity transform the path iterator returns the shape's own coordinates,
     * unchanged.
     */
    private static final AffineTransform IDENTITY = new AffineTransform();
    protected AffineTransform currTransform;
    // The current point and the start of its subpath, from which quadTo takes its first point.
    private double curX, curY, startX, startY;

    public PdfClip(Shape clip, AffineTransform currTransform, PdfPage page) {
        super(0, 0, null, null, clip, null, page);
        // The transform is copied, so later changes to the caller's transform do not reach this
        // clip.
        this.currTransform = new AffineTransform(currTransform);
    }

    public String getOutputString(PdfStream stream, PdfGlobalInfo gInfo) {
        StringBuffer buf = new StringBuffer();
        buf.append("Q\r\n");
        buf.append("q\r\n");
        String clipStr = null;
        // Any failure is only logged, and the output is then just "Q q" with no clip, which leaves
        // the area unclipped.
        try {
            clipStr = getClipOutput(clipArea);
        } catch (Throwable t) {
            AtDebug.debug(9, t);
        }
        if (clipStr != null) {
            buf.append(clipStr);
        }
        // Q brings back the colors saved with q, so the colors the stream holds are cleared and
        // the next element has to set them again.
        stream.setFillColor(null);
        stream.setStrokeColor(null);
        String str = buf.toString();
        return str;
    }

    protected String getClipOutput(Shape s) throws IOException {
        if (s == null) {
            return null;
        }
        StringBuffer buf = new StringBuffer();
        PathIterator iter = s.getPathIterator(IDENTITY);
        double[] coords = new double[6];
        while (!iter.isDone()) {
            int segtype = iter.currentSegment(coords);
            // Every y slot is flipped, including ones the segment does not use; only the slots
            // that the segment type reads are passed on.
            toPdfCoordinate(coords);
            switch (segtype) {
                case PathIterator.SEG_MOVETO:
                    moveTo(buf, coords[0], coords[1]);
                    break;
                case PathIterator.SEG_LINETO:
                    lineTo(buf, coords[0], coords[1]);
                    break;
                case PathIterator.SEG_QUADTO:
                    quadTo(buf, coords[0], coords[1], coords[2], coords[3]);
                    break;
                case PathIterator.SEG_CUBICTO:
                    cubicTo(buf, coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
                    break;
                case PathIterator.SEG_CLOSE:
                    closePath(buf);
                    break;
            }
            iter.next();
        }
        // The shape's winding rule chooses the clip operator: even-odd gives W*, and nonzero gives
        // W.
        if (iter.getWindingRule() == PathIterator.WIND_EVEN_ODD) {
            clipEvenOdd(buf);
        } else {
            clip(buf);
        }
        // n ends the path without filling or stroking it, and only then does the pending clip take
        // effect.
        endPath(buf);
        String str = buf.toString();
        return str;
    }

    private void toPdfCoordinate(double[] coords) {
        coords[1] = getPdfY(coords[1]);
        coords[3] = getPdfY(coords[3]);
        coords[5] = getPdfY(coords[5]);
    }

    /**
     * For example, on a 792-high page a Java y of 100 becomes 692.
     */
    protected double getPdfY(double javaY) {
        double pageHeight = getPageHeight();
        double adjustedY = pageHeight - javaY;
        return adjustedY;
    }

    protected void closePath(StringBuffer buf) throws IOException {

        buf.append("h" + "\r\n");
        // Closing moves the current point back to the subpath start, so a quadratic segment after
        // h starts from there.
        curX = startX;
        curY = startY;
    }

    protected void cubicTo(StringBuffer buf, double x1, double y1, double x2, double y2, double x3, double y3) throws IOException {
        buf.append(
                fixedPrecision(x1) + " " + fixedPrecision(y1) + " "
                        + fixedPrecision(x2) + " " + fixedPrecision(y2) + " "
                        + fixedPrecision(x3) + " " + fixedPrecision(y3) + " "
                        + "c" + "\r\n");
        curX = x3;
        curY = y3;
    }

    protected void moveTo(StringBuffer buf, double x, double y) throws IOException {
        buf.append(
                fixedPrecision(x) + " " + fixedPrecision(y) + " " + "m" + "\r\n");
        curX = startX = x;
        curY = startY = y;
    }

    protected void lineTo(StringBuffer buf, double x, double y) throws IOException {
        buf.append(
                fixedPrecision(x) + " " + fixedPrecision(y) + " " + "l" + "\r\n");
        curX = x;
        curY = y;
    }

    /**
     * Writes a quadratic segment as the cubic that draws the same curve: each cubic control point
     * lies two thirds of the way from an end point to the quadratic control point.
     */
    protected void quadTo(StringBuffer buf, double x2, double y2, double x3, double y3) throws IOException {
        // For example, from (0,0) with control (3,3) to end (6,0), the cubic controls are (2,2)
        // and (4,2).
        cubicTo(buf, curX + 2 * (x2 - curX) / 3, curY + 2 * (y2 - curY) / 3,
                x3 + 2 * (x2 - x3) / 3, y3 + 2 * (y2 - y3) / 3, x3, y3);
    }

    protected void clip(StringBuffer buf) throws IOException {
        buf.append("W" + "\r\n");
    }

    protected void clipEvenOdd(StringBuffer buf) throws IOException {
        buf.append("W*" + "\r\n");
    }

    protected void endPath(StringBuffer buf) throws IOException {
        buf.append("n" + "\r\n");
    }
}
