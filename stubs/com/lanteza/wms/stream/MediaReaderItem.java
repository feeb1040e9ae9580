// Stand-in for the media server's registration of a media reader.
package com.lanteza.wms.stream;

public class MediaReaderItem
{
	protected String fileExtension;

	public MediaReaderItem(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public String getFileExtension()
	{
		return fileExtension;
	}
}
