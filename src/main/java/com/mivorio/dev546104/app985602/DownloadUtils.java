/*
 * Streams an HTTP response into a file, with progress callbacks and cancellation. The body is
 * written to a .part file, which is renamed over the destination only once all of it has arrived.
 * Failures come out as IOException after the connection is closed and the partial file is deleted.
 */
package com.mivorio.dev546104.app985602;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file.
 */
public final class DownloadUtils {

    public interface ProgressListener {
        /** Told the bytes so far, every getProgressInterval() bytes; returns true to cancel. */
        boolean onProgress(long bytesDownloaded);
        /** Told the length of the download before any progress, 0 when it is unknown. */
        void setTotalBytes(long totalBytes);
        int getProgressInterval();
    }

    private DownloadUtils() {
    }

    /**
     * Asks for acceptHeader and refuses an answer whose MIME type is one of unacceptableMimeTypes.
     * The bytes go to a temporary file beside dest, which becomes dest once all have come, so an
     * existing dest is always complete. A cancelled download returns quietly and leaves nothing.
     */
    public static void download(String uri, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        File temp = new File(dest.getPath() + ".part");
        boolean complete = false;
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            // getResponseCode sends the request; any 4xx or 5xx status fails before a file is
            // created, for example "HTTP 404 Not Found".
            int code = connection.getResponseCode();
            if (code >= 400)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                throw new IOException("Unacceptable content type " + type);
            // getContentLength gives -1 when the length is unknown or too large for an int, so
            // that case is passed on as 0.
            listener.setTotalBytes(Math.max(0, connection.getContentLength()));
            int interval = listener.getProgressInterval();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                long count = 0;
                // With an interval of 100000, progress is first reported at the read that reaches
                // 100000 bytes, then at least 100000 bytes later. An interval of 0 or less reports
                // after every read.
                long next = interval;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    count += read;
                    if (count >= next) {
                        next = count + interval;
                        // A cancel returns with complete still false, so the finally block deletes
                        // the .part file and no rename happens.
                        if (listener.onProgress(count))
                            return;
                    }
                }
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete)
                temp.delete();
        }
        // A failed rename is an error even though all the bytes arrived.
        if (!temp.renameTo(dest))
            throw new IOException("Unable to rename " + temp + " to " + dest);
    }
}
