// Stand-in for the media server's logger factory.
package com.lanteza.wms.logging;

import java.util.logging.Logger;

public class WMSLoggerFactory
{
	public static WMSLogger getLogger(Class<?> c)
	{
		return new WMSLogger(Logger.getLogger(c == null ? "" : c.getName()));
	}
}
