// Stand-in for the media server's client.
package com.lanteza.wms.client;

public interface IClient
{
	// below 0, 0 or above 0 as the client's player version is below, equal to or above the one given
	int testFlashVersion(int[] version);

	void touch();
}
