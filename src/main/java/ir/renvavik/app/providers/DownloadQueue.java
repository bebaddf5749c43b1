/*
 * Drives rows of DownloadProvider through a ContentResolver. Each action stops the row's
 * DownloadThread where needed, then updates or deletes the row by its row uri. It starts a new
 * thread only when the update matched a row. Every update, delete and path lookup goes through
 * packageSelection and packageArgs, so accessAll is read on each call, not fixed at construction.
 * Builder is separate: it only produces the query parameters for the list, with no package filter.
 */
package ir.renvavik.app.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import ir.renvavik.app.model.QueryParams;
import ir.renvavik.app.providers.downloads.DownloadProvider;
import ir.renvavik.app.providers.downloads.DownloadStatus;
import ir.renvavik.app.providers.downloads.DownloadThread;

import java.io.File;

/**
 * The app's side of its downloads provider: the query for the downloads list, and pausing,
 * resuming, restarting and removing a download. Without access to all, it acts only on the
 * downloads of its own package.
 */
public class DownloadQueue {

    private final ContentResolver resolver;
    private final String packageName;
    /**
     * While false, every row operation adds notificationpackage=? with packageName to the row's
     * own _id clause.
     */
    private boolean accessAll;

    public DownloadQueue(ContentResolver resolver, String packageName) {
        this.resolver = resolver;
        this.packageName = packageName;
    }

    public void setAccessAll(boolean accessAll) {
        this.accessAll = accessAll;
    }

    /**
     * Builds the query of the downloads list, the latest made or finished first: its finished rows
     * stand in the order their files joined the device's media.
     */
    public static class Builder {

        private boolean onlyVisible;

        public Builder setOnlyVisible(boolean onlyVisible) {
            this.onlyVisible = onlyVisible;
            return this;
        }

        public QueryParams build() {
            QueryParams params = new QueryParams();
            params.uri = DownloadProvider.CONTENT_URI;
            params.projection = new String[]{"_id", DownloadProvider.COLUMN_TITLE, DownloadProvider.COLUMN_STATUS,
                    DownloadProvider.COLUMN_TOTAL_BYTES, DownloadProvider.COLUMN_CURRENT_BYTES,
                    DownloadProvider.COLUMN_DATA, DownloadProvider.COLUMN_DESCRIPTION};
            // A null selection lists hidden rows too. The table's visible column defaults to 1, so
            // rows are shown unless set otherwise.
            params.selection = onlyVisible ? DownloadProvider.COLUMN_VISIBLE + " != 0" : null;
            // _id breaks ties, newest row first. For example, two rows with lastmod 1000 and ids 3
            // and 7 list 7 before 3.
            params.sortOrder = DownloadProvider.COLUMN_LAST_MODIFIED + " DESC, _id DESC";
            return params;
        }
    }

    /** Stops the transfer; the bytes so far stay for a resume. */
    public void pauseDownload(long id) {
        // Stop comes first, so the running thread cannot write RUNNING progress over the paused
        // status.
        DownloadThread.stop(id);
        // The file is left in place, so the thread started by resumeDownload finds its length and
        // asks the server for the remaining range.
        setStatus(id, DownloadStatus.PAUSED_BY_APP);
    }

    /** Transfers the rest of the file. */
    public void resumeDownload(long id) {
        // The thread starts only if the row exists and, without accessAll, belongs to this
        // package. start does nothing while a thread for this id is still registered.
        if (setStatus(id, DownloadStatus.PENDING)) {
            DownloadThread.start(resolver, id);
        }
    }

    /** Transfers the file again from its first byte. */
    public void restartDownload(long id) {
        DownloadThread.stop(id);
        // With the file gone, the new thread finds a length of 0 and sends no Range header, so the
        // transfer begins from scratch.
        deleteFile(id);
        ContentValues values = new ContentValues();
        values.put(DownloadProvider.COLUMN_STATUS, DownloadStatus.PENDING);
        values.put(DownloadProvider.COLUMN_CURRENT_BYTES, 0);
        // -1 is the table's default for an unknown total. DownloadThread writes the same value
        // when the server gives no length.
        values.put(DownloadProvider.COLUMN_TOTAL_BYTES, -1);
        if (update(id, values)) {
            DownloadThread.start(resolver, id);
        }
    }

    /** Deletes each download's row and its file. */
    public void remove(long[] ids) {
        // Each id is handled on its own. An id matching no row, or another package's row, keeps
        // its row, but its thread is still stopped.
        for (long id : ids) {
            DownloadThread.stop(id);
            deleteFile(id);
            // The row is deleted last, because deleteFile has to read the row's _data path first.
            resolver.delete(row(id), packageSelection(), packageArgs());
        }
    }

    private boolean setStatus(long id, int status) {
        ContentValues values = new ContentValues();
        values.put(DownloadProvider.COLUMN_STATUS, status);
        return update(id, values);
    }

    private boolean update(long id, ContentValues values) {
        // True only when at least one row matched. For a row uri, that means the id exists and
        // passes the package filter.
        return resolver.update(row(id), values, packageSelection(), packageArgs()) > 0;
    }

    private void deleteFile(long id) {
        Cursor cursor = resolver.query(row(id), new String[]{DownloadProvider.COLUMN_DATA}, packageSelection(),
                packageArgs(), null);
        if (cursor == null) {
            return;
        }
        // When there is no row, or its _data is null, no file or media entry is removed.
        String path = cursor.moveToFirst() ? cursor.getString(0) : null;
        if (path != null) {
            new File(path).delete();
            // and the file leaves the device's media, which its finished transfer joined
            resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?",
                    new String[]{path});
        }
        cursor.close();
    }

    private static Uri row(long id) {
        return ContentUris.withAppendedId(DownloadProvider.CONTENT_URI, id);
    }

    private String packageSelection() {
        // A null selection and null args leave DownloadProvider with only the _id clause that
        // comes from the row uri.
        return accessAll ? null : DownloadProvider.COLUMN_PACKAGE + "=?";
    }

    private String[] packageArgs() {
        return accessAll ? null : new String[]{packageName};
    }
}
