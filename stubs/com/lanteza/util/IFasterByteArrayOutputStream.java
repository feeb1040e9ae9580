// Stand-in for the media server's output stream that knows the protocol it carries (0: RTMP chunks, 4: server-to-server session).
package com.lanteza.util;

import com.lanteza.wms.protocol.wowz.WOWZSession;

import java.io.OutputStream;

public interface IFasterByteArrayOutputStream
{
	int getProtocol();

	WOWZSession getWOWZSession();

	static int getProtocol(OutputStream out)
	{
		return (out instanceof IFasterByteArrayOutputStream) ? ((IFasterByteArrayOutputStream)out).getProtocol() : 0;
	}

	static WOWZSession getWOWZSession(OutputStream out)
	{
		return (out instanceof IFasterByteArrayOutputStream) ? ((IFasterByteArrayOutputStream)out).getWOWZSession() : null;
	}
}
