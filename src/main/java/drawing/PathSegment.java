package drawing;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

/**
 * One area of a page: its outline path, its colour (which is also its group key), the number
 * label drawn inside it and whether it has been filled.
 */
public class PathSegment {
    public final String id;
    public final int number;
    public final int color;
    public final Path path;
    public final RectF bounds;
    /**
     * Replaced, not edited, on each rebuild, so a reference held elsewhere keeps the old label.
     */
    public Path linePath = new Path();

    private boolean filled;
    private int label;
    private Path glyph;
    private float minSize;

    public PathSegment(String id, int number, Path path, RectF bounds) {
        this.id = id;
        this.number = number;
        // The colour is the number itself, so areas with the same number fall in one group.
        this.color = number;
        this.path = path;
        this.bounds = bounds;
    }

    public boolean isFilled() {
        return filled;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    public int getLabel() {
        return label;
    }

    /**
     * Sets the number shown in the area and the glyph outline that draws it.
     */
    public void setLabel(int label, Path glyph) {
        this.label = label;
        this.glyph = glyph;
        buildLinePath();
    }

    public void setMinSize(float minSize) {
        this.minSize = minSize;
        buildLinePath();
    }

    /**
     * The glyph scaled to half the area's smaller side (at least minSize) and centred on the area.
     */
    private void buildLinePath() {
        Path line = new Path();
        if (glyph != null) {
            RectF glyphBounds = new RectF();
            glyph.computeBounds(glyphBounds, true);
            // An empty or flat glyph would divide by zero below; the label outline then stays
            // empty.
            if (glyphBounds.height() > 0) {
                // Example: bounds 40 by 100 with minSize 30 give max(30, 20) = 30.
                float size = Math.max(minSize, Math.min(bounds.width(), bounds.height()) / 2);
                float s = size / glyphBounds.height();
                Matrix m = new Matrix();
                // Order matters: move the glyph centre to the origin, scale there, then move onto
                // the area centre; scaling last would scale the offset too.
                m.setTranslate(-glyphBounds.centerX(), -glyphBounds.centerY());
                m.postScale(s, s);
                m.postTranslate(bounds.centerX(), bounds.centerY());
                glyph.transform(m, line);
            }
        }
        linePath = line;
    }

    /**
     * The farthest corner of the bounds from the point: the radius a reveal must grow to.
     */
    public float distanceFrom(PointF point) {
        // Example: point (0, 0) and bounds 10..30 by 0..40 give dx 30, dy 40, a radius of 50.
        float dx = Math.max(Math.abs(point.x - bounds.left), Math.abs(point.x - bounds.right));
        float dy = Math.max(Math.abs(point.y - bounds.top), Math.abs(point.y - bounds.bottom));
        return (float) Math.hypot(dx, dy);
    }

    public RectF copyBounds() {
        return new RectF(bounds);
    }

    /**
     * 0 when the search circle misses the area; else the share of the circle's box the area covers,
     * plus 1 when the point itself lies inside the area.
     */
    public float hitScore(PointF point, Path searchPath, float radius) {
        RectF circle = new RectF(point.x - radius, point.y - radius, point.x + radius, point.y + radius);
        // A cheap box test before the path intersection.
        if (!RectF.intersects(circle, bounds)) return 0;
        // A copy, so the intersection leaves the area's own path unchanged.
        Path overlap = new Path(path);
        // A failed op counts as a miss.
        if (!overlap.op(searchPath, Path.Op.INTERSECT) || overlap.isEmpty()) return 0;
        RectF hit = new RectF();
        overlap.computeBounds(hit, true);
        // Example: a 10 by 10 hit box inside a circle of radius 10 (a 20 by 20 box) scores 0.25.
        float score = hit.width() * hit.height() / (circle.width() * circle.height());
        Region region = new Region();
        // The clip is one pixel wider than the rounded bounds on each side, so rounding does not
        // cut off edge pixels.
        region.setPath(path, new Region(Math.round(bounds.left) - 1, Math.round(bounds.top) - 1,
                Math.round(bounds.right) + 1, Math.round(bounds.bottom) + 1));
        // The rounded point inside the area adds 1, lifting it over areas the circle only touches.
        if (region.contains(Math.round(point.x), Math.round(point.y))) score += 1;
        return score;
    }

    /**
     * The area with room around it, as the rect a hint zooms to.
     */
    public RectF getZoomRect() {
        RectF rect = copyBounds();
        // Example: an 80 by 40 area gets a margin of 20, a 120 by 80 rect.
        float margin = Math.max(rect.width(), rect.height()) / 4;
        rect.inset(-margin, -margin);
        return rect;
    }
}
