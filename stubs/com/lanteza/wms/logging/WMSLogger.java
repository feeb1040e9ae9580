// Stand-in for the media server's logger: hands on to java.util.logging.
package com.lanteza.wms.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WMSLogger
{
	protected Logger logger;

	public WMSLogger(Logger logger)
	{
		this.logger = logger;
	}

	public boolean isDebugEnabled()
	{
		return logger.isLoggable(Level.FINE);
	}

	public void debug(String message)
	{
		logger.fine(message);
	}

	public void debug(String message, Throwable ex)
	{
		logger.log(Level.FINE, message, ex);
	}

	public void info(String message)
	{
		logger.info(message);
	}

	public void error(String message)
	{
		logger.severe(message);
	}

	public void error(String message, Throwable ex)
	{
		logger.log(Level.SEVERE, message, ex);
	}
}
