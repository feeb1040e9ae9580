// Stand-in for the media server's client: its player version and the time of its last activity.
package com.lanteza.wms.client;

public class Client implements IClient
{
	protected int[] flashVersion;
	protected long lastTouch = 0;

	public Client(int... flashVersion)
	{
		this.flashVersion = flashVersion;
	}

	public int testFlashVersion(int[] version)
	{
		for (int i = 0; i < Math.min(flashVersion.length, version.length); i++)
		{
			if (flashVersion[i] != version[i])
				return Integer.compare(flashVersion[i], version[i]);
		}
		return 0;
	}

	public void touch()
	{
		lastTouch = System.currentTimeMillis();
	}
}
