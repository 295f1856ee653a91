/*
 * Serves image rows to MediaStore.Images queries from an in-memory SQLite table that the tests
 * fill themselves. install registers the provider under the MediaStore authority, and that creates
 * the table. After that, add copies a fixed PNG into DCIM/<folder> on external storage and inserts
 * a matching row, and call inserts a row for a scanned path. Queries read that one table whatever
 * the Uri is. All other writes through the resolver are refused.
 */
package com.galritro.doznut;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The phone's photo store behind MediaStore.Images, for the album screens: a table of image files. */
public class PhotoStore extends ContentProvider {
    /**
     * Created in onCreate, so it is null until install has run. Every install starts with a new,
     * empty table.
     */
    private SQLiteDatabase db;

    /** Registers the store and returns it. */
    public static PhotoStore install() {
        // Robolectric builds the provider, runs onCreate and registers it for
        // MediaStore.AUTHORITY, so resolver calls to MediaStore Uris reach this table.
        return Robolectric.setupContentProvider(PhotoStore.class, MediaStore.AUTHORITY);
    }

    /** Puts a photo file (a copy of a served image) in folder and in the store; returns its path. */
    public String add(String folder, String name, long dateTaken) throws Exception {
        // The folder name is also stored as the bucket. For example, add("Trip", "P1.jpg", 1)
        // writes .../DCIM/Trip/P1.jpg with bucket "Trip".
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/" + folder);
        // The result of mkdirs is not checked, so a second photo in an existing folder goes on
        // normally.
        dir.mkdirs();
        File file = new File(dir, name);
        // Without REPLACE_EXISTING, Files.copy throws if the same folder and name are added twice.
        Files.copy(Paths.get("stubs/server/img/tab_home.png"), file.toPath());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder);
        // Stored exactly as given. Tests pass 1..n, so "newest first" means the reverse of the
        // order they were added.
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        // The row id is assigned by the INTEGER PRIMARY KEY column.
        db.insert("images", null, values);
        return file.getAbsolutePath();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // The column names equal the values of the MediaStore constants used by add and call.
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                + " bucket_display_name TEXT, datetaken INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The Uri is ignored, and a null projection returns every column.
        return db.query("images", projection, selection, args, null, null, sortOrder);
    }

    /** MediaStore.scanFile: the media scanner adds the file and answers its content Uri. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        ContentValues values = new ContentValues();
        // The method name and extras are ignored, and arg is taken as the file path.
        values.put(MediaStore.Images.Media.DATA, arg);
        // These rows get no bucket or date taken, so those columns are null.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, new File(arg).getName());
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM,
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, db.insert("images", null, values)));
        return out;
    }

    @Override
    public String getType(Uri uri) {
        // Every Uri reports the same wildcard image type.
        return "image/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows enter only through add or call.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
