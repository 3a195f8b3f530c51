package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text measuring, wrapping and the scrollbar of the SDK's list text (TextBlock, ListPainter).
 */
public final class TextUtil {
    /** Clip saved by ListPainter while it draws under its own clip. */
    public static int[] savedClip;

    private static Font font() {
        return Font.getDefaultFont();
    }

    /** Height of one text line plus extra pixels. */
    public static int lineHeight(boolean localFont, int extra) {
        return font().getHeight() + extra;
    }

    public static int segmentWidth(String s, boolean localFont) {
        return font().stringWidth(s);
    }

    /** Characters a separator takes with its colour code: hex RRGGBB, or one ColorTable index. */
    public static int separatorWidth(String sep, boolean indexed) {
        return sep.length() + (indexed ? 1 : 6);
    }

    /** Width of a line without its separators and colour codes. */
    public static int textWidth(String line, String sep, boolean indexed, boolean localFont, boolean codes) {
        if (sep == null) {
            return segmentWidth(line, localFont);
        }
        int w = 0;
        int start = 0;
        while (start <= line.length()) {
            int end = line.indexOf(sep, start);
            if (end < 0) {
                end = line.length();
            }
            w += segmentWidth(line.substring(start, end), localFont);
            if (end >= line.length()) {
                break;
            }
            start = end + (codes ? separatorWidth(sep, indexed) : sep.length());
        }
        return w;
    }

    /** A bar width wide and track high at x, y: the thumb shows pos of total with visible shown. */
    public static void drawScrollbar(int x, int y, int width, int track, int pos, int visible, int total, int color) {
        Graphics g = Screen.graphics;
        if (total <= 0 || track <= 0) {
            return;
        }
        g.setColor(color);
        g.drawRect(x, y, width, track);
        int h = Math.max(4, track * visible / total);
        int ty = y + (track - h) * Math.min(pos, total - visible) / Math.max(1, total - visible);
        g.fillRect(x, ty, width + 1, h);
    }

    /** Splits text at each break marker and wraps the pieces to width pixels. */
    public static String[] wrap(String text, String brk, int width, boolean words) {
        Vector out = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf(brk, start);
            String part = end < 0 ? text.substring(start) : text.substring(start, end);
            wrapLine(part, width, out);
            if (end < 0) {
                break;
            }
            start = end + brk.length();
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    public static String[] wrap(String text, String brk, String sep, boolean indexed, int width, boolean words) {
        return wrap(text, brk, width, words);
    }

    private static void wrapLine(String s, int width, Vector out) {
        String[] lines = width > 0 ? TextUtils.wrapByWidth(s, font(), width + 1) : null;
        if (lines == null || lines.length == 0) {
            out.addElement(s);
            return;
        }
        for (int i = 0; i < lines.length; i++) {
            out.addElement(lines[i]);
        }
    }
}
