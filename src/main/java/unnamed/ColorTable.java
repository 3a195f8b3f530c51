package unnamed;

/**
 * Colours chosen by index in coloured list text: the page colours of Widget.
 */
public final class ColorTable {
    public static int[] colors = {Widget.COLOR_TITLE, Widget.COLOR_LINK, Widget.COLOR_HOVER, Widget.COLOR_SHADOW,
            Widget.COLOR_LIGHT, Widget.COLOR_MUTED, Widget.COLOR_ACCENT, Widget.COLOR_BORDER, Widget.COLOR_FOCUS,
            Widget.COLOR_WHITE, Widget.COLOR_BLUE};
}
