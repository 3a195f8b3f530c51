package unnamed;

/**
 * Shared panel elements. None is assigned here, so each starts null.
 */
public final class PanelSet {
    public static Element hudPanel;

    public static Element statusPanel;

    public static Element menuPanel;

    public static Element itemPanel;

    public static Element dialogPanel;

    public static Element shopPanel;
}
