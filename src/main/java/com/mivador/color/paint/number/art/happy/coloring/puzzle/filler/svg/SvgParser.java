/*
 * Turns an SVG stream into a Palette of its viewBox and element tree in one pass of an XML pull
 * parser. Each start tag becomes an SvgElement added to the innermost open element, and a stack is
 * pushed on start tags and popped on end tags, so nesting in the document becomes nesting in the
 * tree. Path elements carry parsed path data and a fill colour; every other tag becomes an empty
 * container with number 0. All failures leave as SVGParseException.
 */
package com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.svg;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.Xml;

import androidx.core.graphics.PathParser;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;

import image.Palette;

/**
 * Reads the SVG subset the pages use: an svg root with a viewBox (or width and height), nested g
 * elements and path elements with d and a fill colour (attribute or style).
 */
public class SvgParser {

    public static Palette parse(InputStream in) throws SVGParseException {
        // Shapes without a fill get black.
        return parse(in, Color.BLACK);
    }

    /**
     * fillColor is used for shapes that give no fill; strokeColor is accepted for callers that
     * pass one, as no outline is drawn from the glyph documents.
     */
    public static Palette parseAsset(AssetManager assets, String path, int fillColor, int strokeColor)
            throws SVGParseException, IOException {
        try (InputStream in = assets.open(path)) {
            return parse(in, fillColor);
        }
    }

    public static Palette parse(InputStream in, int defaultFill) throws SVGParseException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect it from the document.
            parser.setInput(in, null);
            Rect viewBox = null;
            SvgElement root = null;
            ArrayDeque<SvgElement> open = new ArrayDeque<>();
            // Text and other events are skipped; only start and end tags change the tree.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    String id = parser.getAttributeValue(null, "id");
                    SvgElement element;
                    if ("path".equals(tag)) {
                        Path path = PathParser.createPathFromPathData(parser.getAttributeValue(null, "d"));
                        element = new SvgElement(id, parseFill(parser, defaultFill), path);
                    } else {
                        if ("svg".equals(tag)) {
                            // The size is read only from svg tags; if there are several, the last
                            // one wins.
                            viewBox = parseViewBox(parser);
                        }
                        element = new SvgElement(id, 0, null);
                    }
                    // The first start tag becomes the root, whatever its name.
                    if (root == null) {
                        root = element;
                    } else {
                        open.peek().children.add(element);
                    }
                    open.push(element);
                } else if (event == XmlPullParser.END_TAG) {
                    // Every end tag pops, which keeps the stack in step with the document's
                    // nesting.
                    open.pop();
                }
            }
            // A document whose svg tag gives neither a viewBox nor both width and height is
            // rejected here.
            if (viewBox == null) {
                throw new SVGParseException("No svg viewBox", null);
            }
            return new Palette(viewBox, root);
        } catch (SVGParseException e) {
            throw e;
        } catch (Exception e) {
            throw new SVGParseException("Bad svg: " + e.getMessage(), e);
        }
    }

    private static Rect parseViewBox(XmlPullParser parser) {
        String box = parser.getAttributeValue(null, "viewBox");
        if (box != null) {
            // Values split on spaces or commas; "0 0 100.5 80" gives left 0, top 0, right 0 +
            // round(100.5) = 101 and bottom 80.
            String[] v = box.trim().split("[\\s,]+");
            int left = Math.round(Float.parseFloat(v[0]));
            int top = Math.round(Float.parseFloat(v[1]));
            return new Rect(left, top, left + Math.round(Float.parseFloat(v[2])),
                    top + Math.round(Float.parseFloat(v[3])));
        }
        String w = parser.getAttributeValue(null, "width");
        String h = parser.getAttributeValue(null, "height");
        // Missing width or height returns null, which the caller turns into the no-viewBox error.
        if (w == null || h == null) return null;
        // Only a "px" suffix is stripped; any other unit makes parseFloat throw.
        return new Rect(0, 0, Math.round(Float.parseFloat(w.replace("px", ""))),
                Math.round(Float.parseFloat(h.replace("px", ""))));
    }

    private static int parseFill(XmlPullParser parser, int defaultFill) {
        String fill = parser.getAttributeValue(null, "fill");
        String style = parser.getAttributeValue(null, "style");
        if (style != null) {
            // A fill in style overrides the fill attribute, and a later fill declaration in style
            // wins over an earlier one.
            for (String part : style.split(";")) {
                String[] kv = part.split(":");
                if (kv.length == 2 && kv[0].trim().equals("fill")) fill = kv[1].trim();
            }
        }
        // An absent fill or "none" falls back to defaultFill; a colour Color.parseColor cannot
        // read throws, and parse wraps it.
        if (fill == null || fill.equals("none")) return defaultFill;
        return Color.parseColor(fill);
    }
}
