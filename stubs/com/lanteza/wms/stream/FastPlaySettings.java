// Stand-in for the media server's fast play settings: only passed through.
package com.lanteza.wms.stream;

public class FastPlaySettings
{
}
