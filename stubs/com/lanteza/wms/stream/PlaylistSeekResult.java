// Stand-in for the media server's seek result: where a reader resumes.
package com.lanteza.wms.stream;

public class PlaylistSeekResult
{
	protected long seekTC;
	protected IMediaReaderStreamPosition position = null;
	protected IMediaReaderStreamPosition videoStreamPos = null;
	protected long tc = 0;
	protected int type = 0;

	public PlaylistSeekResult(long seekTC)
	{
		this.seekTC = seekTC;
	}

	public void setResults(IMediaReaderStreamPosition position, long tc, int type, long videoTC)
	{
		this.position = position;
		this.tc = tc;
		this.type = type;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}

	public IMediaReaderStreamPosition getPosition()
	{
		return position;
	}

	public long getTC()
	{
		return tc;
	}
}
