package com.valmelio.indo;

// TEMPORARY stand-in until issue 7 lands; removed before merging it.
public class DownloadResult {
	private static final DownloadResult EMPTY = new DownloadResult();
	public int streamStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	public static DownloadResult empty() { return EMPTY; }
	public String getSongTitle() { return ""; }
}
