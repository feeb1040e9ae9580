// Stand-in for the media server's application instance, as far as a media reader notifies it.
package com.lanteza.wms.application;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;

public interface IApplicationInstance
{
	void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream);

	void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream);

	void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream);

	void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream);
}
