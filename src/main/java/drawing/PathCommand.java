package drawing;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;

/**
 * One number of a page: the areas that share a colour, the label glyph they show and which of
 * them are filled. fillPath holds the filled areas.
 */
public class PathCommand {
    public final int number;
    public final int areaNumber;
    public final int color;
    public final Path fillPath = new Path();
    public final Path glyph;

    private final Path areaPath = new Path();
    private final ArrayList<PathSegment> areas = new ArrayList<>();
    private final ArrayList<PathSegment> filled = new ArrayList<>();

    public PathCommand(PathSegment first, int number, Path glyph) {
        this.number = number;
        // The number and colour come from the first area; areas added later are not checked
        // against them.
        this.areaNumber = first.number;
        this.color = first.color;
        this.glyph = glyph;
        addArea(first);
    }

    public void addArea(PathSegment area) {
        areas.add(area);
        areaPath.addPath(area.path);
        // Each added area takes this command's number and glyph as its label, which rebuilds its
        // label outline.
        area.setLabel(number, glyph);
    }

    public void addFilled(PathSegment area) {
        // Duplicates are ignored, so filledCount and progress never count one area twice.
        if (filled.contains(area)) return;
        filled.add(area);
        fillPath.addPath(area.path);
    }

    /**
     * All areas of this number, filled or not: the hint overlay draws it under the fills.
     */
    public Path getFillPath() {
        return areaPath;
    }

    public void reset() {
        filled.clear();
        fillPath.reset();
    }

    /**
     * Complete once the filled list is at least as long as the area list.
     */
    public boolean isComplete() {
        return filled.size() >= areas.size();
    }

    public int areaCount() {
        return areas.size();
    }

    public int filledCount() {
        return filled.size();
    }

    public float progress() {
        // The constructor always adds one area, so this never divides by zero; 3 of 4 filled gives
        // 0.75.
        return filled.size() * 1.0f / areas.size();
    }

    /**
     * The first unfilled area, the one a hint points at.
     */
    public PathSegment nextArea() {
        for (PathSegment area : areas) {
            // Goes by each area's own filled flag, not by the list kept by addFilled.
            if (!area.isFilled()) return area;
        }
        return null;
    }

    /**
     * The unfilled area of this number that the search circle hits best, or null.
     */
    public PathSegment findArea(PointF point, Path searchPath, float radius) {
        PathSegment best = null;
        // Starting at 0 keeps areas the circle misses out of the result; on a tie the earlier area
        // stays.
        float bestScore = 0;
        for (PathSegment area : areas) {
            if (area.isFilled()) continue;
            float score = area.hitScore(point, searchPath, radius);
            if (score > bestScore) {
                best = area;
                bestScore = score;
            }
        }
        return best;
    }
}
