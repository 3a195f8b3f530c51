package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * Flags telling what is available for heap-demanding
 * and font-dependent features on the running device.
 */
public final class Font2 {
    /** Turn off features which demand heavy heap allocation: */
    public static boolean lowMemory = Runtime.getRuntime().totalMemory() < 800000;

    /*
     * This device supports wide Unicode characters.
     */
    public static final boolean unicodeSupported;

    /** Width of one wide character in the current font. */
    public static final int charWidth;

    static {
        // The static initializer reads Screen.graphics, so it must be set before Font2 is
        // first used; lowMemory is evaluated once.
        unicodeSupported = true;
        charWidth = Screen.graphics.getFont().stringWidth("\u5bbd");
    }

    /** Draws s with the current font of g. */
    public static void draw(Graphics g, String s, int x, int y, int anchor) {
        g.drawString(s, x, y, anchor);
    }
}
