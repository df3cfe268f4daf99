/*
 * Holds helpers for the explosion: converting dp to pixels and taking a snapshot of a view.
 */
package explosion;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ExplosionUtils {

    public static int dp2Px(int dp) {
        // Uses the system display density; for example, 8 dp at density 2.0 gives 16 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The view as it is drawn now.
     */
    public static Bitmap createBitmapFromView(View view) {
        // Bitmap.createBitmap throws when the view has not been laid out, that is when its width
        // or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
