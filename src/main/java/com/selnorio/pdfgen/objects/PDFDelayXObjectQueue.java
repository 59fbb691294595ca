/*
 * Writes every image held by the shared image manager in gInfo as PDF objects. writeReferences
 * writes one /XObject dictionary that maps each image name to its object number and returns the
 * image count. writeObjects writes the image objects themselves, compressed or not according to
 * the global properties. Both methods take numbers from gInfo.getRefNo by image name, which is
 * what links each entry to its object.
 */
package com.selnorio.pdfgen.objects;

import com.selnorio.pdfgen.io.PdfOutputStream;
import com.selnorio.pdfgen.util.PdfGlobalInfo;

import java.io.IOException;

public class PDFDelayXObjectQueue extends PDFConstants implements DelayQueue {
    ////////////////////////////////////////////////////////////////////////////
    public int addXObjects() {
        return 0;
    }

    ////////////////////////////////////////////////////////////////////////////
    public int writeReferences(PdfGlobalInfo gInfo, PdfOutputStream out) throws IOException {
        //-image references - begin
        int xObjCount = 0;
        // The count is returned even when it is zero, and in that case no /XObject object is
        // written.
        int numImages = gInfo.getImageManager().numImages();
        xObjCount += numImages;
        if (numImages > 0) {
            int xobjRefNo = gInfo.getRefNo("/XObject");
            out.writeObject(xobjRefNo, " 0 obj\r\n", gInfo);
            out.write("<<\r\n");
            for (int j = 0; j < numImages; j++) {
                PdfImage pdfImage = gInfo.getImageManager().getImage(j);
                String imgName = pdfImage.getImageName();
                // Looking the number up by image name gives the same number under which
                // writeImages later writes that image.
                int imgRefNo = gInfo.getRefNo(imgName);
                out.write(getTab(1) + "/" + imgName + " " + imgRefNo + " 0 R" + "\r\n");
            }
            out.write(">>\r\nendobj\r\n\r\n");
        }
        //-image references - end
        return xObjCount;
    }

    ////////////////////////////////////////////////////////////////////////////
    public void writeObjects(PdfGlobalInfo gInfo, PdfOutputStream out) throws IOException {
        writeImages(gInfo, out);
    }

    ////////////////////////////////////////////////////////////////////////////
    private void writeImages(PdfGlobalInfo gInfo, PdfOutputStream out) throws IOException {
        // The compression flag is read once and applied to every image.
        boolean useCompression = gInfo.getProperties().isUseCompression();
        for (int j = 0; j < gInfo.getImageManager().numImages(); j++) {
            PdfImage pdfimage = gInfo.getImageManager().getImage(j);
            pdfimage.write(gInfo, out, useCompression);
        }
    }

}
