// Stand-in for the media server's reader factory: an empty class name gives the file-backed reader.
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory
{
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String className, String basePath, String mediaName, String mediaExtension, IMediaStream stream)
	{
		IRandomAccessReader reader;
		try
		{
			reader = (className == null || className.isEmpty()) ? new FileRandomAccessReader() : (IRandomAccessReader)Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException ex)
		{
			throw new IllegalArgumentException(className, ex);
		}
		reader.init(basePath, mediaName, mediaExtension);
		return reader;
	}
}
