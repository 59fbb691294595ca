/*
 * Gives reflective access to the font manager inside the Java runtime through one shared instance
 * that callers get from getInstance. The constructor picks the manager class by runtime version.
 * On 1.6 it builds the manager with its no-argument constructor. On 1.7 and later it calls the
 * class's static getInstance method. Each public lookup finds its declared method by name on first
 * use, caches the Method, makes it accessible and invokes it on the manager instance. A lookup
 * that fails for any reason is logged and returns null instead of throwing.
 */
package com.selnorio.pdfgen.font;

import com.selnorio.common.utils.AtDebug;
import com.selnorio.common.utils.JreUtil;
import com.selnorio.common.utils.ReflectionUtil;

import java.lang.reflect.Method;

import sun.font.Font2D;

//Reflective access to the JRE font manager, whose class differs
//between JDK 6 (FontManager) and JDK 7+ (SunFontManager).
public class LocalFontManager implements FontInterface
{
	/**
	 * The single shared instance; it is created lazily under the class lock in getInstance.
	 */
	private static LocalFontManager inst;
	private String fontManagerClassName;
	private Class fontManagerClass;
	private Object fontManagerInstance;
		
	private static final String getFontNamesFromPlatform = "getFontNamesFromPlatform";
	private static final String getFileNameForFontName = "getFileNameForFontName";
	private static final String getFontPath = "getFontPath";
	private static final String getRegisteredFonts = "getRegisteredFonts";
	
	/**
	 * Cached reflective handles, each filled on the first call of its lookup method and reused
	 * after that.
	 */
	private Method fNamesFromPlatform, fName4FontName = null, fontPath, regFonts;
	
	static Class localFontManagerClass;
	
	static Class stringClass;
	
	public static LocalFontManager getInstance()
	{		
		// Locks on the Class object of this class, resolved once with Class.forName and kept in a
		// static field. Because the null check on inst is inside the lock, only the first caller
		// builds the instance.
		synchronized (localFontManagerClass == null ? (localFontManagerClass = loadClass("com.selnorio.pdfgen.font.LocalFontManager")) : localFontManagerClass)
        {
			if(inst == null)
			{
				inst = new LocalFontManager();
			}
		}
		
		return inst;
	}
		
	private LocalFontManager()
	{		
		// A 1.6 runtime also fails isJdk7Plus, so the branches never overlap. Anything older, such
		// as 1.5, reaches the else branch and throws.
		if(isJdk6())
		{
			fontManagerClassName = "sun.font.FontManager";
			AtDebug.debug((new StringBuffer()).append("Loading fontManagerClassName => ").append(fontManagerClassName).toString());
			
			try
			{
				fontManagerClass = ReflectionUtil.loadClass(fontManagerClassName);
				AtDebug.debug((new StringBuffer()).append("fontManagerClass=").append(fontManagerClass).toString());
				// A failure here is only logged, which leaves fontManagerInstance null for every
				// later invoke.
				fontManagerInstance = fontManagerClass.newInstance();
				AtDebug.debug((new StringBuffer()).append("fontManagerInstance=").append(fontManagerInstance).toString());
			}
			catch(Throwable t)
			{
				AtDebug.debug("FATAL ERROR: Problem loading FontManager from JRE.");
				AtDebug.debug(11, t);
			}
		}
		else if(isJdk7Plus())
		{			
			fontManagerClassName = "sun.font.SunFontManager";
			AtDebug.debug((new StringBuffer()).append("Loading fontManagerClsName => ").append(fontManagerClassName).toString());
			
			Method method = null;
			
			try
			{								
				fontManagerClass = ReflectionUtil.loadClass(fontManagerClassName);
				AtDebug.debug((new StringBuffer()).append("fontManagerClass=").append(fontManagerClass).toString());				
				method = fontManagerClass.getDeclaredMethod("getInstance");
				AtDebug.debug((new StringBuffer()).append("method (getInstance): ").append(method).toString());
				// getInstance is static, so Method.invoke ignores the receiver argument passed
				// here.
				fontManagerInstance = method.invoke(fontManagerClass);			
				AtDebug.debug((new StringBuffer()).append("fontManagerInstance=").append(fontManagerInstance).toString());
			}
			catch(Throwable t)
			{
				AtDebug.debug("FATAL: Error creating Font Manager from JRE.");
				AtDebug.debug(11, t);
			}
		}
		else
		{
			String msg = "PDF writer requires JDK 1.6 or higher version of Java runtime.";
			AtDebug.debug(msg);			
		
			throw new RuntimeException(msg);
		}
		
		AtDebug.debug((new StringBuffer()).append("Font manager instance: ").append(fontManagerInstance.getClass().getName()).toString());
		
		return;
	}
	
	//Checks if we are running on Java 6.
	private boolean isJdk6()
	{
		int major = JreUtil.getJREMajorVersionNumber();
		int minor = JreUtil.getJREMinorVersionNumber();
		int mild = JreUtil.getJREMildVersionNumber();
		AtDebug.debug((new StringBuffer()).append(getClass().getName()).append(" - isJdk6() => ").append(major).append(".").append(minor).append("_").append(mild).toString());
		// A runtime that reports a major version of 9 or higher is taken by isJdk7Plus.
		if(major == 1 && minor == 6)
		{
			return true;
		}
			
		return false;
	}
	
	private boolean isJdk7Plus()
	{
		int major = JreUtil.getJREMajorVersionNumber();
		int minor = JreUtil.getJREMinorVersionNumber();
		int mild = JreUtil.getJREMildVersionNumber();
		AtDebug.debug((new StringBuffer()).append(getClass().getName()).append(" - isJdk7() => ").append(major).append(".").append(minor).append("_").append(mild).toString());
		// For example, 1.8 passes the first clause and 11 passes the second, while 1.6 gives
		// false.
		if((major == 1 && minor >= 7) || major >= 9)
		{
			return true;
		}
			
		return false;
	}

	/**
	 * True only when the runtime reports 1.8; a runtime such as 11 gives false here.
	 */
	private boolean isJdk8()
	{
		int major = JreUtil.getJREMajorVersionNumber();
		int minor = JreUtil.getJREMinorVersionNumber();
		int mild = JreUtil.getJREMildVersionNumber();
		AtDebug.debug((new StringBuffer()).append(getClass().getName()).append(" - isJdk7() => ").append(major).append(".").append(minor).append("_").append(mild).toString());
		if(major == 1 && minor == 8)
		{
			return true;
		}
			
		return false;
	}
	
	
	public String[] getFontNamesFromPlatform()
	{		
		Object retVal;
		String[] fontNames = null;
		
		try
		{
			if(fNamesFromPlatform == null)
			{
				AtDebug.debug("Reflect: getFontNamesFromPlatform()");				
				// getDeclaredMethod sees only methods declared on fontManagerClass itself, not
				// inherited ones. setAccessible lets a non-public method be called.
				fNamesFromPlatform = fontManagerClass.getDeclaredMethod(getFontNamesFromPlatform);
				fNamesFromPlatform.setAccessible(true);
				AtDebug.debug((new StringBuffer()).append("method=").append(fNamesFromPlatform).toString());
			}		
			
			retVal = fNamesFromPlatform.invoke(fontManagerInstance);
			
			fontNames = (String[])retVal;			
		}
		catch(Throwable t)
		{
			AtDebug.debug((new StringBuffer()).append("FATAL: Error loading method from class \"").append(fontManagerClass).append("\" method: ").append(getFontNamesFromPlatform).append("()").toString());
			AtDebug.debug(11, t);
		}
		
		return fontNames;
	}
		
	public String getFileNameForFontName(String fontName)
	{				
		Object retVal;
		String fontFileName = null;
		
		try
		{
			if(fName4FontName == null)
			{
				AtDebug.debug((new StringBuffer()).append("Reflect: getFileNameForFontName(").append(fontName).append(")").toString());
				// The String parameter type is resolved with loadClass once and then kept in the
				// static stringClass field.
				fName4FontName = fontManagerClass.getDeclaredMethod(getFileNameForFontName, (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass));
				fName4FontName.setAccessible(true);
				AtDebug.debug((new StringBuffer()).append("method=").append(fName4FontName).toString());
			}		
			
			// The cast below fails if the call returns something other than a String. The catch
			// then logs the failure and the method returns null.
			retVal = fName4FontName.invoke(fontManagerInstance, fontName);
			
			fontFileName = (String)retVal;			
		}
		catch(Throwable t)
		{
			AtDebug.debug((new StringBuffer()).append("FATAL: Error loading method from class \"").append(fontManagerClass).append("\" method: ").append(getFileNameForFontName).append("(").append(fontName).append(")").toString());						
			AtDebug.debug(11, t);
		}
		
		return fontFileName;
	}
	
	
	
	public String getFontPath(boolean b)
	{		
		Object retVal;
		String fontFileName = null;
		
		try
		{
			if(fontPath == null)
			{
				AtDebug.debug((new StringBuffer()).append("Reflect: getFontPath(").append(b).append(")").toString());
				fontPath = fontManagerClass.getDeclaredMethod(getFontPath, boolean.class);
				fontPath.setAccessible(true);
				AtDebug.debug((new StringBuffer()).append("method=").append(fontPath).toString());
			}		
			
			// The boolean is boxed for invoke, and reflection unboxes it to match the primitive
			// parameter declared at the lookup.
			retVal = fontPath.invoke(fontManagerInstance, new Boolean(b));
			
			fontFileName = (String)retVal;			
		}
		catch(Throwable t)
		{
			AtDebug.debug((new StringBuffer()).append("FATAL: Error loading method from class \"").append(fontManagerClass).append("\" method: ").append(getFontPath).append("(").append(b).append(")").toString());					
			AtDebug.debug(11, t);
		}
		
		return fontFileName;	
	}
	
	
	
	public Font2D[] getRegisteredFonts()
	{		
		Object retVal;
		Font2D[] regFonts = null;
		
		try
		{
			// The qualifier is needed because the local regFonts array hides the cached Method
			// field of the same name.
			if(this.regFonts == null)
			{
				AtDebug.debug("Reflect: getRegisteredFonts()");
				this.regFonts = fontManagerClass.getDeclaredMethod(getRegisteredFonts);
				this.regFonts.setAccessible(true);
				AtDebug.debug((new StringBuffer()).append("method=").append(this.regFonts).toString());
			}		
			
			retVal = this.regFonts.invoke(fontManagerInstance);
			
			regFonts = (Font2D[])retVal;			
		}
		catch(Throwable t)
		{
			AtDebug.debug((new StringBuffer()).append("FATAL: Error loading method from class \"").append(fontManagerClass).append("\" method: ").append(getRegisteredFonts).append("()").toString());
			AtDebug.debug(11, t);
		}
		
		return regFonts;	
	}
	
	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError that carries the
	 * original cause. This lets it run inside the synchronized expression and the lookup argument
	 * with no throws clause.
	 */
	static Class loadClass(String name) { try { return Class.forName(name); } catch (ClassNotFoundException x) { throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x); } }


}
