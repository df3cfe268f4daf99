/*
 * Indeterminate loading dialog whose message is chosen by the integer "waiting_type" argument read
 * in onCreate; touches outside it do not dismiss it.
 */
package com.mitadex.book.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.mitadex.book.base.BaseDialogFragment;
import com.zhige.game.chpyszts.mmy.R;

import dialog.LoadingDialog;

public class WaitingFragment extends BaseDialogFragment {
    public LoadingDialog dialog;
    /**
     * 1 selects share_preparing and 2 selects saving; any other value leaves the message unset.
     * The default is 1 when there are no arguments or no such key.
     */
    public int waitingType = 1;

    public static final String TAG = WaitingFragment.class.getSimpleName();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            waitingType = getArguments().getInt("waiting_type", 1);
        }
    }

    @Nullable
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(getContext()).setIndeterminate(true, 0);
        if (waitingType==1) {
            builder.setMessage(R.string.share_preparing);
        } else if (waitingType==2) {
            builder.setMessage(R.string.saving);
        }
        // Kept in a field so other code can reach the shown dialog.
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
