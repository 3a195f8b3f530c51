package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A bank of frames read from one resource container: PNG images, group or sequence records, or
 * texts. ResourceLoader is the file-backed implementation; callers use this type.
 * <p>
 * Container layout (big-endian): u8 lead (non-zero = preload the frames), u8 baseIndex, u16 count,
 * i32 offsets[count] (the last one is the length of the frame block), the frame block.
 */
public abstract class ImageBank {

    /** The frame image selected or created last. */
    public Image image;

    protected int baseIndex;

    protected int frameCount;

    protected String resourceName;

    /**
     * Opens "/" + name and reads its header. The second argument is not used by the
     * containers (-1 for image banks and seqdata, 0 for the data banks).
     */
    public static ImageBank load(String name, int n) {
        ResourceLoader bank = new ResourceLoader();
        bank.resourceName = name;
        try {
            InputStream raw = ImageBank.class.getResourceAsStream("/" + name);
            DataInputStream in = new DataInputStream(raw);
            bank.compressed = in.readUnsignedByte() != 0;
            bank.readHeader(in);
            in.close();
        } catch (Exception e) {
            System.out.println("ImageBank: cannot load /" + name + ": " + e);
        }
        return bank;
    }

    public abstract void readHeader(DataInputStream dis) throws IOException;

    public abstract DataInputStream openFrameStream(int n);

    public abstract void setAlphaEnabled(boolean enabled);

    /** Decodes frame i (cached), makes it the current image and returns it. */
    public abstract Image getFrameImage(int i);

    public abstract int getFrameX(int i);

    public abstract int getFrameY(int i);

    /** Draws the current image on Screen.graphics. */
    public abstract void drawFrameAt(int x, int y, int anchor);

    /** Draws the current image on Screen.graphics with a Sprite.TRANS_* transform. */
    public abstract void drawFrame(int x, int y, int anchor, int transform);

    /** Drops the decoded images; they are decoded again when next used. */
    public abstract void release();

    /** Frame i in palette pal (-1 = normal). */
    public abstract Image getImage(int i, byte pal);

    /** Frame i in palette pal with its alpha scaled to alpha percent. */
    public abstract Image getImageAt(int i, byte pal, int alpha);

    /** The preloaded frame block. */
    public abstract byte[] getData();

    /** The offset of record n in getData(). */
    public abstract int getFrameOffset(int n);

    public final void release(boolean all) {
        release();
    }

    /** Height of frame i; the current image stays as it was. */
    public final int getFrameHeight(int i) {
        Image current = image;
        int h = getFrameImage(i).getHeight();
        image = current;
        return h;
    }

    /** A stream positioned at frame i. */
    public final DataInputStream openStream(int i) {
        byte[] block = getData();
        if (block == null) {
            return openFrameStream(i);
        }
        int off = getFrameOffset(i);
        return new DataInputStream(new ByteArrayInputStream(block, off, block.length - off));
    }

    /** Frame i read as one readUTF string (text packs). */
    public final String getText(int i) {
        try {
            DataInputStream in = openStream(i);
            String s = in.readUTF();
            in.close();
            return s;
        } catch (IOException e) {
            throw new RuntimeException(resourceName + " text " + i + ": " + e);
        }
    }
}
