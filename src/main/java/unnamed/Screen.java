package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Frame graphics, key input and small helpers shared by every screen. Game sets the graphics each
 * frame and latches the keys; 0x0FFFFFFF means no key.
 */
public final class Screen {
    public static final int NO_KEY = 0x0FFFFFFF;

    /** Graphics of the frame being drawn. */
    public static Graphics graphics;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int lineHeight = font.getHeight();

    /** Key pressed this frame (edge). */
    public static int keyCode = NO_KEY;
    /** Key held now (level). */
    public static int heldKey = NO_KEY;
    /** Frames the held key has been held. */
    public static int keyHoldTime = 0;
    /** The held key, used as the auto-repeat after a few frames. */
    public static int repeatKey = NO_KEY;

    public static int state;
    /** Volume in use (0-100); also the volume SoundClip applies. */
    public static int volume;

    private static Random rnd = new Random();

    /** Random number from a to b, both inclusive. */
    public static int random(int a, int b) {
        return a + rnd.nextInt(b - a + 1);
    }

    public static boolean inRange(int v, int lo, int hi) {
        return lo <= v && v <= hi;
    }

    /** Fills the whole screen with colour c and leaves c as the current colour. */
    public static void setColor(int c) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(c);
        graphics.fillRect(0, 0, 240, 320);
    }

    public static int wrapNext(int i, int n, boolean wrap) {
        return i + 1 < n ? i + 1 : (wrap ? 0 : n - 1);
    }

    public static int wrapPrevious(int i, int n, boolean wrap) {
        return i > 0 ? i - 1 : (wrap ? n - 1 : 0);
    }

    /** Called when a key goes down. */
    static void press(int k) {
        heldKey = repeatKey = k;
        keyHoldTime = 0;
    }

    static void release(int k) {
        if (k == heldKey) {
            heldKey = repeatKey = NO_KEY;
        }
    }
}
