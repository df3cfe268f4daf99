/*
 * Lets an animator tween a Matrix by linear interpolation of each of its nine values.
 */
package gesture;

import android.animation.TypeEvaluator;
import android.graphics.Matrix;

/**
 * Animates between two matrices value by value.
 */
public class MatrixEvaluator implements TypeEvaluator<Matrix> {
    private final float[] from = new float[9];
    private final float[] to = new float[9];
    /**
     * evaluate returns this same instance on every call, so a caller must use or copy it before
     * the next frame.
     */
    private final Matrix result = new Matrix();

    @Override
    public Matrix evaluate(float fraction, Matrix startValue, Matrix endValue) {
        startValue.getValues(from);
        endValue.getValues(to);
        for (int i = 0; i < 9; i++) {
            // The to array is reused as the output buffer. For example, a scale value of 1 at the
            // start and 3 at the end gives 2 at fraction 0.5.
            to[i] = from[i] + (to[i] - from[i]) * fraction;
        }
        result.setValues(to);
        return result;
    }
}
