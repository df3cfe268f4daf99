/*
 * Stands in for the media store under the "media" authority. Each insert records its values,
 * creates a temporary PNG file and registers a stream to that file for the returned Uri with
 * Robolectric's content resolver, so anything the app writes there lands in `files`. Queries give
 * null, and delete and update change nothing.
 */
package testutil;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store, which Robolectric does not have: an insert makes an entry whose
 * picture is written to a file here.
 */
public class FakeMediaStore extends ContentProvider {
    public final List<ContentValues> inserted = new ArrayList<>();
    public final List<File> files = new ArrayList<>();

    public static FakeMediaStore install() {
        return Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        inserted.add(values);
        try {
            File file = File.createTempFile("album", ".png");
            files.add(file);
            // The entry is the given Uri plus the file's index, so the first insert ends in /0 and
            // matches files.get(0).
            Uri entry = Uri.withAppendedPath(uri, String.valueOf(files.size() - 1));
            org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                    .registerOutputStream(entry, new FileOutputStream(file));
            return entry;
        } catch (IOException e) {
            // Returns null when no temporary file could be made.
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
