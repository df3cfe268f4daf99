/*
 * Checks that RemoteData.parse turns the page-list JSON into items, filling defaults for fields a
 * record leaves out, that bad input yields null, and that the same text survives a write to a
 * cache file and a read back from it.
 */
package com.mitadex.book.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RemoteDataTest {
    /**
     * Two records: p1 sets lock and tags but no ratio, and p2 sets ratio and size but no lock, so
     * each default shows up on one of them.
     */
    private static final String LIST = "{\"error\":0,\"recordsTotal\":2,\"data\":["
            + "{\"_id\":\"p1\",\"thumb\":\"t1.png\",\"zip\":\"p1.zip\",\"tags\":[\"animal\"],\"lock\":true},"
            + "{\"_id\":\"p2\",\"ratio\":1.5,\"width\":300,\"height\":200}]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void parsesPageListWithDefaultsForMissingFields() {
        RemoteData data = RemoteData.parse(LIST);

        assertEquals(2, data.recordsTotal);
        assertEquals(2, data.data.size());
        RemotePageItem first = data.data.get(0);
        assertEquals("p1", first.getRawId());
        assertEquals("animal", first.getTags().get(0));
        assertTrue(first.isLock());
        // p1 gives no ratio, so it reads the parse default of 1.0.
        assertEquals(1.0f, first.getRatio(), 0f);
        RemotePageItem second = data.data.get(1);
        // p2 gives no lock, so it reads false.
        assertFalse(second.isLock());
        assertEquals(1.5f, second.getRatio(), 0f);
        assertEquals(300, second.getWidth());
    }

    @Test
    public void brokenOrMissingJsonGivesNullAndLogsTheFailure() {
        // Counts the Crashlytics log entries already present, so only the ones added here are
        // checked.
        int logged = FirebaseCrashlytics.getInstance().logs.size();

        assertNull(RemoteData.parse("{\"data\":[{\"_id\":"));
        assertNull(RemoteData.parse(null));

        // Both calls return null but only one entry is added: the truncated JSON is logged and the
        // null input is not.
        assertEquals(logged + 1, FirebaseCrashlytics.getInstance().logs.size());
        assertTrue(FirebaseCrashlytics.getInstance().logs.get(logged).startsWith("5/RemoteData:"));
    }

    @Test
    public void cacheRoundTripAndMissingCacheFile() throws Exception {
        File cache = new File(folder.getRoot(), "list.json");
        // A cache file that doesn't exist yet loads as null rather than throwing.
        assertNull(RemoteData.loadFromCache(cache));

        RemoteData.updateCache(LIST, cache);

        assertEquals("p2", RemoteData.loadFromCache(cache).data.get(1)._id);
    }
}
