// Stand-in for the over-scroll bounce library (not served by any registry here). Dragging the
// list on past its top or bottom stretches it from that edge; while pulled the listener gets
// (helper, state, offset), the offset positive past the top and negative past the bottom. On
// release the listener gets 0 and the list springs back.
package overscroll;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import overscrolladapter.RecyclerViewWrapper;

public class RecyclerScaleHelper implements View.OnTouchListener {
    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAG_START_SIDE = 1;
    public static final int STATE_DRAG_END_SIDE = 2;
    public static final int STATE_BOUNCE_BACK = 3;

    public interface OnScaleListener {
        void onScale(RecyclerScaleHelper controller, int state, float offset);
    }

    private final RecyclerViewWrapper adapter;
    private final float dragRatioForward;
    private final float dragRatioBack;
    private final float decelerateFactor;
    private OnScaleListener listener;
    private int state = STATE_IDLE;
    private float lastY;
    private float offset;

    /**
     * A finger move of d pixels moves the edge d / dragRatioForward away from it, and
     * d / dragRatioBack back; decelerateFactor above 0 sets the spring-back's easing.
     */
    public RecyclerScaleHelper(RecyclerViewWrapper adapter, float dragRatioForward, float dragRatioBack,
                               float decelerateFactor) {
        this.adapter = adapter;
        this.dragRatioForward = dragRatioForward;
        this.dragRatioBack = dragRatioBack;
        this.decelerateFactor = decelerateFactor;
        adapter.getView().setOnTouchListener(this);
        adapter.getView().setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    public void setOnScaleListener(OnScaleListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - lastY;
                lastY = event.getY();
                if (state == STATE_IDLE || state == STATE_BOUNCE_BACK) {
                    if (dy > 0 && adapter.isInAbsoluteStart()) {
                        state = STATE_DRAG_START_SIDE;
                    } else if (dy < 0 && adapter.isInAbsoluteEnd()) {
                        state = STATE_DRAG_END_SIDE;
                    } else {
                        return false;
                    }
                    offset = 0;
                }
                boolean away = state == STATE_DRAG_START_SIDE ? dy > 0 : dy < 0;
                offset += dy / (away ? dragRatioForward : dragRatioBack);
                if (state == STATE_DRAG_START_SIDE ? offset <= 0 : offset >= 0) {
                    // Pushed back to the edge: the list scrolls normally again.
                    offset = 0;
                    apply(v);
                    state = STATE_IDLE;
                    report(0);
                    return false;
                }
                apply(v);
                report(offset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (state != STATE_DRAG_START_SIDE && state != STATE_DRAG_END_SIDE) return false;
                state = STATE_BOUNCE_BACK;
                report(0);
                springBack(v);
                return true;
        }
        return false;
    }

    private void report(float value) {
        if (listener != null) listener.onScale(this, state, value);
    }

    private void apply(View v) {
        v.setPivotY(offset >= 0 ? 0 : v.getHeight());
        v.setScaleY(1 + Math.abs(offset) / Math.max(1, v.getHeight()));
    }

    private void springBack(View v) {
        ValueAnimator animator = ValueAnimator.ofFloat(offset, 0);
        animator.setDuration(300);
        animator.setInterpolator(decelerateFactor > 0 ? new DecelerateInterpolator(decelerateFactor) : new DecelerateInterpolator());
        animator.addUpdateListener(a -> {
            if (state != STATE_BOUNCE_BACK) return;
            offset = (Float) a.getAnimatedValue();
            apply(v);
            if (a.getAnimatedFraction() >= 1) state = STATE_IDLE;
        });
        animator.start();
    }
}
