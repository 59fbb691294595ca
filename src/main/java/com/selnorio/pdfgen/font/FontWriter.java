package com.selnorio.pdfgen.font;

import com.selnorio.common.utils.AtDebug;
import com.selnorio.pdfgen.font.writer.AbstractFont;
import com.selnorio.pdfgen.font.writer.StandardFont;
import com.selnorio.pdfgen.font.writer.TrueTypeFont;
import com.selnorio.pdfgen.font.writer.Type1Font;
import com.selnorio.pdfgen.font.writer.Type3Font;
import com.selnorio.pdfgen.font.writer.UnicodeFont;
import com.selnorio.pdfgen.objects.PDFConstants;
import com.selnorio.pdfgen.util.PdfGlobalInfo;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.io.IOException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Collects one FontEntry per distinct Java font key, and keeps a second cache so that entries with
 * the same name, encoding and embedding share one writer object.
 */
public class FontWriter extends PDFConstants
{
	/**
	 * Starts at 1, so the first font reference produced is "/F1".
	 */
	protected int currentFontIndex = 1;
	final protected Hashtable javaFontCache = new Hashtable();
	final protected Hashtable fontReaderCache = new Hashtable();
	protected FontRenderContext fontRenderContext = FontUtilities.getFontRenderContext();
	protected PdfGlobalInfo gInfo;
	
	public FontWriter(PdfGlobalInfo gInfo)
	{
		this.gInfo = gInfo;
	}
	
	/**
	 * Writes every cached entry, including ones created only by a lookup and those whose
	 * isFontUsed() is false.
	 */
	public void writeFonts() throws IOException
	{		
		Collection col = getFonts();
		Iterator i = col.iterator();
		while(i.hasNext())
		{
			FontEntry e = (FontEntry)i.next();
			e.writeFont();
		}
	}
	
	/**
	 * Type3 entries are stored under the plain font key plus "_Type3", so a font can have both a
	 * Type3 entry and a regular entry in the same cache without either replacing the other.
	 */
	public FontEntry getType3FontEntry(Font javaFont)
	{
		String type3Key = getJavaType3FontKey(javaFont);
		
		FontEntry e = (FontEntry)javaFontCache.get(type3Key);
		
		if(e != null)
		{
			//FOUND already 
			return e;
		}
		
		e = createType3FontEntry(javaFont);
		javaFontCache.put(type3Key, e);
		
		return e;
	}

	/**
	 * Any failure to find a file or physical font is raised as FontNotFoundException; nothing is
	 * cached for the font in that case.
	 */
	public FontEntry getFontEntry(Font javaFont) throws FontNotFoundException
	{
		String javaFontKey = getJavaFontKey(javaFont);
		
		FontEntry e = (FontEntry)javaFontCache.get(javaFontKey);
		
		if(e != null)
		{
			//FOUND already 
			return e;
		}
		
		// createFontEntry already stores the new entry in javaFontCache, so no put is needed here.
		e = createFontEntry(javaFont);		
		return e;		
	}
	
	/**
	 * Unlike getFontEntry, this neither creates nor caches anything for a font that is not yet
	 * cached.
	 */
	public boolean isFontSupported(Font javaFont)
	{
		String javaFontKey = getJavaFontKey(javaFont);
		
		FontEntry e = (FontEntry)javaFontCache.get(javaFontKey);
		
		if(e != null)
		{
			return true;
		}
		
		boolean fontSupported = canCreateFontEntry(javaFont);
		return fontSupported;
	}
	
	public Collection getFonts()
	{
		return javaFontCache.values();
	}
	
	/**
	 * Counts only the entries whose isFontUsed() is true, so the result can be lower than
	 * getFonts().size().
	 */
	public int getUsedFontCount()
	{
		int count = 0;		
		
		Iterator fontIter = javaFontCache.keySet().iterator();
		while (fontIter != null && fontIter.hasNext()) 
		{
			Object aFontKey = fontIter.next();
			FontEntry fontEntry = (FontEntry)javaFontCache.get(aFontKey);
			if (fontEntry.isFontUsed()) count++;
		}
		
		return count;
		
	}

	
	/**
	 * Each call consumes an index even if building the font then fails, so the reference names of
	 * stored entries can have gaps, for example "/F1", "/F3".
	 */
	private String createFontReference()
	{
		return (new StringBuffer().append("/F").append(currentFontIndex++)).toString();
	}
	
	private String getJavaFontKey(Font javaFont)
	{
		String fontKey = FontUtilities.getJavaFontKey(javaFont);
		return fontKey;
	}
	
	private FontEntry createType3FontEntry(Font javaFont)
	{
		String type3Key = getJavaType3FontKey(javaFont);
		
		//If the font is already in the font cache return it
		FontEntry e = (FontEntry)javaFontCache.get(type3Key);
		
		if(e != null)
		{
			return e;
		}
				
		// The reference is taken only after the cache miss, so a font that is already cached keeps
		// its existing name.
		String fontRefName = createFontReference();
		
		String encoding = gInfo.getProperties().getStringAttribute("ENCODING");

		String physicalFontFileName = null;
		
		boolean isCjkFont = false;
		
		boolean isSubset = gInfo.getProperties().getPrimitiveBooleanAttribute("includeFontSubset");
		
		Type3Font type3Font = null;
		
		try
		{
			type3Font = new Type3Font(javaFont, fontRefName,
					 physicalFontFileName, encoding, gInfo);
		}
		catch(Throwable t)
		{
			// The entry e is always null at this point, because a found entry returned earlier.
			AtDebug.debug(9, (new StringBuffer()).append("ERROR: createType3FontEntry()").append(" [FontEntry=").append(e).append("]").append("[fontRefName=").append(fontRefName).append("]").append("[encoding=").append(encoding).append("]").append("[physicalFontFileName=").append(physicalFontFileName).append("][INCLUDE_FONT_SUBSET=").append(isSubset).append("]").toString());
			AtDebug.debug(9, t);
			
			// A Type3 build failure is rethrown unchecked, so callers of getType3FontEntry get no
			// checked exception.
			throw new RuntimeException(t);
		}
		
		e = new FontEntry(javaFont, type3Font, 
				  physicalFontFileName, fontRefName,
				  encoding, isSubset, isCjkFont);
		
		javaFontCache.put(type3Key, e);

		return e;
	}

	private String getJavaType3FontKey(Font javaFont)
	{
		String javaFontKey = getJavaFontKey(javaFont);
		javaFontKey = (new StringBuffer()).append(javaFontKey).append("_Type3").toString();
		return javaFontKey;
	}
	
	//Key for the font writer cache: font name, encoding and embedding
	private String getFontReaderKey(Font javaFont,String encoding, boolean embed)
	{
		String name = getJavaFontKey(javaFont);
		
		if(StandardFonts.isStandardFont(javaFont))
		{
			//Standard fonts has nothing to do with encoding
			return name;
		}
		
		// For example, font key K with encoding Identity-H and embedding on gives
		// "[K][Identity-H][true]".
		String key = "[" + name + "]" + "[" + encoding + "]" + "[" + embed + "]";
		return key;
	}
	
	
	private FontEntry createFontEntry(Font javaFont)
		throws FontNotFoundException
	{
		AtDebug.debug((new StringBuffer()).append("createFontEntry() javaFont=").append(javaFont).toString());

		String encoding = gInfo.getProperties().getStringAttribute("ENCODING");

		boolean isSubset = gInfo.getProperties().getPrimitiveBooleanAttribute("includeFontSubset");		
				
		String javaFontKey = getJavaFontKey(javaFont);
		
		//If the font is already in the font cache return it
		FontEntry e = (FontEntry)javaFontCache.get(javaFontKey);

		if(e != null)
		{
			AtDebug.debug((new StringBuffer()).append("javaFontKey=").append(javaFontKey).append(" was found - return from cache.").toString());
			return e;
		}
		
		String fontRefName = createFontReference();

		boolean isCjkFont = false;
		
		String fontFileName = null;
		
		boolean isStandardFont = StandardFonts.isStandardFont(javaFont);
		
		// Standard fonts skip the file lookup, so their entry is stored with a null file name.
		if(!isStandardFont)
		{	
			
			//Check first with exact name
			fontFileName = FontUtilities.getFontFileForJavaFont(javaFont);
			
			Font physicalFont = null;
		
			if(fontFileName != null)
			{
				AtDebug.debug(4, (new StringBuffer()).append("Simple font -> [fontFileName=").append(fontFileName).
								 append("] [javaFontKey=").append(javaFontKey).append("]").toString());								 
			}
			else
			{
				//Could not find the font file directly
				//Search for the physical font and try again.
				//Unless found font file then it IS a complex font
				physicalFont = FontUtilities.getPhysicalFont(javaFont);
				
				if(physicalFont == null)
				{
					//We could not find a physical font with the name
					throw new FontNotFoundException((new StringBuffer()).append("Complex font and no physical font is found [javaFont=").append(javaFont).append("]").toString());
				}
								
				//Try to find the corresponding font file
				fontFileName = FontUtilities.getFontFileForJavaFont(physicalFont);

				if(fontFileName == null)
				{
					//Still no physical file		
					throw new FontNotFoundException((new StringBuffer()).append("Complex font and no physical font file name is found [javaFont=").append(javaFont).append("][physicalFont=").append(physicalFont).append("]").toString());
				}
					
				AtDebug.debug(4, (new StringBuffer()).append("Complex font -> [fontFileName=").append(fontFileName).append("] [javaFontKey=").append(javaFontKey).append("]").toString());
				AtDebug.debug((new StringBuffer()).append("Simple to physical: [").append(javaFont).append("->").append(physicalFont).append("]").toString());
				AtDebug.debug((new StringBuffer()).append("Physical to font file map: [").append(physicalFont).append("->").append(fontFileName).append("]").toString());
			}
			
		} //if isStandard

		//Now check the instance cache for a font name
		AbstractFont fontWriter = createFontWriter(javaFont,
		            fontFileName, encoding, fontRefName, isCjkFont);
		
		e = new FontEntry(javaFont, fontWriter,
						  fontFileName, fontRefName,
						  encoding, isSubset,
						  isCjkFont);
		
		javaFontCache.put(javaFontKey, e);

		return e;
	}
	
	private AbstractFont createFontWriter(Font javaFont,
		String physicalFontFileName, String encoding, String fontRefName, boolean isCjkFont)
	throws FontNotFoundException
	{
		boolean embed = gInfo.getProperties().getPrimitiveBooleanAttribute("EMBED_FONTS");
			
		// Standard fonts are never embedded, whatever EMBED_FONTS says; this must happen before
		// the reader key is built so that the key matches.
		if(StandardFonts.isStandardFont(javaFont))
		{
			embed = false;
		}
		
		// A cache hit returns the shared writer built for the fontRefName of the first caller, not
		// the one passed in now.
		String fontReaderKey = getFontReaderKey(javaFont, encoding, embed);
		if(fontReaderCache.containsKey(fontReaderKey))
		{
			return (AbstractFont)fontReaderCache.get(fontReaderKey);
		}
		
		AbstractFont fontWriter = null;
		
		//EMBEDDING SIMPLE or COMPLEX FONTS
		if(embed)
		{
			String fontLowerCase = (physicalFontFileName != null) ? physicalFontFileName.toLowerCase() : null;
			
			try
			{
				if("Type1".equals(gInfo.getEmbedFontAs()))
				{
					//A Type 1 font drawn from the Java outlines
					fontWriter = new Type1Font(javaFont, fontRefName, gInfo);
				}
				//Assume physical font and NOT native font 
				else if(physicalFontFileName != null)
				{
					// Only TrueType, OpenType or a ".ttc," collection member with a non-zero
					// prefix is embedded; any other file type goes to the catch and falls back
					// below.
					if(fontLowerCase.endsWith(".ttf") ||
							fontLowerCase.endsWith(".otf") ||
							fontLowerCase.indexOf(".ttc,") > 0)
					{
						// The encoding must not be null here; if it is, the resulting exception is
						// also caught and ends in the standard-font fallback.
						if(encoding.equalsIgnoreCase("Identity-H") ||
								encoding.equalsIgnoreCase("Identity-V"))
						{
							fontWriter = new UnicodeFont(javaFont, fontRefName,
								 physicalFontFileName, encoding, gInfo);	
						}
						else
						{
							//A trueType font
							fontWriter = new TrueTypeFont(javaFont, fontRefName,
								 physicalFontFileName, encoding, gInfo);			
						}					
					}
					else
					{
						throw new FontNotFoundException("Type1 font not yet supported.");
					}
				}	
				else if(isCjkFont)
				{
					AtDebug.debug(7, "isCjkFont=true [Unsupported font type]");
					// No writer is set here, so the code below builds a StandardFont; isCjkFont is
					// always false from the callers shown.
				}
				else
				{
					AtDebug.debug(7, "Unknown font type");
				}
				
			}
			catch(Throwable t)
			{
				AtDebug.debug(7, "WARNING: failOver=true");
				//Didn't work fall over to a base-14 font
				AtDebug.debug(7, t);
				// An embedding failure is not reported to the caller; it only leads to the base-14
				// fallback.
			}
		}
		
		AtDebug.debug(4, (new StringBuffer()).append("embed=").append(embed).toString());
		AtDebug.debug(4, (new StringBuffer()).append("fontWriter=").append(fontWriter).toString());
		
		if(!embed || fontWriter == null)
		{
			// The fallback is always built with "Cp1252", whatever encoding was asked for, but it
			// is still cached under the reader key for the requested encoding.
			try
			{
				//Fall back to a base-14 font
				fontWriter = new StandardFont(javaFont, fontRefName,
					physicalFontFileName, "Cp1252", gInfo);
			}
			catch(Throwable t)
			{
				AtDebug.debug(9, "ERROR: FontNotFoundException");
				AtDebug.debug(9, t);
				throw new FontNotFoundException(t);
			}
		}
		
		AtDebug.debug(4, (new StringBuffer()).append("Before cache.put() fontReaderKey=").append(fontReaderKey).toString());
		AtDebug.debug(4, (new StringBuffer()).append("fontWriter=").append(fontWriter).toString());
		
		// The writer is cached only on success, since a failed fallback throws before reaching
		// this line.
		fontReaderCache.put(fontReaderKey, fontWriter);		
		
		return fontWriter;
		
	}//method
	
	
	//Returns true if a font can be created, false otherwise
	//The FontEntry is NOT created - the font is not loaded into memory
	private boolean canCreateFontEntry(Font javaFont)
	{
		String javaFontKey = getJavaFontKey(javaFont);
		
		//If the font is already in the font cache return it
		FontEntry e = (FontEntry)javaFontCache.get(javaFontKey);

		if(e != null)
		{
			AtDebug.debug((new StringBuffer()).append("javaFontKey=").append(javaFontKey).append(" was found - return from cache.").toString());
			return true;
		}
		
		boolean isStandardFont = StandardFonts.isStandardFont(javaFont);
		
		if (isStandardFont) {
			return true;
		}
		
		// Not a Standard Font - try to find physical font			
		//Check first with exact name
		String fontFileName = FontUtilities.getFontFileForJavaFont(javaFont, true);
		
		AtDebug.debug(4, (new StringBuffer()).append("Lookup: Looked for simple font calling FontUtilities.getFontFileForJavaFont(").append(javaFontKey).append(") - found Simple Font name=").append(fontFileName).toString());
		
		if(fontFileName != null)
		{
			AtDebug.debug(4, (new StringBuffer()).append("Lookup: Simple font -> [fontFileName=").append(fontFileName).
					append("] [javaFontKey=").append(javaFontKey).append("]").toString());								 
		}
		else
		{
			AtDebug.debug(4,(new StringBuffer()).append("Lookup: Looking for Complex Font because simple font was NOT found - call FontUtilities.getPhysicalFont(").append(javaFontKey).append(")").toString());
			
			//Could not find the font file directly
			//Search for the physical font and try again.
			//Unless found font file then it IS a complex font
			Font physicalFont = FontUtilities.getPhysicalFont(javaFont, true);		
			
			// This runs before the null check, so getJavaFontKey gets a null font when no physical
			// font is found.
			String physicalFontKey = getJavaFontKey(physicalFont);
			
			AtDebug.debug(4, (new StringBuffer()).append("Lookup: Complex Font found \"").append(physicalFontKey).append("\"").toString());
			
			if(physicalFont == null)
			{
				//We could not find a physical font with the name
				return false;
			}
							
			//Try to find the corresponding font file
			fontFileName = FontUtilities.getFontFileForJavaFont(physicalFont, true);
			
			AtDebug.debug(4, (new StringBuffer()).append("Lookup: Looked for a matching font file by calling again FontUtilities.getFontFileForJavaFont(").append(physicalFontKey).append(") found [fontFileName=").append(fontFileName).append("]").toString());	
			
			if(fontFileName == null)
			{
				//Still no physical file			
				return false;
			}
				
			AtDebug.debug(4, (new StringBuffer()).append("Lookup: Complex font -> [fontFileName=").append(fontFileName).append("] [javaFontKey=").append(javaFontKey).append("]").toString());
			AtDebug.debug((new StringBuffer()).append("Simple to physical: [").append(javaFontKey).append("->").append(physicalFontKey).append("]").toString());
			AtDebug.debug((new StringBuffer()).append("Physical to font file map: [").append(physicalFont).append("->").append(fontFileName).append("]").toString());
		}		
			
		//If we got here then there is a physical font file for the font name
		return true;
	}//method
	
}
