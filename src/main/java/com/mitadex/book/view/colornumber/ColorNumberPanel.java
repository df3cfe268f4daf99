/*
 * Shows one round button per color section in a row, keeps the buttons in a map keyed by section
 * number, and handles selection, progress and a completion effect. setProgressList rebuilds the
 * row. selectSection highlights a button and scrolls a parent HorizontalScrollView to it.
 * updateProgress adds to a section and explodes its button once the section is finished. While the
 * row is empty or an explosion is running, a requested selection is parked in pendingSelection and
 * replayed later by selectPending. The explosion layer is attached when the panel joins an
 * Activity window, so setExplosionFieldMarginBottom must be called before that to take effect.
 */
package com.mitadex.book.view.colornumber;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.mitadex.book.view.explosion.ExplosionField;
import com.zhige.game.chpyszts.mmy.R;

import java.util.ArrayList;

import section.ColorSection;

import app.common.AppInitializer;

public class ColorNumberPanel extends LinearLayout implements View.OnClickListener {
    private static final String TAG = ColorNumberPanel.class.getSimpleName();

    /**
     * 是否正在执行动画，用于冲突避免
     */
    private boolean animating = false;
    /**
     * 保存进度view
     */
    private SparseArray<ProgressView> progressViews = new SparseArray<>();
    /**
     * 播放爆炸动画的侧容器
     */
    private ExplosionField explosionField;
    /**
     * 爆炸动画容器的底部边距
     */
    private int explosionMarginBottom = 0;
    /**
     * 保存没有完成前优先选中的
     */
    private Integer pendingSelection = null;

    /**
     * When true, updateProgress fires a long-press haptic on the changed button and ignores the
     * global haptic setting.
     */
    private boolean vibrate = false;
    /**
     * When true, a section that becomes finished plays the color_section_done sound before it
     * explodes.
     */
    private boolean sound = false;

    /**
     * 点击事件
     */
    private OnColorClickListener clickListener;

    public ColorNumberPanel(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Context context = getContext();
        // The explosion layer needs an Activity. With any other context explosionField stays null,
        // and finished buttons are only moved, with no animation.
        if (context instanceof Activity) {
            initExplosionField((Activity) context);
        }
    }

    public ColorNumberPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onClick(View view) {
        if (view instanceof ProgressView) {
            ProgressView progressView = (ProgressView) view;
            ColorSection progress = progressView.getProgress();
            if (clickListener != null && progress != null) {
                clickListener.onColorClick(progress.getNumber());
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseResources();
    }

    private void releaseResources() {

    }

    public void setClickListener(OnColorClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setExplosionFieldMarginBottom(int explosionMarginBottom) {
        this.explosionMarginBottom = explosionMarginBottom;
    }

    public void setProgressList(ArrayList<ColorSection> progressList) {
        int childCount = this.getChildCount();
        // Old buttons are unhooked from this panel before they are removed.
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            child.setOnClickListener(null);
        }
        // An explosion still running on an old button no longer blocks selection in the new row.
        // Its end callback also skips re-adding that button, because it is no longer a child.
        this.animating = false; // 重置
        this.removeAllViews();
        progressViews.clear();
        for (ColorSection progress : progressList) {
            ProgressView progressView = createButton(progress);
            // If two sections share a number, both buttons are added, but selectSection and
            // updateProgress can only reach the later one.
            progressViews.put(progress.getNumber(), progressView);
            progressView.setOnClickListener(this);
            this.addView(progressView);
        }
        // 延迟确保布局完成
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Replays a selectSection call that arrived while the row was still empty.
                selectPending();
            }
        }, 200);
    }

    private ProgressView createButton(ColorSection progress) {
        // Inflated with this panel as parent but not attached, so the layout params suit this
        // LinearLayout. The layout root must be a ProgressView or the cast throws.
        ProgressView progressView = (ProgressView) LayoutInflater.from(getContext()).inflate(R.layout.color_number_view, this, false);
        progressView.setProgress(progress);
        return progressView;
    }

    private void initExplosionField(Activity activity) {

        try {
            // If attaching throws, explosionField stays null and explodeView falls back to a plain
            // reattach.
            explosionField = ExplosionField.attachTo(activity, explosionMarginBottom);
        } catch (Exception e) {
        }
    }

    private void explodeView(final ProgressView progressView) {

        if (progressView == null) {
            return;
        }

        if (explosionField == null) {
            reattachAndShow(progressView);
            return;
        }

        // Blocks selectSection until the explosion ends. Requests made in between are kept in
        // pendingSelection.
        animating = true; // 设置标志

        explosionField.explode(progressView, new ExplosionField.AnimationEndListener() {
            @Override
            public void onFinished() {
                animating = false;
                // A button of a row that setProgressList has since replaced is not added back.
                if (progressView.getParent() == ColorNumberPanel.this) reattachAndShow(progressView);
            }
        });
    }

    /**
     * Removing the button and adding it again moves it to the end of the row, so finished sections
     * collect on the right. Its scale, visibility and alpha are then set back to defaults, and any
     * selection parked during the animation is replayed 100 ms later.
     */
    private void reattachAndShow(ProgressView progressView) {
        removeView(progressView);
        addView(progressView);
        resetViewState(progressView);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                selectPending();
            }
        }, 100);
    }

    private void resetViewState(ProgressView progressView) {
        if (progressView == null) {
            return;
        }

        progressView.setScaleX(1f);
        progressView.setScaleY(1f);
        progressView.setVisibility(View.VISIBLE);
        progressView.setAlpha(1f);
    }

    /**
     * Scrolls the parent to center the target, but only when neither of its edges lies strictly
     * inside the visible span, which is taken as one screen width from the current scroll offset.
     * Example: x 600 and width 100 on a 1080 px screen give 600 - (1080 - 100) / 2 = 110, so it
     * scrolls to 110. A negative result is clamped to 0. Nothing happens when the parent is not a
     * HorizontalScrollView.
     */
    public void scrollToCenterIfNotVisible(ProgressView target) {
        if (getParent() instanceof HorizontalScrollView) {
            // 获取tab所在父ScrollView
            if (getParent() instanceof HorizontalScrollView) {
                // 获取屏幕宽度
                int screenWidth = getResources().getDisplayMetrics().widthPixels;

                // 计算需要滚动的距离 - 计算Tab位置相对于父容器的中心
                int scrollX = (int) target.getX() - (screenWidth - target.getWidth()) / 2;

                int offset = scrollX;

                int pendingScrollPx = Math.max(offset, 0);

                // 获取真正的滚动视图
                HorizontalScrollView horizontalScrollView = (HorizontalScrollView) getParent();

                // 计算Tab在父容器中的位置信息
                Rect tabRect = new Rect();
                target.getHitRect(tabRect);

                // 计算ScrollView的可视区域
                int scrollViewLeft = horizontalScrollView.getScrollX();
                int scrollViewRight = scrollViewLeft + screenWidth;

                // 检查Tab是否在可见区域
                boolean isAlreadyVisible = (tabRect.left > scrollViewLeft && tabRect.left < scrollViewRight)
                        || (tabRect.right > scrollViewLeft && tabRect.right < scrollViewRight);

                // 如果Tab不在可视区域，计算需要滚动的距离
                if (!isAlreadyVisible) {
                    // 滚动到目标位置
                    horizontalScrollView.smoothScrollTo(pendingScrollPx, 0);
                }
            }
        }
    }

    /**
     * 根据当前进度选择自动选择一个子View
     */
    public void selectSection(int position) {
        // A request made before setProgressList is stored and applied once the row exists.
        if (progressViews.size() == 0) {
            pendingSelection = position;
            return;
        }

        if (animating) {
            pendingSelection = position;
            return;
        }

        // A number with no button gives null, which highlightSelected ignores, so the earlier
        // selection stays.
        ProgressView progressView = progressViews.get(position);
        highlightSelected(progressView);
    }

    private void highlightSelected(ProgressView target) {
        if (target == null) {
            return;
        }

        // Every button is cleared first, so only one is selected at a time. ProgressView only
        // animates buttons whose state actually changes.
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child instanceof ProgressView) {
                child.setSelected(false);
            }
        }

        target.setSelected(true);

        scrollToCenterIfNotVisible(target);
    }

    /**
     * The pending value is cleared before the call, so if selectSection stores it again, for
     * example during an animation, it stays pending.
     */
    private void selectPending() {
        if (pendingSelection != null) {
            int position = pendingSelection;
            pendingSelection = null;
            selectSection(position);
        }
    }

    /**
     * sectionId is the section number used as the key. An unknown id does nothing.
     */
    public void updateProgress(final int sectionId, final int delta) {
        ProgressView progressView = progressViews.get(sectionId);
        if (progressView != null) {
            // Only requests a redraw. The drawing happens later on the UI thread, so it already
            // shows the progress added below.
            progressView.invalidate();

            ColorSection progress = progressView.getProgress();
            if (progress == null) {
                return;
            }

            progress.addProgress(delta);

            if (vibrate) {
                try {
                    progressView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                } catch (Exception e) {

                }
            }

            // Completion triggers the optional sound and then the explosion, after which the
            // button moves to the end of the row.
            if (progress.isFinished()) {
                if (sound) {
                    AppInitializer.getInstance(getContext()).playSound("color_section_done");
                }
                explodeView(progressView);
            }
        }
    }

    public interface OnColorClickListener {
        void onColorClick(int color);
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }
}
