// Stand-in for the media server's virtual host: its ID3 tag map, frame id to a map holding the name to publish that tag under.
package com.lanteza.wms.vhost;

import java.util.HashMap;
import java.util.Map;

public class VHost
{
	protected Map mp3TagMap = new HashMap();

	public Map getMp3TagMap()
	{
		return mp3TagMap;
	}
}
