// Stand-in for the media server's stream: its client, its id and the streams of its virtual host.
package com.lanteza.wms.stream;

import com.lanteza.wms.client.IClient;

public class MediaStream implements IMediaStream
{
	protected IClient client;
	protected int src;
	protected MediaStreamMap streams = new MediaStreamMap();

	public MediaStream(IClient client, int src)
	{
		this.client = client;
		this.src = src;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getSrc()
	{
		return src;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}
}
