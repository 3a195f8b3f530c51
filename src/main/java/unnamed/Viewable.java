package unnamed;

/**
 * The view a TileMapLayer draws into (implemented by MapView).
 */
public interface Viewable {
    /** True when the world rectangle overlaps the view. */
    boolean isVisible(int x, int y, int width, int height);

    int toViewX(int x);

    int toViewY(int y);

    /** Draws placed sprite tileIndex at world (x, y); pass 0 back layer .. 3 front layer. */
    void drawTile(int x, int y, int tileIndex, int pass);

    /** Called between the back and front sprite passes: the map objects and the hero are drawn here. */
    void flush();

    int getViewX();

    int getViewY();

    int getViewWidth();

    int getViewHeight();

    /** Current scroll position, the camera. */
    int getScrollX();

    int getScrollY();
}
