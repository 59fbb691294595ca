/*
 * Turns a Pageable into a PDF 1.4 byte stream. saveAsPdf first draws every page through a
 * PdfGraphics2D into a PdfPage, and all pages share one PdfGlobalInfo that hands out object
 * numbers by name and collects fonts, images, patterns and graphics states in delayed queues. Only
 * after all drawing is done does it write, in a fixed order: the header with catalog and info, the
 * page objects, the shared pages tree, procset, resources and queued objects, and finally the xref
 * table and trailer. Objects refer to one another through numbers from getRefNo, so one name must
 * give the same number for the whole call.
 */
package com.selnorio.pdfgen;

import com.selnorio.common.conversion.PdfProperties;
import com.selnorio.common.utils.AtDebug;
import com.selnorio.common.utils.JreUtil;
import com.selnorio.pdfgen.g2d.PdfGraphics2D;
import com.selnorio.pdfgen.io.PdfOutputStream;
import com.selnorio.pdfgen.objects.PDFConstants;
import com.selnorio.pdfgen.objects.PdfPage;
import com.selnorio.pdfgen.util.PdfGenUtil;
import com.selnorio.pdfgen.util.PdfGlobalInfo;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PdfWriter extends PDFConstants
{
	/**
	 * Reset at each saveAsPdf call and filled with one label per page, counted from 1: "Page 1",
	 * "Page 2", and so on.
	 */
	private List titles;
	
    public PdfWriter()
    {
        // The version check runs in the constructor, so an unsupported runtime fails when the
        // writer is created rather than partway through writing a file.
        checkJdkCompatibility();
    }

    private void checkJdkCompatibility()
    {
        int major = JreUtil.getJREMajorVersionNumber();
        int minor = JreUtil.getJREMinorVersionNumber();
        
        // Accepts 1.6 and later, and every runtime that reports a major number of 9 or more.
        if (major<1 || (major == 1 && minor < 6))
        {
            throw new RuntimeException("Use JDK 1.6 or higher version.");
        }
    }

    /**
     * This saves the print preview as PDF file
     * @param outputStream OutputStream where the PDF file should be saved.
     * @param pageable Pageable of pageable object.
     * @param props PdfProperties having user specific settings.
     * @throws Throwable If error occurs.
     */
    public void saveAsPdf(OutputStream outputStream,Pageable pageable,PdfProperties props) throws Throwable
    {
        // Every byte of the document goes through this wrapper, and the xref offsets written by
        // writeTrailer come from it.
        PdfOutputStream pdfoutstream = new PdfOutputStream(outputStream);

        titles = new ArrayList();
        
        // One shared info object for the whole document: each page's graphics registers resources
        // here, and the write steps read them back.
        PdfGlobalInfo gInfo = new PdfGlobalInfo(props,pdfoutstream);

        /* Vector containing PdfPage objects. Each PdfPage is
         * one page of pdf file
         */
        Vector pdfPages = new Vector();

        AtDebug.debug("Page count received from caller: " + pageable.getNumberOfPages());
        // Each page is drawn fully before the next one starts, and nothing is written to the
        // stream until the loop ends.
        for(int pageIdx = 0;
               pageable != null && pageIdx<pageable.getNumberOfPages();
               pageIdx++)
        {
            PageFormat pageformat  = pageable.getPageFormat(pageIdx);
            Printable printable = pageable.getPrintable(pageIdx);
            PdfPage pdfpage = new PdfPage(pageformat,pageIdx);

            // The page format is recorded under its index so that later code can look it up
            // through gInfo.
            gInfo.setPageFormat(pageIdx,pageformat);
            
            String title = "Page " + (pageIdx+1);
            titles.add(title);

            // Each page gets its own graphics object, but they all feed the same gInfo and
            // therefore share object numbers and resource queues.
            PdfGraphics2D pdfGraphics = new PdfGraphics2D(gInfo,pdfpage,props.isAutoCorrectFontName());
            // Rendering hints are applied only when prepress is on; otherwise the graphics object
            // keeps its defaults.
            if (props.isApplyPrepress())
            {
            	pdfGraphics.setRenderingHints(PdfGenUtil.getRenderingHints());
            }
                
            // The caller's Printable draws the page into pdfGraphics, which records the output in
            // pdfpage.
            printable.print(pdfGraphics,pageformat,pageIdx);
            pdfPages.addElement(pdfpage);
        }

        //Begin writing
        writeHeader(pdfoutstream,gInfo,props);
        writePages(gInfo,pdfoutstream,pdfPages,props);
        // This must come after writePages and the drawing loop, because the queues it flushes and
        // the Kids list it writes are filled while pages are drawn.
        writeGlobals(gInfo,pdfPages,pdfoutstream);
        // The trailer comes last, because its xref table must list every object written before it.
        writeTrailer(gInfo,pdfoutstream);
        
        // Once the stream is closed, nothing more may be written for this document.
        pdfoutstream.close();
    }

    private void writeHeader(PdfOutputStream out,PdfGlobalInfo gInfo,PdfProperties props)
                             throws IOException
    {
        out.write("%PDF-1.4" + "\r\n");
        out.write("%");
        out.write(226);
        out.write(227);
        out.write(207);
        out.write(211);
        out.write("\r\n" + "\r\n");
        
        // The same three names are looked up again in writeGlobals and writeTrailer, and the
        // catalog's /Pages entry is valid only if those lookups return the same numbers.
        int infoRefNo = gInfo.getRefNo("/Info");
        int rootRefNo = gInfo.getRefNo("/Root");
        int pagesRefNo = gInfo.getRefNo("/Pages");
        
        //write catalog
        out.writeObject(rootRefNo,
                        " 0 obj" + "\r\n" +
                        "<<" + "\r\n" +
                        getTab(1) + "/Type" + " " + "/Catalog" + "\r\n" +
                        getTab(1) + "/Pages" + " " + pagesRefNo + " 0 R" + "\r\n" +
                        ">>" + "\r\n" +
                        "endobj" + "\r\n" +
                        "\r\n",gInfo);
        
        //Document info
        String info = getDocumentInfo(gInfo,props);
        // The info object is written straight after the catalog, so both come before any page
        // content.
        out.writeObject(infoRefNo,info,gInfo);
    }

    /**
     * Values go inside literal strings with parentheses and backslashes escaped; /Creator reuses
     * the producer, and /ModDate equals /CreationDate.
     */
    protected String getDocumentInfo(PdfGlobalInfo global,PdfProperties prop)
    {
        // Each value sits on its own CRLF-terminated line inside one dictionary. The string starts
        // at " 0 obj" because writeObject receives the object number separately.
        StringBuffer info = new StringBuffer();
        
        info.append(" 0 obj" + "\r\n");
        info.append("<<" + "\r\n");
        info.append(getTab(1) + "/Producer" + " (" + PdfGenUtil.escape(prop.getProducer()) + ")" + "\r\n");
        info.append(getTab(1) + "/Title" + " (" + PdfGenUtil.escape(prop.getTitle()) + ")" + "\r\n");
        info.append(getTab(1) + "/Author" + " (" + PdfGenUtil.escape(prop.getAuthor()) + ")" + "\r\n");
        info.append(getTab(1) + "/Subject" + " (" + PdfGenUtil.escape(prop.getSubject()) + ")" + "\r\n");
        info.append(getTab(1) + "/Keywords" + " (" + PdfGenUtil.escape(prop.getKeywords()) + ")" + "\r\n");
        info.append(getTab(1) + "/Creator" + " (" + PdfGenUtil.escape(prop.getProducer()) + ")" + "\r\n");
        // The creation date is inserted without escaping, unlike the text values above, and is
        // prefixed with D:.
        info.append(getTab(1) + "/CreationDate" + " (D:" + prop.getCreationDate() + ")" + "\r\n");
        info.append(getTab(1) + "/ModDate" + " (D:" + prop.getCreationDate() + ")" + "\r\n");
        info.append(">>" + "\r\n");
        info.append("endobj" + "\r\n" + "\r\n");

        return info.toString();
    }

    private void writePages(PdfGlobalInfo global,PdfOutputStream pdfoutstream,Vector pages,PdfProperties prop) throws IOException
    {
        // Pages are written in the order they were drawn. Each page's compression follows the same
        // isUseCompression setting.
        for(int pageIdx = 0;pages!=null && pageIdx<pages.size();pageIdx++)
        {
            PdfPage pdfpage = (PdfPage)pages.elementAt(pageIdx);
            pdfpage.write(global,pdfoutstream,prop.isUseCompression());
        }
    }
    
    private void writeGlobals(PdfGlobalInfo gInfo,Vector pages,PdfOutputStream out) throws Throwable
    {
        int pagesRefNo = gInfo.getRefNo("/Pages");
        int resourcesRefNo = gInfo.getRefNo("/Resources");

        //write pages
        out.writeObject(pagesRefNo," 0 obj" + "\r\n" +
                        "<<" + "\r\n" +
                        getTab(1) + "/Parent" + " " + "null" + "\r\n" +
                        getTab(1) + "/Type" + " " + "/Pages" + "\r\n" +
                        getTab(1) + "/Kids" + " [", gInfo);

        //write kids
        for(int pageIdx = 0;pageIdx<pages.size();pageIdx++)
        {
            PdfPage aPage = (PdfPage)pages.get(pageIdx);
            String pageRefName = aPage.getPageRefName();
            int pageRefNo = gInfo.getRefNo(pageRefName);
            // A space goes only between entries. With page numbers 5, 9 and 13 the array reads [5
            // 0 R 9 0 R 13 0 R]; with no pages it reads [].
            if(pageIdx != 0)
                out.write(" ");
            
            out.write(pageRefNo + " 0 R");
        }

        out.write("]" + "\r\n");
        out.write(getTab(1) + "/Resources" + " " + resourcesRefNo + " 0 R" + "\r\n");
        // /Count always equals the number of PdfPage objects drawn, so it matches the Kids array
        // written above.
        out.write(getTab(1) + "/Count" + " " + pages.size() + "\r\n" + ">>" + "\r\n" +
                  "endobj" + "\r\n" + "\r\n");

        //write procsets
        int procSetRefNo = gInfo.getRefNo("/ProcSet");
        // The ProcSet array is fixed and does not depend on what the pages drew.
        out.writeObject(procSetRefNo," 0 obj" + "\r\n" + getTab(1) + "[" +
                        "/PDF" + " " +
                        "/Text" + " " + "/ImageB" + " " + "/ImageC" + " " + "/ImageI" + "]" +
                        "\r\n" + "endobj" + "\r\n" +
                        "\r\n",gInfo);

        //write resources
        writeResources(gInfo);
        
        // The queued objects are written only after writeResources has asked each queue for its
        // references.
        gInfo.getDelayExtGStateQueue().writeObjects(gInfo, out);
        gInfo.getDelayXObjectQueue().writeObjects(gInfo, out);
        gInfo.getDelayPaintQueue().writeObjects(gInfo, out);
        
        //We may not write this as we draw text as glyphs
        if (!gInfo.isDrawTextAsGlyphs())
        {
        	// Font objects are skipped when text was drawn as glyphs, although writeResources
        	// still asks the font queue for its references.
        	gInfo.getDelayFontQueue().writeObjects(gInfo, out);
        }
    }

    private void writeResources(PdfGlobalInfo gInfo) throws IOException
    {
        PdfOutputStream out = gInfo.getOutputStream();
        
        int resRefNo = gInfo.getRefNo("/Resources");
        int procSetRefNo = gInfo.getRefNo("/ProcSet");
        
        // The four writeReferences calls run before the Resources object opens, and their counts
        // decide which entries the dictionary gets below.
        int nExtGStates = gInfo.getDelayExtGStateQueue().writeReferences(gInfo, out);
        int nFonts = gInfo.getDelayFontQueue().writeReferences(gInfo, out);
        int nXObjects = gInfo.getDelayXObjectQueue().writeReferences(gInfo, out);
        int nPatterns = gInfo.getDelayPaintQueue().writeReferences(gInfo, out);
        
        out.writeObject(resRefNo, " 0 obj" + "\r\n",gInfo);
        out.write("<<" + "\r\n");
        out.write(getTab(1) + "/ProcSet" + " " + procSetRefNo + " 0 R" + "\r\n");
        
        // A category is listed only when its queue reported at least one reference. With two fonts
        // and no images, for example, only /ProcSet and /Font appear.
        if (nFonts>0)
        {
            int fontRefNo = gInfo.getRefNo("/Font");
            out.write(getTab(1) + "/Font" + " " + fontRefNo + " 0 R" + "\r\n");
        }
        
        if (nXObjects>0)
        {
            int xObjectRefNo = gInfo.getRefNo("/XObject");
            out.write(getTab(1) + "/XObject" + " " + xObjectRefNo + " 0 R" + "\r\n");
        }
        
        if (nPatterns>0)
        {
        	int patternRefNo = gInfo.getRefNo("/Pattern");
            out.write(getTab(1) + "/Pattern" + " " + patternRefNo + " 0 R" + "\r\n");
        }
        
        if (nExtGStates>0)
        {
            int extGStateRef = gInfo.getRefNo("/ExtGState");
            out.write(getTab(1) + "/ExtGState" + " " + extGStateRef + " 0 R" + "\r\n");
        }
        out.write(">>" + "\r\n" + "endobj" + "\r\n" + "\r\n");
    }

    private void writeTrailer(PdfGlobalInfo gInfo,PdfOutputStream pdfoutstream) throws IOException
    {
        // The xref table is written first because write returns its byte offset, which startxref
        // must repeat.
        long xrefOffset = gInfo.getAtPdfXRefTable().write(pdfoutstream);
        int rootRefNo = gInfo.getRefNo("/Root");
        int infoRefNo = gInfo.getRefNo("/Info");
        // /Size is the xref object count plus one, so 20 objects give /Size 21.
        int size = gInfo.getAtPdfXRefTable().getNumObjects() + 1;
        
        pdfoutstream.write("trailer" + "\r\n" + "<<" + "\r\n" +
                           getTab(1) + "/Size" + " " + size + "\r\n" +
                           getTab(1) + "/Root" + " " + rootRefNo + " 0 R" + "\r\n" +
                           getTab(1) + "/Info" + " " + infoRefNo + " 0 R" + "\r\n" + ">>" + "\r\n" +
                           "\r\n");
        pdfoutstream.write("startxref" + "\r\n" + xrefOffset + "\r\n" + "%%EOF" + "\r\n");
    }
}
