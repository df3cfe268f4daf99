package drawing;

import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * The Drawable the fillers extend; they draw the page themselves and ignore alpha and colour
 * filters.
 */
public abstract class FillerBase extends Drawable {

    /**
     * Called when the filled areas are shown or hidden; the plain filler keeps no state for it.
     */
    public void onVisibilityChanged(boolean filledVisible) {
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // Reported opaque whatever is drawn, so views will not draw what lies behind it.
        return PixelFormat.OPAQUE;
    }
}
