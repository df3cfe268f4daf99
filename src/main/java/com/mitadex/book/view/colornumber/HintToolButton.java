/*
 * A hint button that shows how many hints remain and plays two effects: a short pulse on demand,
 * and a bounce once a reward animation ends. RewardView calls onAnimEnd, the bounce runs, and its
 * end is passed on to the RewardAnimDoneListener. The count is read fresh from ColorRemindCounter
 * on each updateHintCount call.
 */
package com.mitadex.book.view.colornumber;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.mitadex.book.view.RewardView;
import com.zhige.game.chpyszts.mmy.R;

import app.common.ColorRemindCounter;

import com.daimajia.androidanimations.library.attention.PulseAnimator;

public class HintToolButton extends ConstraintLayout implements RewardView.OnAnimEndCallback {
    private static final String TAG = HintToolButton.class.getSimpleName();
    private TextView countText;
    private int hintCount;

    public HintToolButton(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public HintToolButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Inflates the layout into this view as parent, so the returned view is this button and
        // the count text is found among its children.
        View view = ViewGroup.inflate(getContext(), R.layout.layout_hint_tool_layout, this);
        countText = view.findViewById(R.id.hint_count_tv);

        effectAnimator = new PulseAnimator();
        // One 100 ms pulse animator is built here and reused by every resetEffect call.
        effectAnimator.setDuration(100L).setTarget(this).setStartDelay(0L);
    }

    @Override
    public void onAnimEnd() {
        playBounceAnimation();
    }

    private void playBounceAnimation() {
        // Scale dips to 0.9, returns to 1.0, swells to 1.2 and settles at 1.0. With one reverse
        // repeat it plays forward and then backward, about 1000 ms in all, and the end listener
        // fires once after both passes.
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat("ScaleX", 1.0f, 0.9f, 1.0f, 1.2f, 1.0f),
                PropertyValuesHolder.ofFloat("ScaleY", 1.0f, 0.9f, 1.0f, 1.2f, 1.0f));

        objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        objectAnimator.setRepeatCount(1);
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (rewardAnimDoneListener != null) {
                    rewardAnimDoneListener.onRewardAnimDone();
                }
            }
        });
        objectAnimator.setDuration(500);
        objectAnimator.start();
    }

    public void resetEffect() {
        // Cancelling first makes a new pulse start from the beginning instead of overlapping a
        // running one.
        if (effectAnimator.isRunning()) {
            effectAnimator.cancel();
        }

        effectAnimator.start();
    }

    public void updateHintCount() {
        hintCount = ColorRemindCounter.getRemindNumber(getContext());
        // A count of zero or less shows the literal text AD instead of a number.
        if (hintCount < 1) {
            countText.setText("AD");
        } else {
            countText.setText(hintCount + "");
        }
    }

    private PulseAnimator effectAnimator;
    private RewardAnimDoneListener rewardAnimDoneListener;

    public void setOnRewardAnimDoneListener(RewardAnimDoneListener rewardAnimDoneListener) {
        this.rewardAnimDoneListener = rewardAnimDoneListener;
    }

    public interface RewardAnimDoneListener {
        void onRewardAnimDone();
    }


}
