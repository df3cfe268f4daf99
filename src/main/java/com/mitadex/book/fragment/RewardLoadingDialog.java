/*
 * Stands in front of a reward ad while it loads, following the "reward" state in LoadStateStore.
 * LOADING starts a 20-second fake progress run from 5 to 100; READY stops it, dismisses, and asks
 * the host activity to play the ad with UnlockType.REWARD; EMPTY and FAIL show retry, which asks
 * the host to load again. The host is read in onActivityCreated and cleared in onDestroy, and the
 * activity must be a HostActivity for the cast to succeed.
 */
package com.mitadex.book.fragment;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.mitadex.book.repository.LoadStateStore;
import com.zhige.game.chpyszts.mmy.R;

import host.HostActivity;

import unlock.UnlockType;
import app.common.DeviceUtils;

public class RewardLoadingDialog extends AppCompatDialogFragment implements View.OnClickListener {
    public ProgressBar progressBar;
    public ValueAnimator progressAnimator;
    public View retryView;
    public TextView closeView;
    public View loadingView;
    public View failView;
    public TextView tipView;

    public HostActivity host;

    public RewardLoadingDialog() {}

    public static RewardLoadingDialog newInstance() {
        return new RewardLoadingDialog();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        host = (HostActivity) getActivity();
        // The observer is tied to the view lifecycle owner, matching the view fields that
        // updateState writes.
        LoadStateStore.getInstance().observe("reward")
                .observe(getViewLifecycleOwner(), this::updateState);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.reward_loading_close) {
            dismissAllowingStateLoss();
        } else if(v.getId() == R.id.reward_loading_retry) {
            onRetry();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The accelerate interpolator squares elapsed time. At 10 s the fraction 0.5 becomes 0.25,
        // so the bar shows 5 + 95 × 0.25 ≈ 28; it speeds up toward 100 at 20 s.
        progressAnimator = ValueAnimator.ofInt(5, 100).setDuration(20000);
        progressAnimator.setInterpolator(new AccelerateInterpolator());
        progressAnimator.addUpdateListener(this::updateProgress);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_reward_loading, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        host = null;
        // Cancelled here so the update listener stops driving the progress bar once the fragment
        // is gone.
        progressAnimator.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        int width = DeviceUtils.getScreenWidth(getActivity());
        // The window is sized here because it exists by this point; on a 1080 px wide screen the
        // dialog is 810 px wide with height wrapping the content.
        getDialog().getWindow().setLayout((int) (width * 0.75), ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        retryView = view.findViewById(R.id.reward_loading_retry);
        closeView = view.findViewById(R.id.reward_loading_close);
        loadingView = view.findViewById(R.id.cat_loading_view);
        progressBar = view.findViewById(R.id.loading_pb);
        failView = view.findViewById(R.id.iv_video_load_fail);
        tipView = view.findViewById(R.id.tipTv);
        retryView.setOnClickListener(this);
        closeView.setOnClickListener(this);
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        try {
            // A second show is skipped while this instance is added or a fragment with the same
            // tag exists, so repeated calls open a single dialog.
            if (!this.isAdded() && manager.findFragmentByTag(tag) == null) {
                super.show(manager, tag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateState(LoadStateStore.LoadState state) {
        switch (state.status) {
            case LOADING:
                startProgressAnimation();
                this.retryView.setVisibility(View.GONE);
                tipView.setText(getString(R.string.video_is_loading));
                this.loadingView.setVisibility(View.VISIBLE);
                this.failView.setVisibility(View.GONE);
                this.closeView.setTextColor(Color.WHITE);
                this.closeView.setBackgroundResource(R.drawable.btn_ad_download);
                break;
            case READY:
                stopProgressAnimation();
                // The dialog is dismissed before the unlock is triggered; host stays set until
                // onDestroy, so notifyReady still reaches the host.
                dismissAllowingStateLoss();
                notifyReady();
                break;
            case EMPTY:
            case FAIL:
                stopProgressAnimation();
                this.retryView.setVisibility(View.VISIBLE);
                this.loadingView.setVisibility(View.GONE);
                this.failView.setVisibility(View.VISIBLE);
                this.closeView.setBackground(null);
                this.closeView.setTextColor(Color.parseColor("#FF9D7B"));
                // The internet hint appears when the device has no network or the reason is 2;
                // otherwise the video-not-ready hint appears.
                if(!DeviceUtils.isNetworkAvailable(getContext()) || state.reason == 2) {
                    tipView.setText(getString(R.string.check_internet));
                } else {
                    tipView.setText(getString(R.string.video_not_ready));
                }
                break;
        }
    }

    /**
     * Does nothing once host is cleared in onDestroy.
     */
    public final void onRetry() {
        if(host != null) {
            host.loadRewardAd();
        }
    }

    public final void notifyReady() {
        if (host != null) {
            host.playRewardAd(UnlockType.REWARD);
        }
    }

    private void updateProgress(ValueAnimator animation) {
        // From API 24 the bar animates to the new value; older versions jump to it.
        int progress = (int)animation.getAnimatedValue();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar.setProgress(progress, true);
        } else {
            progressBar.setProgress(progress);
        }
    }

    public final void startProgressAnimation() {
        // The guard keeps a repeated LOADING from restarting the bar at 5.
        if (!progressAnimator.isRunning()) {
            progressAnimator.start();
        }
    }

    public final void stopProgressAnimation() {
        // end() places the animator on its final value of 100, rather than leaving it where cancel
        // would.
        progressAnimator.end();
    }
}
