package com.selnorio.pdfgen.font.writer;

import com.selnorio.common.utils.AtDebug;
import com.selnorio.pdfgen.font.UnlicensedFontException;
import com.selnorio.pdfgen.font.UnsupportedFontException;
import com.selnorio.pdfgen.io.PdfDeflator;
import com.selnorio.pdfgen.io.PdfOutputStream;
import com.selnorio.pdfgen.util.PdfGenUtil;
import com.selnorio.pdfgen.util.PdfGlobalInfo;

import java.awt.Font;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Used for writing out Truetype Unicode fonts.
 *
 */
public class UnicodeFont extends TrueTypeFont {

    /**
     * Indicator that the font should be printed in vertical writing mode
     */
    protected boolean isVertical = false;

    /**
     *
     * Creates an object representing a True type font
     *
     *
     * @param javaFont The java font object that this Truetype is representing,
     *              cannot be null.
     * @param fontRefName an identifier used to refference the font in the PDF
     *              Document
     * @param physicalFontFileName used to get the physical font name of the font
     * @param theGInfo the GInfo object for this document
     *
     * @exception IOException if there was a problem accessing any of the font
     *             resources
     * @exception UnsupportedFontException if the font resource could not be found for
     * 		this java
     *  	   font
     * @exception UnlicensedFontException if the font resource is not licensed it cannot be used.
     *
     * @see TrueTypeFont
     */
    public UnicodeFont(Font javaFont, String fontRefName,
                       String physicalFontFileName, String encoding,
                       PdfGlobalInfo theGInfo)
        throws IOException, UnsupportedFontException,
               UnlicensedFontException {

        // The superclass reads the cmap tables and sets fontSpecific and hasCff, which the checks
        // below depend on.
        super(javaFont, fontRefName, physicalFontFileName, encoding,	theGInfo);

        // flag fonts that lack the cmap table they need
        Map cmap31 = cmap != null ? (Map)cmap.cMap.get("Win3-1") : null;
        Map cmap10 = cmap != null ? (Map)cmap.cMap.get("Mac1-0") : null;
        // A symbol (font-specific) font needs the Mac (1,0) table and any other font the Windows
        // (3,1) table; without the one it needs, applyNoEncoding is set.
        if (cmap31 == null && !fontSpecific || cmap10 == null && fontSpecific) {
            applyNoEncoding = true;
        }
        if (fontSpecific) {
            // This calls the superclass version directly because the override in this class does
            // nothing.
            super.readFontEncodings(null, false);
        }

        // An encoding name ending in "V" selects vertical writing mode.
        if (encoding != null && encoding.endsWith("V")) {
            isVertical = true;
        }
    }

    /**
     * This is intentionally empty. Glyphs are looked up per character in getMetrics, so no
     * encoding tables are built here.
     */
    protected void readFontEncodings(String encoding, boolean fontSpecific) throws IOException {
        // Do nothing - this class maps characters 1 at a time so we don't build up
        // the static tables for font encoding in the superclass.
    }


    /**
     * Returns the cmap entry for code c, where [0] is the glyph id and [1] the width. Returns null
     * when the font has no cmap or c is unmapped.
     */
    public int[] getMetrics(int c) {
        if (cmap == null || cmap.cMap == null) {
            return null;
        }

        int[] retVal = null;

        // Look up the code in the (3,10) cmap table first
        Map cm = ((Map)cmap.cMap.get("Win3-10"));
        if (cm != null) {
            retVal = (int[])cm.get(new Integer(c));
        }

        // Font-specific fonts use the Mac table, others the Windows Unicode table, for a code that
        // the (3,10) table does not hold.
        cm = retVal != null ? null : fontSpecific ?
             ((Map)cmap.cMap.get("Mac1-0"))
                 : ((Map)cmap.cMap.get("Win3-1"));
        // For a font-specific font, only the low byte of c is used as the key into the Mac table.
        if (cm != null && fontSpecific) {
            int highBits1 = (c & ~0xff);
            int highBits2 = (c & ~0xff);
            if (highBits1 == 0 || highBits2 == 0xf000) {
                Integer key = new Integer(c & 0xff);
                retVal = (int[])cm.get(key);
            }
        } else if (cm != null) {
            retVal = (int[])cm.get(new Integer(c));
        }

        return retVal;
    }

    protected final HashMap unicodeCache = new HashMap();

    /**
     * Converts the String to a byte[] of indexes to the glyphs.
     *
     * @param theUnicodedData the String to convert
     *
     * @return a non-null byte[]
     */
    public byte[] convertToBytes(String theUnicodedData) {
        byte[] outputBuf = null;
        char[] mappedData = new char[theUnicodedData.length()];
        int idx = 0;

        // Each glyph found is written as its glyph id, not its character code. Characters with no
        // glyph are left out of the output.
        if (isFontSpecific()) {
            // Convert the string to bytes with the default charset and treat each
            // byte value as the code to look up in the glyph table.
            outputBuf = theUnicodedData.getBytes();
            int outputBufLen = outputBuf.length;
            for (int i = 0; i < outputBufLen; i++) {
                int ch = outputBuf[i] & 0xff;
                int[] metrics = getMetrics(ch);
                if (metrics != null) {
                    int glyphId = metrics[0];
                    int glyphWidth = metrics[1];

                    Integer key = new Integer(glyphId);
                    if (!unicodeCache.containsKey(key)) {
                        int unicodeDiffChar = unicodeDifferences[ch];
                        int[] value = {glyphId, glyphWidth, unicodeDiffChar};
                        unicodeCache.put(key, value);
                    }
                    mappedData[idx++] = (char)glyphId;
                }
            }
        } else {
            // Characters are resolved to code points, so a valid surrogate pair is looked up as
            // one supplementary character.
            int textLen = theUnicodedData.length();
            for (int i = 0; i < textLen; i++) {
                // check if surrogate pair
                int ch;
                boolean surrogatePair = false;
                char high1, low1;
                high1 = low1 = ' ';

                // A pair is only checked when at least one more char follows. The last char is
                // always looked up on its own.
                if (i <= textLen - 2) {
                    high1 = theUnicodedData.charAt(i);
                    low1 = theUnicodedData.charAt(i+1);
                    surrogatePair = Character.isSurrogatePair(high1, low1);
                }

                if (surrogatePair) {
                    ch = Character.toCodePoint(high1, low1);
                    i++;
                } else {
                    ch = theUnicodedData.charAt(i);
                }

                // Look up the glyph for the code point
                int[] metrics = getMetrics(ch);
                if (metrics != null) {
                    int glyphId = metrics[0];
                    int glyphWidth = metrics[1];

                    Integer key = new Integer(glyphId);
                    // The first character seen for a glyph wins. Later characters that map to the
                    // same glyph do not change the ToUnicode entry.
                    if (!unicodeCache.containsKey(key)) {
                        int[] value = {glyphId, glyphWidth, ch};
                        unicodeCache.put(key, value);
                    }

                    // A glyph id is stored as one char, so the output holds two bytes per glyph.
                    mappedData[idx++] = (char)glyphId;

                }
            }
        }

        // Only the first idx slots hold glyphs; unmapped characters shrink the result.
        String mappedString = new String(mappedData, 0, idx);

        try {
            // use the UnicodeBigUnmarked to force a 1 to 1 mapping
            outputBuf = mappedString.getBytes("UnicodeBigUnmarked");
        } catch (Throwable e) {
            AtDebug.debug(9, "ERROR in String.getBytes(UnicodeBigUnmarked) " + e.getClass().getName());
            throw new RuntimeException("UnicodeBigUnmarked", e);
        }

        return outputBuf;
    }

    /**
     * Writes out all the pdf references representing this font.
     */
    public void includeFont() throws IOException {
        // Each cache value is {glyph id, width, unicode}, one per distinct glyph used in the
        // document.
        int[][] metrics = (int[][]) unicodeCache.
                values().toArray(new int[0][]);
        // The entries are sorted by ascending glyph id because getW only groups runs of
        // consecutive ids in that order.
        Arrays.sort(metrics, new Sorter());

        // Objects are only written for fonts without CFF data.
        if (!hasCff) {
            byte[] fontFileContent = null;
            // The font file content is read before any object is written.
            fontFileContent = getFontFileContent();

            writeBaseFont(metrics);

            // The descendant font refers to the descriptor object written next by reference
            // number, so their order in the stream does not matter to the reference.
            writeFontDecendents(metrics);

            // write the optional font descriptor for Truetype
            writeFontDescriptor(true);

            writeUnicodes(metrics);

            // Write the font file
            writeFontFile(fontFileContent);
        }
    }

    /**
     * Write the Unicode mappings for each of the glyphs.
     *
     * @param metrics The metrics for this font.
     */
    protected void writeUnicodes (int[][] metrics) throws IOException {
        StringBuffer buf = new StringBuffer();
        buf.append("/CIDInit /ProcSet findresource begin\r\n");
        buf.append("12 dict begin\r\n");
        buf.append("begincmap\r\n");
        buf.append("/CIDSystemInfo\r\n");
        buf.append("<<\r\n");
        buf.append(getTab(1) + "/Registry" + " (TTX+0)" + "\r\n");
        buf.append(getTab(1) + "/Ordering" + " (T42UV)" + "\r\n");
        buf.append(getTab(1) + "/Supplement" + " 0" + "\r\n");
        buf.append(">>\r\n");
        buf.append("def\r\n");
        buf.append("/CMapName /TTX+0 def\r\n");
        buf.append("/CMapType 2 def\r\n");
        buf.append("1 begincodespacerange\r\n");
        buf.append("<0000><FFFF>\r\n");
        buf.append("endcodespacerange\r\n");

        int size = 0;
        // Entries are emitted in blocks of at most 100 per beginbfrange. For example, 250 glyphs
        // give blocks of 100, 100 and 50.
        for (int i = 0; metrics != null && i < metrics.length; i++) {
            if (size == 0) {
                if (i != 0) {
                    buf.append("endbfrange\r\n");
                }
                // The block size is fixed when the block opens, so the count written always
                // matches the lines that follow.
                size = Math.min(100, metrics.length - i);
                buf.append(size).append(" beginbfrange\r\n");
            }
            size--;
            int[] aMetric = metrics[i];
            int cid = aMetric[0];
            int unicode = aMetric[2];

            String cidHex = PdfGenUtil.getHexString(cid);
            String unicodeHex = PdfGenUtil.getHexString(unicode);

            // Each line is a one-glyph range, <cid><cid><unicode>, mapping that glyph id to the
            // character recorded for it.
            buf.append(cidHex);
            buf.append(cidHex);
            buf.append(unicodeHex);
            buf.append("\r\n");
        }
        buf.append("endbfrange\r\n");
        buf.append("endcmap\r\n");
        buf.append(new StringBuffer().append(
                "/CMapName".substring(1)).
                   append(" ").
                   append("currentdict").
                   append(" ").
                   append("/CMap").
                   append(" ").
                   append("defineresource").
                   append(" ").
                   append("pop").
                   append("\r\n").toString());
        buf.append("end\r\nend\r\n");
        String s = buf.toString();

        byte[] data = s.getBytes();
        // Compression is applied after the text is complete; the /Length written below is the size
        // after deflation.
        if (gInfo.getProperties().isUseCompression()) {
            data = PdfDeflator.deflate(data);
        }

        // Now write the stream to a CMap Ref
        PdfOutputStream out = gInfo.getOutputStream();
        String unicodeRefName = getEncodingRefName();
        // This object number is the one referenced as /ToUnicode by writeBaseFont.
        int unicodeRefNo = gInfo.getRefNo(unicodeRefName);

        int dataLength = data.length;
        out.writeObject(unicodeRefNo," 0 obj\r\n", gInfo);
        out.write("<<\r\n");
        out.write(getTab(1) + "/Length" + " " + dataLength + "\r\n");
        // write the compression flag
        if (gInfo.getProperties().isUseCompression()) {
            out.write(getTab(1) + "/Filter" + " " + "/FlateDecode" + "\r\n");
        }

        out.write(">>\r\n");
        out.write("stream\r\n");
        out.write(data);
        out.write("\r\nendstream\r\n");
        out.write("endobj\r\n\r\n");
    }

    /**
     * Write the descendant CIDFont object of this font.
     *
     * @param metrics The metrics for this font.
     */
    protected void writeFontDecendents(int[][] metrics)
        throws IOException {
        PdfOutputStream out = gInfo.getOutputStream();
        String reference = getReference();
        String descendantFontsRefName = getDescendantFontsRefName();
        int descendantFontsRefNo = gInfo.getRefNo(descendantFontsRefName);
        String baseFontName = getFontName();
        String fontDescRefName = getFontDescriptorRefName();
        int fontDescRefNo = gInfo.getRefNo(fontDescRefName);
        String strW = getW(metrics);

        out.writeObject(descendantFontsRefNo," 0 obj\r\n", gInfo);
        out.write("<<\r\n");

        out.write(getTab(1) + "/Type" + " " + "/Font" + "\r\n");
        out.write(getTab(1) + "/Subtype" + " " + (hasCff ? "/CIDFontType0" : "/CIDFontType2") + "\r\n");
        out.write(getTab(1) + "/Name" + " " + reference + "\r\n");
        out.write(getTab(1) + "/BaseFont" + " " +
                    "/" + (hasCff ? baseFontName + "-" + encoding : baseFontName)+ "\r\n");
        out.write(getTab(1) + "/FontDescriptor" + " " + fontDescRefNo +
                    " 0 R" + "\r\n");

        // Use the font's encoding
        out.write(getTab(1) + "/Encoding" + " /" + encoding + "\r\n");

        if (!hasCff) {
            // Identity mapping is correct because the CIDs written by convertToBytes are already
            // glyph ids.
            out.write(getTab(1) + "/CIDToGIDMap" + " /" + "Identity" + "\r\n");
        }
        out.write(getTab(1) + "/CIDSystemInfo" + "\r\n");
        out.write(getTab(1) + "<<" + "\r\n");
        out.write(getTab(1 + 1) + "/Registry" + " (" + "Adobe" + ")" + "\r\n");
        out.write(getTab(1 + 1) + "/Ordering" + " (" + "Identity" + ")" + "\r\n");
        out.write(getTab(1 + 1) + "/Supplement" + " " + (0) + "\r\n");
        out.write(getTab(1) + ">>" + "\r\n");

        // Widths are written only for horizontal encodings ending in "-H". Glyphs missing from /W
        // use the default of 1000.
        if(encoding != null && encoding.endsWith("-H")) {
            out.write(getTab(1) + "/DW" + " " + "1000" + "\r\n");
            out.write(getTab(1) + "/W" + " " + strW + "\r\n");
        }
        out.write(">>\r\n");
        out.write("endobj\r\n\r\n");
    }

    /**
     * Write the Type0 base font object of this font.
     *
     * @param metrics The metrics for this font.
     */
    protected void writeBaseFont(int[][] metrics) throws IOException {
        PdfOutputStream out = gInfo.getOutputStream();
        String fontRefName = getReference();
        int fontRefNo = gInfo.getRefNo(fontRefName);

        String encRefName = getEncodingRefName();
        int encRefNo = gInfo.getRefNo(encRefName);

        String descendantFontsRefName = getDescendantFontsRefName();
        int descendantFontsRefNo = gInfo.getRefNo(descendantFontsRefName);
        String baseFontName = getFontName();

        out.writeObject(fontRefNo," 0 obj\r\n", gInfo);
        out.write("<<\r\n");

        out.write(getTab(1) + "/Type" + " " + "/Font" + "\r\n");
        out.write(getTab(1) + "/Subtype" + " " + "/Type0" + "\r\n");
        // A CFF font's name carries the encoding suffix. This expression must match the one in
        // writeFontDecendents.
        out.write(getTab(1) + "/BaseFont" + " " +
                "/" + (hasCff ? baseFontName + "-" + encoding : baseFontName) + "\r\n");

        // Use the font's encoding
        out.write(getTab(1) + "/Encoding" + " /" + encoding + "\r\n");

        // reference to the ToUnicode CMap
        out.write(getTab(1) + "/ToUnicode" + " " + encRefNo + " 0 R " + "\r\n");

        // The single descendant is the CIDFont object written by writeFontDecendents.
        out.write(getTab(1) + "/DescendantFonts" + " " + "[" + descendantFontsRefNo + " 0 R]" + "\r\n");
        out.write(">>\r\n");
        out.write("endobj\r\n\r\n");
    }

    /**
     * Orders cache entries by glyph id ([0]) in ascending order; the other fields are ignored.
     */
    class Sorter implements Comparator {
        public int compare(Object obj1, Object obj2) {
            int[] o1 = (int[]) obj1;
            int[] o2 = (int[]) obj2;
            int m1 = o1[0];
            int m2 = o2[0];
            if (m1 < m2) {
                return -1;
            } else if (m1 == m2) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * Builds the /W array from metrics sorted by glyph id, grouping consecutive ids as "first[w1
     * w2 ...]". For example, entries 3:500, 4:600 and 7:250 give "[3[500 600]7[250]]".
     */
    protected String getW(int[][] metrics) {
        // The starting value is not adjacent to any non-negative code, so the first kept entry
        // always opens a group.
        int lastNum = -1000;
        int keyCount = 0;
        StringBuffer buf = new StringBuffer();
        buf.append('[');
        for (int i = 0; metrics != null && i < metrics.length; i++) {
            int[] aMetrics = metrics[i];
            // Width 1000 equals the /DW default, so these entries are omitted. A skipped id breaks
            // the run, and the next kept entry starts a new group.
            if (aMetrics[1] == 1000) {
                continue;
            }

            int code = aMetrics[0];
            int width = aMetrics[1];
            if (code == lastNum + 1) {
                buf.append(' ');
                buf.append(width);
            } else {
                // Closes the previous group before opening a new one.
                if (keyCount > 0) {
                    buf.append(']');
                }
                buf.append(code);
                buf.append('[');
                buf.append(width);
                keyCount++;
            }

            lastNum = code;
        }
        // Closes the last group only when at least one was opened. With no non-default widths, the
        // result is "[]".
        if (buf.length() > 1)
            buf.append("]");
        buf.append(']');
        String s = buf.toString();
        return s;
    }

}
