/*
 * Bottom-sheet confirmation dialog whose request code and texts travel in its arguments. onCreate
 * reads them and onCreateView applies them. A button click is reported to the parent fragment if
 * it implements ConfirmListener, otherwise to the activity. The request code is passed back so
 * that one listener can tell its dialogs apart. Every click then dismisses the dialog, and
 * failures to show it are logged instead of thrown.
 */
package com.mitadex.book.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zhige.game.chpyszts.mmy.R;

import app.common.CrashLogger;

public class ConfirmDialog extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * These keys only have to match between newInstance and onCreate.
     */
    private static final String ARGS_REQUEST_CODE = "args_reqeust_code";
    private static final String ARGS_TITLE = "args_title";
    private static final String ARGS_CONTENT = "args_content";
    private static final String ARGS_CONFIRM_TEXT = "args_confirm_text";
    private static final String ARGS_CANCEL_TEXT = "args_cancel_text";

    public int requestCode;
    public String title;
    public String content;
    public String confirmText;
    public String cancelText;

    /**
     * Values are kept in the arguments Bundle, which the fragment framework restores after
     * recreation, rather than in fields set directly.
     */
    public static ConfirmDialog newInstance(int requestCode, String title, String content, String confirmText, String cancelText) {

        Bundle args = new Bundle();
        args.putInt(ARGS_REQUEST_CODE, requestCode);
        args.putString(ARGS_TITLE, title);
        args.putString(ARGS_CONTENT, content);
        args.putString(ARGS_CONFIRM_TEXT, confirmText);
        args.putString(ARGS_CANCEL_TEXT, cancelText);

        ConfirmDialog fragment = new ConfirmDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Looks at the parent fragment first and then the activity, and returns null when neither
     * implements ConfirmListener.
     */
    public final ConfirmListener getCallback() {
        Fragment fragment = getParentFragment();
        if (fragment instanceof ConfirmListener) {
            return (ConfirmListener) fragment;
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof ConfirmListener) {
            return (ConfirmListener) activity;
        }
        return null;
    }

    /**
     * Does nothing when there is no listener, but the dialog is still dismissed by onClick.
     */
    public final void notifyCancel() {
        ConfirmListener callback = getCallback();
        if (callback == null) {
            return;
        }
        callback.onCancel(requestCode);
    }

    public final void notifyConfirm() {
        ConfirmListener callback = getCallback();
        if (callback == null) {
            return;
        }
        callback.onConfirm(requestCode);
    }

    /**
     * Any click dismisses the dialog, including clicks from views other than the two buttons. The
     * state-loss variant lets dismissal happen even after the host has saved its state.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_cancel:
                notifyCancel();
                break;

            case R.id.confirm_yes:
                notifyConfirm();
                break;
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every field stays at its default value: request code 0 and all texts
        // null.
        Bundle args = getArguments();
        if (args != null) {
            requestCode = args.getInt(ARGS_REQUEST_CODE, 0);
            title = args.getString(ARGS_TITLE, "");
            content = args.getString(ARGS_CONTENT, "");
            // Bundle.getString returns the fallback when the key is absent or holds null. So a
            // null button text passed to newInstance shows the localized OK label, and a null
            // cancel text shows the Cancel label.
            confirmText = args.getString(ARGS_CONFIRM_TEXT, getString(R.string.ok));
            cancelText = args.getString(ARGS_CANCEL_TEXT, getString(R.string.cancel));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_confirm, container, false);

        Button cancel = root.findViewById(R.id.confirm_cancel);
        cancel.setText(cancelText);
        cancel.setOnClickListener(this);

        Button confirm = root.findViewById(R.id.confirm_yes);
        confirm.setOnClickListener(this);
        confirm.setText(confirmText);

        TextView titleView = root.findViewById(R.id.confirm_title);
        // A null or empty title hides the title view rather than showing a blank line, and the
        // content view follows the same rule.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }

        TextView contentView = root.findViewById(R.id.confirm_content);
        if (TextUtils.isEmpty(content)) {
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setText(content);
        }
        return root;
    }

    /**
     * Failures such as showing the dialog after the host saved its state are logged at warning
     * level, and the dialog simply does not appear.
     */
    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        try {
            super.show(fragmentManager, tag);
        } catch (Exception e) {
            CrashLogger.logError(Log.WARN, "ConfirmDialog", "open confirm dialog failed", e);
        }
    }

    /**
     * Implemented by the parent fragment or activity that wants the result. Each call receives the
     * request code given to newInstance.
     */
    public interface ConfirmListener {
        void onCancel(int requestCode);
        void onConfirm(int requestCode);
    }
}
