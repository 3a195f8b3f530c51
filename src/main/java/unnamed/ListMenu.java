/*
 * Scrollable menu of rows and columns that hands each visible cell to a CellPainter. topIndex is
 * the first row drawn and selectedIndex the highlighted row. moveNext and movePrevious step the
 * selection with Screen's wrap helpers, then scroll topIndex just enough to keep the selection on
 * screen. setGrid must come before useLargeRows, since setGrid resets the row spacing.
 */
package unnamed;

public final class ListMenu {

    private int startX;
    public int topIndex = 0;
    private int visibleCount = 1;
    public int selectedIndex = 0;
    private int itemCount = 0;
    private int cursor = -1;
    /**
     * Height of the selected row in tenths of defaultRowHeight: 10 keeps 26 px, and 30 gives 26 *
     * 30 / 10 = 78 px.
     */
    private int rowSpacing = 10;
    private int startY;
    private int columns = 0;
    private int[] columnWeights = null;
    /**
     * Row-major, one int per cell, read as cellValues[row * columns + column] and passed to the
     * painter.
     */
    private int[] cellValues = null;
    private CellPainter renderer = null;

    private int cellWidth;

    public static int defaultRowHeight = 26;

    public ListMenu(int x, int y, int width, CellPainter renderer) {
        this.renderer = renderer;
        this.setGrid(1, 1);
        this.setCursor(0);
    }

    /**
     * Besides storing the value handed to the painter, this scrolls back to the top and selects
     * row 0.
     */
    public final void setCursor(int cursor) {
        this.cursor = cursor;
        this.topIndex = 0;
        this.selectedIndex = 0;
    }

    /**
     * columnWeights holds each column's percentage of cellWidth. Integer division drops the
     * remainder: 3 columns get 33 each, or 68 px of 208.
     */
    public final void setGrid(int rowCount, int columnCount) {
        this.columns = columnCount;
        this.cellValues = new int[rowCount * columnCount];
        this.columnWeights = new int[columnCount];
        this.topIndex = 0;

        for (int column = 0; column < this.columns; ++column) {
            this.columnWeights[column] = 100 / this.columns;
        }

        this.itemCount = rowCount;
        this.rowSpacing = 10;
    }


    public final void useLargeRows(int mode) {
        this.rowSpacing = 30;
    }


    public final void setOrigin(int x, int y, int width, int height) {
        // Only y comes from the arguments; the left edge is 16 and the full row width is 208.
        this.startX = 16;
        this.startY = y;
        this.cellWidth = 208;
    }

    /**
     * Weights outside 1..100 are ignored, and the other weights are not rebalanced, so weights
     * summing to more than 100 draw past cellWidth.
     */
    public final void setColumnWeight(int column, int weight) {
        if (weight <= 0 || weight > 100) {
            return;
        }

        this.columnWeights[column] = weight;
    }

    public final void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public final int getItemCount() {
        return this.itemCount;
    }

    public final void setVisibleCount(int visibleCount) {
        this.visibleCount = visibleCount;
    }

    public final void paint() {
        int baseHeight = defaultRowHeight;
        int selectedHeight = baseHeight * this.rowSpacing / 10;

        int y = this.startY;

        // Draws rows from topIndex up to the smaller of itemCount and topIndex + visibleCount. x
        // advances by the same width given to the painter, and y advances by the taller height on
        // the selected row.
        for (int row = this.topIndex; row < this.itemCount && row < this.visibleCount + this.topIndex; ++row) {
            int x = this.startX;

            for (int column = 0; column < this.columns; ++column) {
                this.renderer.paintCell(x, y, this.columnWeights[column] * this.cellWidth / 100, row == this.selectedIndex ? selectedHeight : baseHeight, row, column, this.selectedIndex == row, this.cursor, this.cellValues[row * this.columns + column]);
                x += this.columnWeights[column] * this.cellWidth / 100;
            }

            y += row == this.selectedIndex ? selectedHeight : baseHeight;
        }

    }

    public final void moveNext(boolean wrap) {
        this.selectedIndex = Screen.wrapNext(this.selectedIndex, this.itemCount, false);
        this.keepSelectionVisible();
    }

    public final void movePrevious(boolean wrap) {
        this.selectedIndex = Screen.wrapPrevious(this.selectedIndex, this.itemCount, false);
        this.keepSelectionVisible();
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final void reset(int index) {
        this.selectedIndex = 0;

        if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
        }

        if (this.selectedIndex >= this.itemCount) {
            this.selectedIndex = this.itemCount - 1;
        }

        this.topIndex = this.selectedIndex;

        // Moves the window up until the selection sits at least half a page below the top and the
        // window does not run past the last item, stopping at row 0.
        while (this.topIndex > 0 && (this.selectedIndex - this.topIndex < this.visibleCount / 2 || this.topIndex + this.visibleCount > this.itemCount)) {
            --this.topIndex;
        }
    }

    /**
     * Scrolls as little as needed: with visibleCount 5 and topIndex 0, selecting row 5 sets
     * topIndex to 1, and wrapping back to row 0 sets it to 0.
     */
    private void keepSelectionVisible() {
        if (this.selectedIndex >= this.topIndex + this.visibleCount) {
            this.topIndex = this.selectedIndex - this.visibleCount + 1;
        }

        if (this.selectedIndex < this.topIndex) {
            this.topIndex = this.selectedIndex;
        }
    }
}
