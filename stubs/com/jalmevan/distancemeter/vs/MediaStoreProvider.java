// Stand-in for the system's media store (authority "media"), which Robolectric lacks; the tests
// register it. It answers only the two calls that MyWorkActivity and PreviewActivity make.
package com.jalmevan.distancemeter.vs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    /**
     * The paths seen so far; a path's _ID is its index here plus one.
     */
    private final List<String> paths = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Answers the lookup "_data=?" with one row holding the _ID of that path, or with no row when
     * no such file exists.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID});
        String path = selectionArgs[0];
        if (new File(path).exists()) {
            if (!paths.contains(path)) {
                paths.add(path);
            }
            cursor.addRow(new Object[]{paths.indexOf(path) + 1});
        }
        return cursor;
    }

    /**
     * Deletes the file behind content://media/.../&lt;_ID&gt;; 0 for an _ID it doesn't know.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int index = (int) Long.parseLong(uri.getLastPathSegment()) - 1;
        if (index < 0 || index >= paths.size() || paths.get(index) == null) {
            return 0;
        }
        File file = new File(paths.get(index));
        paths.set(index, null);
        return file.delete() ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
