/*
 * Queues paint elements and writes them as PDF pattern objects. Each queued element gets a
 * sequential name such as "Paint0", which callers use to refer to the paint. writeReferences
 * writes one /Pattern dictionary that maps each name to an object number, and writeObjects then
 * writes the pattern objects under those same numbers. The number for a name comes from
 * gInfo.getRefNo, so the name given by addDelayPaint is what ties the dictionary entry, the
 * pattern object and, for gradients, its function object together. Gradients become axial shading
 * patterns, and textures become tiling patterns that draw their image.
 */
package com.selnorio.pdfgen.objects;

import com.selnorio.common.utils.AtDebug;
import com.selnorio.pdfgen.io.PdfOutputStream;
import com.selnorio.pdfgen.util.PdfGlobalInfo;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.io.IOException;
import java.util.ArrayList;

public class PDFDelayPaintQueue extends PDFConstants implements DelayQueue {
    /**
     * Source of the numeric suffix in pattern names; it only grows, so names in one queue never
     * repeat.
     */
    private int currentNumber = 0;
    /**
     * Holds PdfPaintElement entries in the order they were added, which is also the order the
     * pattern entries and objects are written.
     */
    private ArrayList paintList = new ArrayList();

    //---------------------------------------------------------------------------
    public String addDelayPaint(PdfPaintElement paintElm) {
        // The post-increment means the first call returns "Paint0", the third returns "Paint2",
        // and so on.
        String shadingName = "Paint" + (currentNumber++);
        paintElm.setShadingName(shadingName);
        paintList.add(paintElm);
        return shadingName;
    }

    //---------------------------------------------------------------------------
    public int writeReferences(PdfGlobalInfo gInfo, PdfOutputStream out) throws IOException {
        // An empty queue writes no /Pattern object at all.
        if (paintList != null && paintList.size() > 0) {
            int patternRefNo = gInfo.getRefNo("/Pattern");
            out.writeObject(patternRefNo, " 0 obj\r\n", gInfo);
            out.write(getTab(0) + "<<" + "\r\n");
            for (int i = 0; paintList != null && i < paintList.size(); i++) {
                PdfPaintElement paintElm = (PdfPaintElement) paintList.get(i);
                String shadingName = paintElm.getShadingName();
                // This is looked up by the same name that writeObjects uses, so the dictionary
                // entry and the pattern object share one number.
                int shadingRefNo = gInfo.getRefNo(shadingName);
                out.write(getTab(1) + "/" + shadingName + " " + shadingRefNo + " 0 R" + "\r\n");
            }
            out.write(getTab(0) + ">>" + "\r\n");
            out.write("endobj" + "\r\n" + "\r\n");
        }
        // Returns the number of queued elements, which is zero when nothing was added.
        return paintList != null ? paintList.size() : 0;
    }

    //---------------------------------------------------------------------------
    public void writeObjects(PdfGlobalInfo gInfo, PdfOutputStream out) throws IOException {
        for (int i = 0; paintList != null && i < paintList.size(); i++) {
            PdfPaintElement paintElm = (PdfPaintElement) paintList.get(i);
            Paint paint = paintElm.getPaint();
            // Color paints get no object here; any type other than GradientPaint or TexturePaint
            // is only logged.
            if (!(paint instanceof Color)) {
                if (paint instanceof GradientPaint) {
                    addGradientPaint(paintElm, gInfo, out);
                } else if (paint instanceof TexturePaint) {
                    addTexturePaint(paintElm, gInfo, out);
                } else {
                    AtDebug.debug("paint type=" + paint.getClass().getName() + " - not supported.");
                }
            }
        }
    }

    //---------------------------------------------------------------------------
    private void addGradientPaint(PdfPaintElement elm, PdfGlobalInfo gInfo, PdfOutputStream out) throws IOException {
        // The page height is used to flip Java's downward y axis into PDF's upward one.
        double ph = elm.getPageHeight();
        GradientPaint gp = (GradientPaint) elm.getPaint();
        Point2D startPoint = gp.getPoint1();
        Point2D endPoint = gp.getPoint2();
        String shadingName = elm.getShadingName();
        int shadingRefNo = gInfo.getRefNo(shadingName);
        out.writeObject(shadingRefNo, " 0 obj\r\n", gInfo);
        out.write("<<" + "\r\n");
        out.write(getTab(1) + "/Type" + " " + "/Pattern" + "\r\n");
        out.write(getTab(1) + "/PatternType" + " 2" + "\r\n");
        out.write(getTab(1) + "/Shading" + "\r\n");
        out.write(getTab(1) + "<<" + "\r\n");
        out.write(getTab(2) + "/ShadingType" + " 2" + "\r\n");
        out.write(getTab(2) + "/ColorSpace" + " " + "/DeviceRGB" + "\r\n");

        // Each y is flipped and every value is truncated to an int, so a point (10.7, 100) on a
        // 792-high page is written as "10 692".
        out.write(getTab(2) + "/Coords" + " [" + (int) (startPoint.getX()) + " " + (int) (ph - startPoint.getY()) +
                " " + (int) (endPoint.getX()) + " " + (int) (ph - endPoint.getY()) + "]" + "\r\n");
        // Written as "[0 1]", the parameter range that runs from the start point to the end point.
        double[] domain = {0.0, 1.0};
        out.write(getTab(2) + "/Domain" + " [" + (int) (domain[0]) + " " + (int) (domain[1]) + "]" + "\r\n");
        // The function gets its own name derived from the shading name, for example
        // "Paint0/Function", so its object number stays separate from the pattern's.
        String funcRef = shadingName + "/Function";
        int funcRefNo = gInfo.getRefNo(funcRef);
        out.write(getTab(2) + "/Function" + " " + funcRefNo + " 0 R" + "\r\n");
        // With Extend true at both ends, the end colors keep filling the area beyond the two
        // gradient points.
        out.write(getTab(2) + "/Extend" + " [true true]" + "\r\n");
        out.write(getTab(1) + ">>" + "\r\n");
        out.write(">>\r\n");
        out.write("endobj\r\n\r\n");
        Color color1 = gp.getColor1();//C0
        Color color2 = gp.getColor2();//C1
        // Each array holds three RGB values from 0 to 1, and alpha is dropped.
        final float[] startComponents = color1.getRGBColorComponents(null);
        final float[] endComponents = color2.getRGBColorComponents(null);

        if (gp.isCyclic()) {
            addLinearFunction(gInfo, out, funcRef, startComponents, endComponents, domain);
        } else {
            addLinearFunction(gInfo, out, funcRef, startComponents, endComponents, domain);
        }
    }

    //---------------------------------------------------------------------------
    private void addLinearFunction(PdfGlobalInfo gInfo, PdfOutputStream out, String funcRef, float[] startComponents, float[] endComponents, double[] domain) throws IOException {
        // The same name gives the same number that the shading's /Function entry refers to.
        int funcRefNo = gInfo.getRefNo(funcRef);
        out.writeObject(funcRefNo, " 0 obj\r\n", gInfo);
        out.write("<<" + "\r\n");
        //--Function Type 2 -begin
        out.write(getTab(1) + "/FunctionType" + " 2" + "\r\n" +
                getTab(1) + "/Domain" + " [" + (int) (domain[0]) + " " + (int) (domain[1]) + "]" + "\r\n" +
                getTab(1) + "/Range" + " [0 1 0 1 0 1]" + "\r\n");
        // C0 is the color at 0 and C1 the color at 1, and with N 1 the blend is linear, so red to
        // blue gives [0.5 0 0.5] at 0.5.
        out.write(getTab(1) + "/C0" +
                " [" + fixedPrecision(startComponents[0]) + " " + fixedPrecision(startComponents[1]) + " " +
                fixedPrecision(startComponents[2]) + "]" + "\r\n");
        out.write(getTab(1) + "/C1" +
                " [" + fixedPrecision(endComponents[0]) + " " + fixedPrecision(endComponents[1]) + " " +
                fixedPrecision(endComponents[2]) + "]" + "\r\n");
        out.write(getTab(1) + "/N" + " 1" + "\r\n");
        //--Function Type 2 -end
        out.write(">>\r\n");
        out.write("endobj\r\n\r\n");
    }

    //---------------------------------------------------------------------------
    private void addCyclicFunction(String functionRef, double[] startColor, double[] endColor, double[] domain) throws IOException {
    }

    //---------------------------------------------------------------------------
    private String getMatrix(PdfPaintElement elm, PdfGlobalInfo gInfo) {
        PageFormat pf = elm.getPageFormat();
        // The matrix moves the pattern origin to the lower left corner of the anchor rectangle,
        // so a 20-high anchor at 0,0 on a 792-high page gives "1 0 0 1 0 772".
        Rectangle2D anchor = ((TexturePaint) elm.getPaint()).getAnchorRect();
        return ("1 0 0 1 " + fixedPrecision(anchor.getX()) + " " + fixedPrecision(pf.getHeight() - anchor.getY() - anchor.getHeight()));
    }

    //---------------------------------------------------------------------------
    private void addTexturePaint(PdfPaintElement elm, PdfGlobalInfo gInfo, PdfOutputStream out) throws IOException {
        // The image object is written before the pattern, and its number comes from its name so
        // that the pattern's /XObject entry points at it.
        PdfImage textureImage = elm.getTextureImage();
        String imgName = textureImage.getImageName();
        int imgRefNo = gInfo.getRefNo(imgName);
        boolean compress = gInfo.getProperties().isUseCompression();
        textureImage.write(gInfo, out, compress);
        //-prepare tiling pattern - begin
        TexturePaint tp = (TexturePaint) elm.getPaint();
        Rectangle2D bbox = tp.getAnchorRect();
        double width = bbox.getWidth();
        double height = bbox.getHeight();
        // Every tiling pattern points to the single object that gInfo numbers under "/ProcSet".
        int procsetRefNo = gInfo.getRefNo("/ProcSet");
        StringBuffer buf = new StringBuffer();
        buf.append(getTab(1) + "/Type" + "/Pattern" + "\r\n");
        buf.append(getTab(1) + "/PatternType" + " 1" + "\r\n");
        buf.append(getTab(1) + "/PaintType" + " 1" + "\r\n");
        buf.append(getTab(1) + "/TilingType" + " 1" + "\r\n");
        // BBox is the tile at the pattern origin, and the steps equal the anchor size, so tiles
        // repeat with no gap.
        buf.append(getTab(1) + "/BBox" + " [0 0 " + fixedPrecision(width) + " " + fixedPrecision(height) + "]" + "\r\n");
        buf.append(getTab(1) + "/XStep" + " " + fixedPrecision(width) + "\r\n");
        buf.append(getTab(1) + "/YStep" + " " + fixedPrecision(height) + "\r\n");
        buf.append(getTab(1) + "/Resources" + "\r\n");
        buf.append(getTab(1) + "<<" + "\r\n");
        buf.append(getTab(2) + "/ProcSet" + " " + procsetRefNo + " 0 R" + "\r\n");

        buf.append(getTab(2) + "/XObject" + "\r\n");
        buf.append(getTab(2) + "<<" + "\r\n");
        buf.append(getTab(3) + "/" + imgName + " " + imgRefNo + " 0 R" + "\r\n");
        buf.append(getTab(2) + ">>" + "\r\n");
        buf.append(getTab(1) + ">>" + "\r\n");
        // The matrix places the tile grid so that one tile lines up with the anchor rectangle on
        // the page.
        buf.append(getTab(1) + "/Matrix" + " [" + getMatrix(elm, gInfo) + "]" + "\r\n");
        //-prepare tiling pattern - end
        StringBuffer tsBuf = new StringBuffer();
        // The content draws the image once per tile: q and Q keep the scaling local, and cm
        // stretches the image's unit square to the tile, so a 20 by 10 anchor gives "20.0 0 0 10.0
        // 0 0 cm".
        tsBuf.append("q\r\n");

        tsBuf.append("" + width + " 0 0 " + height + " " + 0 + " " + 0 + " " + "cm" + " " + "\r\n");

        tsBuf.append("/" + imgName + " " + "Do" + "\r\n");
        tsBuf.append("Q\r\n");
        String ts = tsBuf.toString();
        // The length is the character count of ts, and the stream below writes ts as is,
        // uncompressed, whatever the compression setting.
        buf.append(getTab(1) + "/Length" + " " + ts.length() + "\r\n");
        String shadingName = elm.getShadingName();
        int shadingRefNo = gInfo.getRefNo(shadingName);

        out.writeObject(shadingRefNo, " 0 obj\r\n", gInfo);
        out.write("<<\r\n");
        out.write(buf.toString());
        out.write(">>\r\n");
        out.write("stream\r\n");
        out.write(ts);
        out.write("endstream\r\n");
        out.write("endobj\r\n\r\n");
    }

    //---------------------------------------------------------------------------
    private String getTextureContent(PdfPaintElement elm, PdfGlobalInfo gInfo) {
        String ret = null;
        return ret;
    }


}
