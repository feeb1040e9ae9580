// Stand-in for the media server's server-to-server packet header.
package com.lanteza.wms.protocol.wowz;

public class WOWZHeader
{
	public static final int FLAG_ABSOLUTE_TIMECODE = 0x01;
	public static final int FLAG_EXTENDED_TIMECODE = 0x02;

	public int cid = 0;
	public long timecode = 0;
	public boolean isTimecodeAbs = false;
	public int size = 0;
	public int type = 0;
	public int src = 0;
	public int flags = 0;

	public void updateFlags()
	{
		flags = (isTimecodeAbs ? FLAG_ABSOLUTE_TIMECODE : 0) | (timecode >= 0xFFFFFF ? FLAG_EXTENDED_TIMECODE : 0);
	}
}
