// Stand-in for the media server's AMF value type: each value writes itself as AMF0.
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class AMFData
{
	public abstract void serialize(DataOutputStream out) throws IOException;

	protected static void writeUTF8(DataOutputStream out, String value) throws IOException
	{
		byte[] bytes = value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		out.writeShort(bytes.length);
		out.write(bytes);
	}
}
