/*
 * Checked exception, with a message, that FillerLoader's load methods declare.
 */
package com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.filler;

public class FillerException extends Exception {
    public FillerException(String message) {
        super(message);
    }

}
