/*
 * Keeps downloads in one SQLite table, made when the database is first opened. It serves two uris:
 * the whole table, and one row, whose id becomes an extra _id=? clause and argument. Every insert,
 * update and delete notifies CONTENT_URI, and every query cursor watches that uri, so any change
 * reloads every open downloads cursor. insert stamps lastmod when the caller gave none; the other
 * missing columns take the table's defaults.
 */
package ir.renvavik.app.providers.downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's downloads: one row per file, with the uri it comes from, the path it goes to (_data),
 * its status (DownloadStatus) and its byte counts. DownloadQueue changes the rows and
 * DownloadThread transfers them.
 */
public class DownloadProvider extends ContentProvider {

    public static final String AUTHORITY = "ir.renvavik.app.downloads";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/my_downloads");

    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_DATA = "_data";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_TOTAL_BYTES = "total_bytes";
    public static final String COLUMN_CURRENT_BYTES = "current_bytes";
    public static final String COLUMN_VISIBLE = "is_visible_in_downloads_ui";
    public static final String COLUMN_PACKAGE = "notificationpackage";
    /** When the row was made or its transfer finished, in ms. */
    public static final String COLUMN_LAST_MODIFIED = "lastmod";

    private static final int DOWNLOADS = 1;
    private static final int DOWNLOAD_ID = 2;
    /**
     * NO_MATCH means any other path makes where throw IllegalArgumentException.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "my_downloads", DOWNLOADS);
        // # matches digits only, so a path such as my_downloads/abc is unknown.
        MATCHER.addURI(AUTHORITY, "my_downloads/#", DOWNLOAD_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The helper opens the database lazily, on the first getReadableDatabase or
        // getWritableDatabase call, and its onCreate makes the table there.
        helper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Defaults: status PENDING, total_bytes -1 for unknown, current_bytes 0, visible
                // 1. lastmod has no default, which is why insert fills it.
                db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, _data TEXT,"
                        + " title TEXT, description TEXT, status INTEGER DEFAULT " + DownloadStatus.PENDING + ","
                        + " total_bytes INTEGER DEFAULT -1, current_bytes INTEGER DEFAULT 0,"
                        + " is_visible_in_downloads_ui INTEGER DEFAULT 1, notificationpackage TEXT, lastmod INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query("downloads", projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
        // Registered on CONTENT_URI, not on the queried uri, so a cursor for a single row also
        // reloads after a change to any row.
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Copied, so the caller's ContentValues does not gain the lastmod value.
        values = new ContentValues(values);
        if (!values.containsKey(COLUMN_LAST_MODIFIED)) {
            values.put(COLUMN_LAST_MODIFIED, System.currentTimeMillis());
        }
        long id = helper.getWritableDatabase().insert("downloads", null, values);
        notifyChange();
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Notifies observers even when count is 0.
        int count = helper.getWritableDatabase().update("downloads", values, where(uri, selection), args(uri, selectionArgs));
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete("downloads", where(uri, selection), args(uri, selectionArgs));
        notifyChange();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** A row's uri (my_downloads/<id>) narrows the selection to that row. */
    private static String where(Uri uri, String selection) {
        // Example: for my_downloads/12 with selection notificationpackage=?, the result is
        // (notificationpackage=?) AND (_id=?). A null selection leaves only _id=?.
        switch (MATCHER.match(uri)) {
            case DOWNLOADS:
                return selection;
            case DOWNLOAD_ID:
                return DatabaseUtils.concatenateWhere(selection, "_id=?");
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (MATCHER.match(uri) != DOWNLOAD_ID) {
            return selectionArgs;
        }
        // The id goes after the caller's args to match the _id=? that where puts last, giving
        // [packageName, "12"] in the example above. Null selectionArgs gives only the id.
        return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
    }

    private void notifyChange() {
        // A null observer means every registered observer is told, including the cursor that
        // belongs to whoever made the change.
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
    }
}
