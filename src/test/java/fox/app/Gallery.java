/*
 * A test-only media store registered under the authority "media", the authority MediaStore URIs
 * use, so queries for images reach it. Any query walks external storage and then the app's
 * external files folder, keeps each image file once by absolute path, sorts the paths and returns
 * one row per path. Writes and type lookups change nothing and return null or zero.
 */
package fox.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The device's media store, as the image picker reads it: every image file on external storage
 * (the app's own external folder included), by path.
 */
public class Gallery extends ContentProvider {

    public static void install() {
        Robolectric.buildContentProvider(Gallery.class).create("media");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<String> images = new ArrayList<String>();
        // The app's external files folder normally sits inside external storage, so the second
        // walk finds the same files again; the contains check in collect keeps one row each.
        collect(Environment.getExternalStorageDirectory(), images);
        collect(getContext().getExternalFilesDir(null), images);
        Collections.sort(images);
        // MatrixCursor needs each row to match the column count, so the projection must name
        // exactly one column, which receives the path.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (String path : images) {
            cursor.addRow(new Object[] {path});
        }
        return cursor;
    }

    private static void collect(File dir, List<String> images) {
        // A null folder, or a folder whose listing fails, adds nothing rather than throwing.
        File[] files = dir == null ? null : dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                collect(files[i], images);
            } else if (files[i].getName().matches("(?i).*\\.(png|jpe?g|gif|webp)") && !images.contains(files[i].getAbsolutePath())) {
                images.add(files[i].getAbsolutePath());
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
