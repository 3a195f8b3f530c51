/*
 * Loads a composite sprite frame from bytes and draws it as a stack of tiles. readFrames fills the
 * frame size, anchor and parallel per-element arrays; draw and drawAligned walk them, fetch each
 * element's image bank from the ElementSource by frame type and pass it to ImageDraw.drawTile.
 * Both draw methods need the source set by the protected constructor and a prior readFrames call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class AnimationFrames {

    protected int type;

    private int frameCount;

    /**
     * Per element: the low 12 bits are the tile index, and bits 12 to 14 are the transform passed
     * to drawTile.
     */
    private int[] tileIds;

    private int[] tileXs;

    private int[] tileYs;

    private int[] frameTypes;

    protected int width;

    protected int height;

    protected int anchorX;

    protected int anchorY;

    private ElementSource source;

    private ImageBank currentItem;

    public AnimationFrames() {
        type = 0;
        currentItem = null;
    }

    protected AnimationFrames(ElementSource source, int type) {
        this.type = 0;
        currentItem = null;
        this.type = type;
        this.source = source;
    }

    protected final void reset() {
        frameCount = 0;
        width = 0;
        height = 0;
        tileIds = null;
        tileXs = null;
        tileYs = null;
        currentItem = null;
        frameTypes = null;
        currentItem = null;
    }

    protected final void draw(int x, int y, int scale) {
        // Runs from the last element to the first, so element 0 is painted last.
        for (int i = frameCount - 1; i >= 0; i--) {
            int tileId = tileIds[i] & (1 << 12) - 1;
            currentItem = source.getElement(3, frameTypes[i]);
            // Tiles 11 to 17 of frame type 16 shift by 7 per GameMain.stepCount: with stepCount 2,
            // tile 12 becomes 26, and any other stepCount keeps the tile as it is.
            if (frameTypes[i] == 16 && tileId >= 11 && tileId <= 17) {
                if (GameMain.stepCount == 1)
                    tileId += 7;
                else if (GameMain.stepCount == 2)
                    tileId += 14;
            }
            currentItem.getFrameImage(tileId);
            ImageDraw.drawTile(currentItem, tileXs[i], tileYs[i], x, y,
                    width, height, tileIds[i] >> 12 & 7, scale);
        }
    }

    protected final void drawAligned(int x, int y, int align, int scale,
            int colorIndex) {
        // Moves the origin from the anchor to the top-left corner: HCENTER with width 40 subtracts
        // 20 from x.
        if ((align & Graphics.BOTTOM) == Graphics.BOTTOM)
            y -= height;

        if ((align & Graphics.RIGHT) == Graphics.RIGHT)
            x -= width;

        if ((align & Graphics.HCENTER) == Graphics.HCENTER)
            x -= width >> 1;

        if ((align & Graphics.VCENTER) == Graphics.VCENTER)
            y -= height >> 1;

        for (int i = frameCount - 1; i >= 0; i--) {
            int index = tileIds[i] & (1 << 12) - 1;
            currentItem = source.getElement(3, frameTypes[i]);

            currentItem.getImage(index, (byte) colorIndex);

            ImageDraw.drawTile(currentItem, tileXs[i], tileYs[i], x, y,
                    width, height, tileIds[i] >> 12 & 7, scale);
        }
    }

    /**
     * Big-endian layout: a count byte, then width, height, anchorX and anchorY as signed shorts,
     * then 7 bytes per element (tile id 2, type 1, x 2, y 2), so 3 elements take 9 + 21 = 30
     * bytes.
     */
    protected final void readFrames(byte[] data, int offset) {
        try {
            int index = offset;
            byte[] payload = data;

            frameCount = data[index] & 0xff;
            offset++;
            width = readIntValue(data, offset);
            offset += 2;
            height = readIntValue(data, offset);
            offset += 2;
            anchorX = readShort(data, offset);
            offset += 2;
            anchorY = readShort(data, offset);
            offset += 2;
            tileIds = new int[frameCount];
            tileXs = new int[frameCount];
            tileYs = new int[frameCount];
            frameTypes = new int[frameCount];
            for (int i = 0; i < frameCount; i++) {
                tileIds[i] = readIntValue(data, offset);
                offset += 2;
                int[] values = frameTypes;
                int scale = offset;
                byte[] frame = data;

                values[i] = data[scale] & 0xff;
                offset++;
                tileXs[i] = readShort(data, offset);
                offset += 2;
                tileYs[i] = readShort(data, offset);
                offset += 2;

            }
        } catch (Exception e) {
            // Reading past the end of the array lands here and returns, leaving the arrays
            // allocated with the entries read so far and zeros after them.
            String message = e.getMessage();

            return;
        }

        return;
    }

    /**
     * Combines two bytes big-endian into a signed value: 0xFF, 0xFE gives -2.
     */
    public static short readShort(byte[] data, int offset) {
        return (short) (data[offset] << 8 | data[offset + 1] & 0xff);
    }

    public static int readIntValue(byte[] data, int offset) {
        return readShort(data, offset);
    }
}
