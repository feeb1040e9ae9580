// Stand-in for the media server's AMF value list: serialize() gives the values one after another in AMF0.
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public class AMFDataList
{
	protected List<AMFData> items = new ArrayList<AMFData>();

	public void add(AMFData item)
	{
		items.add(item);
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			DataOutputStream out = new DataOutputStream(bytes);
			for (AMFData item : items)
				item.serialize(out);
		}
		catch (IOException ex)
		{
			throw new UncheckedIOException(ex);
		}
		return bytes.toByteArray();
	}
}
