// Stand-in for the media server's marker of a reader's place in its media.
package com.lanteza.wms.stream;

public interface IMediaReaderStreamPosition
{
}
