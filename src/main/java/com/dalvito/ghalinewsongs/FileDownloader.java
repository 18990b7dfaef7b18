/*
 * Each start intent except CANCEL becomes a Download task that onStartCommand records in the
 * downloads map under its FROM_URI, and a CANCEL looks the task up there by the same key. A task
 * reads the reply in the background and writes it to TO_PATH plus ".part". Its main-thread
 * callbacks broadcast the outcome and take the entry out of the map. stopIfIdle runs after every
 * start command and every finished task, so the service stops once the map is empty.
 */
package com.dalvito.ghalinewsongs;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), sending ACCEPT_HEADER as Accept and refusing a reply
 * whose MIME type is among UNACCEPTABLE_MIME_TYPES. The file is written beside TO_PATH and moved
 * there once whole. Each step is broadcast as DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES,
 * -1 when unknown), DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE), carrying the start
 * intent's extras. The CANCEL action stops the download of its FROM_URI. Downloads run side by
 * side, and the service stops when none is left.
 */
public class FileDownloader extends Service {

    private static final String EXTRA = "com.dalvito.ghalinewsongs.extra.";
    private static final String BROADCAST = "com.dalvito.ghalinewsongs.FileDownloader.broadcast.";

    /** Running downloads by FROM_URI, used on the main thread only. */
    private final Map<String, Download> downloads = new HashMap<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("com.dalvito.ghalinewsongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            Download download = downloads.get(fromUri);
            if (download != null) {
                // cancel(false) does not interrupt the thread: the copy loop sees isCancelled
                // between chunks, and onCancelled then replies CANCELLED instead of onPostExecute.
                download.cancel(false);
            }
        }
        else {
            Download download = new Download(intent);
            downloads.put(fromUri, download);
            // The default serial executor would make each download wait for the one before it.
            download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // A CANCEL for an address with no running download can leave the map empty, and then the
        // service stops here.
        stopIfIdle();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void stopIfIdle() {
        if (downloads.isEmpty()) {
            stopSelf();
        }
    }

    private class Download extends AsyncTask<Void, Void, String> {

        private final Intent request;

        Download(Intent request) {
            this.request = request;
        }

        /**
         * Returns null once the file is in place, or the error message.
         */
        @Override
        protected String doInBackground(Void... v) {
            File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
            // Readers of TO_PATH never see half a file, because only a whole copy is renamed onto
            // it.
            File part = new File(file.getPath() + ".part");
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
                connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                int code = connection.getResponseCode();
                // Any code outside 200 to 299 fails here: 404 / 100 is 4, while 206 / 100 is 2 and
                // passes.
                if (code / 100 != 2) {
                    return getString(R.string.download_failed, code + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                // "Audio/MPEG; charset=x" becomes "audio/mpeg". A missing type becomes "", which
                // is refused only if the list holds "".
                String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(mimeType)) {
                    return getString(R.string.download_refused_type, mimeType);
                }
                send(reply("DOWNLOADING"));
                // getContentLength gives -1 when the length is unknown or too big for an int, and
                // TOTAL_BYTES carries that -1.
                long total = connection.getContentLength();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    long bytes = 0;
                    long next = 0;
                    int n;
                    while (!isCancelled() && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        // Progress goes out at about every hundredth of the file, 64 KiB at least.
                        if (bytes >= next) {
                            // With total 10,000,000 the next report comes after 100,000 more
                            // bytes. With total 1,000,000 or -1, the 65,536 floor applies. Since
                            // next starts at 0, the first chunk is always reported.
                            next = bytes + Math.max(total / 100, 1 << 16);
                            send(reply("PROGRESS")
                                    .putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                                    .putExtra(EXTRA + "TOTAL_BYTES", total));
                        }
                    }
                }
                finally {
                    out.close();
                    in.close();
                }
                // A cancelled download skips the rename and still returns null, but AsyncTask then
                // calls onCancelled, so no DOWNLOADED is sent.
                if (!isCancelled() && !part.renameTo(file)) {
                    throw new IOException(file.getPath());
                }
                return null;
            }
            catch (IOException e) {
                return getString(R.string.download_failed, e.toString());
            }
            finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // After an error or a cancel this removes the partial copy. After a successful
                // rename there is no .part left to delete.
                part.delete();
            }
        }

        @Override
        protected void onPostExecute(String error) {
            if (error == null) {
                send(reply("DOWNLOADED"));
            }
            else {
                send(reply("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", error));
            }
            done();
        }

        @Override
        protected void onCancelled(String error) {
            send(reply("CANCELLED"));
            done();
        }

        private void done() {
            // The map is keyed by FROM_URI, so the entry is removed by that same extra.
            downloads.remove(request.getStringExtra(EXTRA + "FROM_URI"));
            stopIfIdle();
        }

        private Intent reply(String name) {
            Intent reply = new Intent(BROADCAST + name);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            // Copying every extra of the request lets receivers tell downloads apart by FROM_URI
            // or any extra of their own.
            return reply.putExtras(request);
        }

        private void send(Intent reply) {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(reply);
        }
    }
}
