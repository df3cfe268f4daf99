/*
 * Image button that shows a pattern bitmap tiled inside a coloured frame, green when selected and
 * white otherwise. setHintPattern puts the bitmap both on the button image and on a repeating
 * BitmapShader in patternPaint. onMeasure caches the measured size, and onDraw uses it to paint
 * the frame and then the pattern-filled interior inside the padding. Selection is kept in this
 * class's own field, so isSelected and setSelected bypass the base view's selected state.
 */
package com.mitadex.book.view;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.mitadex.book.filler.HintPattern;

public class HintPatternView extends AppCompatImageButton {

    public boolean selected = false;

    public Paint patternPaint;
    public Paint borderPaint;

    public int viewWidth = 0;
    public int viewHeight = 0;
    /**
     * Frame thickness in canvas pixels, applied on every side.
     */
    public int borderWidth = 6;
    public HintPattern hintPattern;

    public HintPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HintPatternView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public final void init() {
        setBackground(null);
        patternPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public HintPattern getHintPattern() {
        return hintPattern;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before the first measure pass both sizes are 0, so nothing is drawn.
        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }
        if (selected) {
            borderPaint.setColor(Color.GREEN);
        } else {
            borderPaint.setColor(Color.WHITE);
        }

        int leftPadding = getPaddingLeft();
        int topPadding = getPaddingTop();
        int rightPadding = getPaddingRight();
        int bottomPadding = getPaddingBottom();

        // Both rects are drawn after super.onDraw, so they paint over the button image inside the
        // padding.
        canvas.drawRect(leftPadding, topPadding, viewWidth - rightPadding, viewHeight - bottomPadding, borderPaint);
        // Inset by borderWidth on every side, so only a frame of the border colour stays visible;
        // e.g. width 100 with padding 10 gives an outer rect spanning x 10 to 90 and an inner rect
        // spanning x 16 to 84.
        canvas.drawRect(leftPadding + borderWidth, topPadding + borderWidth, viewWidth - borderWidth - rightPadding, viewHeight - borderWidth - bottomPadding, patternPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Stores the measured sizes, which the view is laid out with whatever the spec mode.
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        invalidate();
    }

    public void setHintPattern(HintPattern pattern) {
        hintPattern = pattern;
        if (hintPattern != null) {
            setImageBitmap(hintPattern.getBitmap());
            if (patternPaint != null) {
                // REPEAT on both axes tiles the bitmap across the inner rect instead of stretching
                // it.
                patternPaint.setShader(new BitmapShader(hintPattern.getBitmap(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            }
        } else {
            setImageBitmap(null);
        }
        invalidate();
    }
}
