/*
 * Handles one download request per intent on the IntentService worker thread, so queued downloads
 * run one after another. It broadcasts DOWNLOADING before contacting the server and PROGRESS after
 * each chunk written, then DOWNLOADED, ERROR or CANCELLED. The file is written only when the
 * response passed both the status check and the content-type check.
 */
package com.valnenia.alnas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH off the main thread, one request at a time. Each broadcast carries
 * the extras of the intent that started the download.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // An existing target with OVERWRITE absent or false is left as it is, and no request is
        // made.
        if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            broadcast(AudioCacheService.ACTION_FROM_FILEDOWNLOADER_CANCELLED, intent);
            return;
        }
        broadcast(AudioCacheService.ACTION_FROM_FILEDOWNLOADER_DOWNLOADING, intent);
        HttpURLConnection connection = null;
        try {
            // A malformed URL throws MalformedURLException, an IOException, and ends in ERROR.
            connection = (HttpURLConnection) new URL(
                    intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            final String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request and reads the status line, so an unreachable host
            // throws here.
            final int code = connection.getResponseCode();
            final String type = connection.getContentType();
            // The list is compared against the media type alone, lowercased: text/html;
            // charset=utf-8 becomes text/html, so entries must be lowercase and without
            // parameters. A missing type or list skips the check.
            final List<String> unacceptable =
                    intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Any status of 400 or above fails; for example, 404 gives HTTP 404 followed by the
            // server's reason phrase.
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
            } else if (type != null && unacceptable != null && unacceptable.contains(
                    type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(intent, "Unacceptable content type " + type);
            } else {
                // DOWNLOADED is sent only after save has closed the file.
                save(connection, file, intent);
                broadcast(AudioCacheService.ACTION_FROM_FILEDOWNLOADER_DOWNLOADED, intent);
            }
        } catch (final IOException e) {
            // Removes the target whether or not save had begun, so no partial file stays behind.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void save(final HttpURLConnection connection, final File file, final Intent intent)
            throws IOException {
        // getContentLength is -1 when the server sends no length, and that -1 is passed on as the
        // total.
        final long totalBytes = connection.getContentLength();
        long progressBytes = 0;
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[16384];
            // read returns -1 only at end of stream. With the 16 KiB buffer, an 8-byte body gives
            // one PROGRESS broadcast reporting 8 of 8 bytes.
            for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                out.write(buffer, 0, count);
                progressBytes += count;
                // A copy of the request carries the counts, so the request itself never gains
                // them.
                broadcast(AudioCacheService.ACTION_FROM_FILEDOWNLOADER_PROGRESS, new Intent(intent)
                        .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progressBytes)
                        .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, totalBytes));
            }
        }
    }

    private void broadcastError(final Intent intent, final String message) {
        broadcast(AudioCacheService.ACTION_FROM_FILEDOWNLOADER_ERROR,
                new Intent(intent).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(final String action, final Intent extras) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(extras));
    }
}
