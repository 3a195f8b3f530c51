package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of text split into lines, plus the static text measuring and drawing functions. All
 * text is drawn with Screen.font on Screen.graphics; the large flag of the callers picks the
 * same font.
 */
public final class TextPane {

    /** Colour the lines are drawn in. */
    public int defaultColor;

    public int lineCount;

    private String text = "";

    private String[] lines = new String[0];

    public TextPane() {
    }

    private static Font font(boolean large) {
        return Screen.font;
    }

    /** Line spacing: the font height plus extra pixels. */
    public static int lineHeight(boolean large, int extra) {
        return font(large).getHeight() + extra;
    }

    public static int stringWidth(String s, boolean large) {
        return font(large).stringWidth(s);
    }

    /** Draws s in the current colour. */
    public static void drawString(String s, int x, int y, int anchor) {
        drawStringEx(s, x, y, anchor, false);
    }

    public static void drawStringEx(String s, int x, int y, int anchor, boolean large) {
        Graphics g = Screen.graphics;
        g.setFont(font(large));
        g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /** Sets the text and splits it into lines at '\n'. */
    public void setText(String s) {
        text = s == null ? "" : s;
        setLines(split(text, "\n"));
    }

    /** Reads one readUTF string as the text. */
    public void readText(DataInputStream in) throws IOException {
        setText(in.readUTF());
    }

    /** Splits the text at sep; with keepBreaks the '\n' breaks stay line breaks too. */
    public void splitLines(String sep, boolean keepBreaks) {
        Vector out = new Vector();
        String[] parts = keepBreaks ? split(text, "\n") : new String[] {text};
        for (int i = 0; i < parts.length; i++) {
            String[] sub = split(parts[i], sep);
            for (int j = 0; j < sub.length; j++) {
                out.addElement(sub[j]);
            }
        }
        setLines(toArray(out));
    }

    public String getLine(int i) {
        return i >= 0 && i < lineCount ? lines[i] : "";
    }

    /**
     * Wraps the text into lines of at most width pixels. breakMarker forces a line break; at most
     * maxHeight / lineHeight lines are kept. The colour separator, centring and underline are
     * not part of the layout.
     */
    public void layoutWrappedEx(int width, int maxHeight, boolean large, String breakMarker, String colourSep,
            boolean centered, boolean underline) {
        Font f = font(large);
        Vector out = new Vector();
        String[] paragraphs = split(text, "\n");
        for (int p = 0; p < paragraphs.length; p++) {
            String[] parts = split(paragraphs[p], breakMarker);
            for (int q = 0; q < parts.length; q++) {
                String s = parts[q];
                do {
                    int n = 1;
                    while (n < s.length() && f.substringWidth(s, 0, n + 1) <= width) {
                        n++;
                    }
                    // Prefer breaking after a space inside the line.
                    int space = s.lastIndexOf(' ', n);
                    if (n < s.length() && space > 0) {
                        n = space + 1;
                    }
                    out.addElement(s.substring(0, Math.min(n, s.length())));
                    s = n < s.length() ? s.substring(n) : "";
                } while (s.length() > 0);
            }
        }
        int max = maxHeight / lineHeight(large, 0);
        while (max > 0 && out.size() > max) {
            out.removeElementAt(out.size() - 1);
        }
        setLines(toArray(out));
    }

    /**
     * Draws all lines from (x, y), one lineHeight(large, extra) apart, in defaultColor. The
     * remaining arguments do not change the drawing.
     */
    public void drawTextLines(int x, int y, int anchor, boolean large, int extra, boolean b1, boolean b2, int n,
            ActionHandler handler) {
        Screen.graphics.setColor(defaultColor);
        for (int i = 0; i < lineCount; i++) {
            drawStringEx(lines[i], x, y + i * lineHeight(large, extra), anchor, large);
        }
    }

    private void setLines(String[] l) {
        lines = l;
        lineCount = l.length;
    }

    private static String[] toArray(Vector v) {
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    // Splits s at sep; a trailing separator adds no empty line. "" gives no lines.
    private static String[] split(String s, String sep) {
        Vector out = new Vector();
        int begin = 0;
        if (sep == null || sep.length() == 0) {
            sep = "\n";
        }
        while (begin < s.length()) {
            int next = s.indexOf(sep, begin);
            if (next < 0) {
                next = s.length();
            }
            String line = s.substring(begin, next);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            out.addElement(line);
            begin = next + sep.length();
        }
        return toArray(out);
    }
}
