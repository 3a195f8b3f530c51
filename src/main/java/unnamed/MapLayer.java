package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The map data a TileMapRenderer draws from (implemented by TileMapLayer).
 */
public interface MapLayer {
    /** Camera position in map pixels. */
    int getCameraX();

    int getCameraY();

    /** Draws cell cellIndex into the renderer's buffer at (bufX, bufY). */
    void drawTile(Graphics g, int bufX, int bufY, int cellIndex);

    /** {viewX, viewY, viewWidth, viewHeight} */
    int[] getViewBounds();

    /** {backColor, cellWidth, cellHeight, cellRows, cellCols} */
    int[] getGridInfo();
}
