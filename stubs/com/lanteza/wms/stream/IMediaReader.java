// Stand-in for the media server's media reader interface: what the server calls on a reader.
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	void setProperties(WMSProperties properties);

	void setMediaReaderItem(MediaReaderItem mediaReaderItem);

	void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String basePath, String mediaName);

	void open(String basePath, String mediaName);

	void close();

	List getMetadata();

	PlaylistSeekResult seek(long tc, int seekType);

	IMediaReaderStreamPosition getStreamPosition();

	void setStreamPosition(IMediaReaderStreamPosition position);

	int writePackets(IMediaStream stream, OutputStream out, AMFObj amfObj, AMFObj previousAMFObj, AMFObj nextAMFObj,
			PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] totals, FastPlaySettings params, boolean isFirstWritten);

	int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl control,
			PlaylistReaderWriteResults results, long[] totals, FastPlaySettings params);

	long getDuration();

	long getLength();
}
