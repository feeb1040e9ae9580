// Stand-in for the media server's file-backed reader: the file basePath/mediaName[.mediaExtension].
package com.lanteza.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileRandomAccessReader implements IRandomAccessReader
{
	protected File file = null;
	protected RandomAccessFile raf = null;

	public void init(String basePath, String mediaName, String mediaExtension)
	{
		String name = mediaName.endsWith("." + mediaExtension) ? mediaName : mediaName + "." + mediaExtension;
		file = new File(basePath, name);
	}

	public void open() throws IOException
	{
		raf = new RandomAccessFile(file, "r");
	}

	public void close() throws IOException
	{
		if (raf != null)
			raf.close();
		raf = null;
	}

	public boolean isOpen()
	{
		return raf != null;
	}

	public boolean exists()
	{
		return file.isFile();
	}

	public long length()
	{
		return file.length();
	}

	public long getFilePointer() throws IOException
	{
		return raf.getFilePointer();
	}

	public void seek(long pos) throws IOException
	{
		raf.seek(pos);
	}

	public int read(byte[] buf, int off, int len) throws IOException
	{
		return raf.read(buf, off, len);
	}

	public String getPath()
	{
		return file.getPath();
	}
}
