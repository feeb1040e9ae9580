/*
 * Drives MediaReaderMP3 through init, open, seek and writePackets against two fixture files. It
 * checks stream info, both metadata blocks, seek positions, and the bytes written as RTMP chunks,
 * as session records and as a packet list. Expected bytes come from the files themselves: frames()
 * takes everything between the ID3v2 and ID3v1 tags, and each write path must give those bytes
 * back with one header byte ahead of each frame. The instance fields are the playback state that
 * every write call advances, so the order of calls within a test matters.
 */
package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.*;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MediaReaderMP3Test
{
	/**
	 * Resolved against the working directory, so the tests must run from the project root.
	 */
	static final String DIR = new File("src/test/resources").getAbsolutePath();
	/**
	 * The parsers below split payloads every CHUNK bytes, so this must match the value given to
	 * PlaylistWriteControl.
	 */
	static final int CHUNK = 128;

	/**
	 * JUnit builds a new test object for each test, so this state starts fresh in every test but
	 * is shared by all readers used within one test.
	 */
	PlaylistWriteControl control = new PlaylistWriteControl(0, CHUNK);
	PlaylistCursor cursor = new PlaylistCursor(control);
	PlaylistReaderWriteResults results = new PlaylistReaderWriteResults();
	/**
	 * Only totals[0] is checked: it must equal the payload bytes written, header bytes included.
	 */
	long[] totals = new long[2];

	/**
	 * Calls init without open, which lets durationWithoutOpen compare the two.
	 */
	static MediaReaderMP3 init(String dir, String name, Client client)
	{
		MediaReaderMP3 reader = new MediaReaderMP3();
		reader.setProperties(new WMSProperties());
		reader.setMediaReaderItem(new MediaReaderItem("mp3"));
		// Stream id 7 is what the session and RTMP tests later expect in each message header, and
		// name serves as both stream name and file name.
		reader.init(new ApplicationInstance(), new MediaStream(client, 7), name, dir, name);
		return reader;
	}

	static MediaReaderMP3 open(String name, Client client)
	{
		MediaReaderMP3 reader = init(DIR, name, client);
		reader.open(DIR, name);
		return reader;
	}

	static byte[] file(String name) throws Exception
	{
		return Files.readAllBytes(new File(DIR, name).toPath());
	}

	// the file's frames: what lies between its ID3v2 tag, if any, and its ID3v1 tag
	static byte[] frames(String name) throws Exception
	{
		byte[] bytes = file(name);
		// The ID3v2 size is four 7-bit bytes after a 10-byte header: bytes 6..9 of 0, 0, 2, 1 give
		// (2 << 7) | 1 = 257, so the frames start at 267. A first byte other than 'I' means no
		// tag.
		int from = bytes[0] != 'I' ? 0 : 10 + ((bytes[6] << 21) | (bytes[7] << 14) | (bytes[8] << 7) | bytes[9]);
		// The last 128 bytes are always dropped as the ID3v1 tag, so every fixture must end with
		// one.
		return Arrays.copyOfRange(bytes, from, bytes.length - 128);
	}

	static String text(byte[] bytes)
	{
		// ISO-8859-1 maps each byte to one char, so binary tag data can be searched with contains.
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	static byte[] block(MediaReaderMP3 reader, int index)
	{
		// duplicate() gets its own position, so reading here leaves the reader's buffer untouched.
		// The tests expect the tags at index 0 and the stream info at index 1.
		ByteBuffer buffer = ((ByteBuffer)reader.getMetadata().get(index)).duplicate();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return bytes;
	}

	List<AMFPacket> packets(MediaReaderMP3 reader, int count)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		// count caps the writePackets calls, not the packets. No call is made once results reports
		// the end, and that state lasts for the rest of the test unless results is replaced.
		for (int i = 0; i < count && !results.isHitEnd(); i++)
			reader.writePackets(packets, cursor, control, results, totals, null);
		return packets;
	}

	byte[] writeAll(MediaReaderMP3 reader, OutputStream out, AMFObj amfObj) throws Exception
	{
		// Each call must write something unless it reached the end, so a stalled writer fails here
		// instead of looping forever.
		while (!results.isHitEnd())
			assertTrue(reader.writePackets(reader.stream, out, amfObj, null, null, cursor, control, results, totals, null, false) > 0 || results.isHitEnd());
		// Both output classes used extend ByteArrayOutputStream, so the cast holds for either.
		return ((ByteArrayOutputStream)out).toByteArray();
	}

	// each payload is the packet header byte and one whole frame
	static byte[] concatFrames(List<byte[]> payloads, int packetHeader)
	{
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (byte[] payload : payloads)
		{
			// Every payload must start with the same header byte, which is checked and then left
			// out of the joined frames.
			assertEquals(packetHeader, payload[0] & 0xFF);
			frames.write(payload, 1, payload.length - 1);
		}
		return frames.toByteArray();
	}

	/**
	 * cbr.mp3 must last about 1045 ms, within 30 ms, and be stereo at 44100 Hz; vbr.mp3 must be
	 * mono at 22050 Hz.
	 */
	@Test
	public void openReadsStreamInfo() throws Exception
	{
		MediaReaderMP3 reader = open("cbr.mp3", new Client());
		assertEquals(1045, reader.getDuration(), 30);
		assertEquals(44100, reader.frequency);
		assertEquals(2, reader.channels);
		MediaReaderMP3 mono = open("vbr.mp3", new Client());
		assertEquals(22050, mono.frequency);
		assertEquals(1, mono.channels);

		// The expected block 1 has a fixed byte layout: fixed marker bytes around three 8-byte
		// doubles, which are the duration in seconds, 44100, and a value derived from the frame
		// bytes and the duration.
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		DataOutputStream amf = new DataOutputStream(expected);
		amf.write(new byte[] {2, 0, 0, 3, 0, 0, 0});
		amf.writeDouble(reader.getDuration() / 1000.0);
		amf.write(new byte[] {0, 0, 2, 0, 0, 0, 0, 0});
		amf.writeDouble(44100);
		amf.write(new byte[] {0, 0, 0});
		// Frame bytes times 1000 over the duration in ms gives bytes per second, which is then
		// divided by 1024. The reader must reach the same double to the last bit.
		amf.writeDouble((frames("cbr.mp3").length * 1000L) / (reader.getDuration() * 1024));
		amf.write(new byte[] {0, 0, 9});
		assertArrayEquals(expected.toByteArray(), block(reader, 1));
	}

	/**
	 * Block 0 must hold the ID3v2 frames as raw bytes: the title, album and picture frames from
	 * cbr.mp3, and a text frame from vbr.mp3.
	 */
	@Test
	public void id3TagsGoToTheTagBlock() throws Exception
	{
		String tags = text(block(open("cbr.mp3", new Client()), 0));
		assertTrue(tags.contains("\0\4TIT2\2\0\11Test Tone"));
		assertTrue(tags.contains("\0\4TALB\2\0\10Fixtures"));
		assertTrue(tags.contains("APIC"));
		assertTrue(text(block(open("vbr.mp3", new Client()), 0)).contains("\0\0\2\0\10Low Tone"));
	}

	/**
	 * The duration must already be known after init and equal the one after open. Both readers get
	 * a null client.
	 */
	@Test
	public void durationWithoutOpen()
	{
		assertEquals(open("cbr.mp3", null).getDuration(), init(DIR, "cbr.mp3", null).getDuration());
	}

	@Test
	public void seekSetsThePosition() throws Exception
	{
		MediaReaderMP3 reader = open("cbr.mp3", new Client());
		byte[] bytes = file("cbr.mp3");
		// The frames end where the ID3v1 tag starts, so subtracting their length from there gives
		// the first frame's offset.
		int audioStart = bytes.length - 128 - frames("cbr.mp3").length;

		MP3StreamPosition start = (MP3StreamPosition)reader.seek(0, 0).getPosition();
		assertEquals(audioStart, start.getFilePos());
		// A time past the end lands on the start of the ID3v1 tag, the byte after the last frame.
		MP3StreamPosition end = (MP3StreamPosition)reader.seek(99999, 0).getPosition();
		assertEquals(bytes.length - 128, end.getFilePos());

		PlaylistSeekResult result = reader.seek(500, 0);
		long pos = ((MP3StreamPosition)result.getPosition()).getFilePos();
		// Seeking lands on a frame boundary, so the time reached may be up to 30 ms from 500, and
		// the offset must hold a valid header.
		assertEquals(500, result.getTC(), 30);
		assertTrue(MP3Utils.isValidHeader(MP3Utils.readInt(bytes, (int)pos)));
		reader.setStreamPosition(result.getPosition());
		AMFPacket packet = packets(reader, 1).get(0);
		// The first packet after setStreamPosition must carry the seek's timecode.
		assertEquals(result.getTC(), results.getLastTC());
		// Packet data is one header byte and then the frame, so data from index 1 on must match
		// getSize() - 1 file bytes from the seek offset.
		assertArrayEquals(Arrays.copyOfRange(bytes, (int)pos, (int)pos + packet.getSize() - 1), Arrays.copyOfRange(packet.getData(), 1, packet.getSize()));
	}

	@Test
	public void restoredStreamPositionGivesTheSameFrames()
	{
		MediaReaderMP3 reader = open("cbr.mp3", new Client());
		packets(reader, 3);
		// Taken after three write calls; restoring it must make the next packet repeat byte for
		// byte.
		MP3StreamPosition position = (MP3StreamPosition)reader.getStreamPosition();
		byte[] next = packets(reader, 1).get(0).getData();
		reader.setStreamPosition(position);
		assertArrayEquals(next, packets(reader, 1).get(0).getData());
	}

	@Test
	public void writesEveryFrameAsRtmpChunks() throws Exception
	{
		// Parses the RTMP chunk stream on id 4. The first message has a 12-byte type 0 header
		// (0x04), later ones an 8-byte type 1 header (0x44), and every further chunk of a message
		// opens with the one-byte 0xC4.
		byte[] out = writeAll(open("cbr.mp3", new Client()), new ByteArrayOutputStream(), new AMFObj(4));
		List<byte[]> payloads = new ArrayList<byte[]>();
		for (int p = 0; p < out.length;)
		{
			// In both header types, bytes 4..6 are the message length, big-endian.
			int size = ((out[p + 4] & 0xFF) << 16) | ((out[p + 5] & 0xFF) << 8) | (out[p + 6] & 0xFF);
			assertEquals(payloads.isEmpty() ? 0x04 : 0x44, out[p] & 0xFF);
			p += payloads.isEmpty() ? 12 : 8;
			ByteArrayOutputStream payload = new ByteArrayOutputStream();
			while (payload.size() < size)
			{
				if (payload.size() > 0)
					assertEquals(0xC4, out[p++] & 0xFF);
				// A 418-byte payload arrives as chunks of 128, 128, 128 and 34, with 0xC4 before
				// each of the last three.
				int len = Math.min(CHUNK, size - payload.size());
				payload.write(out, p, len);
				p += len;
			}
			payloads.add(payload.toByteArray());
		}
		// The joined payloads must rebuild every frame between the tags, so no frame may be
		// dropped, doubled or cut.
		assertArrayEquals(frames("cbr.mp3"), concatFrames(payloads, 0x2F));
	}

	@Test
	public void writesEveryFrameThroughTheSession() throws Exception
	{
		// The output stream reports protocol 4, and each record must match the reads below field
		// for field: a start byte, a flag, an int, an 8-byte field, the payload length, type,
		// stream id, the payload and a stop byte.
		byte[] out = writeAll(open("cbr.mp3", new Client()), new FasterByteArrayOutputStream(4, new WOWZSession()), new AMFObj(4));
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(out));
		List<byte[]> payloads = new ArrayList<byte[]>();
		while (in.available() > 0)
		{
			assertEquals(WOWZSession.START, in.readUnsignedByte());
			assertEquals(payloads.isEmpty() ? 1 : 0, in.readUnsignedByte()); // absolute timecode on the first packet
			assertEquals(4, in.readInt());
			// Read past without being checked.
			in.readLong();
			byte[] payload = new byte[in.readInt()];
			// Type 8 and stream id 7, the values the RTMP header also carries.
			assertEquals(8, in.readUnsignedByte());
			assertEquals(7, in.readInt());
			in.readFully(payload);
			assertEquals(WOWZSession.STOP, in.readUnsignedByte());
			payloads.add(payload);
		}
		assertArrayEquals(frames("cbr.mp3"), concatFrames(payloads, 0x2F));
	}

	@Test
	public void writesEveryFrameAsPackets() throws Exception
	{
		List<byte[]> payloads = new ArrayList<byte[]>();
		// 1000 calls are more than vbr.mp3 needs, so the end must be reached within them.
		for (AMFPacket packet : packets(open("vbr.mp3", new Client()), 1000))
			payloads.add(packet.getData());
		assertTrue(results.isHitEnd());
		assertArrayEquals(frames("vbr.mp3"), concatFrames(payloads, 0x2E));
		// totals[0] counts every packet's bytes, its header byte included.
		assertEquals(totals[0], frames("vbr.mp3").length + payloads.size());
	}

	/**
	 * Each step builds on the cursor and chunk stream state left by the one before, so the steps
	 * must stay in this order.
	 */
	@Test
	public void rtmpChunkHeaders() throws Exception
	{
		MediaReaderMP3 reader = open("cbr.mp3", new Client());
		AMFObj amfObj = new AMFObj(70);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// a new chunk stream: the full header with the stream id; from id 64 the two-byte header
		reader.writePackets(reader.stream, out, amfObj, null, null, cursor, control, results, totals, null, false);
		byte[] bytes = out.toByteArray();
		// The 2-byte basic header holds the type bits, then id - 64 in the second byte: 70 gives
		// 0x00, 6.
		assertArrayEquals(new byte[] {0x00, 6}, Arrays.copyOfRange(bytes, 0, 2));
		// After 3 timestamp and 3 length bytes, byte 8 is type 8 and bytes 9..12 are stream id 7,
		// low byte first.
		assertArrayEquals(new byte[] {8, 7, 0, 0, 0}, Arrays.copyOfRange(bytes, 8, 13));
		// The second chunk starts after the 13-byte header and 128 data bytes, with type 3 (0xC0)
		// and the same id byte.
		assertArrayEquals(new byte[] {(byte)0xC0, 6}, Arrays.copyOfRange(bytes, 13 + CHUNK, 15 + CHUNK));
		// the next packet: the header without the stream id
		out.reset();
		reader.writePackets(reader.stream, out, amfObj, null, null, cursor, control, results, totals, null, false);
		assertArrayEquals(new byte[] {0x40, 6}, Arrays.copyOfRange(out.toByteArray(), 0, 2));
		// an absolute timecode: the full header again
		out.reset();
		cursor.setSendAbsAudioTC(true);
		reader.writePackets(reader.stream, out, amfObj, null, null, cursor, control, results, totals, null, false);
		assertArrayEquals(new byte[] {0x00, 6}, Arrays.copyOfRange(out.toByteArray(), 0, 2));
		assertEquals(7, out.toByteArray()[9]);
		// a timecode from 0xFFFFFF: the extended timestamp after each chunk header
		out.reset();
		amfObj = new AMFObj(5);
		amfObj.setNew(false);
		// A chunk stream that is not new and already has src 7 gets the type 1 header, 0x45 for id
		// 5.
		amfObj.setSrc(7);
		// With the last audio timecode at -0x1000000, the delta to the next frame is its timecode
		// plus 0x1000000, too large for the 3-byte field, so 0xFFFFFF is written there instead.
		cursor.setLastAudioTC(-0x1000000);
		reader.writePackets(reader.stream, out, amfObj, null, null, cursor, control, results, totals, null, false);
		bytes = out.toByteArray();
		assertArrayEquals(new byte[] {0x45, -1, -1, -1}, Arrays.copyOfRange(bytes, 0, 4));
		// currentSample has already moved one frame past the frame just written, so subtracting
		// samplesPerFrame gives that frame's sample. The test sits in the reader's package to
		// reach these fields.
		long tc = reader.sample2TC(reader.currentSample - reader.samplesPerFrame) + 0x1000000;
		// The 4-byte extended timestamp follows the 8-byte type 1 header.
		assertEquals(tc, ByteBuffer.wrap(bytes, 8, 4).getInt());
		assertEquals((byte)0xC5, bytes[12 + CHUNK]);
		// Each type 3 continuation chunk repeats the extended timestamp after its one-byte header.
		assertEquals(tc, ByteBuffer.wrap(bytes, 13 + CHUNK, 4).getInt());
	}

	/**
	 * Read as an FLV audio tag byte: 0x2F is MP3 44 kHz stereo, 0x2E MP3 44 kHz mono and 0x2A MP3
	 * 22 kHz mono. So the expected rate bits for the 22050 Hz file depend on whether a client is
	 * given.
	 */
	@Test
	public void packetHeaderByte()
	{
		assertEquals(0x2E, packets(open("vbr.mp3", new Client()), 1).get(0).getData()[0]);
		assertEquals(0x2A, packets(open("vbr.mp3", null), 1).get(0).getData()[0]);
		assertEquals(0x2F, packets(open("cbr.mp3", null), 1).get(0).getData()[0]);
	}

	@Test
	public void decodeFirstChunkFindsAConfirmedFrame() throws Exception
	{
		byte[] bytes = file("cbr.mp3");
		int first = bytes.length - 128 - frames("cbr.mp3").length;
		int second = first + MP3Utils.frameLength(MP3Utils.readInt(bytes, first));
		// Starting 100 bytes into the first frame, the scan must skip that frame's data and land
		// on the second header, confirmed by the third.
		assertEquals(second, MP3Utils.decodeFirstChunkMP3(bytes, first + 100, 2000, 128000));
		// the block ends before the next header: the bitrate confirms it
		assertEquals(second, MP3Utils.decodeFirstChunkMP3(bytes, second, 420, 128000));
		// A 417- or 418-byte frame ends the next header at second + 421 or 422, past the 420-byte
		// block, so only the bitrate can confirm it, and 64000 does not match.
		assertEquals(-1, MP3Utils.decodeFirstChunkMP3(bytes, second, 420, 64000));
		// All-zero bytes never have the sync bits set.
		assertEquals(-1, MP3Utils.decodeFirstChunkMP3(new byte[1000], 0, 1000, 128000));
	}

	@Test
	public void nothingToWriteWithoutAnMP3() throws Exception
	{
		// 4000 zero bytes under an .mp3 name make a file that exists but holds no frame header.
		File notMP3 = File.createTempFile("text", ".mp3");
		Files.write(notMP3.toPath(), new byte[4000]);
		MediaReaderMP3 missing = open("missing.mp3", new Client());
		MediaReaderMP3 text = init(notMP3.getParent(), notMP3.getName(), new Client());
		text.open(notMP3.getParent(), notMP3.getName());
		notMP3.delete();
		for (MediaReaderMP3 reader : new MediaReaderMP3[] {missing, text})
		{
			// Each reader gets fresh results, because packets makes no call once the end has been
			// reported, and each reader must report it itself.
			results = new PlaylistReaderWriteResults();
			assertEquals(0, packets(reader, 1).size());
			assertTrue(results.isHitEnd());
		}
	}

	@Test
	public void rewindAndClose()
	{
		MediaReaderMP3 reader = open("cbr.mp3", new Client());
		byte[] first = packets(reader, 3).get(0).getData();
		// rewind must return to the first frame even after three write calls.
		reader.rewind();
		assertArrayEquals(first, packets(reader, 1).get(0).getData());
		reader.close();
		assertFalse(reader.isOpen());
		// results has not reached its end yet, so this call is made, and a closed reader must
		// report the end itself.
		assertEquals(0, packets(reader, 1).size());
		assertTrue(results.isHitEnd());
	}
}
