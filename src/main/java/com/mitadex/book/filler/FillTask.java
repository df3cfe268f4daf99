package com.mitadex.book.filler;

/**
 * One fill of the old task file format: the filled area's index.
 */
public class FillTask {
    /**
     * The index of the one area this fill covered.
     */
    public int areaIndex;
}
