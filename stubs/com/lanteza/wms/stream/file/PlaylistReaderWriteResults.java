// Stand-in for the media server's results of one write call.
package com.lanteza.wms.stream.file;

public class PlaylistReaderWriteResults
{
	protected boolean hitEnd = false;
	protected long lastTC = 0;
	protected int audioPackets = 0;
	protected int totalSize = 0;

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}
}
