package memory;

import android.database.sqlite.SQLiteDatabase;

/**
 * Frees what the process can give back without losing state.
 */
public class MemoryReleaser {

    /**
     * Lets SQLite drop the memory its connections do not need.
     */
    public static int release() {
        // Returns the number of bytes freed.
        return SQLiteDatabase.releaseMemory();
    }
}
