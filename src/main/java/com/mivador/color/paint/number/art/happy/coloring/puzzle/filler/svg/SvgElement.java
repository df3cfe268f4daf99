package com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.svg;

import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * One element of a parsed SVG: a group with children, or a shape with its path. For a shape,
 * number is its fill colour, which is what groups areas into one number.
 */
public class SvgElement {
    public final String id;
    public final int number;
    public final Path path;
    public final Metrics metrics;
    /**
     * Filled by SvgParser while reading. Its order is document order.
     */
    public final ArrayList<SvgElement> children = new ArrayList<>();

    public SvgElement(String id, int number, Path path) {
        this.id = id;
        this.number = number;
        this.path = path;
        // A group, or a shape without a path, keeps an empty 0,0,0,0 box. Its children's bounds
        // are not merged in.
        RectF bounds = new RectF();
        if (path != null) {
            path.computeBounds(bounds, true);
        }
        this.metrics = new Metrics(bounds);
    }

    public ArrayList<SvgElement> getChildren() {
        return children;
    }

    /**
     * The paths of this element and of all elements below it, in document order.
     */
    public ArrayList<Path> getPaths() {
        ArrayList<Path> paths = new ArrayList<>();
        if (path != null) {
            paths.add(path);
        }
        for (SvgElement child : children) {
            paths.addAll(child.getPaths());
        }
        return paths;
    }

    /**
     * Depth-first search of this element and its descendants by id; null when none matches.
     */
    public SvgElement findElement(String id) {
        // id must not be null. An element whose own id is null never matches.
        if (id.equals(this.id)) {
            return this;
        }
        for (SvgElement child : children) {
            SvgElement found = child.findElement(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static class Metrics {
        public final RectF bounds;

        public Metrics(RectF bounds) {
            this.bounds = bounds;
        }

        /**
         * Returns a new rect and leaves bounds unchanged. Bounds 10,20,30,40 at scale 2 give
         * 20,40,60,80.
         */
        public RectF scaledBounds(float scale) {
            return new RectF(bounds.left * scale, bounds.top * scale,
                    bounds.right * scale, bounds.bottom * scale);
        }
    }
}
