/*
 * Abstract base for positioned page elements that subclasses paint onto a Graphics. It stores
 * bounds, drawing offsets, alignment, flags and an optional border colour, and shares static
 * colour constants, frame counters and a list of markup tag names across all widgets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {

    public static final String[] tagNames = {"a", "input", "button", "cache",
        "br", "img", "tab", "return", "partline", "blank", "redirect", "struct"};

    public int x;

    public int y;

    public int width;

    public int height;

    public int offsetX;

    public int offsetY;

    public int borderColor;

    public int flags;

    public byte align;

    public boolean hasBorder;

    /**
     * Static, so one value is shared by every widget.
     */
    public static int frameTick;

    public static int frameStep;

    public static int COLOR_TITLE;

    public static int COLOR_LINK;

    public static int COLOR_HOVER;

    public static int COLOR_SHADOW;

    public static int COLOR_LIGHT;

    public static int COLOR_MUTED;

    public static int COLOR_ACCENT;

    public static int COLOR_BORDER;

    public static int COLOR_SELECTED;

    public static int COLOR_FOCUS;

    public static int COLOR_WHITE;

    public static int COLOR_BLUE;

    static {
        // Fixed colour values; COLOR_SELECTED reuses the value of COLOR_BORDER, and COLOR_WHITE
        // sets all 24 colour bits.
        COLOR_TITLE = 12574712;
        COLOR_LINK = 16631433;
        COLOR_HOVER = 8829414;
        COLOR_SHADOW = 865624;
        COLOR_LIGHT = 16213002;
        COLOR_MUTED = 11719149;
        COLOR_ACCENT = 7918079;
        COLOR_BORDER = 1397123;
        COLOR_SELECTED = COLOR_BORDER;
        COLOR_FOCUS = 9295103;
        COLOR_WHITE = 16777215;
        COLOR_BLUE = 255;
    }

    public Widget(byte align, int flags, boolean hasBorder, int borderColor) {
        this.align = align;
        this.flags = flags;
        this.hasBorder = hasBorder;
        // Without a border the colour is forced to -1, whatever was passed, so -1 marks a
        // borderless widget.
        if (this.hasBorder) {
            this.borderColor = borderColor;
        } else {
            this.borderColor = -1;
        }
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Moves the widget without changing its size.
     */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public abstract void paint(Graphics graphics);
}
