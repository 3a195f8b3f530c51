package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tilemap layer holds tile map data and renderings.
 */

public final class TileMapLayer implements MapLayer {

    /**
     * Number of tiles read by load; every per-tile array below has exactly this length.
     */
    private    int          tileCount;
    private    int          mapWidth, mapHeight;
    private    int          backColor;
    private    int[]        tileX;
    private    int[]        tileY;
    /**
     * Only the low 10 bits are compared when trigger tiles are collected.
     */
    public        int[]        tileIds;
    /**
     * Masked to 5 bits on load, so values run 0 to 31; type 12 marks trigger tiles.
     */
    public        byte[]       tileTypes;
    /**
     * -1 marks an empty cell that drawCell skips; otherwise a 12-bit frame index.
     */
    private    int[]        cellTileIds;
    /**
     * Top 4 bits of the stored cell word; 0 means a plain draw without a transform.
     */
    private    int[]        cellFlags;
    /**
     * Sub-index into element 2, picking the image bank a cell is drawn from.
     */
    private    int[]        cellLayers;
    public        int          cellRows; 
    public        int          cellCols; 
    public        int          cellCount;
    public        int          cellWidth;
    public        int          cellHeight;

    // Per-tile animation arrays, one entry per tile:
    private    int[]        tileAnimIds;
    private    int[]        tileParams;
    private    int[]        tileStates;
    public        boolean[]    tileVisible;
    private    int[]        tileTimers;
    private    int[]        tileCounters;
    /**
     * Stays null until loadCellAttributes reads an enabled block; -1 means no attribute, otherwise
     * 0 to 255.
     */
    public        int[]        cellAttrA;
    /**
     * -1 means no event; trigger tiles of ID 0 store 1100 plus their tile parameter.
     */
    public        int[]        cellAttrB;
    private    boolean[]    cellAttrSet;

    // The cell grid the map's callers read.
    public int rows, columns, size, tileWidth, tileHeight, tileSize;

    // Image bank used for drawing a single cell.
    private    ImageBank        spriteBin;

    // Loaded from level element 0
    private    int[]        layerBounds;

    /**
     * One entry per ID 1 trigger tile, holding the tile position moved by 7 on both axes.
     */
    private    int[]        eventX;
    private    int[]        eventY;
    private    int[]        eventValue;

    // Reference to global level data (binData, etc).
    private    ElementSource             resources;

    private Viewable viewport;
    private TileMapRenderer     scrollBuffer;



    /** When true, drawRegion() skips the viewport flush between the
      * back and the front tile layers. */
    public static boolean skipBackdrop = false;

    // Graphics saved while drawing a single cell:
    private Graphics savedGraphics;


    /** Creates an empty tile map layer. Use `load` to read the tiles,
      * and the `loadCellAttributes` and `loadCellEvents` methods
      * to store cell data. */
    public TileMapLayer(ElementSource data, Viewable view) {
        resources = data;
        viewport = view;
    }

    /** Draws the buffered map and its tile layers at the given origin. */
    public final void drawRegion(int originX, int originY) {
        Screen.setColor(0x000000);
        // Nothing, not even the clip, is touched when the map rectangle is outside the viewport.
        if (viewport.isVisible(originX, originY, mapWidth, mapHeight)) {

            int viewX = viewport.toViewX(originX);
            int viewY = viewport.toViewY(originY);
            // The clip is cut at the 240x320 screen edge, e.g. viewX 200 with mapWidth 100 gives a
            // clip width of 40.
            Screen.graphics.setClip( viewX
                , viewY
                , (viewX + mapWidth > 240)
                    ? (240 - viewX)
                    : mapWidth
                , (viewY + mapHeight > 320)
                    ? (320 - viewY)
                    : mapHeight
            );

            // Draw the scroll buffer, wrapped around its drawing origin:
            TileMapRenderer buffer = scrollBuffer;
            // The whole screen is filled, but the clip set above limits the fill to the map area.
            Graphics g = Screen.graphics;
            g.setColor(buffer.backColor);
            g.fillRect(0, 0, 240, 320);
            // The buffer image wraps in both axes around originX and originY. Drawing it four
            // times, shifted by viewWidth and viewHeight, covers the wrap seam wherever it falls.
            g.drawImage(buffer.image,
                    originX + buffer.offsetX - buffer.originX,
                    originY + buffer.offsetY - buffer.originY,
                    Graphics.TOP | Graphics.LEFT);
            g.drawImage(buffer.image,
                    originX + buffer.offsetX + buffer.viewWidth - buffer.originX,
                    originY + buffer.offsetY - buffer.originY,
                    Graphics.TOP | Graphics.LEFT);
            g.drawImage(buffer.image,
                    originX + buffer.offsetX - buffer.originX,
                    originY + buffer.offsetY + buffer.viewHeight - buffer.originY,
                    Graphics.TOP | Graphics.LEFT);
            g.drawImage(buffer.image,
                    originX + buffer.offsetX + buffer.viewWidth - buffer.originX,
                    originY + buffer.offsetY + buffer.viewHeight - buffer.originY,
                    Graphics.TOP | Graphics.LEFT);

            // *** Draw screen level 3 and 2: ***
            for (int level = 3; level >= 2; level --) {
                // Each level covers tiles layerBounds[level-1] to layerBounds[level]-1, drawn from
                // the highest index down. The last argument is 0 for level 3 and 1 for level 2.
                for (int i = layerBounds[level] - 1; i >= layerBounds[level - 1]; i--) {
                        viewport.drawTile(originX + tileX[i],
                                    originY +tileY[i], i, 3 - level);
                }
            }

            // The flush sits between the two passes, so tiles from the first pass reach the
            // viewport before the second pass draws.
            if ( skipBackdrop == false) {
                viewport.flush();
            }

            // *** Draw screen level 2 and 1: ***
            for (int level = 2; level >= 1; level --) {
                for (int i = layerBounds[level] - 1; i >= layerBounds[level - 1]; i--) {
                        // Tiles of level 2 are drawn in both passes, with argument 1 in the first
                        // pass and 2 in this one; level 1 gets 3.
                        viewport.drawTile(originX + tileX[i],
                                    originY +tileY[i], i, 4 - level);
                }
            }

            // Reset clip after all drawing has been done:
            Screen.graphics.setClip(0, 0, 240, 320);
        }
    }



    /**
     * Reads frame index of element 4: an enabled byte, two unused shorts, a count, then (ushort
     * cell, ubyte value) pairs. Must run after load, because the array is sized by cellCount and a
     * stored cell index at or above it throws. When disabled, cellAttrA keeps whatever it held
     * before.
     */
    public final void loadCellAttributes(int index)
            throws IOException {

        ImageBank attributeBin = resources.getElement(4, 0);
        DataInputStream dinStream = attributeBin.openFrameStream(index);

        // readByte is signed, so flag bytes 0x80 to 0xff count as disabled, just like 0.
        boolean isEnabled = (dinStream.readByte() > 0);
        if (isEnabled) {
            @SuppressWarnings("unused")
            int baseTileId = dinStream.readUnsignedShort();
            @SuppressWarnings("unused")
            int colourInfo = dinStream.readUnsignedShort();

            // Always make attributes info cover the whole map:
            cellAttrA = new int[cellCount];

            for (int i=0; i<cellAttrA.length; i++){
                cellAttrA[i] = -1;
            }

            int attrCellCount = dinStream.readUnsignedShort();
             for (int i=0; i<attrCellCount; i++) {
                // Read in attribute to cellAttrA:
                int cellIndex = dinStream.readUnsignedShort();
                cellAttrA[cellIndex] = dinStream.readUnsignedByte();
            }
        }

        dinStream.close();
    }


    /*
     * Reads cell events from element 5 into cellAttrB, then registers
     * the trigger tiles of the first layer.
     */
    public final void loadCellEvents(int index)
            throws IOException {

        // Same header as element 4, but each entry is 5 bytes: ushort cell, ushort value, and an
        // ignored byte.
        ImageBank eventBin = resources.getElement(5, 0);
        DataInputStream dinStream = eventBin.openFrameStream(index);

        // First check if this level has any cell events:
        boolean isEnabled = (dinStream.readByte() > 0);
        // When the flag is off, the arrays are created below only if no earlier call made them; an
        // existing cellAttrB is reused as it is.
        if (isEnabled) {
            @SuppressWarnings("unused")
            int baseTileId = dinStream.readUnsignedShort();
            @SuppressWarnings("unused")
            int colourInfo = dinStream.readUnsignedShort();

            // Initialization taken from loadCellAttributes:
            cellAttrB = new int[cellCount];
            cellAttrSet = new boolean[cellCount];
            for (int i=0; i<cellAttrB.length; i++){
                cellAttrB[i] = -1;
                cellAttrSet[i] = true;
            }

            int eventCellCount = dinStream.readUnsignedShort();
            for (int i=0; i < eventCellCount; i++) {
                // Read in event to cellAttrB:
                int cellIndex = dinStream.readUnsignedShort();
                cellAttrB[cellIndex] = dinStream.readUnsignedShort();
                @SuppressWarnings("unused")
                int scriptVars = dinStream.readUnsignedByte();
            }
        }
        // End of region-event reading.
        if (cellAttrB == null) {
            // No events stored: create empty event arrays
            cellAttrB = new int[cellCount];
            cellAttrSet = new boolean[cellCount];
            for (int i=0; i<cellAttrB.length; i++){
                cellAttrB[i] = -1;
                cellAttrSet[i] = true;
            }

        }

        // Loop through level again to collect trigger events
        for (int i=layerBounds[0]; i<layerBounds[1]; i++) {
            // Only tiles of the first layer range, layerBounds[0] to layerBounds[1]-1, are scanned
            // for triggers.
            if (tileTypes[i] == 12) {
                // Register events triggered by stepping on tiles:
                switch (tileIds[i] & 0x3ff) {
                    case 0: // Tile ID 0 - sets the event value of its cell
                        // The cell is taken at tile position plus 7. With 24x24 cells and 10
                        // columns, a tile at (30,50) lands in cell (57/24)*10 + 37/24 = 21. A tile
                        // without animation has parameter -1, giving 1099.
                        cellAttrB[((tileY[i]+7) / cellHeight)
                            * cellCols
                            + ((tileX[i]+7) / cellWidth)] = 1100+tileParams[i];
                        break;
                }
            }
        }
        // The count comes first so that the event arrays can be sized exactly before the fill
        // pass.
        int triggerCount = 0;
        for (int i=layerBounds[0]; i<layerBounds[1]; i++) {
            if (tileTypes[i] == 12) {
                switch (tileIds[i] & 0x3ff) {
                    case 1: // Tile ID 1 - sets state, don't set event cell value
                        triggerCount++;
                        break;
                }
            }
        }

        // Initialize stored event states:
        eventX = new int[triggerCount];
        eventY = new int[triggerCount];
        eventValue = new int[triggerCount];
        // The counter restarts here and serves as the write index for the fill.
        triggerCount = 0;
        for (int i=layerBounds[0]; i<layerBounds[1]; i++) {
            if (tileTypes[i] == 12) {
                switch (tileIds[i] & 0x3ff) {
                    case 1: // Tile ID 1 - sets state, don't set event cell value
                        // Store tile state (with 7,7 centered position):
                        eventX[triggerCount] = tileX[i]+7;
                        eventY[triggerCount] = tileY[i]+7;
                        eventValue[triggerCount] = tileParams[i];
                        triggerCount++;
                        break;
                }
            }
        }

        dinStream.close();
    }


    /**
     * Reads frame index of element 0. Any exception is caught and printed, which leaves the fields
     * as far as loading got.
     */
    public final void load(int index)
    {
        try
        {
            // Load the level header from element 0:
            ImageBank tabBinData = resources.getElement(0, 0);
            DataInputStream tabBlockStream = tabBinData.openFrameStream(index);

            tileCount = tabBlockStream.readUnsignedShort();
            mapWidth = tabBlockStream.readUnsignedShort();
            mapHeight = tabBlockStream.readUnsignedShort();
            // The top byte is dropped, so only the 24-bit RGB value is kept.
            backColor = tabBlockStream.readInt() & 0x00ffffff;
            tileIds = new int[tileCount];
            tileTypes = new byte[tileCount];
            tileAnimIds = new int[tileCount];
            tileVisible = new boolean[tileCount];
            tileStates = new int[tileCount];
            tileParams = new int[tileCount];
            tileTimers = new int[tileCount];
            tileCounters = new int[tileCount];
            tileX = new int[tileCount];
            tileY = new int[tileCount];
    
            // Loop through all tiles and read in properties:
            for(int i = 0; i < tileCount; i++)
            {
                tileIds[i] = tabBlockStream.readUnsignedShort();
                tileTypes[i] = (byte)(tabBlockStream.readUnsignedByte() & 0x1f);
                // This is a signed byte. -1 means no animation, and in that case the stream has no
                // parameter byte, so a tile record is 8 or 9 bytes long.
                tileAnimIds[i] = tabBlockStream.readByte();
        
                        // Initialize animation result arrays:
                tileParams[i] = -1; // no tile parameter
                tileStates[i] = 0; // initial tile state
                if (tileAnimIds[i] != -1) {
                    // Tiles with an attached animation carry a parameter:
                    tileParams[i] = tabBlockStream.readByte();
                }
                tileTimers[i] = 0;
                tileCounters[i] = -1;
                tileVisible[i] = true;
        
                // Signed shorts, so tile positions may be negative.
                tileX[i] = (int)tabBlockStream.readShort();
                tileY[i] = (int)tabBlockStream.readShort();
            }
    
            // Beginning of cell read code:
            int cellStoredCount = tabBlockStream.readUnsignedShort();
      
            // Create cell data:
            cellWidth = 0;
            cellHeight = 0;
            cellCols = 0;
            cellRows = 0;
            byte cellMode = 0;
        
            if (cellStoredCount > 0){
                // Normal state, read cell data from the map file:
                cellMode = tabBlockStream.readByte();
                cellWidth = tabBlockStream.readUnsignedByte();
                cellHeight = tabBlockStream.readUnsignedByte();
                cellCols = mapWidth / cellWidth;
                if (mapWidth % cellWidth != 0)
                {
                    cellCols++;
                }
                cellRows = mapHeight / cellHeight;
                if (mapHeight % cellHeight != 0)
                {
                    cellRows++;
                }
            } else {
                // no cells read from map file. Create default here.
                cellWidth = 0x18; //24
                cellHeight = 0x18; //24
                // Partial cells round up, e.g. mapWidth 100 with 24-pixel cells gives 4 full cells
                // plus a remainder, so 5 columns.
                cellCols = mapWidth / cellHeight;
                if (mapWidth % cellWidth != 0)
                {
                    cellCols++;
                }
                cellRows = mapHeight / cellWidth;
                if (mapHeight % cellHeight != 0)
                {
                    cellRows++;
                }
            }
      
            // End of cell read code.
            cellCount = cellCols * cellRows;
            rows = cellRows;
            columns = cellCols;
            size = cellCount;
            tileWidth = tileSize = cellWidth;
            tileHeight = cellHeight;

            // Create cells arrays; initialize tile cell IDs with -1 (no tile)
            cellTileIds = new int[cellCount];
            cellLayers = new int[cellCount];
            cellFlags = new int[cellCount];
            for (int i=0; i< cellCount; i++){
                cellTileIds[i] = -1;
            }

            // Read stored cells:
            if (cellMode == 0){
                // Read sparse level cell data:
                for (int i=0; i<cellStoredCount; i++) {
                    // Read in cell data to cellTileIds and cellLayers:
                    int cellIndex = tabBlockStream.readUnsignedShort();
                    cellTileIds[cellIndex] = tabBlockStream.readUnsignedShort();
                    // The flags must be extracted before the id is masked, because masking
                    // overwrites the raw word. For example, 0x3025 gives flags 3 and id 37.
                    cellFlags[cellIndex] = (cellTileIds[cellIndex]>>12)&0x0f;
                    cellTileIds[cellIndex] = cellTileIds[cellIndex]&0x0fff;
                    cellLayers[cellIndex] = tabBlockStream.readUnsignedByte();
                }
            } else {
                // Read single mode (non-sparse) level cell data:
                for (int i=0; i < cellCount; i++) {
                    // Read in cell data to cellTileIds and cellLayers:
                    cellTileIds[i] = tabBlockStream.readUnsignedShort();
                    // An empty cell has no layer byte following it, so entries are 2 or 3 bytes.
                    if (cellTileIds[i] == 0xffff) {
                        // The value 0xffff is reserved for "no cell here".
                        cellTileIds[i] = -1;
                    } else {
                        cellFlags[i] = (cellTileIds[i]>>12)&0x0f;
                        cellTileIds[i] = cellTileIds[i]&0x0fff;
                        cellLayers[i] = tabBlockStream.readUnsignedByte();
                    }
                }
            }
            // end of cell read code.
      

            // Read layer sizes:
            int layerCount = tabBlockStream.readUnsignedByte();
            layerBounds = new int[4];
            for (int i=0; i<layerBounds.length; i++) {
                layerBounds[i] = -1;
            }
            layerBounds[3] = tileCount;
            layerBounds[0] = 0;
            for (int i=0; i<layerCount; i++) {
                // Read the layer chunk:
                int layerChunk = tabBlockStream.readUnsignedShort();
                // layerChunk&7 is the layer index: 0,1,2
                // layerChunk>>3 is the layer's final boundary
                layerBounds[2 - (layerChunk & 0x07)] = layerChunk >> 3;
            }
            // Fill empty upper layer entries with next maxima.
            for (int i = 2; i >= 1; i--) {
                if (layerBounds[i] == -1) {
                    // Get lowest valid entry from above:
                    layerBounds[i] = layerBounds[i+1];
                }
            }

            tabBlockStream.close();

            /* Create the tile map buffer and fit it to the view: */
            scrollBuffer = new TileMapRenderer(this);

            TileMapRenderer buffer = scrollBuffer;
            // The buffer holds two tiles more than the view on each axis, e.g. a 240 view with 24
            // cells gives 12 columns and viewWidth 288.
            int viewRows = viewport.getViewHeight() / cellHeight + 2;
            int viewCols = viewport.getViewWidth() / cellWidth + 2;
            int[] viewBounds = buffer.tileSource.getViewBounds();
            buffer.scrollX = viewBounds[0];
            buffer.scrollY = viewBounds[1];
            buffer.extraX = viewBounds[2];
            buffer.extraY = viewBounds[3];
            int[] gridInfo = buffer.tileSource.getGridInfo();
            buffer.backColor = gridInfo[0];
            buffer.tileWidth = gridInfo[1];
            buffer.tileHeight = gridInfo[2];
            buffer.mapRows = gridInfo[3];
            buffer.mapCols = gridInfo[4];
            buffer.viewRows = viewRows;
            buffer.viewCols = viewCols;
            buffer.viewWidth = buffer.viewCols * buffer.tileWidth;
            buffer.viewHeight = buffer.viewRows * buffer.tileHeight;
            // Center the buffer over the view:
            buffer.offsetX = -1 * ((buffer.viewWidth - buffer.extraX) / 2);
            buffer.offsetY = -1 * ((buffer.viewHeight - buffer.extraY) / 2);
            // An origin of 0 means the image is not wrapped yet.
            buffer.originX = 0;
            buffer.originY = 0;
            buffer.firstRow = 0;
            buffer.firstCol = 0;
            buffer.image = Image.createImage(buffer.viewWidth, buffer.viewHeight);
            buffer.graphics = buffer.image.getGraphics();
            buffer.graphics.setColor(buffer.backColor);
            buffer.graphics.fillRect(0, 0, buffer.viewWidth, buffer.viewHeight);

            // Make the buffer draw the loaded tile map:
            scrollBuffer.draw();
            } catch(Exception e) {
                e.printStackTrace();
                String msgError = e.getMessage()
                    + " index:" + Integer.toString(index);
            }
    }

    public final int indexAt(int posX, int posY) {
        return cellIndexAt(posX, posY);
    }

    /** Returns the cell index of the pixel (x, y) */
    public final int cellIndexAt(int posX, int posY) {
        // Integer division truncates toward zero, so coordinates just below 0 still map to row or
        // column 0.
        int cellRow = posY / cellHeight;
        int cellCol = posX / cellWidth;
        if (cellRow < 0 || cellRow >= cellRows
                || cellCol < 0 || cellCol >= cellCols) {
            return -1;
        } else {
            return cellRow * cellCols + cellCol;
        }
    }


    // Draw a single cell onto the given graphics:
    public final void drawTile(Graphics g, int viewX, int viewY, int cellIndex){
        if (cellIndex < 0 || cellIndex >= cellCount) {
            // Don't draw if index is invalid.
            return;
        } else if (cellTileIds[cellIndex] < 0) {
            // Empty cell, no draw and exit if the tile ID is -1:
            return;
        }
        // Draw cell image:
        // Set canvas to that provided by the drawing method:
        savedGraphics = Screen.graphics;
        // Screen.graphics points at g for the draw calls and is restored afterwards.
        Screen.graphics = g;

        spriteBin = resources.getElement(2
                    , cellLayers[cellIndex]);
        spriteBin.getFrameImage(cellTileIds[cellIndex]);

        // Flags 0 use the plain anchored draw; any other value is passed to drawFrame.
        if(cellFlags[cellIndex]==0)
	    spriteBin.drawFrameAt(viewX, viewY, Graphics.TOP|Graphics.LEFT);
        else
            spriteBin.drawFrame(viewX, viewY, 0, cellFlags[cellIndex]);


        // Set the canvas back to the drawing that works:
        Screen.graphics = savedGraphics;
    }


    /**
     * The order is x, y, width, height; load reads them as scrollX, scrollY, extraX, extraY.
     */
    public final int[] getViewBounds() {

        return new int[] {
            viewport.getViewX()
            , viewport.getViewY()
            , viewport.getViewWidth()
            , viewport.getViewHeight()
        };
    }

    /**
     * The order is backColor, cellWidth, cellHeight, cellRows, cellCols; load depends on these
     * positions.
     */
    public final int[] getGridInfo() {
        return new int[] {
            backColor
            , cellWidth
            , cellHeight
            , cellRows
            , cellCols
        };
    }

    public final int getCameraX() {
        // This returns the viewport limit, not the mapWidth field read by load.
        return viewport.getScrollX();
    }

    public final int getCameraY() {
        return viewport.getScrollY();
    }


            /**
         * Scrolls the camera horizontally by the given amount of pixels.
         */
        public final void scrollX(int units) {
                // Figure out how many columns to scroll:
                    TileMapRenderer me = scrollBuffer;
                    // Positive units lower offsetX. Each loop pass draws a one-column strip and
                    // moves one tile, so a large step runs several passes.
                    int scrollUnits = units;
                    me.offsetX -= scrollUnits;
                    // This runs while the buffer's right edge falls short of the view's right edge
                    // at scrollX plus extraX.
                    while (me.offsetX + me.viewWidth < me.scrollX + me.extraX) {
                        me.drawTiles(
                                me.firstRow,
                                me.firstCol + me.viewCols,
                                me.viewRows, 1);
                        me.offsetX += me.tileWidth;
                        // == Shift the cell drawing origin: ==
                        me.firstCol++;
                        // The origin wraps modulo viewWidth, e.g. 264 + 24 = 288 wraps to 0.
                        me.originX += me.tileWidth;
                        // Modify to fit the origin (within viewport):
                        me.originX = me.originX % me.viewWidth;
                    }
                    // Remove columns from front scrolling buffer if necessary:
                    while (me.offsetX > me.scrollX) {
                            // Find which column to scroll next:
                            me.drawTiles(me.firstRow
                                        , me.firstCol - 1
                                        , me.viewRows, 1);
                            me.offsetX -= me.tileWidth;
                            // == Shift the cell drawing origin (backward): ==
                            me.firstCol--;
                            me.originX -= me.tileWidth;
                            // Modify to fit the origin (within viewport):
                            me.originX += me.viewWidth;
                            // viewWidth is added first because Java's % keeps the sign of the
                            // dividend, e.g. (0 - 24 + 288) % 288 = 264.
                            me.originX = me.originX % me.viewWidth;
                    }
        }

        /**
         * Scrolls the camera vertically by the given amount of pixels.
         */
        public final void scrollY(int units) {

                // Figure out how many rows to scroll:
                    // Move the display offset to the planned position:
                    TileMapRenderer me = scrollBuffer;
                    int scrollUnits = units;
                    // This mirrors scrollX using rows, tileHeight and viewHeight.
                    me.offsetY -= scrollUnits;
                    // Rearrange rows to correspond to offset:
                    while (me.offsetY + me.viewHeight < me.scrollY + me.extraY) {
                        // Add rows to bottom of buffer until buffer covers scroll:
                        me.drawTiles(
                                me.firstRow + me.viewRows,
                                me.firstCol,
                                1, me.viewCols);
                        me.offsetY += me.tileHeight;
                        // == Shift the cell drawing origin: ==
                        me.firstRow++;
                        me.originY += me.tileHeight;
                        // Modify to fit the origin (within viewport):
                        me.originY = me.originY % me.viewHeight;
                    }
                    // Remove rows from front scrolling buffer if necessary:
                    while (me.offsetY > me.scrollY) {
                        // Find which row to scroll:
                        me.drawTiles(me.firstRow - 1, me.firstCol, 1,
                                me.viewCols);
                        me.offsetY -= me.tileHeight;
                        // == Shift the cell drawing origin (backward): ==
                        me.firstRow--;
                        me.originY -= me.tileHeight;
                        // Modify to fit the origin (within viewport):
                        me.originY += me.viewHeight;
                        // Adding viewHeight before % keeps originY non-negative.
                        me.originY = me.originY % me.viewHeight;
                    }
        }

    public final void refresh() {
            // Redraws the whole buffer, not just new rows or columns.
            scrollBuffer.draw();
    }
}
