/*
 * Describes named fill styles, each a shape with a fill and a stroke color. The built-in styles
 * live in a static map keyed by name, filled once when the class loads, and a helper builds a
 * small two-color checker bitmap.
 */
package com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.filler;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.LinkedHashMap;

public class FillPattern {


    public enum PatternShape{
        SQUARE,
        CIRCLE,
        SOLID,
    }
    public String name;

    /**
     * Shared, mutable registry; iteration follows the order of the add calls below, starting with
     * "default".
     */
    public static PatternMap presets;
    static {
        presets=new PatternMap();
        // Stroke 0 is a fully transparent color.
        presets.add(new FillPattern("default",PatternShape.SOLID,Color.parseColor("#c0c0c0"),0));
        presets.add(new FillPattern("circle_classic",PatternShape.CIRCLE,Color.parseColor("#BEBEBE"),Color.parseColor("#808080")));
        presets.add(new FillPattern("circle_blue",PatternShape.CIRCLE,Color.parseColor("#D9EAF3"),Color.parseColor("#BFD7F3")));
        presets.add(new FillPattern("circle_blue_darker",PatternShape.CIRCLE,Color.parseColor("#9EBDE2"),Color.parseColor("#4881C3")));
        presets.add(new FillPattern("circle_yellow",PatternShape.CIRCLE,Color.parseColor("#F5ECDE"),Color.parseColor("#F3DAA1")));
        presets.add(new FillPattern("circle_yellow_darker",PatternShape.CIRCLE,Color.parseColor("#F2B97A"),Color.parseColor("#E29035")));
        presets.add(new FillPattern("circle_green",PatternShape.CIRCLE,Color.parseColor("#E3F2DE"),Color.parseColor("#B8EBB6")));
        presets.add(new FillPattern("circle_green_darker",PatternShape.CIRCLE,Color.parseColor("#A6D992"),Color.parseColor("#3E993C")));
        presets.add(new FillPattern("circle_red",PatternShape.CIRCLE,Color.parseColor("#F5E6E6"),Color.parseColor("#ECB6B6")));
        presets.add(new FillPattern("circle_red_darker",PatternShape.CIRCLE,Color.parseColor("#E28989"),Color.parseColor("#C34E4E")));
        presets.add(new FillPattern("circle_purple",PatternShape.CIRCLE,Color.parseColor("#F3E4F0"),Color.parseColor("#F0B3ED")));
        presets.add(new FillPattern("circle_purple_darker",PatternShape.CIRCLE,Color.parseColor("#E479CC"),Color.parseColor("#AF36A9")));
        // The only SQUARE preset.
        presets.add(new FillPattern("circle_light_gray",PatternShape.SQUARE,Color.parseColor("#efefef"),Color.LTGRAY));
    }


    public PatternShape shape;
    public int fillColor;
    public int strokeColor;

    public FillPattern(String name, PatternShape shape, int fillColor, int strokeColor) {
        this.name = name;
        this.shape = shape;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
    }

    /**
     * add keys each pattern by its name; adding a name again replaces the earlier pattern but
     * keeps its original place in iteration order.
     */
    public static class PatternMap extends LinkedHashMap<String,FillPattern> {
        public void add(FillPattern pattern){
            this.put(pattern.name,pattern);
        }
    }

    /**
     * Builds a 2x2 checker (light,dark / dark,light) scaled without filtering, so scale 4 gives an 8x8 bitmap.
     * Returns null on OutOfMemoryError.
     */
    public static Bitmap createPatternBitmap(int light, int dark, int scale) {
        Bitmap result = null;
        try {
            // Row-major 2x2: top row light, dark; bottom row dark, light.
            int[] pattern = new int[]{light, dark, dark, light};
            Bitmap temp = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
            temp.setPixels(pattern, 0, 2, 0, 0, 2, 2);
            // Each source pixel becomes a scale-by-scale block; scale must be positive, since
            // createScaledBitmap rejects a zero width or height.
            result = Bitmap.createScaledBitmap(temp, temp.getWidth() * scale, scale * temp.getWidth(), false);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return result;
    }

}
