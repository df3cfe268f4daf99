package image;

import android.graphics.Rect;

import com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.svg.SvgElement;

/**
 * A parsed SVG document: its viewBox and the root element.
 */
public class Palette {
    /**
     * Held as integers in a Rect, so fractional viewBox values cannot be kept.
     */
    public final Rect viewBox;
    public final SvgElement document;

    public Palette(Rect viewBox, SvgElement document) {
        this.viewBox = viewBox;
        this.document = document;
    }
}
