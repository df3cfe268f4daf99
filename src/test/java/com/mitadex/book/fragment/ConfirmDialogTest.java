/*
 * Checks ConfirmDialog on its own, hosted by a bare FragmentActivity that implements the dialog's
 * listener and records each callback as text. Each dialog uses request code 7, no content text and
 * No as its cancel label. The test checks the confirm label, that the empty content view is
 * hidden, that confirm reports the code and removes the dialog, and that cancel reports the same
 * code.
 */
package com.mitadex.book.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.zhige.game.chpyszts.mmy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    public static class ListeningActivity extends FragmentActivity implements ConfirmDialog.ConfirmListener {
        /**
         * Calls are recorded in order, so one string comparison checks both the order and the
         * codes.
         */
        final List<String> results = new ArrayList<>();

        @Override
        public void onCancel(int requestCode) {
            results.add("cancel " + requestCode);
        }

        @Override
        public void onConfirm(int requestCode) {
            results.add("confirm " + requestCode);
        }
    }

    private ConfirmDialog show(ListeningActivity activity, String confirmText) {
        ConfirmDialog dialog = ConfirmDialog.newInstance(7, "Delete", null, confirmText, "No");
        dialog.show(activity.getSupportFragmentManager(), "confirm");
        // Running pending transactions and idling the main looper makes the dialog's view exist
        // before it is returned.
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void buttonsReportTheRequestCodeToTheActivityAndClose() {
        ListeningActivity activity = Robolectric.buildActivity(ListeningActivity.class).setup().get();

        ConfirmDialog dialog = show(activity, "Yes");
        View root = dialog.getView();
        assertEquals("Yes", ((Button) root.findViewById(R.id.confirm_yes)).getText().toString());
        assertEquals(View.GONE, root.findViewById(R.id.confirm_content).getVisibility());
        root.findViewById(R.id.confirm_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("confirm"));

        show(activity, "Yes").getView().findViewById(R.id.confirm_cancel).performClick();

        assertEquals("[confirm 7, cancel 7]", activity.results.toString());
    }
}
