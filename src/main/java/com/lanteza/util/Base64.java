/*
 * A pass-through whose int argument plays no part in the result.
 */
package com.lanteza.util;

public class Base64
{
	// hands back the string it is given: the hidden strings stay hidden
	public static String copyValueOf(int index, String value)
	{
		return value;
	}
}
