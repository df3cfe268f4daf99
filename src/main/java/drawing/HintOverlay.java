package drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.filler.FillPattern;

/**
 * Marks the areas of the selected number with a two-colour checker pattern; the same paint masks
 * the part of a new fill that has not been revealed yet.
 */
public class HintOverlay {
    /**
     * Pattern bitmaps are built at this scale.
     */
    private final int scale;
    private final Paint paint = new Paint();
    private Path path;

    public HintOverlay(int scale) {
        this.scale = scale;
        // Fill and stroke together, so the width from setWidth grows the pattern past each area's
        // outline.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        setColors(Color.parseColor("#BEBEBE"), Color.parseColor("#808080"));
    }

    /**
     * Sets the pattern's two colours.
     */
    public void setColors(int light, int dark) {
        Bitmap bitmap = FillPattern.createPatternBitmap(light, dark, scale);
        // A null bitmap keeps the shader already set, so the earlier colours stay.
        if (bitmap != null) {
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        }
    }

    public void setWidth(float width) {
        paint.setStrokeWidth(width);
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public Paint getPaint() {
        return paint;
    }

    public void draw(Canvas canvas) {
        // Nothing is drawn until setPath has been given a path.
        if (path != null) {
            canvas.drawPath(path, paint);
        }
    }
}
