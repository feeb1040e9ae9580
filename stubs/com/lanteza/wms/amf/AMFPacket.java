// Stand-in for the media server's packet: type, stream id and size bytes of data.
package com.lanteza.wms.amf;

public class AMFPacket
{
	protected int type;
	protected int src;
	protected byte[] data;
	protected long absTimecode = 0;

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.data = new byte[size];
	}

	public byte[] getData()
	{
		return data;
	}

	public void addDataEx(byte[] src, int srcOffset, int dstOffset, int len)
	{
		System.arraycopy(src, srcOffset, data, dstOffset, len);
	}

	public int getSize()
	{
		return data.length;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}
}
