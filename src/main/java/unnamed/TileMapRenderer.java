/*
 * Draws the visible part of a tile map into an off-screen view buffer that wraps around. draw
 * turns the layer's camera position plus a scroll offset into the first visible row and column,
 * clears the buffer, and passes the range to drawTiles. drawTiles places each map cell at its
 * wrapped slot in the buffer, clears that slot, and asks the MapLayer to draw the tile by its
 * row-major index.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile-based map renderer.
 * Handles drawing the visible portion of the map by iterating over
 * the tile grid and calling {@link MapLayer#drawTile} for each tile.
 */
public final class TileMapRenderer {
    Image image;
    Graphics graphics;
    int viewWidth;
    int viewHeight;
    /**
     * Pixel offset of the first visible tile from the camera; for example, camera x 40 with
     * 16-pixel tiles gives firstCol 2 and offsetX 32 - 40 = -8.
     */
    int offsetX;
    int offsetY;
    /**
     * Buffer position of the first tile, wrapped by the view size.
     */
    int originX;
    int originY;
    int viewRows;
    int viewCols;
    int firstRow;
    int firstCol;
    int tileWidth;
    int tileHeight;
    int backColor;
    int scrollX;
    int scrollY;
    int extraX;
    int extraY;
    int mapRows;
    int mapCols;
    MapLayer tileSource;

    public TileMapRenderer(MapLayer mapData) {
        tileSource = mapData;
    }

    public final void draw() {
        firstCol = (tileSource.getCameraX() + scrollX) / tileWidth;
        firstRow = (tileSource.getCameraY() + scrollY) / tileHeight;
        offsetX = firstCol * tileWidth - tileSource.getCameraX();
        offsetY = firstRow * tileHeight - tileSource.getCameraY();
        originX = firstCol * tileWidth;
        originY = firstRow * tileHeight;
        originX %= viewWidth;
        originY %= viewHeight;
        graphics.setColor(backColor);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        drawTiles(firstRow, firstCol, viewRows, viewCols);
    }

    /**
     * Rows outside 0..mapRows and columns outside 0..mapCols are skipped. A row or column equal to
     * the map size still clears its slot, but its index is -1, so no tile is drawn.
     */
    void drawTiles(int startRow, int startCol, int rows, int cols) {
        int row = startRow;
        while (true) {
            if (row < startRow + rows) {
                if (row < 0 || row > mapRows) {
                } else {
                    for (int col = startCol; col < startCol + cols; col++) {
                        if (col >= 0 && col <= mapCols) {
                            int mapX = col * tileWidth;
                            int mapY = row * tileHeight;
                            // Position inside the wrapping view buffer
                            int bufX = col % viewCols * tileWidth;
                            int bufY = row % viewRows * tileHeight;
                            graphics.setClip(bufX, bufY, tileWidth, tileHeight);
                            graphics.setColor(backColor);
                            graphics.fillRect(bufX, bufY, tileWidth, tileHeight);
                            int cellRow = mapY / tileHeight;
                            int cellCol = mapX / tileWidth;
                            // Row-major index; for example, row 3 and column 5 on a 20-column map
                            // give 3 * 20 + 5 = 65.
                            int tileIndex = (cellRow < 0 || cellRow >= mapRows || cellCol < 0 || cellCol >= mapCols) ? -1 : (mapY / tileHeight * mapCols) + (mapX / tileWidth);
                            if (tileIndex < mapCols * mapRows && tileIndex >= 0) {
                                tileSource.drawTile(graphics, bufX, bufY, tileIndex);
                            }
                            // The full-view clip is restored so the next cell and later drawing
                            // are not limited to this tile.
                            graphics.setClip(0, 0, viewWidth, viewHeight);
                        }
                    }
                }
            } else {
                return;
            }
            row++;
        }
    }
}
