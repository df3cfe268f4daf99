/*
 * Offers a reward video in return for extra hints; the count comes from RemoteConfigManager and
 * appears in the title and as a "+N" label. Play sets result to 1, and ignore and close set it to
 * 0; each then dismisses. onDismiss passes result to the target fragment's onActivityResult, or
 * else to a RewardResultListener activity, skipping this while the activity changes configuration.
 * showWithTarget sets the target and shows under the tag "DialogRewardConfirmFrag".
 */
package com.mitadex.book.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zhige.game.chpyszts.mmy.R;

import analytics.AnalyticsLogger;
import app.common.CrashLogger;
import app.common.RemoteConfigManager;

public class RewardConfirmDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Kept from onCreateDialog so onDismiss can detach its listeners.
     */
    public Dialog dialog;
    public boolean changingConfigs = false;
    /**
     * 1 means play was chosen and 0 means it was not; 0 is also what a back press reports.
     */
    public int result = 0;

    public RewardConfirmDialog() {

    }

    public static RewardConfirmDialog newInstance() {
        return new RewardConfirmDialog();
    }

    /**
     * A null manager shows nothing. A null target leaves any earlier target in place, which is
     * null on a new instance, so the result goes to the activity. Errors from setting the target
     * or showing are logged, not thrown.
     */
    public void showWithTarget(Fragment targetFragment, int requestCode, FragmentManager fragmentManager) {
        if(fragmentManager == null) return;
        try {
            if(targetFragment != null) {
                setTargetFragment(targetFragment, requestCode);
            }
            show(fragmentManager, "DialogRewardConfirmFrag");
        } catch (Exception e) {
            CrashLogger.logError(5, "DialogRewardConfirmFrag", "show reward confirm dialog error", e);
        }
    }

    @Override
    public void onClick(View view) {
        // Ignore and close both fall to the default branch and report 0.
        switch (view.getId()) {
            case R.id.playRewardContainer:
                AnalyticsLogger.logEvent("share_continue_reward_dialog_play");
                result = 1;
                break;
            default:
                result = 0;
                break;
        }
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
            CrashLogger.logError(5, "DialogRewardConfirmFrag", "dismiss reward confirm dialog error", e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // onDismiss reads this flag to skip notifying when the activity is only being re-created.
        changingConfigs = getActivity().isChangingConfigurations();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // On a configuration change the target is cleared before state is saved, so the restored
        // dialog has no target and falls back to a RewardResultListener activity. A dialog that
        // only goes to the background keeps its target.
        if (getActivity().isChangingConfigurations()) {
            setTargetFragment(null, 0);
        }
        super.onSaveInstanceState(outState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = View.inflate(getActivity(), R.layout.fragment_share_continue_reward_confirm, null);
        TextView titleTv = view.findViewById(R.id.titleTv);
        TextView rewardCountTv = view.findViewById(R.id.rewardCountTv);
        int rewardCount = RemoteConfigManager.getInstance().getRewardHintsCount();
        // With a count of 3, the title is the format string filled with 3 and the label reads
        // "+3".
        titleTv.setText(String.format(getString(R.string.get_reward_dialog_title), rewardCount));
        rewardCountTv.setText("+" + rewardCount);
        builder.setView(view);
        bindButtons(view);
        // The dialog is only created here; the fragment shows it when it starts.
        AlertDialog dialog = builder.create();
        // Outside taps do not close the dialog, so a result comes from a button or from back.
        dialog.setCanceledOnTouchOutside(false);
        this.dialog = dialog;
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!this.changingConfigs) {
            notifyTarget();
        }
        this.dialog.setOnDismissListener(null);
        this.dialog.setOnCancelListener(null);
        this.dialog.setOnShowListener(null);
        this.dialog = null;
        setTargetFragment(null, 0);
    }

    /**
     * Must run on the inflated view before the dialog is created, because the three buttons call
     * onClick.
     */
    public final void bindButtons(View view) {
        view.findViewById(R.id.playRewardContainer).setOnClickListener(this);
        view.findViewById(R.id.ignoreRewardVideo).setOnClickListener(this);
        view.findViewById(R.id.closeBtn).setOnClickListener(this);
    }

    public final void notifyTarget() {
        Fragment fragment = getTargetFragment();
        FragmentActivity activity = getActivity();
        if(fragment != null) {
            fragment.onActivityResult(getTargetRequestCode(), result, null);
        } else if(activity != null && activity instanceof RewardResultListener) {
            ((RewardResultListener)activity).onRewardResult(result);
        }
    }

    public interface RewardResultListener {
        void onRewardResult(int result);
    }
}
