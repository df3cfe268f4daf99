package trace;

import android.os.SystemClock;
import android.util.Log;

/**
 * Times one section of work: begin, named marks, end. The marks and total go to the debug log.
 */
public class TraceSection {
    private final String tag;
    private final String name;
    private final StringBuilder marks = new StringBuilder();
    private long start;
    private long last;

    public TraceSection(String tag, String name) {
        this.tag = tag;
        this.name = name;
        // Timing starts at construction.
        begin();
    }

    public void begin() {
        start = last = SystemClock.uptimeMillis();
        marks.setLength(0);
    }

    public void mark(String label) {
        long now = SystemClock.uptimeMillis();
        // Each mark holds milliseconds since the previous mark or begin, as in "draw: parse=12
        // render=30 total=42".
        marks.append(' ').append(label).append('=').append(now - last);
        last = now;
    }

    public void end() {
        Log.d(tag, name + ":" + marks + " total=" + (SystemClock.uptimeMillis() - start));
    }
}
