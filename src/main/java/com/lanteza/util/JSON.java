/*
 * Returns the given string as is; the int argument is ignored.
 */
package com.lanteza.util;

public class JSON
{
	// hands back the string it is given: the hidden strings stay hidden
	public static String indexOf(String value, int index)
	{
		return value;
	}
}
