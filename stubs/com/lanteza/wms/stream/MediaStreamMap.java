// Stand-in for the media server's map of an application's streams: here only its virtual host.
package com.lanteza.wms.stream;

import com.lanteza.wms.vhost.VHost;

public class MediaStreamMap
{
	protected VHost vhost = new VHost();

	public VHost getVHost()
	{
		return vhost;
	}
}
