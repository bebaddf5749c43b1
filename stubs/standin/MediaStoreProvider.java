package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the device's MediaStore provider (authority "media") under Robolectric, where the
 * device is the host: a plain SQLite-backed provider for the external volume's audio media,
 * albums, artists, playlists and playlist members, and the album art files it is given. The host
 * (a test or the launcher) registers it and puts the device's tracks in, as the media scanner
 * would; the app's code never registers it, and its finished downloads join it as they would the
 * device's media.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final Uri ROOT = Uri.parse("content://media/external");

    private static final int MEDIA = 1, ALBUMS = 2, ARTISTS = 3, ARTIST_ALBUMS = 4, PLAYLISTS = 5, MEMBERS = 6,
            ALBUM_ART = 7, ALBUM_ART_ID = 8;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "external/audio/media", MEDIA);
        MATCHER.addURI("media", "external/audio/albums", ALBUMS);
        MATCHER.addURI("media", "external/audio/artists", ARTISTS);
        MATCHER.addURI("media", "external/audio/artists/#/albums", ARTIST_ALBUMS);
        MATCHER.addURI("media", "external/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "external/audio/playlists/#/members", MEMBERS);
        MATCHER.addURI("media", "external/audio/albumart", ALBUM_ART);
        MATCHER.addURI("media", "external/audio/albumart/#", ALBUM_ART_ID);
    }

    private SQLiteDatabase db;

    /** A device track's columns, for an insert on MediaStore.Audio.Media.EXTERNAL_CONTENT_URI. */
    public static ContentValues track(String title, String artist, long artistId, String album, long albumId,
                                      int track, String data) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("artist", artist);
        values.put("artist_id", artistId);
        values.put("album", album);
        values.put("album_id", albumId);
        values.put("track", track);
        values.put("_data", data);
        values.put("duration", 60000);
        return values;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT, artist TEXT,"
                + " artist_id INTEGER, album TEXT, album_id INTEGER, track INTEGER, duration INTEGER,"
                + " is_music INTEGER DEFAULT 1, date_added INTEGER)");
        db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                + " date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                + " audio_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE TRIGGER playlist_cleanup AFTER DELETE ON playlists BEGIN"
                + " DELETE FROM playlist_members WHERE playlist_id = old._id; END");
        db.execSQL("CREATE TRIGGER audio_cleanup AFTER DELETE ON audio BEGIN"
                + " DELETE FROM playlist_members WHERE audio_id = old._id; END");
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, artist, artist_id,"
                + " album_art._data AS album_art, count(*) AS numsongs"
                + " FROM audio LEFT JOIN album_art USING (album_id) GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, count(DISTINCT album_id) AS number_of_albums,"
                + " count(*) AS number_of_tracks FROM audio GROUP BY artist_id");
        db.execSQL("CREATE VIEW members AS SELECT m._id AS _id, m.playlist_id, m.audio_id, m.play_order,"
                + " a._data, a.title, a.artist, a.artist_id, a.album, a.album_id, a.track, a.duration, a.is_music,"
                + " a.date_added FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        switch (MATCHER.match(uri)) {
            case MEDIA:
                table = "audio";
                break;
            case ALBUMS:
                table = "albums";
                break;
            case ARTISTS:
                table = "artists";
                break;
            case ARTIST_ALBUMS:
                table = "albums";
                selection = DatabaseUtils.concatenateWhere(selection, "artist_id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getPathSegments().get(3)});
                break;
            case PLAYLISTS:
                table = "playlists";
                break;
            case MEMBERS:
                table = "members";
                selection = DatabaseUtils.concatenateWhere(selection, "playlist_id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getPathSegments().get(3)});
                sortOrder = sortOrder == null ? "play_order, _id" : sortOrder;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ROOT);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long seconds = System.currentTimeMillis() / 1000;
        values = new ContentValues(values);
        String table;
        switch (MATCHER.match(uri)) {
            case MEDIA:
                table = "audio";
                if (!values.containsKey("date_added")) {
                    values.put("date_added", seconds);
                }
                break;
            case PLAYLISTS:
                table = "playlists";
                values.put("date_added", seconds);
                values.put("date_modified", seconds);
                break;
            case MEMBERS:
                table = "playlist_members";
                values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                break;
            case ALBUM_ART:
                table = "album_art";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = db.insertOrThrow(table, null, values);
        getContext().getContentResolver().notifyChange(ROOT, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table;
        switch (MATCHER.match(uri)) {
            case MEDIA:
                table = "audio";
                break;
            case PLAYLISTS:
                table = "playlists";
                break;
            case MEMBERS:
                table = "playlist_members";
                selection = DatabaseUtils.concatenateWhere(selection, "playlist_id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getPathSegments().get(3)});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int count = db.delete(table, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(ROOT, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The stand-in makes no updates: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** An album's art: the file the host gave for it. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != ALBUM_ART_ID) {
            throw new FileNotFoundException(uri.toString());
        }
        Cursor cursor = db.query("album_art", new String[]{"_data"}, "album_id=?",
                new String[]{uri.getLastPathSegment()}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        } finally {
            cursor.close();
        }
    }
}
