package stats;

/**
 * Frame counter for the surface's debug overlay.
 */
public class FrameStats {
    public int frameCount;
    public long lastFrameMs;
    public long totalFrameMs;

    public void recordFrame(long durationMs) {
        lastFrameMs = durationMs;
        totalFrameMs += durationMs;
    }

    public void endFrame() {
        // frameCount rises only here, so recordFrame without endFrame adds time but no frame.
        frameCount++;
    }
}
