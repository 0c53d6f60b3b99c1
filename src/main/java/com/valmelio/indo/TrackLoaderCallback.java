package com.valmelio.indo;

// TEMPORARY stand-in until issue 7 lands; removed before merging it.
public interface TrackLoaderCallback {
	void onProgressComplete(DownloadResult result);
}
