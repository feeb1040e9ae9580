// Stand-in for the media server's playlist cursor: the state of one playback.
package com.lanteza.wms.stream.file;

public class PlaylistCursor
{
	protected PlaylistWriteControl writeControl;
	protected long lastAudioTC = 0;
	protected long audioPacketCount = 0;
	protected long lastTC = 0;
	protected boolean breakLoop = false;
	protected boolean sendAbsAudioTC = false;
	protected long startTCOffset = 0;

	public PlaylistCursor(PlaylistWriteControl writeControl)
	{
		this.writeControl = writeControl;
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
	}

	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public boolean isBreakLoop()
	{
		return breakLoop;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}
}
