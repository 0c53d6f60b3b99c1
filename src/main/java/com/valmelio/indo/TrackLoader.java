/*
 * An AsyncTask: doInBackground on a worker thread stores the stream url and fetches the page.
 * onPostExecute on the main thread parses the page with DownloadResult.parse and calls the
 * listener exactly once. The url written in the background is read in onPostExecute, which
 * AsyncTask's ordering makes visible. A cancelled task does not run onPostExecute, so its listener
 * is never called.
 */
package com.valmelio.indo;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's status: the SHOUTcast page /7.html on the stream's host, for
 * execute(streamUrl). The listener is called once, on the main thread: with the status, or on
 * failure with Listener.onError(streamUrl, code).
 */
public class TrackLoader extends AsyncTask<String, Void, String> implements TrackInfoTask {

    /** The status page could not be fetched. */
    public static final int ERROR_FETCH = -1;
    /** The page held no status line. */
    public static final int ERROR_STATUS = -3;

    /**
     * Applied to both connecting and reading, so a silent host fails after about 15 s in either
     * phase.
     */
    private static final int TIMEOUT_MS = 15000;
    /** The page is one short line; a host that answers with its stream is not read past this. */
    private static final int MAX_PAGE = 8192;

    private final TrackInfoTask.Listener listener;
    private String url;

    public TrackLoader(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    /** The page, or null when it could not be fetched. */
    @Override
    protected String doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A SHOUTcast server sends the page to browsers only, and its stream to any other client.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any status other than 200 counts as no page, which becomes ERROR_FETCH.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    // The size check runs before each read, so the page can pass MAX_PAGE by at
                    // most one partial buffer: at most 8192 + 1023 = 9215 bytes.
                    for (int n; page.size() < MAX_PAGE && (n = in.read(buffer)) != -1; ) {
                        page.write(buffer, 0, n);
                    }
                }
                return new String(page.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                // disconnect runs on every exit, including the early return for a bad status.
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed url and a timeout also land here, since MalformedURLException and
            // SocketTimeoutException are IOExceptions.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String page) {
        DownloadResult status = page != null ? DownloadResult.parse(page) : null;
        if (status != null) {
            listener.onTrackInfo(status);
        } else {
            // A page that arrived but parsed to null gives ERROR_STATUS; no page at all gives
            // ERROR_FETCH.
            listener.onError(url, page != null ? ERROR_STATUS : ERROR_FETCH);
        }
    }
}
