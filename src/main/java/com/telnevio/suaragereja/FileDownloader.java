/*
 * Downloads one HTTP resource per request on the IntentService worker thread into a .part file
 * beside the target. The file is moved into place only when the whole body has been read without
 * cancelling. The status and content type are checked before any byte is written. Every failure,
 * including a target that already exists, ends in an ERROR broadcast with the partial file
 * removed.
 */
package com.telnevio.suaragereja;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, sending ACCEPT_HEADER and refusing a reply of one of
 * the UNACCEPTABLE_MIME_TYPES; an existing file is replaced only with OVERWRITE. Broadcasts
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE), each with the extras it got.
 */
public class FileDownloader extends CancellableIntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final CancelSignal cancel = startJob();
        final File file = new File(intent.getStringExtra("com.telnevio.suaragereja.extra.TO_PATH"));
        // Written beside the target and moved there when complete.
        final File partial = new File(file.getPath() + ".part");
        try {
            // Checked before connecting, so an existing target without OVERWRITE costs no request.
            if (file.exists() && !intent.getBooleanExtra("com.telnevio.suaragereja.extra.OVERWRITE", false))
                throw new IOException(file + " already exists");
            final HttpURLConnection connection = (HttpURLConnection) new URL(
                intent.getStringExtra("com.telnevio.suaragereja.extra.FROM_URI")).openConnection();
            try {
                final String accept = intent.getStringExtra("com.telnevio.suaragereja.extra.ACCEPT_HEADER");
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);
                final int code = connection.getResponseCode();
                // Any status of 300 or more fails, including a redirect the connection did not
                // follow.
                if (code >= 300)
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                final String type = connection.getContentType();
                final ArrayList<String> refused =
                    intent.getStringArrayListExtra("com.telnevio.suaragereja.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the bare media type is compared, lower-cased: "Audio/MPEG; charset=x" is
                // checked as "audio/mpeg", so the list must hold lower-case entries without
                // parameters.
                if (type != null && refused != null
                        && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                    throw new IOException("Unacceptable content type " + type);
                broadcastManager.sendBroadcast(outcome("DOWNLOADING", intent));
                // -1 when the server sends no length, and receivers get it as is.
                final long total = connection.getContentLength();
                long done = 0;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(partial)) {
                    final byte[] buffer = new byte[65536];
                    // Stops at end of stream, when read returns -1, or at the first check after
                    // cancelling. Each chunk of up to 64 KiB sends one PROGRESS broadcast, so a
                    // 200 KiB body (204800 / 65536 = 3.125) sends at least four.
                    for (int n; !cancel.isCancelled() && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        broadcastManager.sendBroadcast(outcome("PROGRESS", intent)
                            .putExtra("com.telnevio.suaragereja.extra.PROGRESS_BYTES", done)
                            .putExtra("com.telnevio.suaragereja.extra.TOTAL_BYTES", total));
                    }
                }
            } finally {
                connection.disconnect();
            }
            // Checked after the streams are closed, so the partial file can be deleted.
            if (cancel.isCancelled()) {
                partial.delete();
                broadcastManager.sendBroadcast(outcome("CANCELLED", intent));
            } else if (partial.renameTo(file)) {
                broadcastManager.sendBroadcast(outcome("DOWNLOADED", intent));
            } else {
                // Thrown inside the try, so it falls to the ERROR branch below like any other
                // failure.
                throw new IOException("Unable to write " + file);
            }
        } catch (IOException e) {
            partial.delete();
            // String.valueOf turns a missing message into the text "null" instead of leaving the
            // extra null.
            broadcastManager.sendBroadcast(outcome("ERROR", intent)
                .putExtra("com.telnevio.suaragereja.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
        }
    }
}
