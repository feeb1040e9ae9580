// Stand-in for the media server's AMF object: its entries in the order they were put.
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AMFDataObj extends AMFData
{
	protected List<String> keys = new ArrayList<String>();
	protected List<AMFData> values = new ArrayList<AMFData>();

	public void put(String key, AMFData value)
	{
		keys.add(key);
		values.add(value);
	}

	public AMFData get(String key)
	{
		int index = keys.indexOf(key);
		return index < 0 ? null : values.get(index);
	}

	public int size()
	{
		return keys.size();
	}

	public String getKey(int index)
	{
		return keys.get(index);
	}

	public void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(0x03);
		for (int i = 0; i < keys.size(); i++)
		{
			writeUTF8(out, keys.get(i));
			values.get(i).serialize(out);
		}
		out.write(new byte[] {0x00, 0x00, 0x09});
	}
}
