// Stand-in for the media server's write control: write up to maxTC (0: one packet a call) in RTMP chunks of chunkSize.
package com.lanteza.wms.stream.file;

public class PlaylistWriteControl
{
	protected long maxTC;
	protected int chunkSize;

	public PlaylistWriteControl(long maxTC, int chunkSize)
	{
		this.maxTC = maxTC;
		this.chunkSize = chunkSize;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}
}
