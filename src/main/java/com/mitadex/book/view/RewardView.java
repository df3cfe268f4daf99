/*
 * Button that pops in showing "+N", where N is the remote-configured reward hint count, and then
 * flies towards a destination view while shrinking and fading. showReward starts the show set
 * after a 200 ms delay. When the show animation ends, initLocations records the window positions.
 * Another 200 ms later, the hide step runs: with a destination known, a short nudge is followed by
 * a move to the destination offset, and the set's end handler calls reset and onAnimEndCallback.
 * Without a destination, the view only shrinks and fades in place. setDestView has to be called
 * before the show animation ends for the flight to happen.
 */
package com.mitadex.book.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.widget.AppCompatButton;

import app.common.RemoteConfigManager;

public class RewardView extends AppCompatButton {

    /**
     * Durations in milliseconds for the pop-in and the final shrink.
     */
    public long showDuration = 500;
    public long hideDuration = 600;

    public AnimatorSet showAnimSet;
    public AnimatorSet hideAnimSet;

    public View destView;

    /**
     * Window coordinates, filled once by initLocations and reused by every later hide.
     */
    public int[] selfLocation;
    public int[] destLocation;

    public OnAnimEndCallback onAnimEndCallback;

    public RewardView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public RewardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Alpha is not restored here; the next show animation sets it again, starting from 0.2.
     */
    public final void reset() {
        setVisibility(GONE);
        setTranslationX(0);
        setTranslationY(0);
        setScaleX(1f);
        setScaleY(1f);
    }

    public void showReward() {
        long count = RemoteConfigManager.getInstance().getRewardHintsCount();
        setText("+" + count);

        playShowAnim();
    }

    public final void playShowAnim() {
        // The set and its listener are built only once and replayed on later calls.
        if (showAnimSet == null) {
            showAnimSet = new AnimatorSet();
            showAnimSet.setStartDelay(200);
            showAnimSet.play(getShowAnim());
            showAnimSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // destLocation is only non-null if destView had been set when initLocations
                    // first ran.
                    if (destView != null && destLocation != null) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playHideAnim();
                            }
                        }, 200);
                    } else {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // This animator is not part of hideAnimSet, so neither reset nor
                                // onAnimEndCallback runs on this path.
                                createHideAnim(0, 0).start();
                            }
                        }, 200);
                    }
                }
            });
        }
        showAnimSet.start();
    }

    private ValueAnimator getShowAnim() {
        // The view starts at double size and 0.2 alpha and decelerates to normal size and full
        // opacity over showDuration.
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(
                this,
                PropertyValuesHolder.ofFloat("ScaleX", 2.0f, 1.0f),
                PropertyValuesHolder.ofFloat("ScaleY", 2.0f, 1.0f),
                PropertyValuesHolder.ofFloat("Alpha", 0.2f, 1.0f)
        );
        objectAnimator.setInterpolator(new DecelerateInterpolator());
        objectAnimator.setDuration(showDuration);

        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Positions are read once the pop-in has finished, while the view's translations
                // are still zero.
                initLocations();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Made visible only when the delayed animation actually begins.
                setVisibility(VISIBLE);
            }
        });
        return objectAnimator;
    }

    public final void playHideAnim() {
        // Built only once, so the destination offset is fixed from the first recorded locations.
        if (hideAnimSet == null) {

            hideAnimSet = new AnimatorSet();
            // Registered before the callback listener, so the view is already reset when onAnimEnd
            // is called.
            hideAnimSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    reset();
                }
            });
            // move towards the destination view while shrinking
            hideAnimSet.playSequentially(
                    getHidePrepareAnim(),
                    createHideAnim(destLocation[0] - selfLocation[0], destLocation[1] - selfLocation[1])
            );
            hideAnimSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    if (onAnimEndCallback != null) {
                        onAnimEndCallback.onAnimEnd();
                    }
                }
            });
        }
        hideAnimSet.start();
    }

    private ValueAnimator getHidePrepareAnim() {
        ObjectAnimator animHide = ObjectAnimator.ofPropertyValuesHolder(
                this,
                PropertyValuesHolder.ofFloat("TranslationX", 0, getWidth() / 2),
                PropertyValuesHolder.ofFloat("TranslationY", 1.0f, -getHeight() / 2)
        );
        animHide.setInterpolator(new DecelerateInterpolator());
        animHide.setDuration(100);

        return animHide;
    }

    public final ValueAnimator createHideAnim(float translationX, float translationY) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(
                this,
                PropertyValuesHolder.ofFloat("ScaleX", 1.0f, 0.1f),
                PropertyValuesHolder.ofFloat("ScaleY", 1.0f, 0.1f),
                PropertyValuesHolder.ofFloat("TranslationX", translationX),
                PropertyValuesHolder.ofFloat("TranslationY", translationY),
                PropertyValuesHolder.ofFloat("Alpha", 1.0f, 0.0f)
        );
        objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimator.setDuration(hideDuration);
        return objectAnimator;
    }

    public final void initLocations() {
        // Only the first call measures, so later moves of either view are not picked up.
        if (selfLocation != null) {
            return;
        }
        selfLocation = new int[2];
        getLocationInWindow(selfLocation);

        if (destView != null) {
            destLocation = new int[2];
            destView.getLocationInWindow(destLocation);

            // Shifts the target x left by half of the destination view's width.
            destLocation[0] -= destView.getWidth() / 2;
        }
    }

    public void setDestView(View destView) {
        this.destView = destView;
    }

    public void setOnAnimEndCallback(OnAnimEndCallback callback) {
        this.onAnimEndCallback = callback;
    }

    public interface OnAnimEndCallback {
        void onAnimEnd();
    }
}
