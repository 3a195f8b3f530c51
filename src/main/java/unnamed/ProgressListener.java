package unnamed;

/**
 * Draws one cell of a ListMenu.
 */
public interface ProgressListener {
    public void onProgress(int x, int y, int w, int h, int row, int col, boolean selected, int cursor, int value);
}
