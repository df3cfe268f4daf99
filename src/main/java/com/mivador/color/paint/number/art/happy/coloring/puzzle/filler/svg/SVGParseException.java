package com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.svg;

/**
 * Thrown when an SVG document cannot be read: broken XML, a missing viewBox or bad path data.
 */
public class SVGParseException extends Exception {
    /**
     * cause is null when the parser itself finds the problem, such as a missing viewBox. The
     * message then carries the reason.
     */
    public SVGParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
