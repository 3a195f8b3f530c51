package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing helpers on Screen.graphics: transformed images and regions, group tiles and
 * translucent fills. Transforms are Sprite.TRANS_* values.
 */
public final class ImageDraw {

    // The transform that results from mirroring after transform t.
    private static final int[] MIRRORED = {2, 3, 0, 1, 5, 4, 7, 6};

    // The translucent fills drawn last, by size and colour: a page draws several each frame.
    private static final Image[] fillImages = new Image[4];

    private static final int[] fillArgbs = new int[4];

    private static int nextFill;

    private static int anchorOf(int anchor) {
        return anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor;
    }

    /**
     * Draws the bank's current image as one tile of a group placed at (ox, oy): the tile sits at
     * (tx, ty) inside the group. groupTrans 2 mirrors the group across its width w.
     */
    public static void drawTile(ImageBank b, int tx, int ty, int ox, int oy, int w, int h, int tileTrans,
            int groupTrans) {
        Image img = b.image;
        int t = tileTrans;
        int x = ox + tx;
        if (groupTrans == 2) {
            int tileW = tileTrans >= 4 ? img.getHeight() : img.getWidth();
            x = ox + w - tx - tileW;
            t = MIRRORED[tileTrans & 7];
        }
        Screen.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, oy + ty,
                Graphics.TOP | Graphics.LEFT);
    }

    public static void drawImage(Image img, int x, int y, int anchor, int transform) {
        Screen.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchorOf(anchor));
    }

    public static void drawRegion(Image img, int x, int y, int sx, int sy, int w, int h, int anchor) {
        drawRegion(img, x, y, sx, sy, w, h, anchor, 0);
    }

    public static void drawRegion(Image img, int x, int y, int sx, int sy, int w, int h, int anchor, int transform) {
        Screen.graphics.drawRegion(img, sx, sy, w, h, transform, x, y, anchorOf(anchor));
    }

    /** Fills the rectangle with rgb at alpha percent (100 = solid, 0 or less = nothing). */
    public static void fillAlpha(int x, int y, int w, int h, int rgb, int alpha) {
        if (alpha <= 0 || w <= 0 || h <= 0) {
            return;
        }
        Graphics g = Screen.graphics;
        if (alpha >= 100) {
            g.setColor(rgb);
            g.fillRect(x, y, w, h);
            return;
        }
        int argb = (alpha * 255 / 100) << 24 | rgb & 0xffffff;
        int k = 0;
        while (k < fillImages.length && (fillImages[k] == null || fillImages[k].getWidth() != w
                || fillImages[k].getHeight() != h || fillArgbs[k] != argb)) {
            k++;
        }
        if (k == fillImages.length) {
            int[] pixels = new int[w * h];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = argb;
            }
            k = nextFill;
            nextFill = (nextFill + 1) % fillImages.length;
            fillImages[k] = Image.createRGBImage(pixels, w, h, true);
            fillArgbs[k] = argb;
        }
        g.drawImage(fillImages[k], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws text in the given colour; the last argument does not change the drawing. */
    public static void drawText(Graphics g, String s, int x, int y, int anchor, int color, int style) {
        g.setColor(color);
        g.drawString(s, x, y, anchorOf(anchor));
    }
}
