/*
 * Shatters a target view into animated pieces drawn on a full-screen overlay. attachTo finds or
 * adds one overlay per activity content root. explode converts the target's on-screen rectangle
 * into overlay coordinates, shakes and shrinks the target, then passes a snapshot bitmap to
 * addPiece. Each piece is an animator kept in pieces while it runs, and onDraw paints every entry
 * of that list.
 */
package com.mitadex.book.view.explosion;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import explosion.ExplosionPiece;
import explosion.ExplosionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class ExplosionField extends View{
    /**
     * Running pieces: onDraw reads this list, and the end listener added in addPiece removes
     * entries from it.
     */
    public List<ExplosionPiece> pieces = new ArrayList<>();
    /**
     * Horizontal and vertical margins in pixels by which explode enlarges the target rectangle,
     * filled by initInsets.
     */
    public int[] insets = new int[2];

    public ExplosionField(Context context) {
        super(context);
        initInsets();
    }

    public ExplosionField(Context context, AttributeSet attrs) {
        super(context, attrs);
        initInsets();
    }

    public ExplosionField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initInsets();
    }

    /**
     * 把撕碎效果View添加到activity里面，全屏展示
     */
    public static ExplosionField attachTo(Activity activity,int bottomMargin) {
        ViewGroup rootView = activity.findViewById(android.R.id.content);
        // The overlay is tagged with the class's simple name, so a second call on the same
        // activity returns the existing overlay instead of stacking another one.
        ExplosionField explosionField = (ExplosionField) rootView.findViewWithTag(ExplosionField.class.getSimpleName());
        if (explosionField != null) {
            return explosionField;
        }
        explosionField = new ExplosionField(activity);
        explosionField.setTag(ExplosionField.class.getSimpleName());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.bottomMargin = bottomMargin;
        rootView.addView(explosionField,
                params);
        return explosionField;
    }

    public void addPiece(Bitmap bitmap, Rect bound, long startDelay, long duration, final AnimationEndListener listener){
        ExplosionPiece piece = new ExplosionPiece(this, bitmap, bound);
        piece.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The ended animator is removed from pieces before the caller's listener runs.
                pieces.remove(animation);
                if (listener != null){
                    listener.onFinished();
                }
            }
        });
        piece.setStartDelay(startDelay);
        piece.setDuration(duration);
        pieces.add(piece);
        piece.start();
    }

    /**
     * 撕碎 view 效果开始
     */
    public void explode(final View targetView, final AnimationEndListener endListener) {
        Rect relativePos = new Rect();
        targetView.getGlobalVisibleRect(relativePos);
        int[] location = new int[2];
        getLocationOnScreen(location);

        // Subtracting the overlay's screen position gives overlay-local coordinates, and negative
        // insets grow the rect on every side; a visible rect (100,200)-(300,400), an overlay at
        // (0,50) and insets of 10 px give (90,140)-(310,360).
        relativePos.offset(-location[0], -location[1]);
        relativePos.inset(-insets[0], -insets[1]);

        ValueAnimator shake =
                ValueAnimator.ofFloat(0, 1).setDuration(150L);
        shake.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public Random random = new Random();

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each update moves the target by a random offset of up to 2.5% of its size either
                // way, so a 200 px wide view jitters by at most 5 px horizontally.
                targetView.setTranslationX((random.nextFloat() - 0.5f) * targetView.getWidth()
                        * 0.05f);
                targetView.setTranslationY((random.nextFloat() - 0.5f) * targetView.getHeight()
                        * 0.05f);

            }
        });
        shake.start();

        // The shrink-and-fade and the piece both wait this 100 ms, so they begin while the 150 ms
        // shake is still running.
        long delay = 100;
        targetView.animate()
                .setDuration(150L).setStartDelay(delay)
                .scaleX(0).scaleY(0).alpha(0)
                .start();

        // A target with zero width or height gets no piece, and endListener is then never called.
        if (targetView.getWidth()>0 && targetView.getHeight()>0){
            addPiece(ExplosionUtils.createBitmapFromView(targetView), relativePos, delay,
                    ExplosionPiece.DEFAULT_DURATION, endListener);
        }
    }

    public final void initInsets() {
        // Both insets get the same pixel value, converted from 32 dp.
        Arrays.fill(insets, ExplosionUtils.dp2Px(32));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ExplosionPiece piece: pieces){
            piece.draw(canvas);
        }
    }

    public interface AnimationEndListener {
        void onFinished();
    }
}
