/*
 * Paints a background whose bottom corners are rounded, filled with a vertical orange-to-yellow
 * gradient, with a rectangular hole cut where a caller-supplied rect lies. setBgPath stores the
 * rect, and buildPath subtracts it from a view-sized rounded rectangle to produce bgPath, which
 * draw fills after the normal view drawing. buildPath reads getWidth and getHeight, so a path
 * built before layout has zero size, and onSizeChanged rebuilds it once real dimensions exist.
 */
package com.mitadex.book.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.zhige.game.chpyszts.mmy.R;

public class ColorDoneTopBgView extends View {

    public Paint paint;

    public Path bgPath;

    public RectF bgRect;
    /**
     * Bottom corner radius in pixels, read once from a dimension resource in init.
     */
    public int cornerRadius;

    public ColorDoneTopBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public final void init() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        cornerRadius = getResources().getDimensionPixelSize(R.dimen.share_page_top_bg_bottom_corner);
    }

    /**
     * Does nothing until setBgPath has been called.
     */
    public final void buildPath() {
        if (bgRect == null) {
            return;
        }

        // The gradient spans y = 0 to the current height, so it is recreated on each build to
        // match a new size; CLAMP repeats the end colours outside that range.
        Shader shader = new LinearGradient(0, 0, 0, getHeight(), Color.parseColor("#FF9500"), Color.parseColor("#FFCC00"), Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setStyle(Paint.Style.FILL);

        Path totalPath = new Path();

        RectF rect = new RectF(0, 0, getWidth(), getHeight());

        // only the bottom corners are rounded
        float[] radius = new float[]{0, 0, 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
        totalPath.addRoundRect(rect, radius, Path.Direction.CW);

        Path subPath = new Path();
        // bgRect is taken in this view's own coordinates, since the outer rect starts at (0, 0).
        subPath.addRect(bgRect, Path.Direction.CW);

        // cut the given rect out of the background
        totalPath.op(subPath, Path.Op.DIFFERENCE);

        bgPath = new Path(totalPath);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Nothing is painted until a rect has been supplied and buildPath has produced a path.
        if (bgPath != null) {
            canvas.drawPath(bgPath, paint);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        buildPath();
    }

    /**
     * Stores the rect and builds the path for the current size; onSizeChanged builds it again for
     * a new size.
     */
    public void setBgPath(RectF bgRect) {
        this.bgRect = bgRect;
        buildPath();
        invalidate();
    }
}
