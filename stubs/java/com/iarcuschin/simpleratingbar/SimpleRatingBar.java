// Stand-in for the SimpleRatingBar widget (not served by any registry here): a row of five stars
// filled up to the rating, and the builder of an animation that fills them.
package com.iarcuschin.simpleratingbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

/**
 * There are always five stars, amber up to Math.round(rating) and grey after it, so 2.5 fills
 * three. The layout's rating-bar attributes are ignored, whereas the real widget takes its star
 * count and colours from them and can fill a star partly.
 */
public class SimpleRatingBar extends View {
    private static final int STARS = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private float rating;

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
        invalidate();
    }

    public AnimationBuilder getAnimationBuilder() {
        return new AnimationBuilder();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() / (float) STARS, getHeight());
        for (int i = 0; i < STARS; i++) {
            star.reset();
            float cx = size * (i + 0.5f), cy = getHeight() / 2f, r = size * 0.45f;
            for (int p = 0; p < 10; p++) {
                double angle = Math.PI / 5 * p - Math.PI / 2;
                float radius = p % 2 == 0 ? r : r * 0.45f;
                float x = cx + (float) (radius * Math.cos(angle)), y = cy + (float) (radius * Math.sin(angle));
                if (p == 0) star.moveTo(x, y); else star.lineTo(x, y);
            }
            star.close();
            paint.setColor(i < Math.round(rating) ? Color.parseColor("#FFC107") : Color.parseColor("#E0E0E0"));
            canvas.drawPath(star, paint);
        }
    }

    public class AnimationBuilder {
        private long duration = 2000;
        private int repeatCount;
        private Interpolator interpolator;

        public AnimationBuilder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public AnimationBuilder setRepeatCount(int repeatCount) {
            this.repeatCount = repeatCount;
            return this;
        }

        public AnimationBuilder setInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }

        /**
         * Fills the stars from none to all, repeatCount more times after the first.
         */
        public void start() {
            ValueAnimator animator = ValueAnimator.ofFloat(0, STARS);
            animator.setDuration(duration);
            animator.setRepeatCount(repeatCount);
            if (interpolator != null) animator.setInterpolator(interpolator);
            animator.addUpdateListener(a -> setRating((Float) a.getAnimatedValue()));
            animator.start();
        }
    }
}
