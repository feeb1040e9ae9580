/*
 * Pairs a file byte offset with a sample count in a mutable value. The tests read the offset from
 * a seek result and hand a position back to the reader to replay from it.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

public class MP3StreamPosition implements IMediaReaderStreamPosition
{
	protected long filePos = 0;
	protected long sample = 0;

	public MP3StreamPosition()
	{
	}

	public MP3StreamPosition(long filePos, long sample)
	{
		this.filePos = filePos;
		this.sample = sample;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public long getSample()
	{
		return sample;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}
}
