/*
 * Writes a subset Type3 font into the PDF output. Each character the caller registers gets the
 * next free single-byte code from 1 to 255, skipping 8, 9, 10 and 13, and its outline, metrics and
 * advance are taken from the font scaled to 1000 units. registerGlyph fills the shared glyphMap
 * and slot table, and convertToBytes turns text into those byte codes. includeFont then writes the
 * font dictionary, the CharProcs dictionary, the Differences encoding, the Widths array and one
 * content stream per used glyph. Glyphs must be registered before text is converted, since
 * characters without a registered slot are dropped from converted text.
 */
package com.selnorio.pdfgen.font.writer;

import com.selnorio.common.utils.AtDebug;
import com.selnorio.pdfgen.font.UnlicensedFontException;
import com.selnorio.pdfgen.font.UnsupportedFontException;
import com.selnorio.pdfgen.io.PdfDeflator;
import com.selnorio.pdfgen.io.PdfOutputStream;
import com.selnorio.pdfgen.io.enc.PdfEncoder;
import com.selnorio.pdfgen.util.PdfGlobalInfo;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Type3 font writer. Only the glyphs that have been registered are written out.
 * The used glyphs are stored per slot as [used flag][glyph], where the slot
 * index is the byte value written to the PDF and glyph is the character code.
 * For example: if 'Z' is the first glyph used, its slot is 1 and its glyph is 90.
*/
public class Type3Font
    extends Default {

    /**
     * Indexed by byte slot 0 to 255: [slot][0] is 1 once a glyph is registered there, and
     * [slot][1] holds its character code. Slot 0 holds .notdef, whose flag is never set here.
     */
    protected int[][] type3UsedGlyphs;
    /**
     * Maps a character code, as an Integer, to its CharGlyph. Key 0 holds the .notdef entry made
     * in init, so convertToBytes uses it as the fallback.
     */
    protected Map glyphMap;
    /**
     * Last slot handed out. getNextAvailableByte advances it before use, so the first registered
     * glyph gets slot 1.
     */
    private int next = 0;
    /**
     * Byte values that are never handed out as slots.
     */
    private List excludeList;

    public Type3Font(Font javaFont,
                     String fontRefName,
                     String physicalFontFileName,
                     String encoding,
                     PdfGlobalInfo gInfo) throws
        UnlicensedFontException, UnsupportedFontException, IOException {
        // Deriving the font at size 1000 makes outlines and advances come out in 1000-unit glyph
        // space, which the 0.001 FontMatrix written in includeFont scales back to text space.
        super(javaFont.deriveFont(1000.0f), fontRefName, physicalFontFileName,
              encoding, gInfo);
    }

    /**
     * Sets up the slot table, the exclusion list and the .notdef entry. The .notdef outline and
     * metrics are borrowed from the font's '?' glyph.
     */
    protected void init() {
        super.init();
        this.excludeList = new ArrayList();
        this.excludeList.add(new Integer(9)); // TAB
        this.excludeList.add(new Integer(8)); // BS
        this.excludeList.add(new Integer(10)); // LF
        this.excludeList.add(new Integer(13)); // CR

        this.glyphMap = new Hashtable();
        int maxGlyphs = 256;
        // 256 slots because Type3 codes are single bytes.
        this.type3UsedGlyphs = new int[maxGlyphs][2]; // slots for flag and glyph id
        // next is 0 here, so .notdef sits under key 0 with slot 0 and byte 0.
        Integer notdefKey = new Integer(next);
        CharGlyph notdefGlyph = new CharGlyph();
        notdefGlyph.characterIndex = next;
        notdefGlyph.byteValue = 0;
        notdefGlyph.charName = ".notdef";
        char[] glyphs = new char[] {'?'};

        GlyphVector gv = javaFont.createGlyphVector(frc, glyphs);
        notdefGlyph.metrics = gv.getGlyphMetrics(0);
        notdefGlyph.shape = gv.getGlyphOutline(0);
        // Widths here and in registerGlyph are the glyph advances.
        notdefGlyph.width = notdefGlyph.metrics.getAdvance();
        this.glyphMap.put(notdefKey, notdefGlyph);
    }

    /**
     * Returns the existing entry for a code that is already mapped. Otherwise it claims a slot,
     * captures the outline and advance, names the glyph G plus the slot number and marks the slot
     * used; it returns null when no slot is left. Example: registering 'Z' (90) first gives slot
     * 1, byte 1, name G1 and type3UsedGlyphs[1] = {1, 90}. Passing 0 returns the .notdef entry,
     * because key 0 is already present.
     */
    public CharGlyph registerGlyph(int glyph) {
        String hexStr = Integer.toHexString(glyph);
        Integer key = new Integer(glyph);
        CharGlyph mappedGlyph = (CharGlyph) this.glyphMap.get(key);

        if (mappedGlyph != null) {
            AtDebug.debug("found...not registering again charIdx=" +
                          mappedGlyph.characterIndex + ", name=" +
                          mappedGlyph.charName);
            return mappedGlyph;
        }

        mappedGlyph = getNextAvailableByte(glyph);

        if (mappedGlyph == null) {
            AtDebug.debug(9, hexStr + ":" + glyph +
                          " excluded - no spaces left; last glyph idx [" +
                          this.next + "][#glyphs=" + this.glyphMap.size() +
                          "] [allowed len=" + this.usedGlyphs.length + "]");
            return null;
        }

        // create the outline for the character
        char[] glyphs = new char[] {(char) glyph};

        GlyphVector gv = javaFont.createGlyphVector(frc, glyphs);

        if (gv == null) {
            // Gives back the slot just claimed, so the next registration reuses it.
            this.next--;
            AtDebug.debug(9, hexStr + ":" + glyph +
                          " excluded - no GlyphVector; last glyph idx [" +
                          this.next + "][#glyphs=" + this.glyphMap.size() +
                          "] [allowed len=" + this.usedGlyphs.length + "]");

            return null;
        }

        // glyph is valid.
        mappedGlyph.glyphValue = glyph;
        GlyphMetrics gm = gv.getGlyphMetrics(0);
        Shape shape = gv.getGlyphOutline(0);
        double width = gm.getAdvance();
        mappedGlyph.shape = shape;
        mappedGlyph.metrics = gm;
        mappedGlyph.width = width;

        int mappedByte = mappedGlyph.byteValue;
        // Names come from the slot rather than the character, so each used slot has its own name,
        // and that name matches its Differences entry.
        String name = getGlyphName(mappedByte);
        mappedGlyph.charName = name;

        int charIdx = mappedGlyph.characterIndex;

        // Setting this flag is what makes the glyph appear in converted text and in the output of
        // includeFont.
        this.type3UsedGlyphs[charIdx][0] = 1;
        this.type3UsedGlyphs[charIdx][1] = glyph;

        this.glyphMap.put(key, mappedGlyph);

        return mappedGlyph;

    }

    /**
     * Maps each char to the byte of its registered slot. Chars with no entry fall back to .notdef,
     * whose slot 0 flag is never set, so they are left out. Returns null for null or empty text.
     * Example: with only 'A' registered at slot 1, "AB" gives the single byte {1}.
     */
    public byte[] convertToBytes(String text) {
        if (text == null || text.length() == 0) {
            return null;
        }

        char[] chars = text.toCharArray();
        int inputLen = chars.length;
        byte[] data = new byte[chars.length];
        int totalCount = 0;

        for (int i = 0; i < inputLen; i++) {
            int charCode = chars[i];
            Integer key = new Integer(charCode);
            CharGlyph mappedGlyph = (CharGlyph) this.glyphMap.get(key);

            if (mappedGlyph == null) {
                mappedGlyph = (CharGlyph) this.glyphMap.get(new Integer(0));
            }

            byte mappedByte = mappedGlyph.byteValue;

            int idx = mappedGlyph.characterIndex;

            if (this.type3UsedGlyphs[idx][0] == 1) {
                data[totalCount++] = mappedByte;
            }

        }

        byte[] retData = null;

        // The buffer is copied only when characters were left out; otherwise it is returned as it
        // is.
        if (totalCount == inputLen) {
            retData = data;
        } else {
            byte[] filteredData = new byte[totalCount];
            System.arraycopy(data, 0, filteredData, 0, totalCount);
            retData = filteredData;
        }

        return retData;
    }

    /**
     * Prints each char's hex code with its mapped byte, whether it has an outline, and its name,
     * all on one line of standard output.
     */
    private void debugConvertetBytes(String text, byte[] data) {
        char[] chars = (text != null ? text.toCharArray() : null);
        StringBuffer buf = new StringBuffer();
        for (int i = 0; chars != null && i < chars.length; i++) {
            int ch = chars[i];
            String unicodeStr = Integer.toHexString(ch);
            buf.append("\\u" + unicodeStr);
            CharGlyph cg = (CharGlyph) this.glyphMap.get(new Integer(ch));
            buf.append("[byte=" + cg.byteValue + "]");
            buf.append("[shapeNull? " + (cg.shape == null) + "]");
            buf.append("[name=" + cg.charName + "]");
            buf.append("|");
        }
        System.out.println(buf.toString());
    }

    /**
     * Advances next by one and returns a fresh CharGlyph for that slot, recursing past excluded
     * byte values; it returns null once slot 255 has been used. Example: after slot 7, slots 8, 9
     * and 10 are excluded, so the call returns slot 11, leaving next at 11 and the flags for 8 to
     * 10 clear.
     */
    private CharGlyph getNextAvailableByte(int glyph) {
        int nextByte = this.next + 1;
        byte b = (byte) nextByte;

        // Checked before next is updated, so next stays at 255 once the table is full.
        if (nextByte > 255) {
            AtDebug.debug(
                "Type3 char out of 256 size range: nextByte idx=" + nextByte +
                ", byte=" + b);
            return null;
        }

        this.next = nextByte;

        CharGlyph nextGlyph = new CharGlyph();
        nextGlyph.characterIndex = this.next;
        nextGlyph.byteValue = (byte) this.next;
        // Slots above 127 give negative byte values here, and none of those are in the exclusion
        // list.
        Integer key = new Integer(nextGlyph.byteValue);

        // control characters are skipped
        if (this.excludeList.contains(key)) {
            nextGlyph = getNextAvailableByte(glyph);
        }

        return nextGlyph;
    }

    private String getGlyphName(int glyph) {
        String glyphName = "G" + glyph;
        return glyphName;
    }

    /**
     * Finds the lowest and highest used slots and builds a width per slot, with 0 for unused slots
     * in between, along with the Differences list. It then writes the font dictionary, followed by
     * the CharProcs, Encoding and Widths objects and each glyph's stream. Throws a
     * RuntimeException when no slot is used.
     */
    public void includeFont() throws IOException {
        int firstCharIdx = -1;

        for (int i = 0; this.usedGlyphs != null && i < this.usedGlyphs.length; i++) {
            if (this.type3UsedGlyphs[i][0] == 1) {
                firstCharIdx = i;
                break;
            }
        }

        int len = this.usedGlyphs != null ? this.usedGlyphs.length : 0;
        int lastCharIdx = -1;

        for (int i = len - 1; this.usedGlyphs != null && i >= 0; i--) {
            if (this.type3UsedGlyphs[i][0] == 1) {
                lastCharIdx = i;
                break;
            }
        }

        if (firstCharIdx < 0) {
            throw new RuntimeException("FirstChar " + firstCharIdx +
                                       " is not valid.");
        }

        // Widths covers every code from FirstChar to LastChar. Example: with slots 1 to 7 and 11
        // used, it has 11 entries, and the entries for codes 8, 9 and 10 stay 0.
        int numWidths = (lastCharIdx - firstCharIdx) + 1;
        int[] widthIndexes = new int[numWidths];
        double[] slotWidths = new double[numWidths];

        int usedSlotCount = 0;

        for (int i = firstCharIdx; i <= lastCharIdx; i++) {
            double width = 0;

            if (this.type3UsedGlyphs[i][0] == 1) {
                int glyph = this.type3UsedGlyphs[i][1];
                // Collects the character codes of used slots in slot order; usedSlotCount, not the
                // array length, tells how many are filled.
                widthIndexes[usedSlotCount++] = glyph;
                Integer glyphKey = new Integer(glyph);
                CharGlyph cg = (CharGlyph) this.glyphMap.get(glyphKey);

                width = cg.width;
            }

            slotWidths[i - firstCharIdx] = width;
        }

        if (widthIndexes == null || widthIndexes.length == 0) {
            return;
        }

        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < usedSlotCount; i++) {
            int glyph = widthIndexes[i];
            CharGlyph cg = (CharGlyph) this.glyphMap.get(new Integer(glyph));
            byte mappedByte = cg.byteValue;
            String glyphName = cg.charName;
            // Masking turns the signed byte back into 0 to 255, so slot 200 is written as 200
            // rather than -56. Each entry reads like 1/G1.
            buf.append(mappedByte & 0xff);
            buf.append('/');
            buf.append(glyphName);

            if (i < usedSlotCount - 1) {
                buf.append(' ');
            }
        }

        Rectangle2D boundingBox = getFontBBox();
        double llx = boundingBox.getX();
        double lly = boundingBox.getY();
        double urx = boundingBox.getX() + boundingBox.getWidth();
        double ury = boundingBox.getY() + boundingBox.getHeight();

        String charProcsName = getCharProcsRefName();
        // Reference numbers for the companion objects are looked up by name from gInfo, so the
        // font dictionary can point at them before they are written.
        int charProcsRefNo = gInfo.getRefNo(charProcsName);

        PdfOutputStream out = gInfo.getOutputStream();
        String reference = getReference();
        String encRefName = getEncodingRefName();
        int encRefNo = gInfo.getRefNo(encRefName);
        String widthsRefName = getWidthsRefName();
        int widthRefNo = gInfo.getRefNo(widthsRefName);

        int fontRefNo = gInfo.getRefNo(reference);
        out.writeObject(fontRefNo, " 0 obj\r\n", gInfo);
        out.write("<<\r\n");

        out.write(getTab(1) + "/Type" + " " + "/Font" + "\r\n");
        out.write(getTab(1) + "/Subtype" + " " + "/Type3" + "\r\n");
        out.write(getTab(1) + "/Name" + " " + reference + "\r\n");

        out.write(getTab(1) + "/FirstChar" + " " + firstCharIdx + "\r\n");
        out.write(getTab(1) + "/LastChar" + " " + lastCharIdx + "\r\n");

        out.write(getTab(1) + "/Encoding" + " " + encRefNo + " 0 R" + "\r\n");
        out.write(getTab(1) + "/Widths" + " " + widthRefNo + " 0 R" + "\r\n");
        out.write(getTab(1) + "/FontBBox" + " [" + llx + " " + lly + " " + urx +
                  " " + ury + "]" + "\r\n");

        // Scales the 1000-unit glyph space to text space and negates y, since Java2D outlines have
        // y growing downward while PDF y grows upward.
        out.write(getTab(1) + "/FontMatrix" + " [" + 0.001 +
                  " " + 0 + " " + 0 + " " + "-" +
                  0.001 + " " + 0 + " " + 0 + "]" + "\r\n");
        out.write(getTab(1) + "/CharProcs" + " " + charProcsRefNo + " 0 R" +
                  "\r\n");
        out.write(getTab(1) + "/Resources" + "\r\n");
        out.write(getTab(1) + "<<" + "\r\n");
        out.write(getTab(2) + "/ProcSet" + " " + "[" + "/PDF" + "]" + "\r\n");
        out.write(getTab(1) + ">>" + "\r\n");

        out.write(">>\r\n");
        out.write("endobj\r\n\r\n");

        // write CharProcs dictionary, references to char objects
        out.writeObject(charProcsRefNo, " 0 obj\r\n", gInfo);
        out.write("<<\r\n");

        // One entry per used slot, keyed by the same G name as in Differences, pointing at the
        // stream that writeGlyph writes under the matching reference name.
        for (int i = 0; widthIndexes != null && i < usedSlotCount; i++) {
            int glyph = widthIndexes[i];
            Integer glyphKey = new Integer(glyph);
            CharGlyph cg = (CharGlyph) this.glyphMap.get(glyphKey);

            if (cg == null) {
                throw new RuntimeException("Char name for glyph index " +
                                           glyph + " is null.");
            }

            String charName = cg.charName;
            String charRefName = createCharacterReference(charName);
            int charRefNo = gInfo.getRefNo(charRefName);
            out.write(getTab(1) + "/" + charName + " " + charRefNo + " 0 R" +
                      "\r\n");
        }

        out.write(">>\r\nendobj\r\n\r\n");

        // write encoding
        out.writeObject(encRefNo, " 0 obj\r\n", gInfo);
        out.write("<<\r\n");
        out.write(getTab(1) + "/Differences" + " " + "[");

        String diff = buf.toString();
        out.write(diff);

        out.write("]\r\n");
        out.write(">>\r\n");
        out.write("endobj\r\n\r\n");

        // Write the width table
        int widthsRefNo = gInfo.getRefNo(widthsRefName);
        out.writeObject(widthsRefNo, " 0 obj\r\n", gInfo);

        buf.delete(0, buf.length());
        buf.append(getTab(1) + "[");

        for (int i = 0; slotWidths != null && i < slotWidths.length; i++) {
            if (i != 0) {
                buf.append(' ');
            }

            // Widths are cut down to whole units.
            int w = (int) slotWidths[i];
            buf.append(w);
        }

        buf.append("]\r\n");
        buf.append("endobj\r\n\r\n");

        String widthsStr = buf.toString();
        out.write(widthsStr);

        // write individual characters
        for (int i = 0; widthIndexes != null && i < usedSlotCount; i++) {
            // Each used slot gets its own glyph stream object, written in slot order after the
            // font's other objects.
            int glyph = widthIndexes[i];
            Integer glyphKey = new Integer(glyph);
            CharGlyph cg = (CharGlyph) this.glyphMap.get(glyphKey);
            String charName = cg.charName;
            Shape shape = cg.shape;
            GlyphMetrics metrics = cg.metrics;
            writeGlyph(charName, shape, metrics);
        }
    }

    /**
     * Advance that writeGlyph uses when a glyph has no metrics: a full 1000-unit em.
     */
    protected double getUndefinedWidth() {
        return 1000.0;
    }

    protected Rectangle2D getFontBBox() {
        return fontBBox;
    }

    /**
     * Builds a hollow square. With even-odd winding, the inner rectangle, inset 50 units on each
     * side, cuts a hole in the 1000-unit outer square, leaving a 50-unit frame.
     */
    private Shape createUndefined() {
        double s = 1000.0;
        GeneralPath ud = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 10);
        ud.append(new Rectangle2D.Double(0, 0, s, s), false);
        ud.append(new Rectangle2D.Double(50, 50, s - 100, s - 100), false);

        return ud;
    }

    /**
     * Renders one glyph into an in-memory content stream made of a glyph metrics header, the
     * outline path and a fill. It deflates the stream if compression is on and writes it as a
     * stream object under the reference derived from the character name. Without metrics, the
     * outline's own bounds and the 1000-unit undefined width are used instead.
     */
    private void writeGlyph(String characterName,
                            Shape glyph,
                            GlyphMetrics glyphMetrics) throws IOException {

        String charRefName = createCharacterReference(characterName);
        int charRefNo = gInfo.getRefNo(charRefName);
        PdfOutputStream out = gInfo.getOutputStream();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PdfOutputStream tempOut = new PdfOutputStream(bos);

        Rectangle2D bounds = (glyphMetrics != null ?
                              glyphMetrics.getBounds2D() :
                              glyph.getBounds2D());
        double advance = (glyphMetrics != null ?
                          glyphMetrics.getAdvance() :
                          getUndefinedWidth());

        PdfEncoder glyphStream = new PdfEncoder(tempOut);
        glyphStream.glyph(advance, 0,
                          bounds.getX(), bounds.getY(),
                          bounds.getX() + bounds.getWidth(),
                          bounds.getY() + bounds.getHeight());

        AffineTransform currTransform = this.frc.getTransform();
        // drawPath reports whether the even-odd rule applies, which picks the f* fill over the
        // nonzero f fill.
        boolean windingRule = glyphStream.drawPath(glyph, currTransform);

        if (windingRule) {
            tempOut.write("f*\r\n");
        } else {
            tempOut.write("f\r\n");
        }

        // Flushing before reading bos makes sure every buffered operator is in the byte array.
        tempOut.flush();

        byte[] streamContent = bos.toByteArray();

        if (gInfo.getProperties().isUseCompression()) {
            streamContent = PdfDeflator.deflate(streamContent);
        }

        // Length must be measured after compression, since it describes the bytes actually
        // written.
        int streamLength = streamContent.length;

        tempOut.close();

        out.writeObject(charRefNo, " 0 obj\r\n", gInfo);
        out.write("<<\r\n");

        out.write(getTab(1) + "/Length" + " " + streamLength + "\r\n");

        boolean useCompression = gInfo.getProperties().isUseCompression();

        if (useCompression) {
            // The filter entry and the deflate step read the same isUseCompression setting, so the
            // entry appears exactly when the content was deflated.
            out.write("/Filter /FlateDecode");
        }

        out.write(">>\r\n");
        out.write("stream\r\n");
        out.write(streamContent);
        out.write("\r\nendstream\r\n");
        out.write("endobj\r\n\r\n");
    }

}
