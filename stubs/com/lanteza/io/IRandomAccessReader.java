// Stand-in for the media server's random access reader interface.
package com.lanteza.io;

import java.io.IOException;

public interface IRandomAccessReader
{
	// tells a new reader its file
	void init(String basePath, String mediaName, String mediaExtension);

	void open() throws IOException;

	void close() throws IOException;

	boolean isOpen();

	boolean exists();

	long length();

	long getFilePointer() throws IOException;

	void seek(long pos) throws IOException;

	int read(byte[] buf, int off, int len) throws IOException;

	String getPath();
}
