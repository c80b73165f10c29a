package com.mivorio.dev531981.app579990;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Plain HTTP downloads: open a connection, check its content type, save its body to a file. */
final class HttpUtils {

    /** Follows a download: its size first, then its progress, and may stop it. */
    interface DownloadListener {
        /** Bytes between two onProgress calls. */
        int getProgressGranularity();

        /** Bytes saved so far; true stops the download. */
        boolean onProgress(long progressBytes);

        /** The size of the download, or -1 when the server does not give it. */
        void onTotalBytes(long totalBytes);
    }

    private HttpUtils() {
    }

    /**
     * A connection to the URL, not yet made, asking for the accept types (none when null), sending
     * the user agent when one is given, with the timeouts in milliseconds.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        // The cast holds only for http and https URLs.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /** Whether the response's media type, parameters aside, is one of the given ones (any case). */
    static boolean isContentTypeUnacceptable(HttpURLConnection connection, Collection<String> unacceptableTypes) {
        String contentType = connection.getContentType();
        // A response without a content type is never unacceptable.
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg".
        String mediaType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.ROOT);
        for (String type : unacceptableTypes) {
            if (mediaType.equals(type.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the response body to the file, telling the listener (which may be null) as it goes.
     * A download that fails (an error status reads as a FileNotFoundException) or that the
     * listener stops leaves no file behind.
     */
    static void saveToFile(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
        boolean started = false;
        boolean complete = false;
        try (InputStream in = connection.getInputStream()) {
            if (listener != null) {
                listener.onTotalBytes(connection.getContentLengthLong());
            }
            // Without a listener the progress mark is Long.MAX_VALUE, never reached, so the null
            // listener is never called; a granularity under 1 becomes 1, a call after every read.
            long granularity = listener != null ? Math.max(1, listener.getProgressGranularity()) : Long.MAX_VALUE;
            File folder = file.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            // Set only once the body stream is open, so a failed connect or an error status
            // deletes no older file.
            started = true;
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long saved = 0;
                long nextProgress = granularity;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    saved += count;
                    if (saved >= nextProgress) {
                        if (listener.onProgress(saved)) {
                            // Leaves complete false; both streams are closed before the finally
                            // deletes the part written.
                            return;
                        }
                        // Marks follow the bytes saved, not fixed steps: with granularity 65536
                        // and full 8192-byte reads, calls fall at 65536, 131072 and so on; short
                        // reads push a mark later.
                        nextProgress = saved + granularity;
                    }
                }
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (started && !complete) {
                file.delete();
            }
        }
    }
}
