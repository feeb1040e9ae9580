// Stand-in for the media server's read-ahead wrapper: reads the wrapped reader ahead in blocks of readAheadSize,
// the next block when fewer than readAheadTrigger bytes are left unread; no thread.
package com.lanteza.io;

import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class ScheduledRandomAccessReaderWrapper implements IRandomAccessReader
{
	protected IMediaStream stream;
	protected IRandomAccessReader reader;
	protected int readAheadSize;
	protected int readAheadTrigger;
	protected byte[] buffer;
	protected long bufferPos = 0; // file position of buffer[0]
	protected int bufferLen = 0;
	protected long pos = 0; // the position the caller has reached

	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int readAheadSize, int readAheadTrigger)
	{
		this.stream = stream;
		this.reader = reader;
		this.readAheadSize = readAheadSize;
		this.readAheadTrigger = readAheadTrigger;
		this.buffer = new byte[readAheadSize + readAheadTrigger];
	}

	public void init(String basePath, String mediaName, String mediaExtension)
	{
		reader.init(basePath, mediaName, mediaExtension);
	}

	public void open() throws IOException
	{
		if (!reader.isOpen())
			reader.open();
		seek(reader.getFilePointer());
	}

	public void close() throws IOException
	{
		bufferLen = 0;
		reader.close();
	}

	public boolean isOpen()
	{
		return reader.isOpen();
	}

	public boolean exists()
	{
		return reader.exists();
	}

	public long length()
	{
		return reader.length();
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long pos) throws IOException
	{
		reader.seek(pos);
		this.pos = bufferPos = pos;
		bufferLen = 0;
	}

	// keeps the unread bytes and reads the next block after them
	protected void readAhead() throws IOException
	{
		int unread = (int)(bufferPos + bufferLen - pos);
		System.arraycopy(buffer, bufferLen - unread, buffer, 0, unread);
		bufferPos = pos;
		bufferLen = unread;
		int count = reader.read(buffer, unread, readAheadSize);
		if (count > 0)
			bufferLen += count;
	}

	public int read(byte[] buf, int off, int len) throws IOException
	{
		int count = 0;
		while (count < len)
		{
			if (bufferPos + bufferLen - pos < readAheadTrigger)
				readAhead();
			int available = Math.min((int)(bufferPos + bufferLen - pos), len - count);
			if (available <= 0)
				break;
			System.arraycopy(buffer, (int)(pos - bufferPos), buf, off + count, available);
			pos += available;
			count += available;
		}
		return (count == 0 && len > 0) ? -1 : count;
	}

	public String getPath()
	{
		return reader.getPath();
	}
}
