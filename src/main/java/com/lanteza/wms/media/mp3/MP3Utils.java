/*
 * Reads 32-bit MPEG audio frame headers, taken big-endian from a byte array by readInt. The
 * version and layer fields pick the bitrate table row, the sample-rate shift and the samples per
 * frame, and frameLength combines them. decodeFirstChunkMP3 uses readInt, isValidHeader and
 * frameLength to find a frame start anywhere in a block. The other methods expect a header that
 * isValidHeader accepted, because a reserved layer, bitrate index or sample-rate index would run
 * past the tables.
 */
package com.lanteza.wms.media.mp3;

// MPEG audio frame headers: the tables and the frame length, shared with the decoder's Header
public class MP3Utils
{
	// kbit/s by [MPEG 1, or 2 and 2.5][layer - 1][bitrate index]
	private static final int[][][] BITRATES = {
		{
			{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
			{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
		},
		{
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
		}};
	/**
	 * MPEG 1 rates by the two sample-rate bits; index 3 is reserved and has no entry.
	 */
	private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

	// 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5, 1: reserved
	public static int version(int header)
	{
		return (header >> 19) & 3;
	}

	public static int layer(int header)
	{
		// The two layer bits count down: 3 gives layer 1, 1 gives layer 3, and 0 gives 4, which
		// isValidHeader rejects.
		return 4 - ((header >> 17) & 3);
	}

	// sync bits set, and no reserved version, layer, bitrate index or sample rate; free format (bitrate index 0) gives no frame length
	public static boolean isValidHeader(int header)
	{
		int bitrateIndex = (header >> 12) & 15;
		// 0xFFE00000 keeps the 11 sync bits, so all of them must be set.
		return (header & 0xFFE00000) == 0xFFE00000 && version(header) != 1 && layer(header) != 4
			&& bitrateIndex != 0 && bitrateIndex != 15 && ((header >> 10) & 3) != 3;
	}

	// bits per second
	public static int bitrate(int header)
	{
		// MPEG 1 uses block 0, and MPEG 2 and 2.5 share block 1. Example: MPEG 1, layer 3, index 9
		// gives 128 * 1000 = 128000.
		return BITRATES[version(header) == 3 ? 0 : 1][layer(header) - 1][(header >> 12) & 15] * 1000;
	}

	public static int sampleRate(int header)
	{
		// Shifts the MPEG 1 rate right by 1 for MPEG 2 and by 2 for MPEG 2.5, so index 0 gives
		// 44100, 22050 or 11025.
		return SAMPLE_RATES[(header >> 10) & 3] >> (version(header) == 3 ? 0 : (version(header) == 2 ? 1 : 2));
	}

	public static int samplesPerFrame(int header)
	{
		if (layer(header) == 1)
			return 384;
		// Layer 2, and layer 3 in MPEG 1, use 1152 samples; layer 3 in MPEG 2 and 2.5 uses 576.
		return (layer(header) == 3 && version(header) != 3) ? 576 : 1152;
	}

	// the whole frame in bytes, its header included
	public static int frameLength(int header)
	{
		int padding = (header >> 9) & 1;
		if (layer(header) == 1)
			return (12 * bitrate(header) / sampleRate(header) + padding) * 4;
		// Int division runs left to right: MPEG 1 layer 3 at 128000 bit/s and 44100 Hz gives 1152
		// / 8 = 144, then 144 * 128000 / 44100 = 417, or 418 with padding.
		return samplesPerFrame(header) / 8 * bitrate(header) / sampleRate(header) + padding;
	}

	public static int readInt(byte[] data, int offset)
	{
		// Needs offset + 3 inside data, or it throws ArrayIndexOutOfBoundsException.
		return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
	}

	// index in data of the first valid frame header that a header at its frame length, or where the block ends first, the stream's bitrate confirms; -1 when none
	public static int decodeFirstChunkMP3(byte[] data, int offset, int len, int bitrate)
	{
		int end = offset + len;
		// Steps one byte at a time so a header at any offset is found; a block shorter than 4
		// bytes gives -1.
		for (int i = offset; i + 4 <= end; i++)
		{
			int header = readInt(data, i);
			if (!isValidHeader(header))
				continue;
			int next = i + frameLength(header);
			// bitrate is compared in bits per second, as bitrate() returns it, so 128 kbit/s must
			// be passed as 128000.
			if ((next + 4 <= end) ? isValidHeader(readInt(data, next)) : bitrate(header) == bitrate)
				return i;
		}
		return -1;
	}
}
