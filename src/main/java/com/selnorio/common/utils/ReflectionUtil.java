/*
 * Loads a class by its binary name through Class.forName, which also initializes it.
 */
package com.selnorio.common.utils;

public class ReflectionUtil
{
	public static Class loadClass(String name) throws ClassNotFoundException
	{
		return Class.forName(name);
	}
}
