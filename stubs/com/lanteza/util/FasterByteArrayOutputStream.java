// Stand-in for the media server's output stream: collects the bytes written for one protocol and session.
package com.lanteza.util;

import com.lanteza.wms.protocol.wowz.WOWZSession;

import java.io.ByteArrayOutputStream;

public class FasterByteArrayOutputStream extends ByteArrayOutputStream implements IFasterByteArrayOutputStream
{
	protected int protocol;
	protected WOWZSession wowzSession;

	public FasterByteArrayOutputStream(int protocol, WOWZSession wowzSession)
	{
		this.protocol = protocol;
		this.wowzSession = wowzSession;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public WOWZSession getWOWZSession()
	{
		return wowzSession;
	}
}
