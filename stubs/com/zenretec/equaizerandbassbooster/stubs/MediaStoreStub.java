/*
 * Keeps songs and album art paths in SQLite tables, answering queries, inserts and art file opens.
 */
package com.zenretec.equaizerandbassbooster.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the device's media library, the provider behind MediaStore (authority "media"),
 * which Robolectric lacks. Songs (content://media/external/audio/media) and album art files
 * (content://media/external/audio/albumart) are kept in an in-memory SQLite database.
 */
public class MediaStoreStub extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT,"
                + " duration INTEGER, album_id INTEGER, date_added INTEGER)");
        db.execSQL("CREATE TABLE albumart (album_id INTEGER PRIMARY KEY, _data TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        return "albumart".equals(uri.getPathSegments().get(2)) ? "albumart" : "audio";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    /** Opens the art of the album .../albumart/album_id; an album with none has no file. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = db.query("albumart", new String[]{"_data"}, "album_id = ?",
                new String[]{uri.getLastPathSegment()}, null, null, null)) {
            if (!c.moveToFirst())
                throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * update and delete change nothing and report 0 rows in this stub, unlike the platform media
     * provider, which changes matching rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
