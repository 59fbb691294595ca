/*
 * Builds and writes a PDF embedding of a java.awt Font as a simple Type 1 font with 256
 * single-byte codes. Each code is mapped through the char table to a Unicode value and then
 * through GlyphList to a glyph name, and codes with no name become .notdef. includeFont writes
 * five PDF objects in a fixed order: the font dictionary, the font descriptor, the encoding, the
 * widths and the font file stream. writeWidths fills the shared usedGlyphs array, which the
 * CharStrings count in getFontFileContent reads, so it must run first. getFontFileContent records
 * the byte offsets asciiEnd and encryptedEndCount, which writeFontFile then turns into Length1,
 * Length2 and Length3.
 */
package com.selnorio.pdfgen.font.writer;

import com.selnorio.pdfgen.font.UnlicensedFontException;
import com.selnorio.pdfgen.font.UnsupportedFontException;
import com.selnorio.pdfgen.font.chartable.AbstractCharTable;
import com.selnorio.pdfgen.font.chartable.PDFLatinCharTable;
import com.selnorio.pdfgen.io.EexecEncryptionOutputStream;
import com.selnorio.pdfgen.io.PdfDeflator;
import com.selnorio.pdfgen.io.PdfOutputStream;
import com.selnorio.pdfgen.io.enc.StringEncoder;
import com.selnorio.pdfgen.util.GlyphList;
import com.selnorio.pdfgen.util.PdfGlobalInfo;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Keeps the font program state between calls; widths, usedGlyphs, fontBBox, frc and gInfo come
 * from Default.
 */
public class Type1Font extends Default {

    /**
     * Maps single-byte codes to Unicode values and back; every 256-code loop below goes through
     * it.
     */
    protected AbstractCharTable charTable;
    protected int type1EncryptionMethod;
    /**
     * Byte count of the clear-text header including the "currentfile eexec" line; stays -1 until
     * writeAsciiPart has run.
     */
    protected long asciiEnd = -1;
    /**
     * Byte offset in the font program where the eexec-encrypted section ends; stays -1 until
     * getFontFileContent sets it.
     */
    protected long encryptedEndCount = -1;
    /**
     * The font at size 1000, so outlines and advances are already in the 1000-units-per-em space.
     */
    protected Font derivedFont;
    /**
     * Buffer that receives the whole font program before it is copied out as a byte array.
     */
    protected ByteArrayOutputStream fontByteStream;

    public Type1Font(Font javaFont, String fontRefName, PdfGlobalInfo gInfo)
            throws UnlicensedFontException, UnsupportedFontException, IOException {
        super(javaFont, fontRefName, null, "Cp1252", gInfo);
        this.charTable = new PDFLatinCharTable();
        // At size 1000 an advance of half an em measures 500, which matches the FontMatrix of
        // 0.001 and the /Widths units without any further scaling.
        this.derivedFont = javaFont.deriveFont(1000f);
        this.fontBBox = derivedFont.getMaxCharBounds(frc);
        this.type1EncryptionMethod = gInfo.getProperties()
                .getPrimitiveIntegerValue("TYPE1_ENCRYPTION_METHOD");
        System.out.println("Encoding table length: " + charTable.size());
    }

    /**
     * Returns null for null or empty input; otherwise each char becomes exactly one byte, so the
     * output length equals the text length.
     */
    public byte[] convertToBytes(String text) {
        if (text == null || text.length() == 0) {
            return null;
        }

        char[] input = text.toCharArray();
        byte[] output = new byte[input.length];
        for (int i = 0; i < input.length; i++) {
            char ch = input[i];
            int enc = charTable.toEncoding(ch);
            // The cast keeps only the low 8 bits, so encoding 233 is stored as byte -23 and reads
            // back as 233 when taken as unsigned.
            output[i] = (byte) enc;
        }
        return output;
    }

    /**
     * Objects refer to one another by numbers that gInfo resolves from names, so the font
     * dictionary can point at objects written after it.
     */
    public void includeFont() throws IOException {
        writeBaseFont(null);
        writeFontDescriptor(true);

        writeEncoding();
        writeWidths();

        byte[] fontData = getFontFileContent();
        writeFontFile(fontData);
    }

    protected void writeBaseFont(int[][] metrics) throws IOException {
        String baseFontName = getFontName();

        String fontRefName = getReference();
        int fontRefNo = gInfo.getRefNo(fontRefName);

        String encRefName = getEncodingRefName();
        int encRefNo = gInfo.getRefNo(encRefName);

        String widthsRefName = getWidthsRefName();
        int widthRefNo = gInfo.getRefNo(widthsRefName);

        String fontDescRefName = getFontDescriptorRefName();
        int fontDescRefNo = gInfo.getRefNo(fontDescRefName);

        PdfOutputStream out = gInfo.getOutputStream();

        out.writeObject(fontRefNo, " 0 obj\r\n", gInfo);
        out.write("<<\r\n");
        out.write(getTab(1) + "/Type" + " " + "/Font" + "\r\n");
        out.write(getTab(1) + "/Subtype" + " " + "/Type1" + "\r\n");
        // Codes 0 to 255 match the 256 entries that writeWidths emits.
        out.write(getTab(1) + "/FirstChar" + " 0" + "\r\n");
        out.write(getTab(1) + "/LastChar" + " 255" + "\r\n");
        out.write(getTab(1) + "/Encoding" + " " + encRefNo + " 0 R "
                + "\r\n");
        out.write(getTab(1) + "/Widths" + " " + widthRefNo + " 0 R"
                + "\r\n");
        out.write(getTab(1) + "/BaseFont" + " /" + baseFontName + "\r\n");
        out.write(getTab(1) + "/FontDescriptor" + " " + fontDescRefNo
                + " 0 R" + "\r\n");
        out.write(">>\r\n");
        out.write("endobj\r\n\r\n");
    }

    protected void writeFontDescriptor(boolean hasFontFile) throws IOException {

        String fontRef = getReference();

        String fontFileRefName = getFontFileRefName();
        String fontDescRefName = getFontDescriptorRefName();
        int fontDescRefNo = gInfo.getRefNo(fontDescRefName);
        PdfOutputStream out = gInfo.getOutputStream();

        out.writeObject(fontDescRefNo, " 0 obj\r\n", gInfo);
        out.write("<<\r\n");
        out.write(getTab(1) + "/Type" + " " + "/FontDescriptor" + "\r\n");
        // The ascent and descent of "Jj" on the 1000-point font are already in glyph units; AWT
        // gives the descent as a positive distance, so it is negated to lie below the baseline.
        LineMetrics metrics = derivedFont.getLineMetrics("Jj", frc);
        out.write(getTab(1) + "/Ascent" + " "
                + fixedPrecision(metrics.getAscent()) + "\r\n");
        out.write(getTab(1) + "/Descent" + " "
                + fixedPrecision(-metrics.getDescent()) + "\r\n");
        out.write(getTab(1) + "/FontName" + " " + fontRef + "\r\n");
        // The flag value 32 sets only bit 6, which the PDF specification defines as nonsymbolic.
        out.write(getTab(1) + "/Flags" + " 32" + "\r\n");
        out.write(getTab(1) + "/CapHeight" + " " + metrics.getAscent()
                + "\r\n");
        out.write(getTab(1) + "/ItalicAngle" + " "
                + derivedFont.getItalicAngle() + "\r\n");

        double llx = fontBBox.getX();
        double lly = fontBBox.getY();
        double width = fontBBox.getWidth();
        double height = fontBBox.getHeight();

        // The upper-right corner is the origin plus the size, as writeAsciiPart writes it.
        double urx = llx + width;
        double ury = lly + height;
        out.write(getTab(1) + "/FontBBox" + " [" + fixedPrecision(llx)
                + " " + fixedPrecision(lly) + " " + fixedPrecision(urx) + " "
                + fixedPrecision(ury) + "]" + "\r\n");

        int fontFileRefNo = gInfo.getRefNo(fontFileRefName);
        out.write(getTab(1) + "/FontFile" + " " + fontFileRefNo + " 0 R"
                + "\r\n");

        out.write(">>\r\n");
        out.write("endobj\r\n\r\n");

    }

    /**
     * Because the Differences array starts at code 0 and lists 256 names, position k names code k.
     * For example, if code 65 maps to a value named A, the 66th name written is /A.
     */
    protected void writeEncoding() throws IOException {
        PdfOutputStream out = gInfo.getOutputStream();
        String encRefName = getEncodingRefName();
        int encRefNo = gInfo.getRefNo(encRefName);

        out.writeObject(encRefNo, " 0 obj", gInfo);
        out.write("<<\r\n");
        out.write(getTab(1) + "/Type" + " " + "/Encoding" + "\r\n");
        out.write(getTab(1) + "/Differences" + " [");
        out.write("0");
        for (int i = 0; i < 256; i++) {
            String charName = getGlyphName(i);
            String nameToWrite = charName != null ? "/" + charName : "/.notdef";
            out.write(" " + nameToWrite);
        }
        out.write("]\r\n");
        out.write(">>\r\n");
        out.write("endobj\r\n\r\n");
    }

    /**
     * Allocates fresh widths and usedGlyphs arrays on every call.
     */
    protected void writeWidths() throws IOException {
        this.widths = new int[256];
        this.usedGlyphs = new byte[256];
        // Compute the width of each code and mark the glyphs in use
        for (int i = 0; i < widths.length; i++) {
            String name = getGlyphName(i);
            int unicodeValue = charTable.toUnicode(i);
            if (name != null) {
                // The int Unicode value is narrowed to a single 16-bit char.
                char[] glyphs = new char[] { (char) unicodeValue };
                GlyphVector gv = derivedFont.createGlyphVector(frc, glyphs);

                // If glyph information can be gathered form awt create it.
                if (gv != null) {
                    // The width is the glyph's advance in 1000-unit space, as its hsbw gives it.
                    widths[i] = Math.round(gv.getGlyphMetrics(0).getAdvance());
                    // Only codes that have both a name and a glyph vector are marked, and this is
                    // the same test writeGlyphs uses, so the CharStrings count matches the entries
                    // actually written.
                    usedGlyphs[i] = 1;
                } else {
                    widths[i] = getUndefinedWidth();
                }
            } else {
                widths[i] = getUndefinedWidth();
            }
        }
        // Joins the widths with single spaces, giving "[w0 w1 ... w255]".
        StringBuffer widthsBuf = new StringBuffer();
        for (int i = 0; i < widths.length; i++) {
            widthsBuf.append(widths[i]);
            if (i < widths.length - 1) {
                widthsBuf.append(' ');
            }
        }

        String widthsRefName = getWidthsRefName();
        int widthsRefNo = gInfo.getRefNo(widthsRefName);

        PdfOutputStream out = gInfo.getOutputStream();
        out.writeObject(widthsRefNo, " 0 obj\r\n", gInfo);
        out.write('[');
        out.write(widthsBuf.toString());
        out.write("]\r\n");
        out.write("endobj\r\n\r\n");
    }

    /**
     * Writes the font program as a stream object. Length describes the bytes actually written
     * after any compression, while Length1 to Length3 describe the uncompressed program.
     */
    protected void writeFontFile(byte[] fontFileContent) throws IOException {

        String fontFileRefName = getFontFileRefName();
        int fontFileRefNo = gInfo.getRefNo(fontFileRefName);

        // Length1, Length2 and Length3 tell the clear, encrypted and trailing parts before
        // compression.
        long encryptedLength = encryptedEndCount - asciiEnd;
        // Everything after the encrypted section counts here. The trailer written by
        // getFontFileContent alone is 16 lines of 34 bytes plus the 13-byte cleartomark line,
        // which is 557 bytes.
        long len3 = fontFileContent.length - encryptedEndCount;
        // The three part lengths are taken before deflating, because compression changes only the
        // size of the whole stream.
        if (gInfo.getProperties().isUseCompression()) {
            fontFileContent = PdfDeflator.deflate(fontFileContent);
        }
        long fontFileContentLen = fontFileContent.length;

        PdfOutputStream out = gInfo.getOutputStream();
        out.writeObject(fontFileRefNo, " 0 obj\r\n", gInfo);
        out.write("<<\r\n");

        out.write(getTab(1) + "/Length" + " " + fontFileContentLen
                + "\r\n");
        out.write(getTab(1) + "/Length1" + " " + asciiEnd + "\r\n");
        out.write(getTab(1) + "/Length2" + " " + (encryptedLength)
                + "\r\n");
        out.write(getTab(1) + "/Length3" + " " + len3 + "\r\n");
        if (gInfo.getProperties().isUseCompression()) {
            out.write(getTab(1) + "/Filter" + " "
                    + "/FlateDecode" + "\r\n");
        }

        out.write(">>\r\n");
        out.write("stream\r\n");
        out.write(fontFileContent);

        out.write("\r\nendstream\r\n");
        out.write("endobj\r\n\r\n");
    }

    /**
     * Everything printed to encStream is encrypted and then passes into out, so out's byte counter
     * advances by encrypted bytes. Bytes written straight to out stay in clear text.
     */
    protected byte[] getFontFileContent() throws IOException {
        this.fontByteStream = new ByteArrayOutputStream();
        PdfOutputStream out = new PdfOutputStream(this.fontByteStream);
        writeAsciiPart(out);
        PrintStream encStream = null;

        // The private dictionary and the charstrings are eexec-encrypted
        encStream = new PrintStream(new EexecEncryptionOutputStream(out, 55665));

        // Now write the private dictionary and the char strings
        int usedGlyphCount = getUsedGlyphCount();
        encStream.println("dup /Private 8 dict dup begin");
        encStream.println("/RD {string currentfile exch readstring pop} executeonly def");
        encStream.println("/ND {noaccess def} executeonly def");
        encStream.println("/NP {noaccess put} executeonly def");
        encStream.println("/BlueValues [] def");
        encStream.println("/MinFeature {16 16} def");
        encStream.println("/password 5839 def");
        encStream.print("2 index ");
        // The dictionary size comes from usedGlyphs, so writeWidths must have run first for this
        // count to reflect the glyphs written next.
        encStream.println("/CharStrings " + usedGlyphCount + " dict dup begin");
        writeGlyphs(encStream);
        encStream.println("end");
        encStream.println("end");
        encStream.println("readonly put");
        encStream.println("noaccess put");
        encStream.println("dup /FontName get exch definefont pop");
        encStream.print("mark");
        encStream.print(" currentfile closefile \r\n");
        encStream.flush();
        // Length2 is computed from asciiEnd and encryptedEndCount, so this counter must be
        // captured at this exact point, after the flush and before the trailing zeros and
        // cleartomark.
        encryptedEndCount = out.getByteCount();
        // These lines go to out directly rather than through encStream, so the 512 zeros and
        // cleartomark stay unencrypted.
        for (int i = 0; i < 16; i++) {
            out.write("00000000000000000000000000000000\r\n");
        }

        out.write("cleartomark\r\n");
        encStream.flush();
        encStream.close();
        // The array is taken after the close, so it holds every byte written to the buffer.
        byte[] data = this.fontByteStream.toByteArray();
        return data;
    }

    /**
     * Walks the same 256 codes under the same name and glyph-vector test as writeWidths. The font
     * file writes its outline together with the name, advance and left side bearing.
     */
    private void writeGlyphs(PrintStream encStream) throws IOException {

        Shape shape;
        GlyphMetrics gm;

        int i = 0;
        for (i = 0; i < 256; i++) {
            String name = getGlyphName(i);
            char unicodeValue = (char) charTable.toUnicode(i);
            if (name != null) {
                char[] glyphs = new char[] { unicodeValue };
                GlyphVector gv = derivedFont.createGlyphVector(frc, glyphs);
                if (gv != null) {
                    shape = gv.getGlyphOutline(0);
                    gm = gv.getGlyphMetrics(0);
                    writeGlyph(i, name, shape, gm, encStream);
                }
            }
        }
    }

    /**
     * Counts entries equal to 1, the value writeWidths sets for each glyph it measures.
     */
    private int getUsedGlyphCount() {

        int usedCount = 0;
        int i = 0;
        for (i = 0; i < usedGlyphs.length; i++) {
            if (usedGlyphs[i] == 1) {
                usedCount++;
            }
        }
        return usedCount;
    }

    /**
     * Encodes a single charstring into a private buffer encrypted with the charstring key, then
     * emits it as "/name length RD bytes ND". RD reads exactly that many raw bytes, so the length
     * must be the encrypted byte count taken after the flush.
     */
    protected void writeGlyph(int index, String characterName, Shape glyph, GlyphMetrics gm,
            PrintStream encStream) throws IOException {
        // Without metrics the glyph gets a zero side bearing and the 1000-unit fallback width.
        double sidebearing = gm != null ? gm.getLSB() : 0;
        ByteArrayOutputStream glyphStream = new ByteArrayOutputStream();
        StringEncoder asciiEncoder = null;
        // Char strings are eexec-encrypted with the char string key
        asciiEncoder = new StringEncoder(new EexecEncryptionOutputStream(glyphStream, 4330));
        double width = gm != null ? gm.getAdvance() : getUndefinedWidth();
        // The side bearing and advance open the charstring before any path data.
        asciiEncoder.startChar(sidebearing, width);
        AffineTransform currTransform = frc.getTransform();
        // The outline is transformed with the render context's transform before it is encoded.
        asciiEncoder.drawPath(glyph, currTransform);
        asciiEncoder.endchar();
        asciiEncoder.flush();

        byte[] glyphData = glyphStream.toByteArray();
        System.out.println(index + "[" + characterName + "][len=" + glyphData.length + "]");
        encStream
                .print("/" + characterName + " " + glyphData.length + " RD ");
        for (int i = 0; i < glyphData.length; i++) {
            // Masking with 255 turns a negative byte into its unsigned value, so -1 is written as
            // 255.
            encStream.write(glyphData[i] & 255);
        }
        encStream.println("ND");
        encStream.flush();
    }

    /**
     * Writes the clear-text header: font info, an Encoding array preset to .notdef and then
     * overwritten for each named code, and the bounding box.
     */
    private void writeAsciiPart(PdfOutputStream fontContent) throws IOException {
        fontContent.write("%!FontType1-1.0: " + derivedFont.getName() + "\r\n");
        fontContent.write("% Generated by: " + gInfo.getProperties().getProducer() + "\r\n");
        fontContent.write("11 dict begin\r\n");
        fontContent.write("/FontInfo 8 dict dup begin\r\n");
        fontContent.write("/FullName (" + getFont().getPSName() + ") readonly def" + "\r\n");
        fontContent.write("/FamilyName (" + getFont().getFamily() + ") readonly def" + "\r\n");
        fontContent.write("end readonly def\r\n");
        fontContent.write("/FontName /" + getFontName() + " def" + "\r\n");
        fontContent.write("/PaintType 0 def\r\n");
        fontContent.write("/FontType 1 def\r\n");
        // A scale of 0.001 maps the 1000-unit glyph space onto one text-space unit.
        fontContent.write("/FontMatrix [0.0010 0.0 0.0 0.0010 0.0 0.0] def\r\n");
        fontContent.write("/Encoding 256 array\r\n");
        fontContent.write("0 1 255 {1 index exch /.notdef put} for\r\n");
        for (int i = 0; i < 256; i++) {
            String charName = getGlyphName(i);
            if (charName != null) {
                fontContent.write("dup " + i + " /" + charName + " put" + "\r\n");
            }
        }
        fontContent.write("readonly def\r\n");
        // The corners are rounded to integers, so an x of -12.6 becomes -13.
        int llx = (int) Math.round(fontBBox.getX());
        int lly = (int) Math.round(fontBBox.getY());
        int urx = (int) Math.round(fontBBox.getX() + fontBBox.getWidth());
        int ury = (int) Math.round(fontBBox.getY() + fontBBox.getHeight());
        fontContent.write("/FontBBox {" + llx + " " + lly + " " + urx + " " + ury + "} def"
                + "\r\n");
        fontContent.write("currentdict end\r\n");
        fontContent.write("currentfile eexec \r\n");
        // Taken after the "currentfile eexec" line, so Length1 covers every byte that comes before
        // the encrypted data.
        asciiEnd = fontContent.getByteCount();
        fontContent.flush();
    }

    /**
     * The fallback is one full em in the 1000-unit space. It is used when a code has no glyph name
     * or no glyph vector, and it is protected so a subclass can override it.
     */
    protected int getUndefinedWidth() {
        return 1000;
    }

    /**
     * Codes above 255 throw; otherwise the code goes through the char table to GlyphList. Callers
     * treat a null name as an unused code.
     */
    private String getGlyphName(int enc) {
        if (enc > 255) {
            throw new RuntimeException("Invalid encoding " + enc + " (valid 0-255)");
        }
        int encCh = charTable.toUnicode(enc);
        String name = GlyphList.getInstance().unicodeToGlyphName(encCh);
        return name;
    }

    private Shape createUndefined() {
        GeneralPath ud = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 10);
        ud.append(new Rectangle2D.Double(0, 0, 1000, 1000), false);
        ud.append(new Rectangle2D.Double(50, 50, 900, 900), false);
        return ud;
    }

}
