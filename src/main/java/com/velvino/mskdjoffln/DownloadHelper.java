/*
 * Streams one HTTP response into a file. download checks the status code and content type and
 * tells the listener the expected length. It then copies the body into a ".part" file beside the
 * target, asking the listener every getBufferSize bytes or so whether to stop. Only a finished
 * copy is renamed onto the target.
 */
package com.velvino.mskdjoffln;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP, reporting progress to a listener that may cancel it.
 */
public final class DownloadHelper {

    public interface Listener {
        /** Bytes between two progress reports. */
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /** Returns true to cancel the download. */
        boolean reportProgress(long progressBytes);
    }

    private DownloadHelper() {
    }

    /**
     * Writes the body of a 2xx answer whose type is not excluded to the file; a cancelled download
     * leaves no file.
     */
    public static void download(String url, File file, String acceptHeader,
                                Collection<String> excludedMimeTypes, Listener listener)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            // Parameters are dropped, so "audio/mpeg; charset=x" becomes "audio/mpeg"; a missing
            // header gives "", which is rejected only if "" is excluded.
            String mimeType = type == null ? "" : type.split(";")[0].trim();
            if (excludedMimeTypes != null && excludedMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + url);
            }
            // getContentLength gives -1 when the length is unknown, and that value is passed on as
            // is.
            listener.setTotalBytes(connection.getContentLength());
            File partial = new File(file.getPath() + ".part");
            boolean cancelled;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                cancelled = false;
                // After a cancel, one more read still happens before the condition ends the loop,
                // and its bytes are not written.
                for (int n = in.read(buffer); n >= 0 && !cancelled; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    total += n;
                    // With getBufferSize 65536 and full 8192-byte reads, reports come at 65536,
                    // 131072 and so on; a size of 0 or less reports after every read.
                    if (total - reported >= listener.getBufferSize()) {
                        reported = total;
                        cancelled = listener.reportProgress(total);
                    }
                }
                // A closing report with the full total gives the listener the final count and one
                // last chance to cancel.
                if (!cancelled) {
                    cancelled = listener.reportProgress(total);
                }
            }
            // A cancel or a failed rename deletes the part file, and only the failed rename
            // throws. A cancel returns normally and leaves the target untouched.
            if (cancelled || !partial.renameTo(file)) {
                partial.delete();
                if (!cancelled) {
                    throw new IOException("Unable to write " + file);
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
