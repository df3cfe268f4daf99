/*
 * Draws a round color-section button in three layers: a white disc whose dark-gray wedge grows
 * clockwise from the top with the section's percent, an inner disc in the section color, and the
 * section number on top. Once the section is finished, the number is hidden and the button's done
 * image is drawn instead. That image is picked to contrast with the section color. Selection shows
 * only as a scale animation.
 */
package com.mitadex.book.view.colornumber;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.zhige.game.chpyszts.mmy.R;

import section.ColorSection;

import app.common.DeviceUtils;

/**
 * 展示色块
 */
public class ProgressView extends AppCompatImageButton {
    private int strokeWidth;
    private Paint progressPaint;
    private Paint textPaint;
    private int progressColor;
    private int textColor;
    private int backgroundColor;
    private Paint backgroundPaint;
    private int color;
    private ColorSection progress;
    private int textSize;
    private float textBaseline;
    /**
     * Kept apart from the View selected state, because setSelected does not call the superclass.
     */
    private boolean selected = false;

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    /**
     * 绘制进度的背景部分
     *
     * @param canvas canvas
     */
    private void drawBackground(Canvas canvas) {
        if (progress == null) {
            return;
        }

        RectF oval = new RectF(0, 0, getWidth(), getHeight());
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(backgroundColor);
        canvas.drawCircle(oval.centerX(), oval.centerY(), oval.width() / 2, backgroundPaint);
        backgroundPaint.setColor(progressColor);

        float widthPercentage = progress.getPercent();
        // The sweep is 360 times the percent, so 0.25 gives a 90 degree wedge from twelve to three
        // o'clock. The inner disc covers the middle, so only the outer band of the wedge stays
        // visible.
        canvas.drawArc(oval, -90, 360 * widthPercentage, true, backgroundPaint);
    }

    /**
     * 初始化Paints
     */
    private void initPaints(Context context) {
        color = Color.RED;
        textColor = Color.WHITE;
        textSize = DeviceUtils.dpToPx(context, 18);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(color);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float textHeight = fontMetrics.bottom - fontMetrics.top;
        // This offset centers text vertically on a y coordinate. Example: top -20 and bottom 5
        // give 25 / 2 - 5 = 7.5, so the number is drawn 7.5 px below the center.
        textBaseline = textHeight / 2 - fontMetrics.bottom; // 计算baseline

        strokeWidth = DeviceUtils.dpToPx(context, 2);

        backgroundColor = Color.WHITE;
        progressColor = Color.DKGRAY;
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setColor(backgroundColor);

        // This start state matches Color.RED, which isDarkColor treats as dark. So when setColor
        // skips a red section, its text and icon are still right.
        setImageResource(R.drawable.ic_color_done_light);
        setScaleType(ScaleType.CENTER);
    }

    /**
     * 绘制进度环
     *
     * @param canvas canvas
     */
    private void drawProgressRing(Canvas canvas) {
        if (progress == null) {
            return;
        }

        // Inset by 1.5 stroke widths on each side, which leaves the progress band visible around
        // it. Both bounds use the width, so the shape stays a circle even if the height differs.
        // progressPaint keeps its default fill style, so a full 360 degree arc fills a disc.
        RectF oval = new RectF(1.5f * strokeWidth, 1.5f * strokeWidth, getWidth() - 1.5f * strokeWidth, getWidth() - 1.5f * strokeWidth);
        canvas.drawArc(oval, 0, 360, false, progressPaint);

        if (!progress.isFinished()) {
            canvas.drawText(String.valueOf(progress.getNumber()), oval.centerX(), oval.centerY() + textBaseline, textPaint);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (progress == null) {
            super.onDraw(canvas);
            return;
        }

        drawBackground(canvas);
        drawProgressRing(canvas);

        // The image is drawn last, and only once finished, so it sits on top of both discs.
        if (progress.isFinished()) {
            super.onDraw(canvas);
        }
    }

    /**
     * Does nothing unless the color changes. Dark colors get white text and the light icon; light
     * colors get dark-gray text and the dark icon.
     */
    private void setColor(int newColor) {
        if (newColor != color) {
            color = newColor;
            progressPaint.setColor(color);

            boolean darkColor = isDarkColor(color);

            if (darkColor) {
                textPaint.setColor(Color.WHITE);
                setImageResource(R.drawable.ic_color_done_light);
            } else {
                textPaint.setColor(Color.DKGRAY);
                setImageResource(R.drawable.ic_color_done_dark);
            }
        }
    }

    // 判断给定颜色是深色还是浅色
    public static boolean isDarkColor(int color) {
        // 计算亮度 (使用感知亮度公式)
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        // Dark means a darkness of at least 0.3, which is a weighted brightness of 178.5 or less.
        // Example: red (255, 0, 0) gives 1 - 76.2 / 255 = 0.70, so it is dark. Yellow (255, 255,
        // 0) gives 1 - 225.9 / 255 = 0.11, so it is light.
        return !(darkness < 0.3); // 阈值0.3，低于此值为浅色
    }


    /**
     * The section must not be null, since its color is read at once.
     */
    public void setProgress(ColorSection progress) {
        this.progress = progress;
        setColor(progress.getColor());
        invalidate();
    }

    public ColorSection getProgress() {
        return progress;
    }

    @Override
    public void setSelected(boolean selected) {
        // Setting the same state again returns early, so a running scale animation is not
        // restarted.
        if (this.selected == selected) {
            return;
        } else {
            this.selected = selected;
        }

        if (selected) {
            animateScale(1.2f, true);
        } else {
            animateScale(1f, true);
        }
    }

    /**
     * With animate set, it scales from the current value to the target over 200 ms. Otherwise it
     * jumps straight there.
     */
    private void animateScale(float value, boolean animate) {
        if (animate) {
            ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(this,
                    PropertyValuesHolder.ofFloat("scaleX", value),
                    PropertyValuesHolder.ofFloat("scaleY", value));
            objectAnimator.setDuration(200);
            objectAnimator.start();
        } else {
            setScaleX(value);
            setScaleY(value);
        }
    }
}
