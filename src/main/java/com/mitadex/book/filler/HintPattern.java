package com.mitadex.book.filler;

import android.graphics.Bitmap;

import com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.filler.FillPattern;

import app.common.RemoteConfigManager;

/**
 * A pattern the hint overlay can mark areas with: one of FillPattern's presets, its two colours
 * and a sample bitmap of them.
 */
public class HintPattern {
    private static final int SAMPLE_SCALE = 8;

    private final FillPattern pattern;
    private Bitmap bitmap;

    private HintPattern(FillPattern pattern) {
        this.pattern = pattern;
    }

    public static HintPattern[] getAllPatterns() {
        // The array follows the iteration order of the presets map's values.
        HintPattern[] all = new HintPattern[FillPattern.presets.size()];
        int i = 0;
        for (FillPattern pattern : FillPattern.presets.values()) {
            all[i++] = new HintPattern(pattern);
        }
        return all;
    }

    /**
     * The preset of that name; the remote default pattern for an unknown name.
     */
    public static HintPattern fromName(String name) {
        // Fallback order: the named preset, then the remote default, then "default". If none of
        // the three exists, the pattern stays null.
        FillPattern pattern = name == null ? null : FillPattern.presets.get(name);
        if (pattern == null) {
            pattern = FillPattern.presets.get(RemoteConfigManager.getInstance().getDefaultHintPattern());
        }
        if (pattern == null) {
            pattern = FillPattern.presets.get("default");
        }
        return new HintPattern(pattern);
    }

    public String getId() {
        return pattern.name;
    }

    public int getPatternColor() {
        return pattern.fillColor;
    }

    /**
     * A solid pattern has one colour for both.
     */
    public int getBackgroundColor() {
        return pattern.shape == FillPattern.PatternShape.SOLID ? pattern.fillColor : pattern.strokeColor;
    }

    public Bitmap getBitmap() {
        // The bitmap is made on first use and kept for later calls.
        if (bitmap == null) {
            bitmap = FillPattern.createPatternBitmap(getPatternColor(), getBackgroundColor(), SAMPLE_SCALE);
        }
        return bitmap;
    }
}
