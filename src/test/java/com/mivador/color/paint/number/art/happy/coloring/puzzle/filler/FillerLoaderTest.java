/*
 * Checks FillerLoader: a built-in pattern page becomes a ShaderFiller whose fill draws the
 * pattern, and zips with broken or missing content fail with a given exception type and message.
 * Native graphics mode is on, so bitmap pixels and canvas drawing give real values. The pages
 * under test are written as small zip files in a temporary folder.
 */
package com.mivador.color.paint.number.art.happy.coloring.puzzle.filler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import org.robolectric.RuntimeEnvironment;

import com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.filler.ColorFiller;
import com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.filler.FillerException;
import com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.filler.FillerLoader;
import com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.filler.ShaderFiller;
import com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.svg.SVGParseException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FillerLoaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void patternPageLoadsAsShaderFillerAndFillsWithThePattern() throws Exception {
        // Loaded from the assets, this pattern page comes back as a ShaderFiller.
        ColorFiller filler = FillerLoader.loadAsset(context, "build-in/6259584036ba365c13427dd2.zip", null);
        assertTrue(filler instanceof ShaderFiller);
        filler.setListener(null);

        // The fill runs on the filler's own thread, and idling that thread's looper lets it finish
        // before the pixels are read.
        filler.runOnFillerThread(() -> filler.fillAt(new PointF(100, 100), new PointF(100, 100)));
        shadowOf(filler.fillerThread.getLooper()).idle();

        Bitmap fill = ((ShaderFiller) filler).fillBitmap;
        // special.png has light and dark stripes 20 px wide along the diagonal: (100,100) is light.
        assertEquals(0xFFFFE0B2, fill.getPixel(100, 100));
        // The point 20 px to the right lies in the next stripe, so it holds the other colour.
        assertEquals(0xFFFF7043, fill.getPixel(120, 100));
        // The point (300,100) stays transparent because it is outside the filled area.
        assertEquals(0, fill.getPixel(300, 100));
        Bitmap screen = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        filler.draw(new Canvas(screen));
        // Drawing the filler onto a canvas puts the same colour at the same point.
        assertEquals(0xFFFFE0B2, screen.getPixel(100, 100));
        filler.doDestroy();
    }

    /**
     * Wraps area paths in a 100-by-100 SVG, inside a group with the id "areas".
     */
    private String page(String areas) {
        return "<svg viewBox=\"0 0 100 100\"><g id=\"areas\">" + areas + "</g></svg>";
    }

    /**
     * Takes entry names and contents in pairs, so ("data.svg", svg) writes one entry, and returns
     * the new zip's path.
     */
    private String zip(String... entries) throws IOException {
        File file = folder.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes());
            }
        }
        return file.getPath();
    }

    /**
     * A load that succeeds is destroyed and then fails the test; fail throws an AssertionError,
     * which the catch for Exception does not catch. The exception's exact class must match, so a
     * subclass does not pass, and its message must contain the given text.
     */
    private void assertFails(Class<? extends Exception> type, String message, String path) {
        try {
            FillerLoader.loadFile(context, path, null).doDestroy();
            fail("loaded " + path);
        } catch (Exception e) {
            assertEquals(type, e.getClass());
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void brokenPagesFailWithTheirReason() throws Exception {
        StringBuilder thirteenColours = new StringBuilder();
        for (int i = 1; i <= 13; i++) {
            // Thirteen paths with fills from #000001 to #00000d and widths from 1 to 13, which
            // gives thirteen distinct colours.
            thirteenColours.append(String.format("<path id=\"a%d\" fill=\"#%06x\" d=\"M0 0H%dV1H0Z\"/>", i, i, i));
        }
        // An SVG with only an "outline" group has no "areas" group.
        assertFails(FillerException.class, "No 'areas' group",
                zip("data.svg", "<svg viewBox=\"0 0 10 10\"><g id=\"outline\"/></svg>"));
        assertFails(FillerException.class, "Can't find any path",
                zip("data.svg", page("")));
        assertFails(FillerException.class, "number path for 13",
                zip("data.svg", page(thirteenColours.toString())));
        // A zip without data.svg fails while the zip is read, before any SVG parsing.
        assertFails(IOException.class, "No page.svg", zip("other.svg", page("")));
        // Path data cut off after "L" fails in the SVG parser.
        assertFails(SVGParseException.class, "Bad svg", zip("data.svg", page("<path d=\"M0 0L")));
        // A path to a file that doesn't exist fails, with the file's name in the message.
        assertFails(FileNotFoundException.class, "missing.zip", new File(folder.getRoot(), "missing.zip").getPath());
    }
}
