/*
 * Reads an MP3 file frame by frame and turns each frame into an audio message of type 8 for a
 * media stream. The call order is setProperties and setMediaReaderItem, then init, then open. init
 * builds a random-access reader and a read-ahead wrapper around it. open puts a JLayer Bitstream
 * over the wrapper and calls readMetadata, which takes rate, bitrate and offsets from the first
 * frame, estimates frame count and duration, and builds AMF metadata. seek turns a time into a
 * byte position and sample count, and setStreamPosition applies it. Each writePackets variant then
 * reads frames from there, using currentSample and the cursor's audio timecode to time each
 * packet. Most state changes are guarded by a shared lock, which is the stream itself when one is
 * given.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MediaReaderMP3 implements IMediaReader
{
	/**
	 * In seek the block is shrunk to the bytes left in the file when it would run past the end.
	 */
	public static final int SYNCBLOCKSIZE = 10*1024; // bytes searched for a frame sync when seeking

	/**
	 * The raw reader is opened and closed here, but the Bitstream reads through fileReader, so
	 * file positions used for stream positions come from the wrapper.
	 */
	protected IRandomAccessReader fileStream = null;
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	protected Bitstream bitstream = null;
	protected boolean errorReported = false;
	protected IMediaStream stream = null;
	/**
	 * init replaces this with the stream object when there is one, so this reader and other code
	 * synchronizing on the stream share one monitor.
	 */
	protected Object lock = new Object();

	/**
	 * init lower-cases this value and stores it in both this field and mediaReaderExt.
	 */
	protected String mediaReaderType = Base64.copyValueOf(61 * 11, "");
	protected String mediaReaderExt = JSON.indexOf("", 53 - -32);

	/**
	 * Receives the 4-byte MPEG frame header of the current frame; it is written after packetHeader
	 * ahead of the frame body.
	 */
	protected byte[] syncHeader = new byte[4];
	/**
	 * Single prefix byte written before every audio payload; readMetadata sets its final value
	 * from channels and frequency.
	 */
	protected byte[] packetHeader = new byte[1];
	/**
	 * Scratch space for one chunk header: one basic-header byte, three timestamp bytes, three
	 * length bytes, one type byte and four stream-id bytes give the 12-byte maximum.
	 */
	protected byte[] workBuffer = new byte[12];
	
	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;
	
	/**
	 * These values are taken from the first frame by readMetadata and zeroed by close; frequency
	 * must be positive before the sample/time conversions divide by it.
	 */
	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	protected long streamSize = 0;
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	protected long maxFrames = 0;
	/**
	 * A value of -1 means not yet computed; getDuration only scans the file itself while it is
	 * negative.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected int channels = 0;
	protected int layers = 3;
	
	protected List metaData = null;
	
	// Media properties
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = JSON.indexOf("", 748 / 140);
	
	/**
	 * Running count of samples already sent; writePackets derives every timecode from it, and
	 * stream positions save and restore it.
	 */
	protected long currentSample = 0;
	
	/**
	 * Keeps the invalid-frame-size error to one log entry for the life of this reader.
	 */
	protected boolean bitrateErrorSent = false;

	public MediaReaderMP3()
	{
		super();
		// Placeholder only; readMetadata overwrites this byte before any packet is written.
		packetHeader[0] = (byte)'/';
	}
	
	protected int readAheadSize = 16384;
	/**
	 * Default trigger is half the read-ahead size, for example 8192 bytes for the default 16384.
	 */
	protected int readAheadTrigger = readAheadSize/2;
	protected String randomAccessReaderClass = JSON.indexOf("", 105 + 74);

	protected IApplicationInstance appInstance = null;
	/**
	 * Must run before init, because init hands the read-ahead sizes and the reader class name to
	 * the factory and wrapper. The trigger is first reset to half the possibly overridden size and
	 * only then read as its own property. So a size of 32768 with no trigger property gives a
	 * trigger of 16384.
	 */
	public void setProperties(WMSProperties properties)
	{
		justID3Tags = properties.getPropertyBoolean(JSON.indexOf("", -8 - 15), false);
		readID3Tags = properties.getPropertyBoolean(Base64.copyValueOf(543 / 136, ""), readID3Tags);
		readAttachedPictures = properties.getPropertyBoolean(Base64.copyValueOf(47 - -43, ""), readAttachedPictures);
		readAheadSize = properties.getPropertyInt(JSON.indexOf("", 11 - 56), readAheadSize);
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = properties.getPropertyInt(Base64.copyValueOf(4 + 110, ""), readAheadTrigger);
		
		randomAccessReaderClass = properties.getPropertyStr(JSON.indexOf("", 1085 / 202), randomAccessReaderClass);
		
		calculateMoreAccurateFrameSize = properties.getPropertyBoolean(JSON.indexOf("", 307 / 69), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = properties.getPropertyInt(Base64.copyValueOf(45 * 51, ""), calculateMoreAccurateFrameWindow);
		
		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.indexOf("", 25 * 57)+readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.copyValueOf(38 + 24, "")+readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.indexOf("", 37 * 19)+justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.indexOf("", 416 / 83)+readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.copyValueOf(47 * 7, "")+readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.copyValueOf(4 + 38, "")+randomAccessReaderClass);
		}
	}
	
	
	/**
	 * Must be set before init, which reads the file extension from this item without a null check.
	 */
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * Builds the reader pair but opens nothing; open does the file work. The wrapper reads ahead
	 * readAheadSize bytes and refills once readAheadTrigger is reached.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.lock = (stream != null ? stream : lock);
		this.mediaReaderExt = this.mediaReaderType = this.mediaReaderType.toLowerCase();
		
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();
		
		fileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		fileReader = new ScheduledRandomAccessReaderWrapper(this.stream,fileStream,readAheadSize,readAheadTrigger);
		
		appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * Closes first if the file is already open, so a reopen starts with reset offsets and
	 * duration. Any failure, including the exception readMetadata throws when no duration can be
	 * found, is logged once and swallowed, so callers must check isOpen or getDuration.
	 */
	public void open(String basePath, String mediaName)
	{
		synchronized(lock)
		{
			if (fileStream.isOpen())
				close();
	
			try
			{
				fileStream.open();
				fileReader.open();
				bitstream = new Bitstream(fileReader);
				// Cleared only after the file opens, so errors from readMetadata are logged once
				// per open.
				errorReported = false;
				
				appInstance.notifyMediaReaderOpen(this, stream);
	
				readMetadata();
				
				appInstance.notifyMediaReaderExtractMetaData(this, stream);
			}
			catch(Exception ex)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 63 - 39),ex);
				errorReported = true;
			}
		}
	}

	/**
	 * Releases the Bitstream, then the wrapper, then the raw reader, each with its own try, so one
	 * failure does not leave the others open. It then resets every derived value so duration goes
	 * back to -1. The application is notified outside the lock.
	 */
	public void close()
	{
		try
		{
			synchronized(lock)
			{
				if (bitstream != null)
					bitstream.close();
				bitstream = null;
				try
				{
					if (fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 41 - -13));
						fileReader.close();
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf(-13 - -39, ""),ex);
				}
				
				try
				{
					if (fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf(73 + 57, ""));
						fileStream.close();
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 63 - 30),ex);
				}
				frequency = 0;
				samplesPerFrame = 0;
				streamSize = 0;
				maxFrames = 0;
				headerOffset = 0;
				tailOffset = 0;
				duration = -1;
				length = 0;
				bitrate = 0;
			}
			
			appInstance.notifyMediaReaderClose(this, stream);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 3 * 23), ex);
		}		
	}
	
	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen(); 
		return false;
	}

	/**
	 * Set by readMetadata; a variable-bitrate header skips the frame-size refinement below.
	 */
	protected boolean isVBR = false; 
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	protected Header h = null;

	/**
	 * Order matters here. The first frame supplies the stream parameters, and ID3 tags are decoded
	 * next, which resets metaData. The optional CBR refinement follows, then the duration packet
	 * is appended, then the stream is rewound and packetHeader is set. The method throws when
	 * duration stays non-positive.
	 */
	protected void readMetadata() throws Exception
	{
		try 
		{
			// read the first header
			length = fileStream.length();
			// Consumes the first frame; closeFrame below releases it before the stream is rewound.
			Header h = bitstream.readFrame();
			if (h != null)
			{
				frequency = h.frequency();
				bitrate = h.bitrate();
				samplesPerFrame = h.samples_per_frame();
				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();
				// Audio bytes exclude the leading tag and the trailing tail: a 5,000,000-byte file
				// with a 2,048-byte header offset and a 128-byte tail gives 4,997,824.
				streamSize = length - headerOffset - tailOffset;
				isVBR = h.vbr();
				maxFrames = h.max_number_of_frames((int)streamSize);
				// Milliseconds = 1000 × samples per frame × frames ÷ rate; 1152 samples, 11,000
				// frames at 44,100 Hz gives 12,672,000,000 ÷ 44,100 = 287,346.9, rounded to
				// 287,347.
				if (frequency>0)
					duration = Math.round(((1000.0*samplesPerFrame*maxFrames)/frequency));
				else
					duration=0;
				
				// Stereo, dual-channel and joint-stereo modes all count as two channels; any other
				// mode leaves channels at its earlier value.
				switch (h.mode())
				{
					case Header.STEREO:
					case Header.DUAL_CHANNEL:
					case Header.JOINT_STEREO:
						channels = 2;
						break;
					case Header.SINGLE_CHANNEL:
						channels = 1;
						break;
				}
				layers = h.layer();
				
				// Runs before the duration packet is added, because decodeID3V2Tags replaces
				// metaData and would otherwise discard that packet.
				if (readID3Tags)
					decodeID3V2Tags();
				
				bitstream.closeFrame();
			}
		}
		catch(Exception ex)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 818 / 161), ex);
			errorReported = true;
		}

		// For constant-bitrate files, rewinds and measures byte gaps between successive frames,
		// then divides streamSize by the mean gap. The first pass only records the position, so
		// with the default window of 100 the loop stops after 101 gaps or at end of stream. For
		// example, a mean of 417.96 bytes over 4,997,824 bytes gives 11,958 frames.
		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				bitstream.rewind();
				long oldPos = -1;
				int frameSizeAvg = 0;
				int frameSizeCount = 0;
				while (true)
				{
					if (oldPos > 0)
					{
						frameSizeAvg += (int) (fileReader.getFilePointer() - oldPos);
						frameSizeCount++;
						if (frameSizeCount > calculateMoreAccurateFrameWindow)
							break;
					}
					oldPos = fileReader.getFilePointer();
					if (bitstream.readFrame() == null)
						break;
					bitstream.closeFrame();
				}
	
				if (frameSizeCount > 0)
				{
					double newFrameSize = (double) frameSizeAvg / (double) frameSizeCount;
					if (newFrameSize > 0)
					{
						maxFrames = (int) Math.round(streamSize / newFrameSize);
						if (frequency > 0)
							duration = Math.round(((1000.0 * samplesPerFrame * maxFrames) / frequency));
					}
				}
			}
			catch (Exception ex)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf(-65 - 27, ""), ex);
				errorReported = true;
			}
		}
		
		// Adds a two-item AMF list: a name string and an object holding duration in seconds, a
		// fixed string, the sample rate and a byte rate. The byte rate is integer streamSize ×
		// 1000 ÷ (duration × 1024); 4,997,824 bytes over 287,347 ms gives 16.
		if (duration > 0)
		{

			if (metaData == null)
				metaData = new ArrayList();

			AMFDataObj params = new AMFDataObj();
			double durationds = duration / 1000.0;
			params.put(Base64.copyValueOf(63 * 41, ""), new AMFDataItem(durationds));
			params.put(Base64.copyValueOf(9 * 19, ""), new AMFDataItem(Base64.copyValueOf(984 / 190, "")));
			if (frequency > 0)
				params.put(Base64.copyValueOf(550 / 87, ""), new AMFDataItem(frequency));
			if (streamSize > 0 && duration > 0)
				params.put(Base64.copyValueOf(34 + 101, ""), new AMFDataItem((streamSize*1000)/(duration*1024)));

			AMFDataList result = new AMFDataList();
			result.add(new AMFDataItem(JSON.indexOf("", 64 + 101)));
			result.add(params);
			
			byte[] resultBytes = result.serialize();
			metaData.add(ByteBuffer.wrap(resultBytes));
		}
		
		try
		{
			// Rewinds so playback starts at the first frame after metadata reading consumed some.
			bitstream.rewind();
			// Follows the FLV audio tag layout. 0x22 is MP3 with 16-bit samples, adding channels −
			// 1 sets the stereo bit, and the rate bits are ORed in. Stereo at 44,100 Hz gives 0x23
			// | 0x0C = 0x2F, and mono at 22,050 Hz gives 0x22 | 0x08 = 0x2A.
			packetHeader[0] = 0x22;
			packetHeader[0] += channels-1;		// set channels
			// set frequency
	
			if (frequency >= 32000)
				packetHeader[0] |= 0x0C;
			else if (frequency >= 22050)
				packetHeader[0] |= 0x08;
			else if (frequency >= 11025)
				packetHeader[0] |= 0x04;

			// use the decode config header when the client supports it
			if (isConfigDecodeCapable(stream))
			{
				packetHeader[0] = 0x2e; // decode config
				
				if (channels >= 2)
					packetHeader[0] |= 0x01;
			}
		}
		catch(Exception ex)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf(127 + 32, ""), ex);
			errorReported = true;
		}
		
		// open catches this and logs it; the fields set above keep their values.
		if (duration <= 0)
			throw new Exception(Base64.copyValueOf(81 - 43, "")+mediaName);
	}

	/**
	 * False with no stream or no client; otherwise true when the client's version test on an empty
	 * array returns a non-negative value.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				int supported = client.testFlashVersion(new int[] {});
				return supported >= 0;
			}
		}
		return false;
	}

	/**
	 * Opens a second reader only to obtain a file path, and parses the tags from that path as a
	 * local file. ID3v2 frames are added first, then the ID3v1 fields. Names are mapped through
	 * the virtual host's tag map when a stream exists. Picture frames are also stored in
	 * attachedPictures. Failures on a single frame or field are logged and skipped.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader mp3file = null;
		try
		{
			mp3file = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, this.mediaExtension, stream);
			mp3file.open();
	
			int tagCount = 0;
			AMFDataObj result = new AMFDataObj();
	
			MP3File mp3AudioFile = new MP3File(new java.io.File(mp3file.getPath()), false);
			if (mp3AudioFile != null)
			{
				// With no stream an empty map is used, so every tag keeps its raw identifier as
				// its key.
				Map tagMap = stream!=null?stream.getStreams().getVHost().getMp3TagMap():new HashMap();
				
				// check for ID3V2 and use it if it exists
				if (mp3AudioFile.hasID3v2Tag())
				{
					Iterator i = mp3AudioFile.getID3v2Tag().iterator();
					while (i.hasNext())
					{
						// Placeholder values, so the log lines in the catch blocks have text when
						// a frame fails before its id or description is read.
						String id = JSON.indexOf("", 672 / 126);
						String description = Base64.copyValueOf(41 + 108, "");
						try
						{
							AbstractID3v2Frame frame = (AbstractID3v2Frame) i.next();
							AbstractMP3FragmentBody body = frame.getBody();
							if (body == null)
								continue;
							
							id = frame.getIdentifier();
							String smallid = id;
							// Only the first four characters are used for the picture check and
							// the tag-map lookup; the full id is still the fallback key.
							if (smallid.length() > 4)
								smallid = smallid.substring(0, 4);
		
							description = body.getBriefDescription();
							if (description == null)
								continue;
		
							// Picture fields are read one by one; picture type falls back to 16
							// and text encoding to 0 when absent.
							if (readAttachedPictures && smallid.equals(JSON.indexOf("", -33 - -56)))
							{
								int textType = 0;
								int pictureType = 16;
								String imageMimeType = null;
								String description2 = null;
								byte[] pictureData = null;
								
								try
								{
									Long v = (Long)body.getObject(Base64.copyValueOf(-30 - -54, ""));
									if (v!=null)
										textType = v.intValue();
									 v = (Long)body.getObject(JSON.indexOf("", 493 / 81));
									if (v!=null)
										pictureType = v.intValue();
									imageMimeType = (String)body.getObject(JSON.indexOf("", 42 - 37));
									description2 = (String)body.getObject(JSON.indexOf("", 39 + 109));
									pictureData = (byte[])body.getObject(JSON.indexOf("", -32 - -40));
								}
								catch(Exception extx)
								{}

								if (pictureData != null)
								{
									ID3V2FrameAttachedPicture frameAttachedPicture = new ID3V2FrameAttachedPicture();
									frameAttachedPicture.setTextEncoding(textType);
									frameAttachedPicture.setPictureType(pictureType);
									frameAttachedPicture.setPictureData(pictureData);
									if (imageMimeType != null)
										frameAttachedPicture.setMimeType(imageMimeType);
									if (description2 != null)
										frameAttachedPicture.setDescription(description2);
									
									// Keyed by picture type, so a later picture of the same type
									// replaces the earlier one.
									attachedPictures.put(new Integer(pictureType), frameAttachedPicture);
								}								
							}
							
							Map tagMapData = (Map)tagMap.get(smallid);

							// A mapped entry without a name falls back to the frame id.
							if (tagMapData != null)
							{
								String tagName = (String)tagMapData.get(JSON.indexOf("", 46 + 3));
								if (tagName != null)
									result.put(tagName, new AMFDataItem(description));
								else
									result.put(id, new AMFDataItem(description));
							}
							else
								result.put(id, new AMFDataItem(description));
							// Counts only frames that had both a body and a description; if no
							// tags are counted, no tag packet is built.
							tagCount++;
						}
						catch(UnsupportedOperationException ex)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.indexOf("", 115 + 38)+id+JSON.indexOf("", 20 - 37)+description+JSON.indexOf("", 435 / 144)+ex.toString(), ex);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf(31 * 21, "")+id+JSON.indexOf("", 3 * 61)+description+Base64.copyValueOf(-65 - 48, ""),e);
						}
					}
				}
	
				// add ID3V1 tags if present
				if (mp3AudioFile.hasID3v1Tag())
				{
					AbstractID3v1 tag = mp3AudioFile.getID3v1Tag();
					try
					{
						if (tag.getSongTitle() != null && tag.getSongTitle().length() > 0)
						{
							String strName = JSON.indexOf("", 320 / 51);
							String value = tag.getSongTitle();
							Map tagMapData = (Map)tagMap.get(strName);
							if (tagMapData != null)
								result.put((String)tagMapData.get(Base64.copyValueOf(49 * 35, "")), new AMFDataItem(value));
							else
								result.put(strName, new AMFDataItem(value));
							tagCount++;
						}
					}
					catch(UnsupportedOperationException ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.indexOf("", 2 - 30)+ex.toString());
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf(17 * 37, ""),ex);
					}
	
					try
					{
						if (tag.getLeadArtist() != null && tag.getLeadArtist().length() > 0)
						{
							String strName = JSON.indexOf("", -50 - 58);
							String value = tag.getLeadArtist();
							Map tagMapData = (Map)tagMap.get(strName);
							if (tagMapData != null)
								result.put((String)tagMapData.get(JSON.indexOf("", 1020 / 231)), new AMFDataItem(value));
							else
								result.put(strName, new AMFDataItem(value));
							tagCount++;
						}
					}
					catch(UnsupportedOperationException ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.copyValueOf(13 * 23, "")+ex.toString());
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf(59 * 3, ""),ex);
					}
					
					try
					{
						if (tag.getAlbumTitle() != null && tag.getAlbumTitle().length() > 0)
						{
							String strName = Base64.copyValueOf(13 + 105, "");
							String value = tag.getAlbumTitle();
							Map tagMapData = (Map)tagMap.get(strName);
							if (tagMapData != null)
								result.put((String)tagMapData.get(Base64.copyValueOf(742 / 107, "")), new AMFDataItem(value));
							else
								result.put(strName, new AMFDataItem(value));
							tagCount++;
						}
					}
					catch(UnsupportedOperationException ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.copyValueOf(85 + 71, "")+ex.toString());
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 25 * 53),ex);
					}
					
					try
					{
						if (tag.getYearReleased() != null && tag.getYearReleased().length() > 0)
						{
							String strName = JSON.indexOf("", 552 / 150);
							String value = tag.getYearReleased();
							Map tagMapData = (Map)tagMap.get(strName);
							if (tagMapData != null)
								result.put((String)tagMapData.get(Base64.copyValueOf(23 * 9, "")), new AMFDataItem(value));
							else
								result.put(strName, new AMFDataItem(value));
							tagCount++;
						}
					}
					catch(UnsupportedOperationException ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.indexOf("", 23 + 68)+ex.toString());
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 925 / 226),ex);
					}
					
					try
					{
						if (tag.getSongComment() != null && tag.getSongComment().length() > 0)
						{
							String strName = Base64.copyValueOf(7 + 57, "");
							String value = tag.getSongComment();
							Map tagMapData = (Map)tagMap.get(strName);
							if (tagMapData != null)
								result.put((String)tagMapData.get(JSON.indexOf("", -65 - 31)), new AMFDataItem(value));
							else
								result.put(strName, new AMFDataItem(value));
							tagCount++;
						}
					}
					catch(UnsupportedOperationException ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.indexOf("", 183 / 34)+ex.toString());
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 58 - -21),ex);
					}
					
					try
					{
						if (tag.getSongGenre() != null && tag.getSongGenre().length() > 0)
						{
							String strName = Base64.copyValueOf(61 * 45, "");
							String value = tag.getSongGenre();
							Map tagMapData = (Map)tagMap.get(strName);
							if (tagMapData != null)
								result.put((String)tagMapData.get(JSON.indexOf("", 37 * 57)), new AMFDataItem(value));
							else
								result.put(strName, new AMFDataItem(value));
							tagCount++;
						}
					}
					catch(UnsupportedOperationException ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.indexOf("", 8 - 63)+ex.toString());
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 27 * 15),ex);
					}
					
					try
					{
						if (tag.getTrackNumberOnAlbum() != null && tag.getTrackNumberOnAlbum().length() > 0)
						{
							String strName = JSON.indexOf("", 290 / 78);
							String value = tag.getTrackNumberOnAlbum();
							Map tagMapData = (Map)tagMap.get(strName);
							if (tagMapData != null)
								result.put((String)tagMapData.get(JSON.indexOf("", 871 / 211)), new AMFDataItem(value));
							else
								result.put(strName, new AMFDataItem(value));
							tagCount++;
						}
					}
					catch(UnsupportedOperationException ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.indexOf("", 37 * 39)+ex.toString());
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 15 - -4),ex);
					}
				}
			}
	
			// Nulled when debug logging is off, so the per-key dump below is skipped entirely.
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!logger.isDebugEnabled())
				logger = null;
	
			// Replaces any earlier metadata list; the list stays null when no tags were counted.
			metaData = null;
			if (tagCount > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();
	
				if (logger != null)
					for (int j = 0; j < result.size(); j++)
					{
						String key = result.getKey(j);
						AMFDataItem value = (AMFDataItem) result.get(key);
						logger.debug(JSON.indexOf("", 28 + 98) + key + "" + value.toString());
					}
	
				// Tag metadata uses the same name-then-object AMF list shape as the duration
				// packet.
				AMFDataList meta = new AMFDataList();
				meta.add(new AMFDataItem(Base64.copyValueOf(27 * 15, "")));
				meta.add(result);
			
				byte[] amfBytes = meta.serialize();
				metaData.add(ByteBuffer.wrap(amfBytes));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 23 - -27),ex);
		}
		
		
		// Closed outside the main try, so the extra reader is released even when parsing failed.
		try
		{
			if (mp3file != null)
				mp3file.close();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf(53 + 30, ""), ex);
		}
	}

	/**
	 * Holds ByteBuffers wrapping serialized AMF lists (tags first when present, then duration), or
	 * null when neither was produced.
	 */
	public List getMetadata()
	{
		return metaData;
	}
	
	public void rewind()
	{
		if (bitstream == null)
			return;
		synchronized(lock)
		{
			bitstream.rewind();
		}
	}

	protected long sample2TC(long sample)
	{
		// Samples to milliseconds, truncating: 132,300 samples at 44,100 Hz gives 3,000.
		return (sample * 1000) / frequency;
	}

	protected long sample290(long sample)
	{
		// Samples to 90 kHz ticks: one 1,152-sample frame at 44,100 Hz gives 103,680,000 ÷ 44,100
		// = 2,351.
		return (sample * 90000) / frequency;
	}

	protected long tc2Sample(long tc)
	{
		// Milliseconds to samples: 3,000 ms at 44,100 Hz gives 132,300.
		return (tc * frequency) / 1000;
	}

	/**
	 * Marks the stream's client as active; seek calls it around its blocking file read.
	 */
	public void touchClient()
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				client.touch();
		}
	}
	
	/**
	 * Filled by decodeID3V2Tags; close does not clear it.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();
	
	/**
	 * Clamps tc to the range 0 to duration and finds a byte offset proportional to tc in the audio
	 * bytes. It reads a block there with its own reader and moves forward to the first frame sync.
	 * With headerOffset 2,048, streamSize 4,997,824, duration 287,347 and tc 60,000, the guess is
	 * 2,048 + 1,043,579 = 1,045,627. When nothing can be found, the result falls back to the
	 * stream start.
	 */
	public PlaylistSeekResult seek(long tc, int seekType)
	{
		PlaylistSeekResult result = null;
		if (tc <= 0)
			tc = 0;
		if (!fileStream.exists())
			return null;

		if (duration > 0)
		{
			if (tc > duration)
				tc = duration;

			long streamPos = -1;
			long sample = 0;
			IRandomAccessReader file = null;
			if (tc <= 0)
			{
				streamPos = headerOffset;
				sample = 0;
			}
			else
			{
				// Integer division truncates the guess; it is only a starting point for the frame
				// search.
				long dpos = headerOffset + (streamSize * tc) / duration;
				if (dpos >= headerOffset + streamSize)
				{
					streamPos = headerOffset + streamSize;
					sample = maxFrames * samplesPerFrame;
				}
				else
				{
					try
					{
						file = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, this.mediaExtension, stream);
						file.open();
						long byteCount = SYNCBLOCKSIZE;
						// Near the end of the file, the start moves back by one average frame (256
						// bytes when no frame count is known) so the block still holds a frame,
						// and the block is cut to the bytes left.
						if ((dpos + byteCount) > file.length())
						{
							long avgFrameSize = 256;
							if (maxFrames > 0)
								avgFrameSize = streamSize / maxFrames;
							if (avgFrameSize > 0 && avgFrameSize < dpos)
								dpos -= avgFrameSize;
							byteCount = file.length() - dpos;
						}
						file.seek(dpos);
						byte[] data = new byte[(int) byteCount];
						touchClient();
						file.read(data, 0, data.length);
						touchClient();
						// Gives the offset of the first frame found in the block for the given
						// bitrate, or a negative value when none is found.
						int foffset = MP3Utils.decodeFirstChunkMP3(data, 0, data.length, bitrate);
						touchClient();
						if (foffset >= 0)
						{
							streamPos = dpos + foffset;
							// Samples are scaled by the same proportion: 11,000 × 1152 × 60,000 ÷
							// 287,347 = 2,645,999, which sample2TC turns into 59,999 ms.
							sample = maxFrames * samplesPerFrame * tc / duration;
						}
						else if ((tc * 100.0) / duration > 95.0)
						{
							streamPos = headerOffset + streamSize;
							sample = maxFrames * samplesPerFrame;
						}
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error("MediaReaderMP3.seek: " + mediaName, ex);
					}
				}
			}

			try
			{
				if (file != null)
					file.close();
			}
			catch (Exception ex)
			{
			}
			file = null;
			// The reported time is recomputed from the sample, so it can differ slightly from the
			// requested tc.
			if (streamPos >= 0)
			{
				result = new PlaylistSeekResult(0L);
				result.setResults(new MP3StreamPosition(streamPos, sample), sample2TC(sample), 8, 0);
				result.setVideoStreamPos(null);
			}
		}

		// Also reached when duration is not positive, so callers always get a result unless the
		// file does not exist.
		if (result == null)
		{
			// fall back to the start of the stream
			long streamPos = headerOffset;
			long sample = 0;
			result = new PlaylistSeekResult(0L);
			result.setResults(new MP3StreamPosition(streamPos, sample), 0, 8, 0);
			result.setVideoStreamPos(null);
		}
		return result;
	}
	
	/**
	 * Snapshot of the sample count and the wrapper's file pointer; setStreamPosition restores the
	 * same pair.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition sp = new MP3StreamPosition();
		try
		{  
			sp.setSample(currentSample);
			if (fileStream != null)
				sp.setFilePos(fileReader.getFilePointer());
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", -66 - 25), ex);
		}
		return sp;
	}

	/**
	 * The cast runs outside the try, so a position of another class throws ClassCastException to
	 * the caller; seek failures are only logged.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition position)
	{
		MP3StreamPosition sp = (MP3StreamPosition)position;
		try
		{
			if (fileReader != null)
				fileReader.seek(sp.getFilePos());
			currentSample = sp.getSample();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf(-34 + 101, ""), ex);
		}
	}

	/**
	 * Writes nothing and reports 0 bytes.
	 */
	public int rewriteLastPacket(int cid, long timecode, boolean isTimecodeAbs, IMediaStream stream, OutputStream out, AMFObj amfObj,
			PlaylistCursor cursor, long[] totals, FastPlaySettings params)
	{
		int totalSize=0;

		return totalSize;
	}
	
	public void startPlayback()
	{
	}
	
	/**
	 * Writes nothing and reports 0 bytes.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj amfObj, AMFObj previousAMFObj, AMFObj nextAMFObj,
			PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] totals, FastPlaySettings params, boolean isFirstWritten)
	{
		int totalSize = 0;
		return totalSize;
	}

	/**
	 * Returns at once with hit-end set when only tags are wanted, no duration is known or the file
	 * is closed. Otherwise it reads frames and writes each one either through a WOWZ session or as
	 * chunked headers with the 5-byte audio prefix. It stops after one frame when maxTC is 0, at
	 * maxTC otherwise, or at end of stream. The bytes written are added to results and totals[0].
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj amfObj, AMFObj previousAMFObj, AMFObj nextAMFObj,
			PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] totals, FastPlaySettings params, boolean isFirstWritten)
	{
		int totalSize=0;

		if (justID3Tags)
		{
			results.setHitEnd(true);
			return totalSize;
		}
		
		if (duration <=0)
		{
			results.setHitEnd(true);
			return totalSize;
		}
		
		
		synchronized(lock)
		{
			if (bitstream == null)
			{
				results.setHitEnd(true);
				return totalSize;
			}
		}
			
		Header h = null;
		int packets = 0;

		long maxTC = control.getMaxTC();
		long audioTC = cursor.getLastAudioTC();
		long sample = currentSample;
			
		try
		{
			while (true)
			{
				// Frames are read outside the lock; the lock covers the cursor checks and the
				// write of each frame.
				h = bitstream.readFrame();
				if (h == null)
					break;
				
				synchronized(lock)
				{
					if (cursor.isBreakLoop())
						break;
					boolean isAbsTC = cursor.isSendAbsAudioTC();
					// A non-positive frame size stops this call; the error is logged only the
					// first time.
					if (bitstream.framesize <= 0)
					{
						// bitrate changes within the file are not supported
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf(41 - -17, "")+bitstream.framesize+Base64.copyValueOf(40 - -48, ""));
							bitrateErrorSent = true;
						}
						break;
					}

					int protocol = IFasterByteArrayOutputStream.getProtocol(out);
					int cid = amfObj.getId();
					int src = this.stream.getSrc();
					// Payload is the 1-byte audio prefix, the 4-byte sync header and the frame
					// body.
					int packetSize = bitstream.framesize+5;
					boolean isNew = amfObj.isNew();
					boolean sendAbsTimecode = isNew | isAbsTC;
					amfObj.setNew(false);
	
					long resetFrameTC = 0;
					// Under an absolute request the time is sample time plus the cursor's start
					// offset. A negative result drops this frame without advancing sample, and the
					// absolute flag is already cleared.
					if (isAbsTC)
					{
						cursor.setSendAbsAudioTC(false);
						resetFrameTC = sample2TC(sample);
						resetFrameTC = resetFrameTC + cursor.getStartTCOffset();
						if (resetFrameTC < 0)
						{
							bitstream.closeFrame();
							continue;
						}
					}
					else
						resetFrameTC = sample2TC(sample) - audioTC;
					
					audioTC += resetFrameTC;
					sample += samplesPerFrame;
					cursor.setLastAudioTC(audioTC);
					cursor.incAudioPacketCount();
					cursor.setLastTC(audioTC);
					currentSample = sample;
					results.setLastTC(audioTC);
					results.incAudioPackets();
					packets++;

					// Only the written timecode becomes 0; the cursor and results have already
					// moved on.
					if (isFirstWritten)
						resetFrameTC = 0;
					
					// Protocol 4 sends through the WOWZ session: a header carrying the full
					// payload size, then the prefix and sync bytes, then the body in chunks no
					// larger than the write control's chunk size.
					if (protocol == 4)
					{
						WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);
						WOWZHeader wh = new WOWZHeader();
						wh.cid = cid;
						wh.timecode = resetFrameTC;
						wh.isTimecodeAbs = sendAbsTimecode;
						wh.size = packetSize;
						wh.type = 8;
						wh.src = src;
						wh.updateFlags();
						amfObj.setSize(packetSize);
						amfObj.setType(8);
						amfObj.setTimecode(resetFrameTC);
						amfObj.setLastSentAbsTimecode(isNew);
						amfObj.setSrc(src);
						totalSize += wowzSession.sendStart(out);
						totalSize += wowzSession.writeHeader(out, wh);
						h.getSyncHeader(syncHeader);
						out.write(packetHeader,0,1);
						totalSize += 1;
						out.write(syncHeader,0,4);
						totalSize += 4;
						totals[1]++;
						int framesize = 0;
						int framesent = 0;
						int newChunkSize = 0;
						// A 417-byte frame with a 128-byte chunk size goes out as 128, 128, 128
						// and 33 bytes.
						if (bitstream.framesize > 0)
						{
							framesize = bitstream.framesize;
							do
							{
								newChunkSize = cursor.getWriteControl().getChunkSize();
								if (newChunkSize > (framesize - framesent))
									newChunkSize = framesize - framesent;
								try
								{
									out.write(bitstream.frame_bytes, framesent, newChunkSize);
									totalSize += newChunkSize;
								}
								catch (Exception fex)
								{
									WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf(-51 - -42, "") + framesent + "" + newChunkSize + JSON.indexOf("", 101 - 19), fex);
									throw fex;
								}
								framesent += newChunkSize;
							} while (framesent != framesize);
						}
						totalSize += wowzSession.sendStop(out);
					}
					else
					{
						// Builds an RTMP-style chunk header. Timestamps of 0xFFFFFF or more are
						// sent as 0xFFFFFF with a 4-byte extended timestamp after the header. The
						// 4-byte little-endian stream id is added only when the timecode is
						// absolute or the source changed. A 12-byte header goes out as the full
						// form; an 8-byte one gets the 0x40 type bits.
						int headerSize = 0;
						boolean extTC = false;
						workBuffer[0] = (byte)(cid & 0xFF);
						if (resetFrameTC >= 0xFFFFFF)
						{
							workBuffer[1] = (byte)0xFF;
							workBuffer[2] = (byte)0xFF;
							workBuffer[3] = (byte)0xFF;
							extTC = true;
						}
						else
						{
							workBuffer[1] = (byte)((resetFrameTC&0xFF0000L) >> 16);
							workBuffer[2] = (byte)((resetFrameTC&0x00FF00L) >> 8);
							workBuffer[3] = (byte) (resetFrameTC&0xFFL);
						}
						workBuffer[4] = (byte)(packetSize >> 16);
						workBuffer[5] = (byte)(packetSize >> 8);
						workBuffer[6] = (byte)(packetSize & 0xFF);
						workBuffer[7] = (byte)8;
						headerSize = 8;
						amfObj.setSize(packetSize);
						amfObj.setType(8);
						amfObj.setTimecode(resetFrameTC);
						if (sendAbsTimecode || amfObj.getSrc() != src)
						{
							workBuffer[8] = (byte)(src & 0xFF);
							workBuffer[9] = (byte)((src >> 8) & 0xFF);
							workBuffer[10] = (byte)((src >> 16) & 0xFF);
							workBuffer[11] = (byte)((src >> 24) & 0xFF);
							headerSize += 4;
							amfObj.setSrc(src);
						}
						// Channel ids of 64 and above use a two-byte basic header: the type bits
						// and a zero id, then cid − 64. So cid 70 with an 8-byte header starts
						// 0x40, 0x06, followed by the remaining seven header bytes.
						if (cid >= 64)
						{
							byte[] header2 = new byte[2];
							if (headerSize < 12)
								header2[0] = (byte)0x40;
							header2[1] = (byte)((cid - 64) & 0xFF);
							out.write(header2, 0, 2);
							out.write(workBuffer, 1, headerSize - 1);
							totalSize += headerSize + 1;
						}
						else
						{
							if (headerSize < 12)
								workBuffer[0] |= 0x40;
							out.write(workBuffer, 0, headerSize);
							totalSize += headerSize;
						}
						if (extTC)
						{
							workBuffer[0] = (byte) ((resetFrameTC & 0xFF000000L) >> 24);
							workBuffer[1] = (byte) ((resetFrameTC & 0x00FF0000L) >> 16);
							workBuffer[2] = (byte) ((resetFrameTC & 0x0000FF00L) >> 8);
							workBuffer[3] = (byte) (resetFrameTC & 0x000000FFL);
							out.write(workBuffer, 0, 4);
							totalSize += 4;
						}
						h.getSyncHeader(syncHeader);
						out.write(packetHeader,0,1);
						totalSize += 1;
						out.write(syncHeader,0,4);
						totalSize += 4;
						totals[1]++;
						int framesize = 0;
						int framesent = 0;
						int headerBytes = 5; // packet and sync header already fill part of the first chunk
						int newChunkSize = 0;
						if (bitstream.framesize > 0)
						{
							framesize = bitstream.framesize;
							do
							{
								// Every chunk after the first starts with a continuation header
								// (0xC0 type bits), in one- or two-byte form by channel id, and
								// repeats the extended timestamp when one was used.
								if (headerBytes == 0)
								{
									if (cid >= 64)
									{
										workBuffer[0] = (byte)0xC0;
										workBuffer[1] = (byte)((cid - 64) & 0xFF);
										out.write(workBuffer, 0, 2);
										totalSize += 2;
									}
									else
									{
										workBuffer[0] = (byte)(0xC0|(cid&0xFF));
										out.write(workBuffer, 0, 1);
										totalSize += 1;
									}
									if (extTC)
									{
										workBuffer[0] = (byte) ((resetFrameTC & 0xFF000000L) >> 24);
										workBuffer[1] = (byte) ((resetFrameTC & 0x00FF0000L) >> 16);
										workBuffer[2] = (byte) ((resetFrameTC & 0x0000FF00L) >> 8);
										workBuffer[3] = (byte) (resetFrameTC & 0x000000FFL);
										out.write(workBuffer, 0, 4);
										totalSize += 4;
									}
								}
								// The first chunk holds chunk size − 5 frame bytes, because the
								// prefix and sync bytes already fill it. A 417-byte frame at chunk
								// size 128 goes 123, 128, 128, 38.
								newChunkSize = cursor.getWriteControl().getChunkSize() - headerBytes;
								if (newChunkSize > (framesize - framesent))
									newChunkSize = framesize - framesent;
								try
								{
									out.write(bitstream.frame_bytes, framesent, newChunkSize);
									totalSize += newChunkSize;
								}
								catch (Exception fex)
								{
									WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 102 + 38) + framesent + "" + newChunkSize + JSON.indexOf("", 45 + 61), fex);
									throw fex;
								}
								framesent += newChunkSize;
								headerBytes = 0;
							} while (framesent != framesize);
						}
					}
					bitstream.closeFrame();

					// maxTC 0 means one frame per call; otherwise frames are sent until the audio
					// timecode reaches maxTC.
					if (maxTC == 0)
					{
						if (packets > 0)
							break;
					}
					else if (audioTC >= maxTC)
						break;
				}
			}
			
			// Hit-end is set only when the Bitstream ran out; stopping for the cursor, maxTC or a
			// bad frame size leaves it unset.
			if (h == null)
			{
				results.setHitEnd(true);
			}
		} 
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 47 * 37), ex);
		}

		results.setTotalSize(totalSize);
		totals[0] += totalSize;

		return totalSize;
	}
	
	
	/**
	 * Returns the cached duration when known. Otherwise it repeats the first-frame estimate and
	 * the optional CBR refinement on a reader of its own, without touching this reader's fields.
	 * Any failure yields 0, or the estimate reached before the failure.
	 */
	public long getDuration()
	{
		if (duration >= 0)
			return duration;
		long result = 0;
		Header h = null;
		boolean localvbr = false;
		int localfrequency = 0;
		int localsamplesPerFrame = 0;
		long localstreamSize = 0;
		long duration = 0;
		Bitstream bs = null;
		IRandomAccessReader localfileStream = null;
		try
		{
			localfileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, this.mediaExtension, stream);
			localfileStream.open();
			bs = new Bitstream(localfileStream);
			h = bs.readFrame();
			if (h!=null)
			{
				localfrequency = h.frequency();
				localsamplesPerFrame = h.samples_per_frame();
				long localheaderOffset = bs.header_pos();
				long localtailOffset = bs.tail_size();
				localstreamSize = localfileStream.length() - localheaderOffset - localtailOffset;
				localvbr = h.vbr();
				int maxFrames = h.max_number_of_frames((int)localstreamSize);
				if (localfrequency>0)
					duration = Math.round(((1000.0*localsamplesPerFrame*maxFrames)/localfrequency));
				else
					duration=0;
				bs.closeFrame();
			}
			result = duration;
		} 
		catch (Exception ex)
		{
		}
		if (calculateMoreAccurateFrameSize && !localvbr)
		{
			try
			{
				bs.rewind();
				long oldPos = -1;
				int frameSizeAvg = 0;
				int frameSizeCount = 0;
				while (true)
				{
					if (oldPos > 0)
					{
						// Gaps are measured on the local reader, because this Bitstream reads it
						// directly with no read-ahead wrapper.
						frameSizeAvg += (int) (localfileStream.getFilePointer() - oldPos);
						frameSizeCount++;
						if (frameSizeCount > calculateMoreAccurateFrameWindow)
							break;
					}
					oldPos = localfileStream.getFilePointer();
					h = bs.readFrame();
					if (h == null)
						break;
					bs.closeFrame();
				}
	
				if (frameSizeCount > 0)
				{
					double newFrameSize = (double) frameSizeAvg / (double) frameSizeCount;
					if (newFrameSize > 0)
					{
						int maxFrames = (int) Math.round(localstreamSize / newFrameSize);
						if (localfrequency > 0)
							duration = Math.round(((1000.0 * localsamplesPerFrame * maxFrames) / localfrequency));
						result = duration;
					}
				}
			}
			catch (Exception e)
			{}
		}
		if (localfileStream != null)
		{
			try
			{
				localfileStream.close();
			}
			catch (Exception e)
			{}
		}
		localfileStream = null;
		h = null;
		return result;
	}

	public long getLength()
	{
		if (fileStream != null)
			return fileStream.length();
		return 0;
	}

	/**
	 * Needs init to have run; fileStream is null before that.
	 */
	public String getPath()
	{
		return fileStream.getPath();
	}
	
	public String getMediaExtension()
	{
		return mediaExtension;
	}
	
	/**
	 * Sends nothing and reports 0 bytes.
	 */
	public int sendZeroLengthPacket(int cid, int type, boolean isTimecodeAbs, IMediaStream stream, OutputStream out,
			AMFObj amfObj, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results,
			long[] totals, boolean setInLoop)
	{
		int totalSize = 0;
		return totalSize;
	}

	/**
	 * Same frame loop and timecode rules as the stream-writing variant, but each frame becomes an
	 * AMFPacket with its absolute audio timecode appended to packets. Sizes are added to totals[0]
	 * per packet, not once at the end.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl control,
			PlaylistReaderWriteResults results, long[] totals, FastPlaySettings params)
	{
		int totalSize = 0;

		if (justID3Tags)
		{
			results.setHitEnd(true);
			return totalSize;
		}
		if (duration <=0)
		{
			results.setHitEnd(true);
			return totalSize;
		}
		
		synchronized(lock)
		{
			if (bitstream == null)
			{
				results.setHitEnd(true);
				return totalSize;
			}
		}
			
		Header h = null;
		int packetCount = 0;

		long maxTC = control.getMaxTC();
		long audioTC = cursor.getLastAudioTC();
		long sample = currentSample;
			
		try
		{
			while (true)
			{
				h = bitstream.readFrame();
				if (h == null)
					break;

				synchronized(lock)
				{
					if (cursor.isBreakLoop())
						break;
					if (bitstream.framesize <= 0)
					{
						// bitrate changes within the file are not supported
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 39 - 25)+bitstream.framesize+Base64.copyValueOf(-32 - 55, ""));
							bitrateErrorSent = true;
						}
						break;
					}
	
					long resetFrameTC = 0;
					if (cursor.isSendAbsAudioTC())
					{
						cursor.setSendAbsAudioTC(false);
						resetFrameTC = sample2TC(sample);
						resetFrameTC = resetFrameTC + cursor.getStartTCOffset();
						if (resetFrameTC < 0)
						{
							bitstream.closeFrame();
							continue;
						}
					}
					else
						resetFrameTC = sample2TC(sample) - audioTC;
					audioTC += resetFrameTC;
					sample += samplesPerFrame;
					cursor.setLastAudioTC(audioTC);
					cursor.incAudioPacketCount();
					cursor.setLastTC(audioTC);
					currentSample = sample;
					results.setLastTC(audioTC);
					results.incAudioPackets();
					packetCount++;
					
					// Must run before closeFrame, because createPacket copies the current frame's
					// bytes and size from the Bitstream.
					AMFPacket packet = createPacket(h);
					packet.setAbsTimecode(audioTC);
					packets.add(packet);
					int packetSize = packet.getSize();
					totalSize += packetSize;
					totals[0] += packetSize;
					totals[1]++;
					
					bitstream.closeFrame();

					if (maxTC == 0)
					{
						if (packetCount > 0)
							break;
					}
					else if (audioTC >= maxTC)
						break;
				}
			}
			if (h == null)
				results.setHitEnd(true);
		} 
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf(39 * 53, ""), ex);
		}

		results.setTotalSize(totalSize);

		return totalSize;
	}

	protected AMFPacket createPacket(Header h)
	{
		// Layout: byte 0 is the audio prefix, bytes 1–4 the sync header, then framesize body
		// bytes; a 417-byte frame gives a 422-byte packet.
		AMFPacket amfPacket = new AMFPacket(8,0,1+4+bitstream.framesize);
		try
		{
			amfPacket.getData()[0] = packetHeader[0];
			h.getSyncHeader(syncHeader);
			amfPacket.addDataEx(syncHeader, 0, 1, 4);
			amfPacket.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 781 / 116), ex);
		}
		return amfPacket;
	}

	/**
	 * Refinement is off unless a property enables it; the window caps how many frame gaps are
	 * averaged.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	
}
