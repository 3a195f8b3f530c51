/*
 * Camera and tile-drawing callbacks for a TileMapLayer. The scroll position and view rectangle
 * live in static fields, so toScreenX and toScreenY are static and shared by all instances.
 * loadObjects creates the layer and must run before loadTiles, loadEvents, the scroll methods and
 * centerOn, which all use data. Scrolling clamps the position first, then tells the layer how far
 * it actually moved.
 */
package unnamed;

public class MapView implements Viewable, ElementSource {

    public TileMapLayer data;
    /** Per placed-sprite animation clock, advanced by GameMain each map frame; null = no sprites. */
    public int[] animCounters;
    /** The floor data bank "mapdata" (frames 0-34 cell codes, 35-69 structure, 70-104 events). */
    public static ImageBank mapData;
    /** Cell art banks "tile00".."tile11", loaded on first use. */
    public static ImageBank[] tileBanks;
    private GameMain game;
    public int minScroll = 100;
    public int maxScroll = 200;

    /**
     * Index 2 returns tile bank subIndex, loaded once and cached, with the number padded to two
     * digits ("tile03", "tile11"). Any other index returns mapData, and tileBanks must already be
     * allocated.
     */
    public ImageBank getElement(int index, int subIndex) {
        if (index != 2) {
            return mapData;
        }
        if (tileBanks[subIndex] == null) {
            tileBanks[subIndex] = ImageBank.load("tile" + (subIndex < 10 ? "0" : "") + subIndex, -1);
        }
        return tileBanks[subIndex];
    }

    public void flush() {
        game.drawMapObjects();
    }

    public void drawTile(int x, int y, int tileIndex, int pass) {
        // Layer-2 sprites come in pass 1 and again in pass 2; they are drawn once, behind the objects.
        if (pass != 2 && data.tileVisible[tileIndex] && data.tileTypes[tileIndex] != 12) {
            ImageBank bank = getElement(2, 0);
            bank.getFrameImage(data.tileIds[tileIndex] & 0x3ff);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, and the id is masked to its low ten bits
            // to pick the frame.
            bank.drawFrameAt(toScreenX(x), toScreenY(y), 20);
        }
    }

    /**
     * scrollX and scrollY are static, so building a MapView resets the camera for every instance.
     */
    public MapView(GameMain game) {
        this.game = game;
        scrollX = 0;
        scrollY = 0;
    }

    /**
     * Each call replaces data with a new layer; exceptions from load are dropped, leaving data set
     * to that layer.
     */
    public void loadObjects(int id) {
        this.data = new TileMapLayer(this, this);

        try {
            this.data.load(id);
        } catch (Exception e) {
        }

    }

    public final void loadTiles(int id) {
        try {
            this.data.loadCellAttributes(id);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void loadEvents(int id) {
        try {

            this.data.loadCellEvents(id);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void setPosition(int x, int y) {
        if (StoryScene.waitCount < StoryScene.waitLimit) {
            // While StoryScene.waitCount is below waitLimit, the given x and y are both replaced
            // by the same GameMain.bounceOffsets entry, cycling through four entries; waitCount 6
            // uses entry 2.
            y = 0 + GameMain.bounceOffsets[StoryScene.waitCount % 4];
            x = 0 + GameMain.bounceOffsets[StoryScene.waitCount % 4];

            ++StoryScene.waitCount;
        }
        if (this.data != null) {
            this.data.drawRegion(x, y);
        }
    }

    public final void setViewport(int x, int y, int width, int height) {
        offsetX = 0;
        offsetY = 0;
        viewWidth = 240;
        viewHeight = 320;
    }

    public static int offsetX;
    public static int offsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static int scrollX = 0;
    public static int scrollY = 0;
    private static int savedX = 0;
    private static int savedY = 0;

    private void scrollHorizontalBy(int delta, boolean notify) {
        int previous = scrollX;
        // The range runs from minScroll - offsetX to maxScroll - viewWidth - offsetX, and the
        // upper clamp runs last, so it wins when the range is shorter than the view.
        if ((scrollX += delta) < this.minScroll - offsetX) {
            scrollX = this.minScroll - offsetX;
        }

        if (scrollX >= this.maxScroll - viewWidth - offsetX) {
            scrollX = this.maxScroll - viewWidth - offsetX;
        }

        // With the defaults minScroll 100, maxScroll 200 and viewWidth 240, the clamps give 100
        // then -40, and adding (240 - 100) / 2 = 70 leaves scrollX at 30.
        if (this.maxScroll - this.minScroll < viewWidth) {
            scrollX += (240 - (this.maxScroll - this.minScroll)) / 2;
        }

        if (notify) {
            this.data.scrollX(scrollX - previous);
        }

    }

    public final void scrollHorizontal(int delta) {
        this.scrollHorizontalBy(delta, true);
    }

    public final void scrollVertical(int delta) {
        try {
            this.scrollVerticalBy(delta, true);
        } catch (Exception e) {
        }
    }

    private void scrollVerticalBy(int delta, boolean notify) {
        int previous = scrollY;
        if ((scrollY += delta) < -offsetY) {
            scrollY = -offsetY;
        }

        // The upper limit is GameMain.maxCameraY - viewHeight - offsetY, and there is no centring
        // when the map is shorter than the view.
        if (scrollY >= GameMain.maxCameraY - viewHeight - offsetY) {
            scrollY = GameMain.maxCameraY - viewHeight - offsetY;
        }

        if (notify) {
            this.data.scrollY(scrollY - previous);
        }

    }

    public final void centerOn(int x, int y) {
        // The delta is the distance from the current view centre: scrollX 0 and viewWidth 240 put
        // the centre at 120, so x 300 asks for 180. Both scrolls skip notifying, and the layer is
        // refreshed once afterwards.
        this.scrollHorizontalBy(x - (scrollX + offsetX + (viewWidth >> 1)), false);
        this.scrollVerticalBy(y - (scrollY + offsetY + (viewHeight >> 1)), false);
        this.data.refresh();
    }

    public static int toScreenX(int x) {
        x -= scrollX;
        return x;
    }

    public static int toScreenY(int y) {
        y -= scrollY;
        return y;
    }

    public final boolean isVisible(int x, int y, int width, int height) {
        // The comparisons are strict, so a rectangle that only touches a view edge counts as not
        // visible.
        if (x - scrollX + width > offsetX && x - scrollX < offsetX + viewWidth && y - scrollY < offsetY + viewHeight && y - scrollY + height > offsetY) {
            return true;
        }

        return false;
    }

    public final int toViewX(int x) {
        return toScreenX(x);
    }

    public final int toViewY(int y) {
        return toScreenY(y);
    }

    public final int getViewX() {
        return offsetX;
    }

    public final int getViewY() {
        return offsetY;
    }

    public final int getViewWidth() {
        return viewWidth;
    }

    public final int getViewHeight() {
        return viewHeight;
    }

    public final int getScrollX() {
        return scrollX;
    }

    public final int getScrollY() {
        return scrollY;
    }
}
