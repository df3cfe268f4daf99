/*
 * Stores works in one SQLite table behind a single helper per process. getInstance creates that
 * helper once on the application context. The inner WorkDao is bound to the helper and turns Work
 * objects into rows and rows back into Work objects. save and delete go through the writable
 * database and getAll through the readable one.
 */
package com.mitadex.book.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mitadex.book.model.Work;

import java.util.ArrayList;
import java.util.List;

/**
 * The works database: one row per work, keyed by its work id.
 */
public class AppDatabase extends SQLiteOpenHelper {
    /**
     * Set only by getInstance, which is synchronized so two threads cannot each build a helper.
     */
    public static AppDatabase instance;
    private final WorkDao workDao = new WorkDao();

    private AppDatabase(Context context) {
        // The application context keeps the singleton from holding an activity; version 1 is the
        // schema that onCreate writes.
        super(context.getApplicationContext(), "works.db", null, 1);
    }

    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new AppDatabase(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file is first created; work_id being the primary key is what lets
        // save replace a row instead of adding a second one.
        db.execSQL("CREATE TABLE work (work_id TEXT PRIMARY KEY, raw_id TEXT, name TEXT, pic_path TEXT,"
                + " last_modified INTEGER, width INTEGER, height INTEGER, progress INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public WorkDao workDao() {
        return workDao;
    }

    /**
     * Not static, so it can reach the enclosing helper's getWritableDatabase and
     * getReadableDatabase.
     */
    public class WorkDao {

        /**
         * Inserts the work, or replaces the row with its work id.
         */
        public void save(Work work) {
            ContentValues values = new ContentValues();
            values.put("work_id", work.getWorkId());
            values.put("raw_id", work.getRawId());
            values.put("name", work.getName());
            values.put("pic_path", work.getWorkPicPath());
            values.put("last_modified", work.getLastModified());
            values.put("width", work.getWidth());
            values.put("height", work.getHeight());
            values.put("progress", work.getProgress());
            // CONFLICT_REPLACE removes the row with the same work_id and inserts this one, so
            // every column is rewritten: saving progress 40 over a row holding 10 leaves one row
            // with 40.
            getWritableDatabase().insertWithOnConflict("work", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        /**
         * Every work, the most recently changed first.
         */
        public List<Work> getAll() {
            List<Work> works = new ArrayList<>();
            // try-with-resources closes the cursor even when a lookup throws;
            // getColumnIndexOrThrow fails on a missing column instead of reading index -1.
            try (Cursor c = getReadableDatabase().query("work", null, null, null, null, null, "last_modified DESC")) {
                while (c.moveToNext()) {
                    Work work = new Work();
                    work.setWorkId(c.getString(c.getColumnIndexOrThrow("work_id")));
                    work.setRawId(c.getString(c.getColumnIndexOrThrow("raw_id")));
                    work.setName(c.getString(c.getColumnIndexOrThrow("name")));
                    work.setWorkPicPath(c.getString(c.getColumnIndexOrThrow("pic_path")));
                    work.setLastModified(c.getLong(c.getColumnIndexOrThrow("last_modified")));
                    work.setWidth(c.getInt(c.getColumnIndexOrThrow("width")));
                    work.setHeight(c.getInt(c.getColumnIndexOrThrow("height")));
                    work.setProgress(c.getInt(c.getColumnIndexOrThrow("progress")));
                    works.add(work);
                }
            }
            return works;
        }

        public void delete(Work work) {
            // Matches by work id alone; a work with no row deletes nothing.
            getWritableDatabase().delete("work", "work_id = ?", new String[]{work.getWorkId()});
        }
    }
}
