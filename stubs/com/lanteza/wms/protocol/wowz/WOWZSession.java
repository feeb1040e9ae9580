// Stand-in for the media server's server-to-server session: a plain framing of its own
// (start marker, the header's fields, the payload, end marker), not the server's protocol.
package com.lanteza.wms.protocol.wowz;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class WOWZSession
{
	public static final int START = 0xA5;
	public static final int STOP = 0x5A;

	public int sendStart(OutputStream out) throws IOException
	{
		out.write(START);
		return 1;
	}

	public int writeHeader(OutputStream out, WOWZHeader header) throws IOException
	{
		DataOutputStream data = new DataOutputStream(out);
		data.writeByte(header.flags);
		data.writeInt(header.cid);
		data.writeLong(header.timecode);
		data.writeInt(header.size);
		data.writeByte(header.type);
		data.writeInt(header.src);
		return data.size();
	}

	public int sendStop(OutputStream out) throws IOException
	{
		out.write(STOP);
		return 1;
	}
}
