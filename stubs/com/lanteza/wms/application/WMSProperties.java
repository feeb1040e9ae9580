// Stand-in for the media server's named string properties.
package com.lanteza.wms.application;

import java.util.HashMap;

public class WMSProperties extends HashMap<String, String>
{
	public String getPropertyStr(String name, String defaultValue)
	{
		String value = get(name);
		return value == null ? defaultValue : value;
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		String value = get(name);
		if ("true".equalsIgnoreCase(value))
			return true;
		return "false".equalsIgnoreCase(value) ? false : defaultValue;
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		try
		{
			return Integer.parseInt(get(name));
		}
		catch (NumberFormatException ex)
		{
			return defaultValue;
		}
	}
}
