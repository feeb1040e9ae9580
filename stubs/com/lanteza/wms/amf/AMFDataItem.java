// Stand-in for the media server's AMF number or string.
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;

public class AMFDataItem extends AMFData
{
	protected Object value;

	public AMFDataItem(double value)
	{
		this.value = value;
	}

	public AMFDataItem(String value)
	{
		this.value = value;
	}

	public void serialize(DataOutputStream out) throws IOException
	{
		if (value instanceof Double)
		{
			out.writeByte(0x00);
			out.writeDouble((Double)value);
		}
		else
		{
			out.writeByte(0x02);
			writeUTF8(out, (String)value);
		}
	}

	public String toString()
	{
		return String.valueOf(value);
	}
}
