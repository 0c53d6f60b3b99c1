package com.valmelio.indo;

// TEMPORARY stand-in until issue 7 lands; removed before merging it.
public class AssetTrackInfoTask extends android.os.AsyncTask<Object, Void, DownloadResult> implements TrackInfoTask {
	private final TrackLoaderCallback callback;
	public AssetTrackInfoTask(TrackLoaderCallback callback) { this.callback = callback; }
	@Override protected DownloadResult doInBackground(Object... params) { return DownloadResult.empty(); }
	@Override protected void onPostExecute(DownloadResult result) { callback.onProgressComplete(result); }
}
