// Stand-in for the media server's stream.
package com.lanteza.wms.stream;

import com.lanteza.wms.client.IClient;

public interface IMediaStream
{
	IClient getClient();

	// the stream id
	int getSrc();

	MediaStreamMap getStreams();
}
