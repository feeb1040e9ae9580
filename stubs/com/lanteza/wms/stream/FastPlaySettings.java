package com.lanteza.wms.stream;

// Stand-in for the media server's fast play settings: only passed through.
public class FastPlaySettings
{
}
