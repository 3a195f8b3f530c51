package unnamed;

/**
 * Draws one cell of a ListMenu.
 */
public interface CellPainter {
    public void paintCell(int x, int y, int w, int h, int row, int col, boolean selected, int cursor, int value);
}
