package section;

/**
 * One number of the numbers panel: its colour and how many of its areas are filled.
 */
public class ColorSection {
    private final int number;
    private final int color;
    private final int total;
    private int done;

    public ColorSection(int number, int color, int done, int total) {
        this.number = number;
        this.color = color;
        this.done = done;
        this.total = total;
    }

    public int getNumber() {
        return number;
    }

    public int getColor() {
        return color;
    }

    public void addProgress(int delta) {
        // Capped at total.
        done = Math.min(total, done + delta);
    }

    /**
     * The filled share, 0 to 1.
     */
    public float getPercent() {
        // A total of 0 counts as fully done; 3 of 4 gives 0.75.
        return total == 0 ? 1f : done * 1f / total;
    }

    public boolean isFinished() {
        return done >= total;
    }
}
