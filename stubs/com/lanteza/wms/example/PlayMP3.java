// Plays the media server's part: loads the MP3 media reader, opens a file, seeks and writes its packets.
// Usage: PlayMP3 file.mp3 [seek ms] [rtmp|wowz|packets]
package com.lanteza.wms.example;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediareader.mp3.MP3StreamPosition;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PlayMP3
{
	public static void main(String[] args)
	{
		File file = new File(args[0]).getAbsoluteFile();
		long seekTC = args.length > 1 ? Long.parseLong(args[1]) : 0;
		String output = args.length > 2 ? args[2] : "rtmp";

		IMediaReader reader = new MediaReaderMP3();
		reader.setProperties(new WMSProperties());
		reader.setMediaReaderItem(new MediaReaderItem("mp3"));
		MediaStream stream = new MediaStream(new Client(), 1);
		reader.init(new ApplicationInstance(), stream, file.getName(), file.getParent(), file.getName());
		reader.open(file.getParent(), file.getName());
		System.out.println("duration: " + reader.getDuration() + " ms, length: " + reader.getLength() + " bytes");
		List<ByteBuffer> metadata = reader.getMetadata();
		for (int i = 0; metadata != null && i < metadata.size(); i++)
			System.out.println("metadata block " + i + ": " + metadata.get(i).remaining() + " bytes");

		PlaylistSeekResult seek = reader.seek(seekTC, 0);
		if (seek != null)
		{
			reader.setStreamPosition(seek.getPosition());
			System.out.println("seek to " + seekTC + " ms: landed at " + seek.getTC() + " ms, byte " + ((MP3StreamPosition)seek.getPosition()).getFilePos());
		}

		PlaylistWriteControl control = new PlaylistWriteControl(0, 128);
		PlaylistCursor cursor = new PlaylistCursor(control);
		PlaylistReaderWriteResults results = new PlaylistReaderWriteResults();
		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream(output.equals("wowz") ? 4 : 0, new WOWZSession());
		AMFObj amfObj = new AMFObj(4);
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		long[] totals = new long[2];
		long written;
		do
		{
			written = totals[1];
			if (output.equals("packets"))
				reader.writePackets(packets, cursor, control, results, totals, null);
			else
				reader.writePackets(stream, out, amfObj, null, null, cursor, control, results, totals, null, false);
		}
		while (!results.isHitEnd() && totals[1] > written);
		System.out.println(output + ": " + results.getAudioPackets() + " packets, " + totals[0] + " bytes, last timecode " + results.getLastTC() + " ms");
		reader.close();
	}
}
