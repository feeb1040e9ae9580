// Stand-in for the media server's application instance: logs each notification.
package com.lanteza.wms.application;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;

public class ApplicationInstance implements IApplicationInstance
{
	protected void log(String event, IMediaReader mediaReader)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).info(event + ": " + mediaReader.getClass().getSimpleName());
	}

	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
	{
		log("media reader init", mediaReader);
	}

	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
	{
		log("media reader open", mediaReader);
	}

	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
	{
		log("media reader metadata", mediaReader);
	}

	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
	{
		log("media reader close", mediaReader);
	}
}
