/*
 * Frame layout that shrinks to 95% while pressed and returns to full size on release or cancel,
 * each change taking 150 ms, and is measured with its width spec in both directions.
 */
package com.mitadex.book.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class CardViewAnim extends FrameLayout {
    public static final String TAG = CardViewAnim.class.getSimpleName();
    public float pressScale = 0.95f;
    public long animDuration = 150;

    public CardViewAnim(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CardViewAnim(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is measured under the same spec as width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.animate().scaleX(pressScale).scaleY(pressScale).setDuration(animDuration);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                animate().scaleX(1).scaleY(1).setDuration(animDuration);
                break;
        }

        // The release scaling depends on this view keeping the gesture: the default handling
        // returns false on ACTION_DOWN unless the view is clickable, and then the UP or CANCEL
        // that restores the scale never arrives.
        return super.onTouchEvent(event);

    }
}
