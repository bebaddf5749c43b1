/*
 * Runs each transfer on its own thread, registered in a static map keyed by row id. start adds a
 * thread and starts it; stop removes it and sets its stopped flag; run unregisters it at the end,
 * only if it is still the registered thread. transfer reads uri, path and title from the row,
 * requests the missing range and streams to the file with throttled progress. It then adds the
 * file to MediaStore audio and marks the row SUCCESS. Every row write goes through write, which
 * checks stopped under the thread's lock.
 */
package ir.renvavik.app.providers.downloads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Transfers one download's uri to its file in the background, continuing from the bytes already
 * there when the server sends the rest, and keeps the row's status and byte counts up to date. At
 * most one transfer runs per row; a stopped transfer writes nothing more to its row.
 */
public class DownloadThread extends Thread {

    /**
     * Guarded by the class lock. A thread stays in it from start until stop, or until its run
     * ends.
     */
    private static final Map<Long, DownloadThread> running = new HashMap<Long, DownloadThread>();
    /** Progress is written to the row at most this often, in ms. */
    private static final long PROGRESS_INTERVAL = 250;

    private final ContentResolver resolver;
    private final Uri row;
    /**
     * Read and written only under this thread's own lock, in stop, isStopped and write.
     */
    private boolean stopped;

    private DownloadThread(ContentResolver resolver, long id) {
        this.resolver = resolver;
        this.row = ContentUris.withAppendedId(DownloadProvider.CONTENT_URI, id);
    }

    /** Starts the row's transfer unless one is running. */
    public static synchronized void start(ContentResolver resolver, long id) {
        // A start for an id already in the map does nothing.
        if (!running.containsKey(id)) {
            DownloadThread thread = new DownloadThread(resolver, id);
            running.put(id, thread);
            thread.start();
        }
    }

    /** Stops the row's transfer, if one is running; it writes nothing to the row after this. */
    public static void stop(long id) {
        DownloadThread thread;
        // Only the map removal needs the class lock. The flag is set under the thread's lock,
        // which write also holds during its update, so stop waits for any row write in progress.
        // Once stop returns, nothing more reaches the row.
        synchronized (DownloadThread.class) {
            thread = running.remove(id);
        }
        if (thread != null) {
            synchronized (thread) {
                thread.stopped = true;
            }
        }
    }

    @Override
    public void run() {
        try {
            transfer();
        } finally {
            synchronized (DownloadThread.class) {
                // After a stop, a new thread for the same id may be registered before this runs.
                // The identity check keeps the finishing thread from removing its replacement.
                if (running.get(ContentUris.parseId(row)) == this) {
                    running.remove(ContentUris.parseId(row));
                }
            }
        }
    }

    private void transfer() {
        String uri, path, title;
        Cursor cursor = resolver.query(row, new String[]{DownloadProvider.COLUMN_URI, DownloadProvider.COLUMN_DATA,
                DownloadProvider.COLUMN_TITLE}, null, null, null);
        try {
            // A missing row, deleted or unknown, ends the transfer without writing anything. This
            // query uses no package filter.
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            uri = cursor.getString(0);
            path = cursor.getString(1);
            title = cursor.getString(2);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        HttpURLConnection connection = null;
        try {
            // the bytes already in the file are kept
            File file = new File(path);
            // length() is 0 for a missing file, so a fresh download sends no Range header.
            long current = file.length();
            connection = (HttpURLConnection) new URL(uri).openConnection();
            if (current > 0) {
                connection.setRequestProperty("Range", "bytes=" + current + "-");
            }
            // Example: with 1000 bytes on disk the request asks for bytes=1000-. A 206 keeps
            // current at 1000; a 200 resets it to 0 and the file is rewritten; any other code
            // fails the row.
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // the server sends the whole file
                current = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                // An error code such as 404 or 416 is stored as it is. A code outside 400 to 599,
                // such as 304, is stored as HTTP_DATA_ERROR.
                fail(DownloadStatus.isError(code) ? code : DownloadStatus.HTTP_DATA_ERROR);
                return;
            }
            long length = connection.getContentLength();
            // For a 206 the content length counts only the rest: with 1000 bytes on disk and 4000
            // sent, total is 5000. An unknown length of -1 leaves total at -1.
            long total = length < 0 ? -1 : current + length;
            // False means the transfer was stopped, or the row deleted, before the file was
            // opened, so nothing is written.
            if (!progress(DownloadStatus.RUNNING, current, total)) {
                return;
            }

            File folder = file.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            InputStream in = connection.getInputStream();
            // Appends only when resuming. After a 200, current is 0, so the file is truncated.
            OutputStream out = new FileOutputStream(file, current > 0);
            try {
                byte[] buffer = new byte[8192];
                long written = System.currentTimeMillis();
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked before each write. Returning here still closes both streams and
                    // disconnects in the finally blocks, and it skips both the media insert and
                    // the SUCCESS write.
                    if (isStopped()) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    current += n;
                    // Throttled, so the row changes at most every 250 ms however fast the reads
                    // come. The result is ignored, so a stop ends the loop only through isStopped.
                    if (System.currentTimeMillis() - written >= PROGRESS_INTERVAL) {
                        progress(DownloadStatus.RUNNING, current, total);
                        written = System.currentTimeMillis();
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // the finished file joins the device's media before its row says so, as a scan would add it
            if (!isStopped()) {
                ContentValues media = new ContentValues();
                media.put(MediaStore.Audio.Media.DATA, path);
                media.put(MediaStore.Audio.Media.TITLE, title);
                resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, media);
            }
            // The total becomes the bytes actually received, which replaces -1 when the length was
            // unknown.
            progress(DownloadStatus.SUCCESS, current, current);
        } catch (IOException e) {
            // Connection, read and file errors all become HTTP_DATA_ERROR. After a stop, write
            // drops this too.
            fail(DownloadStatus.HTTP_DATA_ERROR);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private synchronized boolean isStopped() {
        return stopped;
    }

    private boolean progress(int status, long current, long total) {
        ContentValues values = new ContentValues();
        if (status == DownloadStatus.SUCCESS) {
            // Only success stamps lastmod, which moves the finished row up in Builder's
            // newest-first order.
            values.put(DownloadProvider.COLUMN_LAST_MODIFIED, System.currentTimeMillis());
        }
        values.put(DownloadProvider.COLUMN_STATUS, status);
        values.put(DownloadProvider.COLUMN_CURRENT_BYTES, current);
        values.put(DownloadProvider.COLUMN_TOTAL_BYTES, total);
        return write(values);
    }

    private void fail(int status) {
        ContentValues values = new ContentValues();
        values.put(DownloadProvider.COLUMN_STATUS, status);
        write(values);
    }

    /** Writes to the row unless this transfer was stopped; false when it was, or the row is gone. */
    private synchronized boolean write(ContentValues values) {
        return !stopped && resolver.update(row, values, null, null) > 0;
    }
}
