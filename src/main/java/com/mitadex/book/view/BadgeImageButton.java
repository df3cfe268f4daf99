/*
 * Image button that can paint a small red dot at the top-right corner of its icon, switched on and
 * off through setBadge.
 */
package com.mitadex.book.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import app.common.DeviceUtils;

public class BadgeImageButton extends AppCompatImageButton {


    public boolean showBadge;

    public BadgeImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BadgeImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!showBadge) return;

        Drawable drawable = getDrawable();
        if (drawable == null) return;

        int width = getWidth();
        int height = getHeight();
        // Skips the dot until layout has given the view a size.
        if (width == 0 || height == 0) return;

        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();


        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);

        float radius = DeviceUtils.dpToPx(getContext(), 4);
        // Places the dot on the corner of an icon taken to sit centred in the view: a 48 by 48
        // view with a 24 by 24 icon puts it at (36, 12), with a 4 dp radius.
        canvas.drawCircle((width + dw) / 2, (height - dh) / 2  , radius, paint);
    }

    public void setBadge(boolean show){
        showBadge = show;
        // Redraws so the change shows on the next frame.
        this.invalidate();
    }
}
