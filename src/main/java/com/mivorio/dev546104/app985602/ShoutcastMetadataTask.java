/*
 * doInBackground turns a stream URL into its /7.html status URL and fetches that page with a
 * browser user agent and ten-second timeouts. It then hands the page to ResultData.parse. Every
 * failure is stored in the error field as one of the negative codes and replaced by
 * ResultData.empty(). The url and error fields carry state from the background step to
 * onPostExecute, which reports a code before the result.
 */
package com.mivorio.dev546104.app985602;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the status of a SHOUTcast v1 station: the /7.html page at the host and port of its
 * stream URL. The listener gets the result on the main thread; after an error it gets
 * onError first, then ResultData.empty().
 */
public class ShoutcastMetadataTask extends ExpandPlaylistTask<String, ResultData> {

    public interface DataListener {
        void onResult(ResultData result);

        void onError(String url, int code);
    }

    /** The page holds no 7.html line. */
    static final int ERROR_BAD_PAGE = -1;
    /** The station could not be reached; a later try may work. */
    static final int ERROR_NETWORK = -2;
    /** The URL has no status page: it is not http(s), or the server answered other than 200. */
    static final int ERROR_NO_STATUS_PAGE = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    private final DataListener listener;
    private String url;
    /**
     * 0 means success; every code set below is negative.
     */
    private int error;

    public ShoutcastMetadataTask(DataListener listener) {
        this.listener = listener;
    }

    @Override
    protected ResultData doInBackground(String... urls) {
        // Only the first URL is used.
        url = urls[0];
        try {
            URL stream = new URL(url);
            if (!"http".equals(stream.getProtocol()) && !"https".equals(stream.getProtocol())) {
                error = ERROR_NO_STATUS_PAGE;
                return ResultData.empty();
            }
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection conn = (HttpURLConnection) status.openConnection();
            try {
                // SHOUTcast v1 sends the page to browsers only.
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
                conn.setConnectTimeout(TIMEOUT_MILLIS);
                conn.setReadTimeout(TIMEOUT_MILLIS);
                // getResponseCode sends the request. Any status other than 200 counts as no status
                // page.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_NO_STATUS_PAGE;
                    return ResultData.empty();
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        page.write(buffer, 0, n);
                    }
                }
                return ResultData.parse(page.toString("UTF-8"));
            } finally {
                // disconnect runs on every path, including the early return and a parse failure.
                conn.disconnect();
            }
        } catch (MalformedURLException e) {
            error = ERROR_NO_STATUS_PAGE;
        } catch (IOException e) {
            error = ERROR_NETWORK;
        } catch (IllegalArgumentException e) {
            error = ERROR_BAD_PAGE;
        }
        return ResultData.empty();
    }

    @Override
    protected void onPostExecute(ResultData result) {
        // A successful fetch leaves error at 0, so the listener gets only onResult.
        if (error != 0) {
            listener.onError(url, error);
        }
        listener.onResult(result);
    }
}
