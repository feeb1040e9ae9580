/*
 * Holds the fields of one attached picture, each filled by its own setter with no checks. The
 * picture bytes are kept as the very array the caller passed, so later changes by the caller show
 * through.
 */
package com.lanteza.wms.media.mp3.model.idtags;

// an ID3v2 attached picture (APIC frame)
public class ID3V2FrameAttachedPicture
{
	protected int textEncoding = 0;
	protected int pictureType = 0;
	protected byte[] pictureData = null;
	protected String mimeType = null;
	protected String description = null;

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}

	public void setPictureData(byte[] pictureData)
	{
		this.pictureData = pictureData;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
