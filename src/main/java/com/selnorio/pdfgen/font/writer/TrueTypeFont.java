/*
 * Reads one sfnt font, either a standalone TrueType or CFF-flavoured file or one member of a .ttc
 * collection, and writes it into a PDF as a simple font dictionary, a font descriptor and an
 * embedded font-file stream. The constructor opens the file into the inherited raf and builds a
 * tag-to-{offset, length} directory in tables. It then decodes the name, head, hhea, OS/2, post,
 * hmtx, cmap, kern and loca/glyf tables into fields, and later readers depend on results stored by
 * earlier ones. convertToBytes encodes text and marks each byte code in usedGlyphs; includeFont
 * later turns the lowest and highest marked codes into the FirstChar/LastChar range and writes all
 * three PDF objects through gInfo's output stream. getMetrics, getCharWidth and getCharBounds pick
 * one decoded cmap subtable and return glyph index, width and box, scaled to 1000 units per em.
 */
package com.selnorio.pdfgen.font.writer;

import com.selnorio.common.object.OrderedMap;
import com.selnorio.common.utils.AtDebug;
import com.selnorio.pdfgen.font.UnlicensedFontException;
import com.selnorio.pdfgen.font.UnsupportedFontException;
import com.selnorio.pdfgen.font.writer.tt.CMap;
import com.selnorio.pdfgen.font.writer.tt.Glyph;
import com.selnorio.pdfgen.font.writer.tt.Head;
import com.selnorio.pdfgen.font.writer.tt.Hhea;
import com.selnorio.pdfgen.font.writer.tt.Kern;
import com.selnorio.pdfgen.font.writer.tt.Names;
import com.selnorio.pdfgen.font.writer.tt.Os2;
import com.selnorio.pdfgen.font.writer.tt.Post;
import com.selnorio.pdfgen.io.PdfDeflator;
import com.selnorio.pdfgen.io.PdfOutputStream;
import com.selnorio.pdfgen.util.PdfGlobalInfo;

import java.awt.Font;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The decoded tables are fields filled once by the constructor. The inherited raf stays open after
 * a successful construction and every reader seeks it, so no method may rely on a file position
 * left by another call.
 */
public class TrueTypeFont extends AbstractFont {
    /**
     * Table tags are stored lowercased in tables, so every tag constant here is lowercase and four
     * characters long, including the trailing space of the CFF tag.
     */
    static final String CFF = "cff ";

    /**
     * Default for charSet, which readString uses to decode non-Unicode name strings; writeBaseFont
     * also compares the font encoding with it to choose /WinAnsiEncoding.
     */
    static final String WIN_ANSI_CHARSET = "Cp1252";

    /**
     * These three values are the only accepted contents of the first four bytes of a font
     * directory; checkFontFlavor rejects any other value.
     */
    static final int TRUE_TYPE = 0x00010000;

    static final int TRUE_TYPE_MAC = 0x74727565;

    static final int CFF_TYPE = 0x4f54544f;

    static final String NAME = "name";

    static final String HEAD = "head";

    static final String HHEA = "hhea";

    static final String POST = "post";

    static final String OS2 = "os/2";

    static final String HMTX = "hmtx";

    static final String KERN = "kern";

    static final String LOCA = "loca";

    static final String GLYF = "glyf";

    static final String CMAP = "cmap";

    /**
     * These are the keys under which readCMap stores decoded subtables in cmap.cMap, for the
     * platform and encoding pairs (3,0), (3,1), (3,10) and (1,0).
     */
    static final String WIN30 = "Win3-0";

    static final String WIN31 = "Win3-1";

    static final String WIN310 = "Win3-10";

    static final String MAC10 = "Mac1-0";

    protected Head head;

    protected Hhea hhea;

    protected Post post;

    protected Os2 os2;

    protected CMap cmap;

    protected Kern kern;

    protected Glyph glyph;

    protected String charSet = WIN_ANSI_CHARSET;

    /**
     * Maps a lowercased table tag to an int[2] of {file offset, byte length}; readFontFile fills
     * it and every table reader consults it.
     */
    protected Map tables = new HashMap();

    /**
     * Set when the directory holds a CFF table. It switches the subtype to /Type1 and the
     * descriptor key to /FontFile3. Position and length otherwise stay -1, so readCffFont is only
     * meaningful when this is true.
     */
    protected boolean hasCff = false;

    protected int cffPosition = -1;

    protected int cffLength = -1;

    /**
     * Path of the file actually opened: the given name with any ",index" suffix after ".ttc"
     * removed.
     */
    protected String ttcName;

    /**
     * Selects which font of a collection to read; stays 0 when there is no suffix or the suffix
     * does not parse as an integer.
     */
    protected int ttcIndex = 0;

    /**
     * Offset of the chosen font's table directory. It is 0 for a standalone file and is read from
     * the collection header otherwise.
     */
    protected long dirOffs = 0;

    public TrueTypeFont(Font javaFont, String fontRefName,
            String physicalFontFileName, String encoding, PdfGlobalInfo gInfo)
            throws UnlicensedFontException, UnsupportedFontException, IOException
    {

        super(javaFont, fontRefName, physicalFontFileName, encoding, gInfo);

        // Example: "fonts/a.ttc,2" yields ttcName "fonts/a.ttc". Because that is shorter than the
        // given name, the text after the comma, "2", becomes ttcIndex.
        ttcName = getTTCName(physicalFontFileName);
        if (physicalFontFileName != null
                && ttcName.length() < physicalFontFileName.length())
        {
            String sIdx = physicalFontFileName.substring(ttcName.length() + 1);
            try
            {
                ttcIndex = Integer.parseInt(sIdx);

            } catch (Throwable t)
            {
                AtDebug.debug(9, t);
            }
        }

        // readFontFile must run first, because it sets os2 and fontSpecific, which the licence
        // check and readFontEncodings below rely on.
        try {
            readFontFile();
        } catch (Exception e) {
            // A file that can not be read is closed here, as no writer is made of it.
            if (raf != null)
                raf.close();
            throw e;
        }

        // 2 is the OS/2 restricted-licence embedding value. Only an fsType exactly equal to 2 is
        // refused, so a value that has other bits set alongside it passes.
        if (os2.fsType == 2)
            throw new UnlicensedFontException("License restriction "
                    + "to embed font [file=" + fontFileName + "] "
                    + "[PS name=" + fontPostScriptName + "]");

        // fontSpecific here is the value readCMap left: true when the font has a (3,0) symbol cmap
        // record.
        readFontEncodings(encoding, fontSpecific);
    }

    @Override
    public void includeFont() throws IOException {
        // The range spans the lowest and highest marked byte codes, so unmarked codes in between
        // still get a Widths entry.
        int fCharIdx = getFirstCharIndex();
        int lCharIdx = getLastCharIndex();

        int[][] data = new int[][] {
                { fCharIdx, lCharIdx }
        };

        // The three objects refer to each other by numbers that gInfo.getRefNo returns for shared
        // reference names, so the font dictionary can point at the descriptor before the
        // descriptor is written.
        writeBaseFont(data);

        writeFontDescriptor(true);

        // Get font file content
        byte[] fontData = getFontFileContent();
        // The whole file is embedded as read, so for a collection member every font in the .ttc is
        // included.
        writeFontFile(fontData);
    }

    @Override
    public byte[] convertToBytes(String text) {

        // Text is encoded with the font's encoding, so each output byte is a single-byte code that
        // also indexes usedGlyphs and the widths array used by writeBaseFont.
        byte[] output = (text != null ? text.getBytes(Charset.forName(encoding)) : null);
        if (output != null) {
            int len = output.length;
            for (int i = 0; i < len; i++) {
                // Masking turns the signed byte into an index from 0 to 255, so usedGlyphs needs
                // at least 256 slots. For example, 'é' in Cp1252 is byte 0xE9, which marks
                // usedGlyphs[233].
                int pos = output[i] & 0x000000ff;
                usedGlyphs[pos] = 1;
            }
        }

        return output;
    }

    protected String getTTCName(String name) {
        if (name == null)
            return null;

        // Lowercasing lets ".TTC," match as well. The cut keeps ".ttc" itself, since
        // ".ttc,".length() - 1 is 4 characters past the match.
        int ttcIdx = name.toLowerCase().indexOf(".ttc,");

        if (ttcIdx >= 0) {
            return name.substring(0, ttcIdx
                    + (".ttc," .length() - 1));
        } else {
            return name;
        }
    }

    /**
     * Reads the directory and then the tables, and the order matters. readPost falls back on hhea,
     * and readOs2 and the metric readers need head.unitsPerEm. readGlyphWidths sizes its arrays
     * from hhea, and readCMap looks up widths in glyph.
     */
    private void readFontFile() throws IOException, UnsupportedFontException {
        // A collection member is named "file.ttc,index"; the file is opened without the index.
        raf = new RandomAccessFile(ttcName, "r");

        // A collection's header is skipped for any index, 0 included.
        String mainTag = readString(4);
        // An index above 0 requires a collection. A collection read with index 0 still takes the
        // first directory offset from its header.
        if (ttcIndex > 0 || mainTag.equalsIgnoreCase("ttcf")) {
            if (!mainTag.equalsIgnoreCase("ttcf"))
                throw new RuntimeException("Invalid TTC font file \""
                        + fontFileName + "\"");

            // Skips the collection header version, leaving the font count next.
            raf.skipBytes(4);

            int dirCount = raf.readInt();
            if (ttcIndex >= dirCount)
                throw new RuntimeException("Invalid TTC font dir. count "
                        + dirCount + " - it can not be more than ttc index "
                        + ttcIndex);

            // Skip ttc index dir.
            raf.skipBytes(ttcIndex * 4);

            // Each directory offset takes 4 bytes, so index 2 skips 8 bytes and reads the third
            // offset, which is measured from the start of the file.
            dirOffs = raf.readInt();
        }

        // goto dir offs.
        raf.seek(dirOffs);

        // check font flavor
        checkFontFlavor();
        // checkFontFlavor has already consumed the 4-byte flavor, so the table count comes next.
        int tableCount = raf.readUnsignedShort();
        raf.skipBytes(3 * 2); // offs. for searching algorithm - not using

        // Each directory record is 16 bytes long: tag, checksum, offset and length. A repeated tag
        // overwrites the earlier entry.
        for (int k = 0; k < tableCount; k++) {
            // read directory entry
            String tagStr = readString(4);

            // we do not need check sum
            raf.skipBytes(4);

            int[] tablePosition = new int[2];

            // offset in data stream
            tablePosition[0] = raf.readInt();

            // table length
            tablePosition[1] = raf.readInt();

            // convert to lower case
            String tagStrLower = tagStr.toLowerCase();
            // Lowercasing is why OS/2 is looked up as "os/2" and the CFF table as "cff ".
            tables.put(tagStrLower, tablePosition);

        }

        // Store cff font data
        int[] cffInfo = (int[]) tables.get(CFF);
        if (cffInfo != null) {
            hasCff = true;
            cffPosition = cffInfo[0];
            cffLength = cffInfo[1];
        }

        // Read font PS name
        fontPostScriptName = readBaseFontName(Names.POSTSCRIPT_NAME);

        // Read font full names
        boolean ignoreIdMatch = false;
        // The full and family names keep only records whose name id matches. allEntries below
        // bypasses the id test and keeps every record.
        fontFullNames = readLangFontNames(Names.FULL_FONT_NAME, ignoreIdMatch);
        fontFamilyNames = readLangFontNames(Names.FONT_FAMILY_NAME,
                ignoreIdMatch);

        // Read all entries ..
        ignoreIdMatch = true;
        allEntries = readLangFontNames(-1, ignoreIdMatch);

        head = readHead(raf, tables);
        hhea = readHhea(raf, tables);
        os2 = readOs2(raf, tables, head);
        post = readPost(raf, tables);
        glyph = readGlyphWidths(raf, tables, head, hhea);

        cmap = readCMap(raf, tables, glyph);
        kern = readKern(raf, tables, head);
        bBoxes = readBBoxes(raf, tables, head);
    }

    protected void checkFontFlavor() throws UnsupportedFontException,
            IOException
    {
        // Check flavor type
        int flavor = raf.readInt();
        // Any value other than the three flavor constants raises UnsupportedFontException, whose
        // message shows the value as a signed decimal int.
        switch (flavor) {

        case TRUE_TYPE:
        case TRUE_TYPE_MAC:
        case CFF_TYPE:
            // OK
            break;

        default:
            throw new UnsupportedFontException("Unsupported font flavor \""
                    + flavor + "\"");
        }
    }

    protected Head readHead(RandomAccessFile raf, Map tables) throws IOException
    {

        int[] headPosition = (int[]) tables.get("head");
        assertNotNull(headPosition, "head");

        Head head = new Head();
        // The first 16 bytes of head are version, revision, checksum adjustment and magic number.
        // The 16 bytes skipped after unitsPerEm are the created and modified timestamps, which
        // precede the bounding box and macStyle.
        raf.seek(headPosition[0] + 16);
        head.flags = raf.readUnsignedShort();
        head.unitsPerEm = raf.readUnsignedShort();
        raf.skipBytes(16);
        // FontBBox stays in font units here; writeFontDescriptor scales it to 1000 per em.
        head.FontBBox = new float[4];
        head.FontBBox[0] = raf.readShort();
        head.FontBBox[1] = raf.readShort();
        head.FontBBox[2] = raf.readShort();
        head.FontBBox[3] = raf.readShort();
        head.macStyle = raf.readUnsignedShort();

        return head;
    }

    protected Hhea readHhea(RandomAccessFile raf, Map tables) throws IOException
    {
        // Read Hhea table entry
        int[] hheaPosition = (int[]) tables.get("hhea");
        assertNotNull(hheaPosition, "hhea");

        Hhea hhea = new Hhea();
        // Skips the 4-byte version. The 12 bytes skipped below are the caret offset, four reserved
        // shorts and the metric data format, which leaves numberOfHMetrics next.
        raf.seek(hheaPosition[0] + 4);
        hhea.ascender = raf.readShort();
        hhea.descender = raf.readShort();
        hhea.lineGap = raf.readShort();
        hhea.advanceWidthMax = raf.readUnsignedShort();
        hhea.minLeftSideBearing = raf.readShort();
        hhea.minRightSideBearing = raf.readShort();
        hhea.xMaxExtent = raf.readShort();
        hhea.caretSlopeRise = raf.readShort();
        hhea.caretSlopeRun = raf.readShort();
        raf.skipBytes(12);
        hhea.numberOfHMetrics = raf.readUnsignedShort();

        return hhea;
    }

    protected Post readPost(RandomAccessFile raf, Map tables) throws IOException
    {
        // Read Post table info
        Post post = new Post();
        int[] postPosition = (int[]) tables.get("post");
        // Without a post table, the italic angle comes from the hhea caret slope, and the
        // underline and fixed-pitch fields keep Post's defaults. Example: rise 1000 and run 213
        // give atan2 of about 0.2099 radians, so the angle is about -12.02 degrees.
        if (postPosition == null) {

            double factor = Math.atan2(hhea.caretSlopeRun, hhea.caretSlopeRise);
            post.italicAngle = -factor * 180 / Math.PI;
        } else {

            long startPos = postPosition[0];
            // Skips the 4-byte version. The angle is a 16.16 fixed value with a signed integer
            // half: integer -12 with fraction 32768 gives -12 + 0.5 = -11.5.
            raf.seek(startPos + 4);
            short mantissa = raf.readShort();
            int fraction = raf.readUnsignedShort();
            post.italicAngle = mantissa + fraction / 65536.0d;
            post.underlinePosition = raf.readShort();
            post.underlineThickness = raf.readShort();
            // isFixedPitch is a 32-bit field, and any non-zero value counts as fixed pitch.
            post.isFixedPitch = (raf.readInt() != 0);
        }

        return post;
    }

    protected Os2 readOs2(RandomAccessFile raf, Map tables, Head head)
            throws IOException
    {

        int[] os2Position = (int[]) tables.get("os/2");
        assertNotNull(os2Position, "os/2");

        Os2 os2 = new Os2();
        long startPos = os2Position[0];
        raf.seek(startPos);
        // Fields are read in the order of a version 0 table; only the code page ranges and the cap
        // height depend on the version.
        int version = raf.readUnsignedShort();

        os2.avgCharWidth = raf.readShort();
        os2.usWeightClass = raf.readUnsignedShort();
        os2.usWidthClass = raf.readUnsignedShort();
        os2.fsType = raf.readShort();
        os2.ySubscriptXSize = raf.readShort();
        os2.ySubscriptYSize = raf.readShort();
        os2.ySubscriptXOffset = raf.readShort();
        os2.ySubscriptYOffset = raf.readShort();
        os2.ySuperscriptXSize = raf.readShort();
        os2.ySuperscriptYSize = raf.readShort();
        os2.ySuperscriptXOffset = raf.readShort();
        os2.ySuperscriptYOffset = raf.readShort();
        os2.yStrikeoutSize = raf.readShort();
        os2.yStrikeoutPosition = raf.readShort();
        os2.sFamilyClass = raf.readShort();
        // readFully fills panose and vendorId to their full lengths, so those array sizes fix how
        // many bytes are consumed before the later fields.
        raf.readFully(os2.panose);
        raf.skipBytes(16); // skip ulUnicodeRange1-4
        raf.readFully(os2.vendorId);
        os2.fsSelection = raf.readUnsignedShort();
        os2.usFirstCharIndex = raf.readUnsignedShort();
        os2.usLastCharIndex = raf.readUnsignedShort();
        os2.sTypoAscender = raf.readShort();
        os2.sTypoDescender = raf.readShort();
        // A positive typo descender is negated so that Descent never comes out positive; for
        // example, 250 becomes -250.
        if (os2.sTypoDescender > 0)
            os2.sTypoDescender = (short) -os2.sTypoDescender;
        os2.sTypoLineGap = raf.readShort();
        os2.usWinAscent = raf.readUnsignedShort();
        os2.usWinDescent = raf.readUnsignedShort();
        // Version 0 tables end after usWinDescent, so the code page ranges stay 0 for them.
        os2.ulCodePageRange1 = 0;
        os2.ulCodePageRange2 = 0;
        if (version > 0) {
            os2.ulCodePageRange1 = raf.readInt();
            os2.ulCodePageRange2 = raf.readInt();
        }
        // For version 2 and later, the 2 skipped bytes are sxHeight. Older tables estimate the cap
        // height as 70% of the em: 0.7 * 2048 = 1433.6, which the cast truncates to 1433.
        if (version > 1) {
            raf.skipBytes(2);
            os2.sCapHeight = raf.readShort();
        } else
            os2.sCapHeight = (int) (0.7 * head.unitsPerEm);

        return os2;
    }

    protected Glyph readGlyphWidths(RandomAccessFile raf, Map tables, Head head,
            Hhea hhea) throws IOException
    {

        int[] hmtxPosition = (int[]) tables.get(HMTX);
        assertNotNull(hmtxPosition, HMTX);

        long startPos = hmtxPosition[0];
        raf.seek(startPos);

        // Read horizontal metrics structs (advance width | left side bearing)
        int[] advanceWidths = new int[hhea.numberOfHMetrics];
        int[] leftSideBearings = new int[hhea.numberOfHMetrics];

        // Only numberOfHMetrics entries are stored; later glyphs share the last advance, which
        // getGlyphWidth reproduces. Integer division scales to 1000 per em, truncating toward
        // zero: advance 1229 at 2048 units gives 600, and bearing -100 gives -48.
        for (int i = 0; i < advanceWidths.length; i++) {
            int advanceWidth = raf.readUnsignedShort();

            // Advance width
            int value = advanceWidth * 1000 / head.unitsPerEm;
            advanceWidths[i] = value;

            int leftSideBearing = raf.readShort();

            // Left side bearing
            leftSideBearings[i] = leftSideBearing * 1000 / head.unitsPerEm;
        }

        Glyph glyph = new Glyph();
        glyph.widths = advanceWidths;
        glyph.leftSideBearings = leftSideBearings;

        return glyph;
    }

    protected Kern readKern(RandomAccessFile raf, Map tables, Head head)
            throws IOException
    {

        // Table does not contain kerning info
        int[] kernPosition = (int[]) tables.get(KERN);
        if (kernPosition == null) {
            return null;
        }

        long startPos = kernPosition[0];
        // Skips the 2-byte kern version to reach the subtable count. Each subtable then starts
        // with version, length and coverage shorts.
        raf.seek(startPos + 2);
        int tableEntryCount = raf.readUnsignedShort();

        // Read kerning table entries
        long pos = startPos + 4;
        // length is 0 on the first pass, so the first subtable is read at startPos + 4. Later
        // passes step by the previous subtable's length, which is read before the coverage test,
        // so skipped subtables are still stepped over.
        int length = 0;

        OrderedMap kernMap = new OrderedMap();

        for (int i = 0; i < tableEntryCount; i++) {
            pos += length;
            raf.seek(pos);
            raf.skipBytes(2);
            length = raf.readUnsignedShort();

            int coverage = raf.readUnsignedShort();

            // Masking out bit 3, the override flag, and requiring exactly 1 accepts only
            // horizontal format 0 subtables without the minimum or cross-stream flags.
            if ((coverage & 0xfff7) != 1) {
                continue;
            }

            int nPairs = raf.readUnsignedShort();
            // Skips searchRange, entrySelector and rangeShift.
            raf.skipBytes(3 * 2);

            for (int j = 0; j < nPairs; j++) {
                // The left and right glyph indices are read together as one int key, left << 16 |
                // right; glyphs 36 and 57 give 2359353. A pair repeated in a later subtable
                // replaces the earlier value.
                int pair = raf.readInt();

                // Kerning value
                int value = raf.readShort() * 1000 / head.unitsPerEm;
                // Values are scaled to 1000 per em, so -150 at 2048 units gives -73.
                kernMap.put(new Integer(pair), new Integer(value));
            }
        }

        // A kern table with no usable subtable still yields a Kern with an empty map; only a
        // missing table gives null.
        Kern kern = new Kern();
        kern.kerning = kernMap;

        return kern;
    }

    protected CMap readCMap(RandomAccessFile raf, Map tables, Glyph glyph) throws IOException {
        int[] cMapPosition = (int[]) tables.get(CMAP);
        assertNotNull(cMapPosition, CMAP);

        long cMapStart = cMapPosition[0];

        // Read Cmap tables
        raf.seek(cMapStart);

        // Skip CMAP table version
        raf.skipBytes(2);

        int tableCount = raf.readUnsignedShort();

        // The flag is reset before scanning so it reflects only this font, and a (3,0) record sets
        // it.
        fontSpecific = false;

        Hashtable offsMap = new Hashtable();
        // The first pass only records subtable offsets by key, so fontSpecific is final before any
        // format 4 subtable is decoded below. A repeated platform and encoding pair keeps the
        // later offset, and other pairs are ignored.
        for (int i = 0; i < tableCount; i++) {
            int platformId = raf.readUnsignedShort();
            int encodingId = raf.readUnsignedShort();
            int offset = raf.readInt();

            Integer offsValue = new Integer(offset);

            switch (platformId) {
            case 3: // Microsoft

                switch (encodingId) {
                case 0: // Symbol

                    // this will be encoded with symbol encoding
                    fontSpecific = true;
                    offsMap.put(WIN30, offsValue);
                    break;

                case 1: // Unicode BMP

                    offsMap.put(WIN31, offsValue);
                    break;

                case 10: // Unicode UCS-4

                    offsMap.put(WIN310, offsValue);
                    break;
                }
                break;

            case 1: // Macintosh
                if (encodingId == 0) // Roman
                {
                    offsMap.put(MAC10, offsValue);
                }
                break;

            }
        }
        CMap cmap = new CMap();

        // Read platform CMAP tables
        long startPos = cMapPosition[0];

        // Hashtable iteration order is not defined. A (3,0) format 4 subtable is stored under
        // MAC10, so when a (1,0) subtable also exists, whichever one is reached later replaces the
        // other.
        Iterator offsIter = offsMap.keySet().iterator();

        while ((offsIter != null) && (offsIter.hasNext())) {
            String key = (String) offsIter.next();
            Integer offsValue = (Integer) offsMap.get(key);
            int offset = offsValue.intValue();

            // Subtable offsets are relative to the start of the cmap table.
            raf.seek(startPos + offset);
            int format = raf.readUnsignedShort();

            Map cMapSubtable = null;

            if (key.equalsIgnoreCase(WIN30)) {
                // symbol cmap is stored under the Mac1-0 key
                if (format == 4) {
                    key = MAC10;
                    cMapSubtable = readFormat4Subtable(raf, glyph);
                }

            } else if (key.equalsIgnoreCase(WIN31)) {
                if (format == 4) {
                    cMapSubtable = readFormat4Subtable(raf, glyph);
                }

            } else if (key.equalsIgnoreCase(WIN310)) {
                switch (format) {
                case 0:
                    cMapSubtable = readFormat0Subtable(raf, glyph);
                    break;

                case 4:
                    cMapSubtable = readFormat4Subtable(raf, glyph);
                    break;

                case 6:
                    cMapSubtable = readFormat6Subtable(raf, glyph);
                    break;

                case 12:
                    cMapSubtable = readFormat12Subtable(raf, glyph);
                    break;
                }
            } else if (key.equalsIgnoreCase(MAC10)) {
                switch (format) {
                case 0:
                    cMapSubtable = readFormat0Subtable(raf, glyph);
                    break;

                case 4:
                    cMapSubtable = readFormat4Subtable(raf, glyph);
                    break;

                case 6:
                    cMapSubtable = readFormat6Subtable(raf, glyph);
                    break;
                }
            }
            // A key whose format is not handled is stored with a null subtable.
            cmap.cMap.put(key, cMapSubtable);
        }

        return cmap;
    }

    protected Map readFormat0Subtable(RandomAccessFile raf, Glyph glyph)
            throws IOException
    {

        HashMap subTable = new HashMap();

        // skip length and language fields
        raf.skipBytes(4);
        // The format field is already consumed. Format 0 maps every byte code from 0 to 255
        // directly to a one-byte glyph index, and each stored value is {glyphIndex, width}.
        for (int i = 0; i < 256; i++) {

            int glyphIndex = raf.readUnsignedByte();
            int width = getGlyphWidth(glyphIndex, glyph);

            Integer key = new Integer(i);
            int[] value = new int[] { glyphIndex, width };

            subTable.put(key, value);
        }

        return subTable;
    }

    protected Map readFormat4Subtable(RandomAccessFile raf, Glyph glyph)
            throws IOException
    {

        HashMap subTable = new HashMap();

        // The format field is already consumed. This reads the length; the next reads discard the
        // language and, after segCountX2, searchRange, entrySelector and rangeShift.
        int subTableLength = raf.readUnsignedShort();
        raf.readUnsignedShort();
        int segmentCountDouble = raf.readUnsignedShort();
        int segCount = segmentCountDouble / 2;
        raf.readUnsignedShort();
        raf.readUnsignedShort();
        raf.readUnsignedShort();
        int[] endSegmentCount = new int[segCount];

        for (int k = 0; k < segCount; k++) {
            endSegmentCount[k] = raf.readUnsignedShort();
        }

        // reservedPad
        raf.readUnsignedShort();
        int[] startSegmentCount = new int[segCount];

        for (int k = 0; k < segCount; k++) {
            startSegmentCount[k] = raf.readUnsignedShort();
        }

        int[] idDeltaSegmentCount = new int[segCount];

        for (int k = 0; k < segCount; k++) {
            idDeltaSegmentCount[k] = raf.readUnsignedShort();
        }

        int[] idRangeOffsetSegmentCount = new int[segCount];

        for (int k = 0; k < segCount; k++) {
            idRangeOffsetSegmentCount[k] = raf.readUnsignedShort();
        }

        // The header, the four per-segment arrays and the pad take 8 + 4 * segCount shorts, and
        // the rest of the subtable is the glyph id array. For example, length 64 with 4 segments
        // leaves 32 - 24 = 8 entries.
        int glyphSize = (subTableLength / 2) - (8 + 4 * segCount);
        int[] glyphIdArray = new int[glyphSize];

        for (int k = 0; k < glyphIdArray.length; k++) {
            glyphIdArray[k] = raf.readUnsignedShort();
        }

        for (int i = 0; i < segCount; i++) {
            // Code 0xFFFF, which ends the closing segment, is never mapped.
            for (int j = startSegmentCount[i]; j <= endSegmentCount[i]
                    && j != 0xFFFF; j++)
            {

                int glyphIdx;

                if (idRangeOffsetSegmentCount[i] == 0) {
                    // The delta is read unsigned, but adding it and masking to 16 bits gives the
                    // same result as a signed add. Code 0x41 with delta 0xFFE3 yields 0x10024 &
                    // 0xFFFF = 36.
                    glyphIdx = ((j + idDeltaSegmentCount[i]) & 0xFFFF);
                } else {
                    // idRangeOffset counts bytes from its own slot, which lies segCount - i slots
                    // before glyphIdArray. Halving it and subtracting that distance indexes
                    // glyphIdArray: segCount 4, i 1, offset 6 and code start + 2 give 1 + 3 - 4 +
                    // 2 = 2.
                    int idx = i + idRangeOffsetSegmentCount[i] / 2 - segCount
                            + j - startSegmentCount[i];
                    // Entries that point past the glyph array are left unmapped.
                    if (idx >= glyphIdArray.length) {
                        continue;
                    } else {
                        glyphIdx = ((glyphIdArray[idx] + idDeltaSegmentCount[i]) & 0xFFFF);
                    }
                }

                int width = getGlyphWidth(glyphIdx, glyph);
                int[] map = new int[] { glyphIdx, width };

                // symbol fonts map their characters into the 0xF000 range
                int key = fontSpecific ? ((j & 0xff00) == 0xf000 ? j & 0xff
                        : j) : j;

                // With fontSpecific set, a code such as 0xF041 is stored as 0x41 so that
                // single-byte text finds it. This applies to every format 4 subtable of such a
                // font, including (3,1) and (1,0) ones, and a later duplicate key replaces the
                // earlier mapping.
                subTable.put(new Integer(key), map);
            }
        }

        return subTable;
    }

    /**
     * Glyph indices past the stored widths take the last width, so with 100 widths, index 150
     * returns widths[99], as trailing glyphs repeat the last advance.
     */
    protected int getGlyphWidth(int glyphIndex, Glyph glyph) {
        if (glyphIndex >= glyph.widths.length)
            return glyph.widths[glyph.widths.length - 1];

        return glyph.widths[glyphIndex];
    }

    protected Map readFormat6Subtable(RandomAccessFile raf, Glyph glyph)
            throws IOException
    {

        HashMap subTable = new HashMap();

        // skip length and language fields
        raf.readUnsignedShort();
        raf.readUnsignedShort();
        // Entries map consecutive codes: firstCode 32 with 3 entries covers codes 32, 33 and 34.
        int firstCode = raf.readUnsignedShort();
        int entryCount = raf.readUnsignedShort();

        for (int i = 0; i < entryCount; i++) {
            int glyphIndex = raf.readUnsignedShort();

            int width = getGlyphWidth(glyphIndex, glyph);

            int[] map = new int[] { glyphIndex, width };

            subTable.put(new Integer(i + firstCode), map);
        }

        return subTable;
    }

    protected Map readFormat12Subtable(RandomAccessFile raf, Glyph glyph)
            throws IOException
    {

        HashMap subTable = new HashMap();

        // Skip 2 reserved bytes
        raf.readUnsignedShort();

        // Skip Tab length and language fields
        raf.readInt();
        raf.readInt();

        int numGroups = raf.readInt();

        // groups are sorted by increasing, non-overlapping Unicode ranges
        int lastCharCode = -1;

        for (int k = 0; k < numGroups; k++) {
            int startCharCode = raf.readInt();
            int endCharCode = raf.readInt();
            int startGlyphId = raf.readInt();

            // A group is skipped if it starts at or before the end of the last accepted group,
            // runs backwards, passes U+10FFFF or has a negative glyph id. Values are read as
            // signed ints, so anything above 0x7FFFFFFF appears negative and is skipped as well.
            if (startCharCode <= lastCharCode || startCharCode > endCharCode
                    || endCharCode > 0x10FFFF || startGlyphId < 0)
            {
                continue;
            }
            // lastCharCode moves only when a group is accepted.
            lastCharCode = endCharCode;

            // Glyph ids rise with the codes: group (0x41, 0x43, 10) maps 0x41 to 10, 0x42 to 11
            // and 0x43 to 12.
            for (int j = startCharCode; j <= endCharCode; j++) {
                int width = getGlyphWidth(startGlyphId, glyph);

                int[] map = new int[] { startGlyphId, width };
                subTable.put(new Integer(j), map);

                startGlyphId++;
            }
        }

        return subTable;
    }

    protected int[][] readBBoxes(RandomAccessFile raf, Map tables, Head head)
            throws IOException
    {

        int[] headPosition = (int[]) tables.get(HEAD);
        assertNotNull(headPosition, HEAD);

        int[] glyfPosition = (int[]) tables.get(GLYF);
        assertNotNull(glyfPosition, GLYF);

        int[] locaPosition = (int[]) tables.get(LOCA);
        // Without loca there are no boxes, and getCharBounds then returns null.
        if (locaPosition == null)
            return null;

        long headStart = headPosition[0];

        // Go to index to loc.
        // 0 for 16-bit recs. value, 1 - for 32-bit recs. value
        raf.seek(headStart);
        // We need go to index which is located at 51
        raf.skipBytes(51);

        // The short is read starting 51 bytes into head. Zero selects 16-bit loca entries, and any
        // other value selects 32-bit ones.
        int value = raf.readUnsignedShort();
        long locaStart = locaPosition[0];
        raf.seek(locaStart);
        int locaLength = locaPosition[1];

        // Read loca table
        int[] locaTable;
        if (value == 0) {

            int entries = locaLength / 2;
            locaTable = new int[entries];

            for (int i = 0; i < entries; i++) {
                int val = raf.readUnsignedShort();
                // Short entries hold half the byte offset, so 0x0010 means 32 bytes into glyf.
                locaTable[i] = val * 2;
            }
        } else {
            int entries = locaLength / 4;

            locaTable = new int[entries];

            for (int i = 0; i < entries; i++) {
                int val = raf.readInt();
                locaTable[i] = val;
            }
        }

        int glyfStart = glyfPosition[0];
        // loca has one more entry than there are glyphs, because glyph i spans entries i to i + 1;
        // boxes are indexed by glyph index.
        int[][] boundingBoxes = new int[locaTable.length - 1][];

        // Any failure stops the reading; boxes read so far are kept and the rest stay null.
        try {
            for (int i = 0; i < locaTable.length - 1; i++) {
                int start = locaTable[i];
                // Equal neighbouring offsets mark a glyph with no outline, and its box stays null.
                if (start != locaTable[i + 1]) {

                    // Skip numberOfContours
                    raf.seek(glyfStart + start + 2);

                    short xMin = raf.readShort();
                    short yMin = raf.readShort();
                    short xMax = raf.readShort();
                    short yMax = raf.readShort();

                    // Boxes are scaled to 1000 per em, like the widths.
                    boundingBoxes[i] = new int[] { xMin * 1000 / head.unitsPerEm,
                            yMin * 1000 / head.unitsPerEm,
                            xMax * 1000 / head.unitsPerEm,
                            yMax * 1000 / head.unitsPerEm
                    };
                }
            }
        } catch (Throwable t) {
            AtDebug.debug(9, t);
        }

        return boundingBoxes;
    }

    protected String readBaseFontName(int id) throws IOException {
        int[] namePosition = (int[]) tables.get(NAME);
        if (namePosition == null)
            throw new IOException(
                    "name: table entry is not found - could not read font name (font file: "
                            + fontFileName + ")");

        long posStart = namePosition[0];
        // Skips the 2-byte format; 12-byte records follow the count and the string storage offset.
        raf.seek(posStart + 2);

        int entryCount = raf.readUnsignedShort();
        int storageOffs = raf.readUnsignedShort();

        for (int i = 0; i < entryCount; i++) {
            int platformId = raf.readUnsignedShort();

            // platformEncId and langId are skipped
            raf.readUnsignedShort();
            raf.readUnsignedShort();

            int nameId = raf.readUnsignedShort();
            int len = raf.readUnsignedShort();
            int offs = raf.readUnsignedShort();

            // Search for the requested name id
            if (nameId == id) {
                // The first record with the id wins, whatever its platform or language. String
                // offsets are relative to the storage area, and the pointer is not restored
                // because the method returns at once.
                raf.seek(posStart + storageOffs + offs);

                String fontName = null;
                // Platforms 0 and 3 store UTF-16 text; others are decoded as single bytes in
                // charSet.
                if (platformId == 0 || platformId == 3)
                    fontName = readUTF(len);
                else
                    fontName = readString(len);

                return fontName;
            }
        }

        // A name table without the requested id is an error, just like a missing table.
        throw new IOException(
                "name table was found but font name is not found (font file: "
                        + fontFileName + ")");
    }

    protected String[][] readLangFontNames(int id, boolean ignoreIdMatch)
            throws IOException
    {

        int[] namePosition = (int[]) tables.get(NAME);
        if (namePosition == null)
            throw new IOException(
                    "\"name\" entry is not found in table. Could not read font name (font file: "
                            + fontFileName + ")");

        int posStart = namePosition[0];
        raf.seek(posStart + 2);
        int entryCount = raf.readUnsignedShort();
        int startOffs = raf.readUnsignedShort();

        List nameList = new ArrayList();

        for (int k = 0; k < entryCount; k++) {
            int platformId = raf.readUnsignedShort();
            int platformEncId = raf.readUnsignedShort();
            int langId = raf.readUnsignedShort();
            int nameId = raf.readUnsignedShort();
            int length = raf.readUnsignedShort();
            int offset = raf.readUnsignedShort();

            // Search for the requested name id
            if (nameId == id || ignoreIdMatch) {
                // The record position is saved and restored after reading the string, so the loop
                // continues at the next record.
                long pos = raf.getFilePointer();
                raf.seek(posStart + startOffs + offset);

                String name;

                // Platform 2 with encoding 1 is also read as UTF-16 here, unlike in
                // readBaseFontName.
                if (platformId == 0 || platformId == 3
                        || platformId == 2 && platformEncId == 1)
                {
                    name = readUTF(length);
                } else {
                    name = readString(length);
                }

                // Each entry holds the name id, platform id, encoding id and language id as
                // decimal strings, followed by the name.
                String[] entry = new String[] { nameId + "",
                        platformId + "", platformEncId + "", langId + "", name };

                nameList.add(entry);

                raf.seek(pos);
            }
        }
        String[][] allNames = new String[nameList.size()][];

        for (int k = 0; k < nameList.size(); k++) {
            allNames[k] = (String[]) nameList.get(k);
        }

        return allNames;
    }

    /**
     * Decodes len raw bytes with charSet, which is Cp1252 unless changed.
     */
    protected String readString(int len) throws IOException {
        byte[] buf = new byte[len];
        raf.readFully(buf);

        return new String(buf, charSet);
    }

    /**
     * Reads len / 2 big-endian 16-bit chars through readChar. An odd length leaves its last byte
     * unread, so 7 bytes are read as 3 chars.
     */
    protected String readUTF(long len) throws IOException {
        StringBuffer buf = new StringBuffer();
        long lenToRead = len / 2;
        for (int k = 0; k < lenToRead; k++) {
            char ch = raf.readChar();
            buf.append(ch);
        }

        String s = buf.toString();
        return s;
    }

    /**
     * Turns a missing table into an IOException such as "head can not be NULL.".
     */
    protected void assertNotNull(Object what, Object reason) throws IOException {
        if (what == null)
            throw new IOException(reason + " can not be NULL.");
    }

    @Override
    public int getCharWidth(int c, String glyphName) {
        // The width is the second element of the {glyphIndex, width} pair from getMetrics and is
        // already in 1000-unit space. Unmapped codes give 0, and glyphName is not used.
        int[] metric = getMetrics(c);
        return (metric == null ? 0 : metric[1]);
    }

    /**
     * Get the bounds for the character as an int[4] {xmin,ymin,xmax,ymax}. If
     * the character or the bounding boxes are not found then null is returned.
     *
     * @param c
     *        the character to get the bounds
     *
     * @param name
     *        the glyph name of the character
     *
     * @return the bounds of the character
     */
    public int[] getCharBounds(int c, String name) {
        Map win31 = (Map) cmap.cMap.get(WIN31);
        Map mac10 = (Map) cmap.cMap.get(MAC10);

        Map map = null;
        // A glyph name selects the (3,1) table when it exists; otherwise MAC10 is used, which may
        // hold a (3,0) symbol subtable.
        if (name != null && win31 != null)
            map = win31;
        else
            map = mac10;

        if (map == null)
            return null;

        int[] metric = (int[]) map.get(new Integer(c));

        // The glyph index indexes bBoxes, and a glyph without an outline has a null box there.
        if (metric != null && bBoxes != null)
            return bBoxes[metric[0]];
        else
            return null;
    }

    /**
     * Tables are preferred in this order: (3,10); then MAC10 for symbol fonts or fonts without
     * (3,1); then (3,1). A code missing from the chosen table returns null without trying another
     * table.
     */
    public int[] getMetrics(int c) {
        if ((cmap == null) || (cmap.cMap == null))
            return null;

        int[] retVal = null;
        Integer key = new Integer(c);

        Map mac10 = (Map) cmap.cMap.get(MAC10);
        Map win31 = (Map) cmap.cMap.get(WIN31);
        Map win310 = (Map) cmap.cMap.get(WIN310);

        if (win310 != null) {
            retVal = (int[]) win310.get(key);
        } else if (fontSpecific || win31 == null) {
            // A font with no (3,1) table falls back to the Mac table, as getCharBounds does.
            retVal = mac10 != null ? (int[]) mac10.get(key) : null;
        } else {
            retVal = (int[]) win31.get(key);
        }

        return retVal;
    }

    /**
     * Uses its own file handle so the shared raf keeps its position. cffPosition is measured from
     * the file start, like all directory offsets, and errors on close are ignored after the read.
     */
    protected byte[] readCffFont() throws IOException {
        RandomAccessFile temp = new RandomAccessFile(ttcName, "r");
        byte[] b = new byte[cffLength];

        try {
            temp.seek(cffPosition);
            temp.readFully(b);
        } finally {
            try {
                temp.close();
            } catch (Exception ignored) {
            }
        }
        return b;
    }

    /**
     * Reads the whole opened file from its first byte, which moves raf; the file size must fit in
     * an int.
     */
    protected byte[] getFontFileContent() throws IOException {
        raf.seek(0);
        int len = (int) raf.length();

        byte[] b = new byte[len];
        raf.readFully(b);

        return b;
    }

    protected void writeFontFile(byte[] fontFileContent) throws IOException {
        if (fontFileContent == null)
            return;

        PdfOutputStream out = gInfo.getOutputStream();

        // Write object ID & stream file
        String fontFileRefName = getFontFileRefName();
        int fontFileRefNo = gInfo.getRefNo(fontFileRefName);

        // Without compression, the same array is written unchanged.
        byte[] compressedFontFileContent = fontFileContent;

        if (gInfo.getProperties().isUseCompression()) {
            compressedFontFileContent = PdfDeflator.deflate(fontFileContent);
        }

        // /Length is the number of bytes actually stored and /Length1 the uncompressed size; the
        // two are equal when compression is off.
        int fontFileContentLen = compressedFontFileContent.length;

        // Write refNo for e.g 8
        out.writeObject(fontFileRefNo, " 0 obj\r\n", gInfo);
        // Write dictionary
        out.write("<<\r\n");

        // Write Length1 entry, the length before compression
        out.write(getTab(1) + "/Length1" + " " + fontFileContent.length + "\r\n");

        // Write Length entry
        out.write(getTab(1) + "/Length" + " " + fontFileContentLen + "\r\n");

        // The filter entry accompanies deflated bytes so that readers inflate them.
        if (gInfo.getProperties().isUseCompression()) {
            // Write Filter entry
            out.write(getTab(1) + "/Filter" + " " + "/FlateDecode" + "\r\n");
        }

        out.write(">>\r\n");

        out.write("stream\r\n");
        out.write(compressedFontFileContent);
        out.write("\r\n");
        out.write("endstream\r\n");
        out.write("endobj\r\n\r\n");
    }

    protected void writeFontDescriptor(boolean hasFontFile) throws IOException {
        String fontName = getFontName();

        String fontFileRefName = getFontFileRefName();
        // Uses the same reference name as writeFontFile, so the /FontFile entry points at that
        // stream object.
        int fontFileRefNo = gInfo.getRefNo(fontFileRefName);

        // Metrics are scaled from font units to 1000 per em; for example, an ascender of 1854 at
        // 2048 units gives about 905.
        double ascent = (os2.sTypoAscender * 1000) / head.unitsPerEm;
        double descent = (os2.sTypoDescender * 1000) / head.unitsPerEm;
        double capHeight = (os2.sCapHeight * 1000) / head.unitsPerEm;
        double italicAngle = post.italicAngle;
        // StemV is a fixed 80 and is not read from the font.
        double stemV = 80;

        // Example: a minimum x of -1114 at 2048 units gives -543.95, which the int cast below
        // writes as -543, truncating toward zero.
        double fontBboxMinX = head.FontBBox[0] * 1000f / head.unitsPerEm;
        double fontBboxMinY = head.FontBBox[1] * 1000f / head.unitsPerEm;
        double fontBboxMaxX = head.FontBBox[2] * 1000f / head.unitsPerEm;
        double fontBboxMaxY = head.FontBBox[3] * 1000f / head.unitsPerEm;

        String fontFileTag = null;
        // When hasFontFile is false, no font file key is written and the descriptor points at no
        // stream.
        if (hasFontFile) {
            if (hasCff) {
                fontFileTag = "/FontFile3";
            } else {
                fontFileTag = "/FontFile2";
            }
        }

        int flags = getFlags();

        PdfOutputStream out = gInfo.getOutputStream();

        // Write object ID & FontDescriptor
        String fontDescRefName = getFontDescriptorRefName();
        int fontDescRefNo = gInfo.getRefNo(fontDescRefName);

        // Write refNo for e.g 8
        out.writeObject(fontDescRefNo, " 0 obj\r\n", gInfo);

        out.write("<<\r\n");

        // Write Type entry
        out.write(getTab(1) + "/Type" + " " + "/FontDescriptor" + "\r\n");

        // Write Ascent entry
        out.write(getTab(1) + "/Ascent" + " " + fixedPrecision(ascent) + "\r\n");

        // Write Descent entry
        out.write(getTab(1) + "/Descent" + " " + fixedPrecision(descent)
                + "\r\n");

        // Write FontName entry
        out.write(getTab(1) + "/FontName" + " /" + fontName + "\r\n");

        // Write Flags entry
        out.write(getTab(1) + "/Flags" + " " + flags + "\r\n");

        // Write CapHeight entry
        out.write(getTab(1) + "/CapHeight" + " " + fixedPrecision(capHeight)
                + "\r\n");

        // Write ItalicAngle entry
        out.write(getTab(1) + "/ItalicAngle" + " " + fixedPrecision(italicAngle)
                + "\r\n");

        // Write StemV entry
        out.write(getTab(1) + "/StemV" + " " + fixedPrecision(stemV) + "\r\n");

        // Write FontBBox entry

        out.write(getTab(1) + "/FontBBox" + " ["

        // Min X
                + ((int) fontBboxMinX) + " "

                // Min Y
                + ((int) fontBboxMinY) + " "

                // Max X
                + ((int) fontBboxMaxX) + " "

                // Max Y
                + ((int) fontBboxMaxY) + "]"
                + "\r\n");

        if (fontFileTag != null) {
            out.write(getTab(1) + fontFileTag + " " + fontFileRefNo + " 0 R"
                    + "\r\n");
        }

        out.write(">>\r\n");
        out.write("endobj\r\n\r\n");
    }

    protected void writeBaseFont(int[][] metrics) throws IOException {
        // metrics[0] carries {FirstChar, LastChar}.
        int fCharIdx = metrics[0][0];
        int lCharIdx = metrics[0][1];

        PdfOutputStream out = gInfo.getOutputStream();

        // Write object ID & font
        String fontRefName = getReference();
        int fontRefNo = gInfo.getRefNo(fontRefName);

        // Write FontDescriptor
        String fontDescRefName = getFontDescriptorRefName();
        int fontDescRef = gInfo.getRefNo(fontDescRefName);

        // Write font name
        String baseFontName = getFontName();

        // Write refNo for e.g 8
        out.writeObject(fontRefNo, " 0 obj\r\n", gInfo);

        // Write dictionary
        out.write("<<\r\n");

        // Write Type entry
        out.write(getTab(1) + "/Type" + " " + "/Font" + "\r\n");

        // Write font name entry
        out.write(getTab(1) + "/Name" + " " + fontRefName + "\r\n");

        // A CFF-flavoured font is declared /Type1, and its descriptor uses /FontFile3.
        if (hasCff)
            // Write Subtype entry
            out.write(getTab(1) + "/Subtype" + " " + "/Type1" + "\r\n");
        else
            // Write Subtype entry
            out.write(getTab(1) + "/Subtype" + " " + "/TrueType" + "\r\n");

        // Write BaseFont entry
        out.write(getTab(1) + "/BaseFont" + " /" + baseFontName + "\r\n");

        String encToUse = new StringBuffer().append(" /").append(encoding)
                .toString();
        // Cp1252 is written as /WinAnsiEncoding; any other encoding is written as a name built
        // from the Java charset name.
        if (encoding != null && encoding.equalsIgnoreCase(WIN_ANSI_CHARSET)) {
            encToUse = "/WinAnsiEncoding";
        }

        // Write Encoding Entry
        out.write(getTab(1) + "/Encoding" + " " + encToUse + "\r\n");

        // Write FirstChar
        out.write(getTab(1) + "/FirstChar" + " " + fCharIdx + "\r\n");

        // Write LastChar
        out.write(getTab(1) + "/LastChar" + " " + lCharIdx + "\r\n");

        // Write FontDescriptor
        out.write(getTab(1) + "/FontDescriptor" + " " + fontDescRef + " 0 R"
                + "\r\n");

        // Write width entry

        StringBuffer buf = new StringBuffer();
        // Widths holds one entry per code in the range, taken from widths by byte code. FirstChar
        // 65 and LastChar 67 give three values separated by single spaces, with none after the
        // last.
        for (int i = fCharIdx; i <= lCharIdx; i++) {
            buf.append(widths[i]);
            if (i <= lCharIdx - 1)
                buf.append(' ');
        }

        String wStr = buf.toString();

        out.write(getTab(1) + "/Widths" + " [" + wStr + "]" + "\r\n");
        out.write(">>\r\n");
        out.write("endobj\r\n\r\n");
    }

    /**
     * Returns the lowest code that convertToBytes marked, or -1 if none is marked.
     */
    protected int getFirstCharIndex() {
        // First used glyph

        int len = usedGlyphs.length;
        int fCharIdx = -1;

        for (int i = 0; i < len; i++) {
            if (usedGlyphs[i] == 1) {
                fCharIdx = i;
                break;
            }
        }

        return fCharIdx;
    }

    /**
     * Returns the highest code that convertToBytes marked, or -1 if none is marked.
     */
    protected int getLastCharIndex() {
        // Last used glyph

        int len = usedGlyphs.length;
        int lCharIdx = -1;

        for (int i = len - 1; i >= 0; i--) {
            if (usedGlyphs[i] == 1) {
                lCharIdx = i;
                break;
            }
        }

        return lCharIdx;
    }

    /**
     * Builds PDF font descriptor flags: 4 for Symbolic or 32 for Nonsymbolic, 0x40 for Italic from
     * macStyle bit 1, 0x40000 for ForceBold from macStyle bit 0, and 1 for FixedPitch. A bold
     * italic, fixed-pitch, non-symbolic font gives 32 | 0x40 | 0x40000 | 1 = 262241.
     */
    private int getFlags() {
        // Symbolic or non-symbolic
        int flags = fontSpecific ? 4 : 32;

        // Italic style
        if ((head.macStyle & 2) != 0)
            flags |= 0x40;

        // Force bold
        if ((head.macStyle & 1) != 0)
            flags |= 0x40000;

        // Fixed width font
        if (post.isFixedPitch) {
            flags |= 1;
        }

        return flags;
    }

}
