/*
 * Fills a round image button with a green water level whose top edge is a wave. onSizeChanged
 * derives the wave length and height from the view size and pre-renders one wave strip into a
 * bitmap. setProgress maps a 0 to 100 value through an easing curve to the strip's vertical
 * offset. onDraw clips a green circle below that offset, masks its top band with the strip, and
 * then draws the image on top.
 */
package com.mitadex.book.view.colornumber;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * 波浪进度效果
 */
public class WaterWaveProgress extends AppCompatImageButton {
    private static final String TAG = WaterWaveProgress.class.getSimpleName();

    private int waveWidth;
    private int waveHeight;
    private int offsetY = 0;

    private float waveLength;
    private float waveAmplitude;
    private Bitmap waveBitmap;
    private float progress = 0f;
    private Matrix shaderMatrix = new Matrix();
    /**
     * The wave length is the view width divided by this value, so the strip's three half-waves
     * span the full width.
     */
    private float waveLengthDivisor = 1.5f;

    private static final PorterDuffXfermode dstInXfermode =
            new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

    //用来绘图的画笔
    private Paint wavePaint;

    public WaterWaveProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public WaterWaveProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        shaderMatrix.reset();

        wavePaint = new Paint();
        //设置画笔颜色
        wavePaint.setColor(Color.parseColor("#ff99cc00"));
    }

    private void createWaveBitmap() {
        // The strip is as wide as the view and one amplitude tall. It can only be made once the
        // size is known, because createBitmap rejects zero sizes.
        Bitmap waveBitmap = Bitmap.createBitmap(waveWidth,
                (int) waveAmplitude, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(waveBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        float mWaveAmplitude = waveAmplitude / 2;
        Path path = new Path();

        path.moveTo(0, mWaveAmplitude);
        // Each rQuadTo advances half a wave length, bending down, then up, then down around the
        // middle line. Example: a 150 px view gives waveLength 100 and amplitude 15, so three 50
        // px steps starting at y 7.5 cover the 150 px.
        path.rQuadTo(waveLength / 4, mWaveAmplitude, waveLength / 4 * 2, 0);
        path.rQuadTo(waveLength / 4, -mWaveAmplitude, waveLength / 4 * 2, 0);
        path.rQuadTo(waveLength / 4, mWaveAmplitude, waveLength / 4 * 2, 0);

        // Closing the path along the bottom fills everything under the wave, and that filled area
        // becomes the opaque mask.
        path.lineTo(waveBitmap.getWidth(), waveAmplitude);
        path.lineTo(0, waveAmplitude);
        path.close();
        canvas.drawPath(path, paint);

        this.waveBitmap = waveBitmap;
    }

    private float easeWave(float val) {
        // Maps the progress fraction to a fill fraction: a sine below 0.29 and a straight line
        // above, which meet near 0.5. Example: 0 gives about 0.063, 0.5 gives 0.648 and 1 gives
        // 1.0, so any progress above zero shows at least a thin layer.
        double e = val < 0.29 ? Math.sin(((val + 0.04) * Math.PI) / 2) : 0.296 + 0.704 * val;
        return (float) e;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws into an offscreen layer, so the DST_IN mask below only affects this view's circle
        // and not what is already on the canvas.
        int saveCount = canvas.saveLayer(0, 0, waveWidth, waveHeight, null, Canvas.ALL_SAVE_FLAG);


        // Hides the circle above the water line. At a zero or negative offset the whole circle
        // stays.
        if (offsetY > 0) {
            canvas.clipRect(0, offsetY, waveWidth, waveHeight);
        }

        // Without a bitmap, or at zero progress, only the image is drawn.
        if (waveBitmap != null && progress > 0) {
            //波浪背景
            canvas.drawCircle(waveWidth / 2, waveWidth / 2, waveWidth / 2, wavePaint);
            //绘制进度波浪
            wavePaint.setXfermode(dstInXfermode);

            // DST_IN keeps circle pixels only where the strip is opaque, which gives the band at
            // offsetY a wavy top edge.
            shaderMatrix.setTranslate(0, offsetY);
            canvas.drawBitmap(waveBitmap, shaderMatrix, wavePaint);
            // Cleared so that the next frame draws its circle normally.
            wavePaint.setXfermode(null);
        }

        canvas.restoreToCount(saveCount);
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            waveWidth = w;
            waveHeight = h;
            waveLength = waveWidth * 1f / waveLengthDivisor;
            waveAmplitude = waveHeight * 0.1f;
            createWaveBitmap();

            // Recomputes the offset for the stored progress, because a setProgress call made
            // before layout used a height of zero.
            setProgress(progress);
        }
    }

    public void setProgress(float progress) {
        this.progress = progress;
        float delta = easeWave(progress / 100f);
        // Example: height 150, amplitude 15 and progress 50 give delta 0.648, and 0.648 * 153.75
        // truncates to 99, so offsetY is 51. Progress 100 gives about -3, so nothing is clipped.
        offsetY = waveHeight - (int) (delta * (waveHeight + waveAmplitude / 4));
        invalidate();
    }
}
