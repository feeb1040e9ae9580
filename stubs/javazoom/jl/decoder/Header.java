// Stand-in for the patched MP3 decoder library's frame header: one MPEG audio frame header, read with MP3Utils' tables.
package javazoom.jl.decoder;

import com.lanteza.wms.media.mp3.MP3Utils;

import java.nio.charset.StandardCharsets;

public class Header
{
	public static final int STEREO = 0;
	public static final int JOINT_STEREO = 1;
	public static final int DUAL_CHANNEL = 2;
	public static final int SINGLE_CHANNEL = 3;

	protected int header;
	protected int vbrFrames = -1; // the frame count of a Xing, Info or VBRI tag

	// frame: the frame's bytes after its header
	Header(int header, byte[] frame, int framesize)
	{
		this.header = header;
		if (layer() != 3)
			return;
		int sideInfo = (MP3Utils.version(header) == 3) ? (mode() == SINGLE_CHANNEL ? 17 : 32) : (mode() == SINGLE_CHANNEL ? 9 : 17);
		int xing = sideInfo + (((header >> 16) & 1) == 0 ? 2 : 0); // after the CRC, when there is one
		if ((isTag(frame, xing, framesize, "Xing") || isTag(frame, xing, framesize, "Info")) && xing + 12 <= framesize && (frame[xing + 7] & 1) != 0)
			vbrFrames = MP3Utils.readInt(frame, xing + 8);
		else if (isTag(frame, 32, framesize, "VBRI") && 32 + 18 <= framesize)
			vbrFrames = MP3Utils.readInt(frame, 32 + 14);
	}

	static boolean isTag(byte[] data, int offset, int len, String tag)
	{
		return offset + tag.length() <= len && new String(data, offset, tag.length(), StandardCharsets.ISO_8859_1).equals(tag);
	}

	public int frequency()
	{
		return MP3Utils.sampleRate(header);
	}

	public int bitrate()
	{
		return MP3Utils.bitrate(header);
	}

	public int samples_per_frame()
	{
		return MP3Utils.samplesPerFrame(header);
	}

	public int layer()
	{
		return MP3Utils.layer(header);
	}

	public int mode()
	{
		return (header >> 6) & 3;
	}

	public boolean vbr()
	{
		return vbrFrames >= 0;
	}

	public int max_number_of_frames(int streamSize)
	{
		return vbr() ? vbrFrames : streamSize / MP3Utils.frameLength(header);
	}

	public void getSyncHeader(byte[] syncHeader)
	{
		for (int i = 0; i < 4; i++)
			syncHeader[i] = (byte)(header >> (24 - 8 * i));
	}
}
