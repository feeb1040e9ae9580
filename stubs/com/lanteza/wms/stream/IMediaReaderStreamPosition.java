package com.lanteza.wms.stream;

// Stand-in for the media server's marker of a reader's place in its media.
public interface IMediaReaderStreamPosition
{
}
