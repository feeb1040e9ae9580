// Stand-in for the patched MP3 decoder library's bit stream: reads MPEG audio frames straight from a reader,
// with no buffer of its own, so after readFrame() the reader stands at the next frame.
package javazoom.jl.decoder;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.io.IOException;
import java.io.UncheckedIOException;

public class Bitstream
{
	public int framesize = -1; // the frame's length less its 4 header bytes
	public byte[] frame_bytes = new byte[1732]; // those bytes

	protected IRandomAccessReader reader;
	protected long start; // past an ID3v2 tag
	protected long headerPos = -1;
	protected int tailSize = 0;
	protected byte[] headerBytes = new byte[10];

	public Bitstream(IRandomAccessReader reader) throws IOException
	{
		this.reader = reader;
		start = reader.getFilePointer();
		long length = reader.length();
		if (length >= start + 128)
		{
			reader.seek(length - 128);
			if (Header.isTag(headerBytes, 0, readFully(headerBytes, 3), "TAG"))
				tailSize = 128;
			reader.seek(start);
		}
		if (Header.isTag(headerBytes, 0, readFully(headerBytes, 10), "ID3"))
		{
			int size = ((headerBytes[6] & 0x7F) << 21) | ((headerBytes[7] & 0x7F) << 14) | ((headerBytes[8] & 0x7F) << 7) | (headerBytes[9] & 0x7F);
			start += 10 + size + ((headerBytes[5] & 0x10) != 0 ? 10 : 0); // with a footer when the flag says so
		}
		reader.seek(start);
	}

	protected int readFully(byte[] buf, int len) throws IOException
	{
		int count = 0;
		while (count < len)
		{
			int n = reader.read(buf, count, len - count);
			if (n <= 0)
				break;
			count += n;
		}
		return count;
	}

	// the next frame, past any bytes that are no valid frame header; null at the end of the data
	public Header readFrame() throws IOException
	{
		long pos = reader.getFilePointer();
		if (readFully(headerBytes, 4) < 4)
			return null;
		int header = MP3Utils.readInt(headerBytes, 0);
		while (!MP3Utils.isValidHeader(header))
		{
			if (readFully(headerBytes, 1) < 1)
				return null;
			header = (header << 8) | (headerBytes[0] & 0xFF);
			pos++;
		}
		framesize = MP3Utils.frameLength(header) - 4;
		if (frame_bytes.length < framesize)
			frame_bytes = new byte[framesize];
		if (readFully(frame_bytes, framesize) < framesize)
			return null;
		if (headerPos < 0)
			headerPos = pos;
		return new Header(header, frame_bytes, framesize);
	}

	/**
	 * This stub's closeFrame does nothing, so framesize and frame_bytes keep the last frame's
	 * values until the next readFrame, unlike JLayer's closeFrame, which resets framesize to -1
	 * along with its read position in the frame.
	 */
	public void closeFrame()
	{
	}

	public void close() throws IOException
	{
		reader.close();
	}

	public long header_pos()
	{
		return headerPos < 0 ? start : headerPos;
	}

	public long tail_size()
	{
		return tailSize;
	}

	public void rewind()
	{
		try
		{
			reader.seek(header_pos());
		}
		catch (IOException ex)
		{
			throw new UncheckedIOException(ex);
		}
	}
}
