/*
 * Holds the options of one PDF conversion as string-keyed attributes of a PDF dictionary, and the
 * getters read them back. The constructor sets the document info strings to empty, stamps the
 * creation date and defaults the encoding to Cp1252. The boolean switches are not set here, so
 * each one stays absent until a caller sets it.
 */
package com.selnorio.common.conversion;

import com.selnorio.pdfgen.objects.PdfDictionary;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The settings of one PDF conversion. Every option is an attribute of this dictionary, set with
 * setAttribute(KEY, value): Strings for the document info, ENCODING and EMBED_FONTS_AS, Booleans
 * for the switches.
 */
public class PdfProperties extends PdfDictionary
{
	public static final String PRODUCER = "PRODUCER";
	public static final String TITLE = "TITLE";
	public static final String AUTHOR = "AUTHOR";
	public static final String SUBJECT = "SUBJECT";
	public static final String KEYWORDS = "KEYWORDS";
	// PDF date form yyyyMMddHHmmss
	public static final String CREATION_DATE = "CREATION_DATE";
	public static final String USE_COMPRESSION = "USE_COMPRESSION";
	public static final String APPLY_PREPRESS = "APPLY_PREPRESS";
	public static final String AUTO_CORRECT_FONT_NAME = "AUTO_CORRECT_FONT_NAME";
	public static final String TEXT_AS_GLYPH = "TEXT_AS_GLYPH";
	public static final String EMBED_FONTS = "EMBED_FONTS";
	// "Type3" or "Type1"
	public static final String EMBED_FONTS_AS = "EMBED_FONTS_AS";
	// "Cp1252", "Identity-H" or "Identity-V"
	public static final String ENCODING = "ENCODING";
	/**
	 * The stored key is this mixed-case string, unlike the upper-case keys around it, so read and
	 * write this option only through the constant.
	 */
	public static final String INCLUDE_FONT_SUBSET = "includeFontSubset";
	public static final String TYPE1_ENCRYPTION_METHOD = "TYPE1_ENCRYPTION_METHOD";

	/**
	 * Only the info strings, the date and the encoding get defaults; USE_COMPRESSION, EMBED_FONTS,
	 * EMBED_FONTS_AS and the other switches are left unset.
	 */
	public PdfProperties()
	{
		setAttribute(PRODUCER, "");
		setAttribute(TITLE, "");
		setAttribute(AUTHOR, "");
		setAttribute(SUBJECT, "");
		setAttribute(KEYWORDS, "");
		// The date is the local time at construction, 14 digits with the year first, so a
		// properties object reused for a later conversion keeps its first stamp.
		setAttribute(CREATION_DATE, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		setAttribute(ENCODING, "Cp1252");
	}

	public String getProducer()
	{
		return getStringAttribute(PRODUCER);
	}

	public String getTitle()
	{
		return getStringAttribute(TITLE);
	}

	public String getAuthor()
	{
		return getStringAttribute(AUTHOR);
	}

	public String getSubject()
	{
		return getStringAttribute(SUBJECT);
	}

	public String getKeywords()
	{
		return getStringAttribute(KEYWORDS);
	}

	public String getCreationDate()
	{
		return getStringAttribute(CREATION_DATE);
	}

	public boolean isUseCompression()
	{
		return getPrimitiveBooleanAttribute(USE_COMPRESSION);
	}

	public boolean isApplyPrepress()
	{
		return getPrimitiveBooleanAttribute(APPLY_PREPRESS);
	}

	public boolean isAutoCorrectFontName()
	{
		return getPrimitiveBooleanAttribute(AUTO_CORRECT_FONT_NAME);
	}
}
