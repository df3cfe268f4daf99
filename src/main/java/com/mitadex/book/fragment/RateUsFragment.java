/*
 * Shows a rating prompt with like, feedback and close buttons. The button tapped sets result to
 * 100, 101 or 0, logs an analytics category and dismisses. onDismiss then passes result to a
 * target fragment's onActivityResult or else to a RateResultListener activity, unless onPause saw
 * that the activity was changing configuration. Building the dialog also records the remind
 * interval in RatingPrefs.
 */
package com.mitadex.book.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.zhige.game.chpyszts.mmy.R;

import host.HostActivity;

import analytics.AnalyticsLogger;
import app.common.EmptyHooks;
import app.common.RatingPrefs;
import app.common.ToastUtils;

public class RateUsFragment extends DialogFragment {
    private static final String KEY_RATE_US_TYPE = "rate_us_type";

    /**
     * Cached in onActivityCreated so onDismiss can detach its listeners, and set to null there.
     */
    public Dialog dialog;
    /**
     * The value "workDone" switches the analytics event name used by logRateCategory.
     */
    public String rateType;
    /**
     * Stays 0 (close) unless a button sets it; it is the value passed to the target or listener.
     */
    public int result = 0;

    /**
     * Written in onPause and read in onDismiss.
     */
    public boolean changingConfigs = false;

    public RateUsFragment() {
    }

    public static RateUsFragment newInstance(String rateUsType) {
        RateUsFragment fragment = new RateUsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_RATE_US_TYPE, rateUsType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void show(FragmentManager manager, String tag) {}

    /**
     * For example, rateType "workDone" with a tap on like logs the event "rate_category_workdone"
     * with category "like"; any other rateType, including null, logs "rate_category".
     */
    public final void logRateCategory(String category) {
        AnalyticsLogger.logCategoryEvent("workDone".equals(rateType) ?
                "rate_category_workdone" :
                "rate_category", category);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.dialog = getDialog();
        // Outside taps are ignored, so the result comes from a button or from back, which leaves
        // it at 0.
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            rateType = getArguments().getString(KEY_RATE_US_TYPE);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This runs on every dialog creation, including re-creation after a rotation.
        RatingPrefs.saveRateRemindInterval(getContext());
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if(window != null) {
            window.setWindowAnimations(R.style.DialogWindowAnim);
        }
        return dialog;
    }

    @Override
    public int getTheme() {
        return R.style.RateUsDialogStyle;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rate_us_dialog_layout, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(!changingConfigs) {
            notifyTarget();
        }
        this.dialog.setOnDismissListener(null);
        this.dialog.setOnCancelListener(null);
        this.dialog.setOnShowListener(null);
        this.dialog = null;
        setTargetFragment(null, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissal during activity re-creation then skips notifyTarget, so a rotation is not
        // reported as a close.
        changingConfigs = getActivity().isChangingConfigurations();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.like_btn).setOnClickListener(clickListener);
        view.findViewById(R.id.feedback_btn).setOnClickListener(clickListener);
        view.findViewById(R.id.close_ib).setOnClickListener(clickListener);
        SimpleRatingBar ratingBar = view.findViewById(R.id.ratingBar);
        // The bar animates for 1000 ms and repeats once.
        ratingBar.getAnimationBuilder()
                .setDuration(1000)
                .setRepeatCount(1)
                .setInterpolator(new LinearInterpolator())
                .start();
        AppCompatImageButton closeBtn = view.findViewById(R.id.close_ib);
        closeBtn.setColorFilter(Color.parseColor("#808080"));

    }

    /**
     * The request code set with the target is handed back unchanged, with result as the result
     * code and no data.
     */
    public final void notifyTarget() {
        Fragment fragment = getTargetFragment();
        FragmentActivity activity = getActivity();
        if(fragment != null) {
            fragment.onActivityResult(getTargetRequestCode(), result, null);
        } else if(activity != null && activity instanceof RateResultListener) {
            ((RateResultListener)activity).onRateResult(result);
        }
    }


    /**
     * Any view other than like and feedback, which means close_ib here, counts as close with
     * result 0.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Activity activity = getActivity();
            switch (view.getId()) {

                case R.id.like_btn:
                    result = 100;
                    RatingPrefs.setAgreeShowRateDialog(activity, false);
                    logRateCategory("like");
                    break;
                case R.id.feedback_btn:
                    result = 101;
                    logRateCategory("feedback");
                    break;
                default:
                    result = 0;
                    logRateCategory("close");
                    break;
            }
            if(activity instanceof HostActivity) {
                ((HostActivity) activity).setPausedByAd(true);
            }
            // The handler is created before dismiss so the delayed toast still runs after the view
            // has gone; it uses the activity, as the dismissed fragment has no context by then.
            Handler handler = new Handler(Looper.getMainLooper());
            dismiss();
            // Only a like shows the toast, 500 ms after dismissal, and the handler then drops
            // anything else queued on it.
            if (result == 100) {
                EmptyHooks.onEvent(activity, activity.getPackageName());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToastRes(activity, R.string.rate_us_swipe_up);
                        handler.removeCallbacksAndMessages(null);
                    }
                }, 500);

            } else if (result == 101) {
                EmptyHooks.onActivityCreate(activity);
            }
        }
    };

    public interface RateResultListener {
        void onRateResult(int result);
    }
}
