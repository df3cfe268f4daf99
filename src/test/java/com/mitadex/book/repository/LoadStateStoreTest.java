/*
 * Shows how LoadStateStore keeps one LoadState LiveData per tag: unknown tags read EMPTY, a status
 * can carry a reason code, and setting a status without a reason resets it to -1.
 */
package com.mitadex.book.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.mitadex.book.repository.LoadStateStore.LoadState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadStateStoreTest {

    @Test
    public void tagStartsEmptyThenTakesStatusAndReason() {
        LoadStateStore store = new LoadStateStore();
        assertEquals("EMPTY", store.observe("animal").getValue().toString());

        store.setStatusWithReason("animal", LoadState.Status.FAIL, 3);
        assertEquals("FAIL,reason=3", store.observe("animal").getValue().toString());

        store.setStatus("animal", LoadState.Status.READY);
        LoadState state = store.observe("animal").getValue();
        assertEquals(LoadState.Status.READY, state.status);
        assertEquals(-1, state.reason);
        assertEquals("EMPTY", store.observe("flower").getValue().toString());
        // observe and getOrCreate hand back the same LiveData for a tag, so its observers see
        // later changes.
        assertSame(store.observe("animal"), store.getOrCreate("animal"));
    }
}
