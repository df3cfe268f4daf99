/*
 * Floating reward reminder that slides in from the left, pulses for ten seconds while a ring
 * fills, then slides out. scheduleReadyCheck posts a ReadyChecker on the main-thread handler once
 * the configured interval since the last reminder has passed. The checker polls callback.isReady
 * with doubling delays and calls startShow when ready. startShow plays show, main and hide
 * animators in sequence, and the main one's fraction drives updateScale, updateOffsets and
 * updateLines, whose fields onDraw reads. A round ending without a tap or cancel calls
 * onRemindDue, which schedules the next check while checking is set.
 */
package com.mitadex.book.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import com.zhige.game.chpyszts.mmy.R;

import analytics.AnalyticsLogger;

import app.common.RemoteConfigManager;

public class AdBounceView extends View implements View.OnClickListener {

    /**
     * In milliseconds: the main pulse lasts MAIN_DURATION and is split into cycles of
     * CYCLE_DURATION (10000 / 1400 gives seven full cycles and part of an eighth), each opening
     * with RAMP_DURATION of rest.
     */
    public static long MAIN_DURATION = 10000;
    public static long CYCLE_DURATION = 1400;
    public static long RAMP_DURATION = 350;

    public Rect lampSrcRect;
    public Rect lampDstRect;
    public RectF bounds;
    public Paint ringPaint, circlePaint;
    public RectF ringRect;
    public int ringWidth = 8;
    public int ringColor;
    public int progressColor;
    public int progressPercent = 0;
    public float scaleX, scaleY;

    /**
     * Computed from the statics when the view is created: 350 / 1400 = 0.25 of each cycle is rest,
     * and easeRatio splits the remaining 0.75 into two easing phases of 0.375.
     */
    public float rampRatio = RAMP_DURATION * 1f / CYCLE_DURATION;
    public float easeRatio = (1 - rampRatio) / 2;

    public float shineStrokeWidth = 3;
    /**
     * Shine geometry in pixels, set from the view size in onSizeChanged; the update methods move
     * lineStartX and lineEndX between lineBaseLength and lineBaseLength + lineStep.
     */
    public int bounceSize, lineStartX, lineEndX, lineBaseLength, lineStep;
    public int lineShineCount = 10;
    public Paint shinePaint;

    public Paint countPaint;
    public float textOffset;
    public int countTextSize = 42;
    public float countOffsetY;
    public int countTranslateMax = 36;

    public Bitmap lampBitmap;
    public float lampOffsetY;
    public int lampTranslateMax = 18;

    public Paint adTextPaint;
    public int adTextSize = 42;
    public float adTextBaseline;
    public RectF adTextRect;
    public int viewWidth;
    public int viewHeight;
    public String adTextColor = "#ffaaaaaa";


    public AnimatorSet animatorSet;
    public BounceCallback callback;
    public int rewardCount = 2;

    public void setCallback(BounceCallback callback) {
        this.callback = callback;
    }

    /**
     * clicked stops a tapped round from scheduling the next reminder; checking says whether
     * onRemindDue chains another check.
     */
    public boolean clicked = false;
    public boolean checking = false;

    /**
     * The interval is read from config in seconds. With a 60 s interval and a reminder that left
     * the screen 20 s ago, the delay is 40000 ms. If more than 60 s have passed it is 0, and with
     * no recorded time the clock starts now, giving the full 60 s.
     */
    public void scheduleReadyCheck() {
        this.checking = true;
        if (lastRemindTime <= 0) {
            lastRemindTime = System.currentTimeMillis();
        }
        long interval = RemoteConfigManager.getInstance().getRewardRemindInterval() * 1000L;
        long delay = lastRemindTime + interval - System.currentTimeMillis();
        if (delay < 0) {
            delay = 0;
        }
        // Drops any checker already pending so only one chain runs; the new ReadyChecker starts
        // its attempt count at zero.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new ReadyChecker(), delay);
    }

    public void stopCheck() {
        this.checking = false;
        cancelAnimator();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Milliseconds; -1 means no round has ended since creation or since the last tap, which
     * scheduleReadyCheck treats as starting now.
     */
    public long lastRemindTime = -1;
    /**
     * Bound to the main looper, so checkers run on the UI thread and may touch the view; clearing
     * with a null token removes everything this view posted.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    public AdBounceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    public AdBounceView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setOnClickListener(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopCheck();
        setCallback(null);
        setOnClickListener(null);
    }

    public final void initPaints() {

        ringWidth = getResources().getDimensionPixelSize(R.dimen.ad_bounce_view_progress_ring_width);

        progressColor = Color.parseColor("#DDDDDD");
        ringColor = Color.parseColor("#29BD38");

        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        ringPaint.setColor(ringColor);


        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.parseColor("#FCC15C"));

        shineStrokeWidth = getResources().getDimensionPixelSize(R.dimen.ad_bounce_view_shine_line_paint_stroke_width);
        shinePaint = new Paint();
        shinePaint.setColor(Color.YELLOW);
        shinePaint.setStyle(Paint.Style.STROKE);
        shinePaint.setAntiAlias(true);
        shinePaint.setStrokeWidth(shineStrokeWidth);

        countTextSize = getResources().getDimensionPixelSize(R.dimen.ad_bounce_view_reward_count_text_size);

        countTranslateMax = getResources().getDimensionPixelSize(R.dimen.ad_bounce_view_reward_count_translation_y_max);

        countPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        countPaint.setColor(Color.BLACK);
        countPaint.setTextAlign(Paint.Align.CENTER);
        countPaint.setTextSize(countTextSize);


        Paint.FontMetrics countFontMetrics = countPaint.getFontMetrics();
        // Half the font height minus the descent is how far the baseline sits below the text's
        // visual centre: with top -40 and bottom 10 it is 25 - 10 = 15. textOffset then draws the
        // count 10 px higher than true centre.
        float distance = (countFontMetrics.bottom - countFontMetrics.top) / 2f - countFontMetrics.bottom; //基线到圆心的距离
        textOffset = (float) (distance - 10d);

        lampTranslateMax = getResources().getDimensionPixelSize(R.dimen.ad_bounce_view_lamp_translation_y_max);

        adTextSize = getResources().getDimensionPixelSize(R.dimen.ad_bounce_view_ad_text_size);
        adTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        adTextPaint.setColor(Color.parseColor(adTextColor));
        adTextPaint.setTextAlign(Paint.Align.CENTER);
        adTextPaint.setTextSize(adTextSize);

        Paint.FontMetrics adTextFontMetrics = adTextPaint.getFontMetrics();
        float textAdOffset = (adTextFontMetrics.bottom - adTextFontMetrics.top) / 2f - adTextFontMetrics.bottom; //基线到圆心的距离
        adTextBaseline = textAdOffset;


        setVisibility(GONE);


        setOnClickListener(this);
        rewardCount = RemoteConfigManager.getInstance().getRewardHintsCount();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bounds == null) {
            return;
        }

        // drawRing scales the canvas without restoring it, so the lamp, shine, count and AD text
        // drawn after it share the same pulse scale about the centre.
        drawRing(canvas);

        drawLamp(canvas);

        drawShine(canvas);

        drawCount(canvas);

        drawAdText(canvas);

    }

    public final void drawAdText(Canvas canvas) {
        canvas.drawText("AD", adTextRect.centerX(), adTextRect.centerY() + adTextBaseline, adTextPaint);
    }

    public final void drawLamp(Canvas canvas) {
        canvas.save();

        float lampX = bounds.centerX() - lampDstRect.width() / 2;
        float lampY_default = bounds.centerY() - lampDstRect.height() / 2;

        canvas.translate(lampX, lampY_default - lampOffsetY);

        canvas.drawBitmap(lampBitmap, lampSrcRect, lampDstRect, null);

        canvas.restore();
    }

    public final void drawRing(Canvas canvas) {
        canvas.scale(scaleX, scaleY, bounds.centerX(), bounds.centerY());

        //背景圆
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), ringRect.width() / 2, circlePaint);

        //进度条
        ringPaint.setColor(ringColor);
        // The full ring is drawn in ringColor first, then the progress arc over it from twelve
        // o'clock clockwise; the integer sweep for 45% is 360 * 45 / 100 = 162 degrees.
        canvas.drawArc(ringRect, 0, 360, false, ringPaint);
        ringPaint.setColor(progressColor);
        canvas.drawArc(ringRect, -90, 360 * progressPercent / 100, false, ringPaint);
    }

    public final void drawCount(Canvas canvas) {
        //奖励数值
        canvas.drawText("+" + rewardCount, bounds.centerX(), bounds.centerY() + textOffset - countOffsetY, countPaint);
    }

    public final void drawShine(Canvas canvas) {
        //添加闪光动画
        canvas.save();
        canvas.translate(bounds.centerX(), bounds.centerY() - lampOffsetY);
        // Each ray lies on the x axis from lineStartX to lineEndX, then the canvas turns -20
        // degrees; the ten rays span 0 to -180 degrees, a half turn.
        for (int i = 0; i < lineShineCount; i++) {
            canvas.drawLine(lineStartX, 0, lineEndX, 0, shinePaint);
            canvas.rotate(-20);
        }
        canvas.restore();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Geometry is rebuilt only when the width changes; a change in height alone keeps the old
        // viewHeight and AD text area.
        if (w != oldw) {
            viewWidth = w;
            viewHeight = h;

            // For w = 200 and h = 300: min 200, times 0.6 truncates to 120 in the int, giving
            // lineBaseLength 48 and lineStep 20.
            bounceSize = w < h ? w : h;
            bounceSize *= 0.6f;
            // A square of the view's width at the top; the AD label sits in the strip from 0.9 *
            // width down to the bottom.
            bounds = new RectF(0, 0, w, w);

            lineBaseLength = bounceSize * 2 / 5;
            lineStep = bounceSize / 6;
            lineStartX = lineBaseLength;
            lineEndX = lineBaseLength;

            final float SCALE = .7f;
            // Ring diameter is 70% of width: w = 200 gives unit 70 and a 140 px ring centred at
            // (100, 100).
            float unit = w * SCALE / 2f;
            ringRect = new RectF(
                    bounds.centerX() - unit,
                    bounds.centerY() - unit,
                    bounds.centerX() + unit,
                    bounds.centerY() + unit);


            lampBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_lamp_white);
            lampSrcRect = new Rect(0, 0, lampBitmap.getWidth(), lampBitmap.getHeight());
            final float LAMP_SIZE_RATIO = .55f;
            lampDstRect = new Rect(0, 0, (int) (w * LAMP_SIZE_RATIO), (int) (w * LAMP_SIZE_RATIO));


            adTextRect = new RectF(0, viewWidth * 0.9f, viewWidth, viewHeight);
        }

    }

    /**
     * Returns every animated field to rest and hides the view; clearing clicked lets the new round
     * schedule the next one.
     */
    public final void reset() {

        setVisibility(GONE);

        clicked = false;

        progressPercent = 0;

        lineStartX = lineBaseLength;
        lineEndX = lineStartX;

        scaleX = 1;
        scaleY = 1;

        lampOffsetY = 0;
        countOffsetY = 0;
    }


    /**
     * Holds full size through the rest phase, shrinks linearly to 94% by mod 0.625, and grows back
     * at the cycle's end. At factor 0.5, x = 5000 % 1400 = 800, mod ≈ 0.571, degree = 0.06 * 0.321
     * / 0.375 ≈ 0.051, so the scale is about 0.949.
     */
    public final void updateScale(float factor) {

        progressPercent = (int) (factor * 100f);

        float x = (factor * MAIN_DURATION) % CYCLE_DURATION; //当前时间节点
        float mod = x * 1f / CYCLE_DURATION; //周期进度

        //前后半周期
        float compareScale = 0.06f;
        if (mod <= rampRatio) {
            scaleX = 1;
            scaleY = 1;
        } else if (mod <= rampRatio + easeRatio) {
            float degree = (compareScale) * (mod - rampRatio) / (easeRatio);
            scaleX = 1 - degree;
            scaleY = 1 - degree;
        } else {
            float degree = compareScale * (1 - (mod - easeRatio - rampRatio) / (easeRatio));
            scaleX = 1 - degree;
            scaleY = 1 - degree;
        }
    }

    /**
     * At rest each ray collapses to a point at lineBaseLength. Next its outer end grows toward
     * lineBaseLength + lineStep, then its inner start moves out toward that end while lineEndX
     * keeps its last value. With base 48 and step 20, mod 0.4375 gives line = (int)(20 * 0.1875 /
     * 0.375) = 10, so lineEndX = 58.
     */
    public final void updateLines(float factor) {
        float x = (factor * MAIN_DURATION) % CYCLE_DURATION; //当前时间节点
        float mod = x * 1f / CYCLE_DURATION; //周期进度

        //前后半周期

        if (mod <= rampRatio) {
            lineStartX = lineBaseLength;
            lineEndX = lineBaseLength;
        } else if (mod <= rampRatio + easeRatio) {
            int line = (int) (lineStep * (mod - rampRatio) / easeRatio);
            lineEndX = lineBaseLength + line;
        } else {
            int line = (int) (lineStep * (mod - easeRatio - rampRatio) / easeRatio);
            lineStartX = lineBaseLength + line;
        }
    }

    /**
     * Uses the same three phases as the scale: both offsets are 0 at rest, rise linearly to their
     * maxima at mod 0.625 and fall back to 0 at the cycle's end.
     */
    public final void updateOffsets(float factor) {

        float x = (factor * MAIN_DURATION) % CYCLE_DURATION; //当前时间节点
        float mod = x * 1f / CYCLE_DURATION; //周期进度

        //前后半周期

        if (mod <= rampRatio) {
            countOffsetY = 0;
            lampOffsetY = 0;
        } else if (mod <= rampRatio + easeRatio) {
            float degree = (mod - rampRatio) / (easeRatio);
            countOffsetY = countTranslateMax * degree;
            lampOffsetY = lampTranslateMax * degree;
        } else {
            float degree = 1 - (mod - easeRatio - rampRatio) / (easeRatio);
            countOffsetY = countTranslateMax * degree;
            lampOffsetY = lampTranslateMax * degree;
        }
    }


    /**
     * Runs at the end of a round that was neither tapped nor cancelled; it re-arms only while
     * checking is set, so stopCheck breaks the chain.
     */
    public final void onRemindDue() {
        if (callback != null) {
            callback.onRemind();
        }
        if (checking) {
            scheduleReadyCheck();
        }
    }


    @Override
    public void onClick(View v) {
        //点击之后不再提醒广告
        clicked = true;
        // clicked is set before end() because ending the set fires its end listener at once, and
        // that listener must see the tap.
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.end();
        }

        // Cleared after end(), overriding any time stored while the set ended, so the next
        // scheduleReadyCheck waits the full interval from when it runs.
        lastRemindTime = -1;

        if (callback != null) {
            callback.onClicked();
        }
    }

    /**
     * isReady is polled by ReadyChecker, onRemind follows each completed untapped round, and
     * onClicked follows each tap.
     */
    public interface BounceCallback {
        boolean isReady();

        void onRemind();

        void onClicked();
    }

    public class ReadyChecker implements Runnable {
        public int attempts = 0;

        @Override
        public void run() {
            attempts++;

            boolean isReady = callback != null && callback.isReady();
            if (isReady) {
                startShow();
            } else {
                // Each run that finds the callback null or not ready doubles the wait: 10000 ms
                // after the first poll, then 20000, 40000 and so on, because the same instance is
                // reposted.
                int delayBase = (int) Math.pow(2, attempts);

                int delay = 5000 * delayBase;

                handler.postDelayed(this, delay);
            }
        }
    }

    public final void startShow() {
        AnalyticsLogger.logEvent("floating_ad_remind", "show");
        // Built once and reused while it exists; cancelAnimator nulls it to force a rebuild.
        if (animatorSet == null) {
            animatorSet = new AnimatorSet();
            animatorSet.playSequentially(getShowAnimator(), getMainAnimator(), getHideAnimator());
            animatorSet.addListener(new AnimatorListenerAdapter() {
                boolean canceled;

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    canceled = false;
                    setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // Android's cancel() also calls onAnimationEnd; this flag lets that end pass
                    // without scheduling another reminder.
                    canceled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    setVisibility(GONE);
                    // The next reminder is scheduled only if the user did not tap and the set was
                    // not cancelled. A tap ends the set, and end() still fires this listener.
                    if (!clicked && !canceled) onRemindDue();
                }
            });
        }
        // Restarting mid-round cancels first, marking canceled so the interrupted round schedules
        // nothing; onAnimationStart clears the flag again.
        if (animatorSet.isRunning()) {
            animatorSet.cancel();
        }

        reset();

        animatorSet.start();
    }

    public final void cancelAnimator() {
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        animatorSet = null;
    }

    private Animator getShowAnimator() {
        // Requires MarginLayoutParams from the parent. The start is off-screen to the left by the
        // view's width plus its left margin, both taken when the set is built.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
        int start = -(viewWidth + layoutParams.leftMargin);
        int end = 0;
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationX", start, end);
        animator.setInterpolator(new OvershootInterpolator());
        animator.setDuration(200);
        return animator;
    }

    private Animator getMainAnimator() {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float factor = animation.getAnimatedFraction();

                updateScale(factor);

                updateOffsets(factor);

                updateLines(factor);

                invalidate();
            }
        });

        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(MAIN_DURATION);

        return animator;
    }

    private Animator getHideAnimator() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
        int end = -(viewWidth + layoutParams.leftMargin);
        // With a single value it animates from the current translationX, normally 0 after showing,
        // back off-screen.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationX", end);
        animator.setDuration(200);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Marks when the reminder left the screen; scheduleReadyCheck measures the next
                // interval from here.
                lastRemindTime = System.currentTimeMillis();
                super.onAnimationEnd(animation);
            }
        });
        return animator;
    }
}
