/*
 * Dialog base that tracks whether it is attached and guards showing and dismissing. onAttach sets
 * attached and onDetach clears it; dismiss calls made while it is false are dropped. Every show
 * goes through showDialog, which may log an analytics event first.
 */
package com.mitadex.book.base;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import analytics.AnalyticsLogger;

public class BaseDialogFragment extends DialogFragment {
    public boolean attached = false;

    // Dismissing is ignored while the fragment is not attached
    @Override
    public void dismiss() {
        if (attached) {
            super.dismiss();
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        if (attached) {
            super.dismissAllowingStateLoss();
        }
    }

    public void showDialog(FragmentManager manager, String tag, String analyticsEvent) {
        // Null or empty skips logging; show passes null.
        if (!TextUtils.isEmpty(analyticsEvent)) {
            AnalyticsLogger.logEvent(analyticsEvent);
        }
        try {
            // Skips showing when this instance is already added or another fragment holds the tag,
            // e.g. after a double tap.
            if (!isAdded() && manager.findFragmentByTag(tag) == null) {
                super.show(manager, tag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attached = false;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        showDialog(manager, tag, null);
    }
}
