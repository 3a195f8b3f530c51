package unnamed;

/**
 * One object cell of the loaded floor (GameMain.initMapObjects): its cell code and its 1-based cell.
 * cellX 0 means unset.
 */
public final class MapObject {
    public int type;
    public int cellX;
    public int cellY;
}
