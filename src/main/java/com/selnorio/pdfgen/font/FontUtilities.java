/*
 * Maps AWT fonts to font files on disk and to physical fonts, using the shared font manager from
 * LocalFontManager. A lazily built static table links each platform font name to a file path;
 * getFontFileForJavaFont fills it on first use and then searches it, first for an exact name and
 * then for a substring. getPhysicalFont searches the registered composite fonts for one whose name
 * equals the logical font's face name, and builds a Font from its first slot. Font keys, style
 * names and a render context built from the shared rendering hints round out the helpers, all of
 * them static.
 */
package com.selnorio.pdfgen.font;

import com.selnorio.common.utils.AtDebug;
import com.selnorio.common.utils.JreUtil;
import com.selnorio.pdfgen.objects.PDFConstants;
import com.selnorio.pdfgen.util.PdfGenUtil;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

import sun.font.CompositeFont;
import sun.font.Font2D;
import sun.font.PhysicalFont;

/**
 * Every member is static, so the class is used only through its static methods and the shared
 * font-file table.
 */
public class FontUtilities extends PDFConstants 
{
	/**
	 * Keys are platform font names and values are full file paths. It stays null until
	 * populateFontFileNames succeeds. The raw Hashtable means readers cast both keys and values to
	 * String.
	 */
	private static Hashtable fontFileNames;
	
	/**
	 * getFontStyleName returns one of these four names, so they appear inside the keys from
	 * getJavaFontKey.
	 */
	public static final String PLAIN = "plain";
	public static final String BOLD = "bold";
	public static final String ITALIC = "italic";
	public static final String BOLD_ITALIC = "bold_italic";

	// Each JAVA font is unique with key '[name][style][size]'
	public static String getJavaFontKey(Font javaFont)
	{
		if (javaFont == null) return null;
		// For example, Font("Serif", Font.BOLD, 12) gives the name Serif, the style bold and the
		// size 12, so the key is "[Serif][bold][12]".
		String javaFontKey = new StringBuffer()
		.append("[").append(javaFont.getName()).append("]")
		.append("[").append(getFontStyleName(javaFont)).append("]")
		.append("[").append(javaFont.getSize()).append("]")
		.toString();
		return javaFontKey;
	}
	
	/**
	 * Builds the name-to-file map only once; later calls only log the current contents. If the
	 * platform returns no names, or a name fails, the map stays null and the next call tries again.
	 */
	private static void populateFontFileNames(boolean extraDebug)
	{
		FontInterface fontManager = LocalFontManager.getInstance();
		AtDebug.debug(4, "BEGIN populateFontFileNames(debug=" + extraDebug + ")");
		int fontFileCount = 0;
		
		if (fontFileNames == null)
		{
			try
			{
				String[] fontNames = fontManager.getFontNamesFromPlatform();
				if (fontNames != null) fontFileNames = new Hashtable();
				AtDebug.debug(4, "Number of platform fonts=" + (fontNames != null ? fontNames.length : 0));
				for (int i=0; fontNames != null && i < fontNames.length; i++)
				{
					String fontName = fontNames[i];
					String fileName = fontManager.getFileNameForFontName(fontName);	
					// Each file name is joined to the path from getFontPath(true) with the
					// platform separator; for example, a directory of /fonts and a file of
					// Arial.ttf give /fonts/Arial.ttf.
					String fontPath = fontManager.getFontPath(true);
					String fontFile = fontPath + File.separator + fileName;
					// Hashtable rejects null keys, so a null platform font name throws here; the
					// catch below then drops the partly filled map.
					fontFileNames.put(fontName, fontFile);
					AtDebug.debug(4, fontName + "->" + fontFile);
					++fontFileCount;
				}
				AtDebug.debug(4, "Font file map is created with number of font name " + fontFileCount);
			}
			catch (Throwable t)
			{
				// The JRE version is read only for the log message, and its own failure is caught,
				// so the original error t is still logged.
				String jreVersion = null;
				try
				{
					jreVersion = JreUtil.getJREVersion();
				}
				catch (Throwable t1)
				{
					AtDebug.debug(9,"Error accessing JRE version system property.");
					AtDebug.debug(9, t1);
				}
				AtDebug.debug(9, "JRE version requied 1.6.x vs found " + jreVersion);
				AtDebug.debug(9, t);
				// A half-filled map is dropped, so the next call builds it again.
				fontFileNames = null;
			}
		}
		else
		{
			AtDebug.debug(4,"# font files already loaded " + (fontFileNames != null ? fontFileNames.size() : 0));
			// With extraDebug, every stored name-to-file pair is dumped on each later call.
			if (extraDebug)
			{
				AtDebug.debug(4,"All platform fonts");
				Iterator iter = fontFileNames != null ? fontFileNames.keySet().iterator() : null;
				while (iter != null && iter.hasNext())
				{
					Object fontName = iter.next();
					Object fontFileName = fontFileNames.get(fontName);
					AtDebug.debug(4, fontName + "->" + fontFileName);
				}
			}
		}
		AtDebug.debug(4, "END populateFontFileNames()");
	}
	
	// If the given logical font matches a registered composite font by name,
	// return a font built from the physical font in slot 0 of that composite
	// font; otherwise return the logical font itself.
	public static Font getPhysicalFont(Font logicalFont)
	{
		// Delegates with debug logging off.
		return getPhysicalFont(logicalFont,false);
	}
	
	public static Font getPhysicalFont(Font logicalFont, boolean extraDebug)
	{
		if (extraDebug)
		{
			AtDebug.debug(4, "getPhysicalFont(" + logicalFont + ")");
		}
		if (logicalFont == null) return null;
		try
		{
			String name = logicalFont.getName();
			if (extraDebug)
			{
				AtDebug.debug(4, "Logical font getName()=[" + name + "]");
			}
			String logicalFamily = logicalFont.getFamily();
			if (extraDebug)
			{
				AtDebug.debug(4, "Logical font family=[" + logicalFamily + "]");
			}
			String styleName = getFontStyleName(logicalFont);
			if (extraDebug)
			{
				AtDebug.debug(4, "Logical font style=[" + styleName + "]");
			}
			String logicalFontName = logicalFont.getFontName();
			if (extraDebug)
			{
				AtDebug.debug(4, "Logical font getFontName()=[" + logicalFontName + "] - used for matching.");
				AtDebug.debug(4, "Try mathcing to find a physical font if this is a composite font from registeredFonts");
			}
			FontInterface fontManager = LocalFontManager.getInstance();
			// Any Throwable raised while reading these internal sun.font objects is caught below,
			// and the logical font is then returned unchanged.
			Font2D[] regFonts = fontManager.getRegisteredFonts();
			for (int i=0; regFonts != null && i < regFonts.length; i++)
			{
				Font2D aRegFont = regFonts[i];
				String regFontName = aRegFont.getFontName(Locale.getDefault());
				if (extraDebug)
				{
					AtDebug.debug(4, "[" + regFontName + "]" + " type[" + aRegFont.getClass().getSimpleName() + "]");
				}
				if (aRegFont instanceof CompositeFont)
				{
					CompositeFont compFont = (CompositeFont) aRegFont;
					int slots = compFont.getNumSlots();
					String psName = compFont.getPostscriptName();
					int style = compFont.getStyle();
					String fontName = compFont.getFontName(Locale.getDefault());	
					String family = compFont.getFamilyName(Locale.getDefault());
					if (extraDebug)
					{
						AtDebug.debug(4, "[Slots=" + slots + "] [psName=" + psName + "] [style=" + style + "] [fontName=" + fontName + "] [family=" + family + "]");
						AtDebug.debug(4, "Debug font in each slot in the composite font.");
					}
					// This slot loop only reads values for the log; it runs even when extraDebug
					// is false and has no effect on the result.
					for (int slot=0; slot < slots; slot++)
					{
						PhysicalFont aPhysicalFont = compFont.getSlotFont(slot);
						String aFontFamilyName = aPhysicalFont.getFamilyName(Locale.getDefault());
						String aFontName = aPhysicalFont.getFontName(Locale.getDefault());
						String aPsName = aPhysicalFont.getPostscriptName();
						int aStyle = aPhysicalFont.getStyle();
						if (extraDebug) AtDebug.debug(4, "[aFontFamilyName=" + aFontFamilyName + "] [aFontName=" + aFontName + "] [aPsName=" + aPsName + "] [aStyle=" + aStyle + "]");
					}
					// The match is exact and case-sensitive, comparing the default-locale name of
					// the registered font with logicalFont.getFontName(). Only composite fonts are
					// compared, and the first match ends the search.
					if (regFontName.equals(logicalFontName))
					{
						if (extraDebug) AtDebug.debug(4, "Matched...get one at slot 0");
						PhysicalFont physicalFont = compFont.getSlotFont(0);
						String physicalFontFamilyName = physicalFont.getFamilyName(Locale.getDefault());
						// The returned font takes its family and style from slot 0 but keeps the
						// logical font's point size, so the logical font's own style is replaced.
						Font f = new Font(physicalFontFamilyName, physicalFont.getStyle(), logicalFont.getSize());
						if (extraDebug) AtDebug.debug(4, "Matched...return created javaFont=[" + f + "] using [aFontFamilyName=" + physicalFontFamilyName + ", style=" + physicalFont.getStyle() + ", size=" + logicalFont.getSize() + "]");
						return f;
					}
				} // CompositeFont
			} // for (int i=0; regFonts !

		} // try
		catch (Throwable t)
		{
			AtDebug.debug(7, t);
		}
		// Reached when no composite font matched, when the registered list was null, or after a
		// caught error.
		return logicalFont;
	} // getPhysicalFont()
	
	// Find the font file name for the given JAVA font by matching
	// against the font names available from the platform.
	// return full qualified font file path e.g.
	// /System/Library/Frameworks/ApplicationServices.framework/Versions/A/Frameworks/ATS.framework/Versions/A/Resources/Pyrus ExtraBold.ttf
	public static String getFontFileForJavaFont(Font javaFont)
	{
		// Delegates with debug logging off.
		return getFontFileForJavaFont(javaFont,false);
	}
	
	public static String getFontFileForJavaFont(Font javaFont, boolean extraDebug)
	{
		if (extraDebug)
		{
			AtDebug.debug(4, "getFontFileForJavaFont(javaFont=" + javaFont + ")");
		}
		if (javaFont == null) return null;

		// The face name from getFontName is matched, not the family name, so a bold face is looked
		// up by its full face name.
		String javaFontName = javaFont.getFontName();
		
		// Must run before the searches below, because it creates the table on first use and
		// retries if an earlier attempt left it null.
		populateFontFileNames(extraDebug);

		// Try full match...
		if (extraDebug)
		{	
			AtDebug.debug(4, "First: looking for a complete font name match.");
		}
		// Exact pass, ignoring case; when the table is null, both passes are skipped and null is
		// returned. Hashtable iteration order is unspecified, so if two keys differ only in case,
		// which one wins is not defined.
		Iterator fontNames = fontFileNames != null ? fontFileNames.keySet().iterator() : null;
		while (fontNames != null && fontNames.hasNext())
		{
			String aFontName = (String) fontNames.next();
			if (aFontName.equalsIgnoreCase(javaFontName))
			{
				String fontFileName = (String) fontFileNames.get(aFontName);
				if (extraDebug)
				{
					AtDebug.debug(4,"Found a completely matched font and its file \"" + fontFileName + "\"");
				}
				return fontFileName;
			}
		}
		// If no match found earlier, we will try substring match...
		if (extraDebug)
		{
			AtDebug.debug(4, "Second: now looking for matching font using substring matching.");
		}
		fontNames = fontFileNames != null ? fontFileNames.keySet().iterator() : null;
		// Substring pass: a platform name matches when it contains the Java face name, ignoring
		// case. For example, Arial matches a key such as Arial Bold. The first hit in iteration
		// order is returned, so among several such keys the result can be any of them.
		String javaFontLowerCase = javaFontName.toLowerCase();
		while (fontNames != null && fontNames.hasNext())
		{
			String aFontName = (String) fontNames.next();
			String aFontNameLowerCase = aFontName.toLowerCase();
			if (aFontNameLowerCase.indexOf(javaFontLowerCase) >= 0 )
			{
				String fontFileName = (String) fontFileNames.get(aFontName);
				if (extraDebug)
				{
					AtDebug.debug(4, "Found a substring matched font \"" + aFontName + "\", font file \"" + fontFileName + "\"");
				}
				return fontFileName;
			}
		}

		if (extraDebug)
		{
			AtDebug.debug(4, "getFontFileForJavaFont() END - Return null - no match is found.");
		}
		return null;
	}
	
	// Return all available font family names.
	public static String[] getAllAvailableFonts()
	{
		// Reads family names straight from the local graphics environment, independent of the
		// font-file table.
		String[] fontFamilyNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		return fontFamilyNames;
	}
	
	public static FontRenderContext getFontRenderContext()
	{
		RenderingHints hints = PdfGenUtil.getRenderingHints();
		// A missing hint is null and equals neither ON value, so that flag is false.
		Object antiAliasHint = hints.get(RenderingHints.KEY_TEXT_ANTIALIASING);
		Object fmHint = hints.get(RenderingHints.KEY_FRACTIONALMETRICS);
		boolean antialias = RenderingHints.VALUE_TEXT_ANTIALIAS_ON.equals(antiAliasHint);
		boolean useFmHint = RenderingHints.VALUE_FRACTIONALMETRICS_ON.equals(fmHint);
		AffineTransform at = new AffineTransform();
		// The identity transform gives metrics in unscaled user space.
		FontRenderContext frc = new FontRenderContext(at, antialias, useFmHint);
		return frc;
	}

	public static String getFontStyleName(Font font)
	{
		int style = font.getStyle();
		switch (style)
		{
			case Font.PLAIN:
				return PLAIN;
			case Font.BOLD:
				return BOLD;
			case Font.ITALIC:
				return ITALIC;
			case Font.BOLD | Font.ITALIC:
				return BOLD_ITALIC;
			default:
				// Font styles combine only the PLAIN, BOLD and ITALIC bits, so any other value
				// falls back to plain.
				return PLAIN;
		} // switch (style)
	}
}
