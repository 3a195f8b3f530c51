package unnamed;

/**
 * Shared panel elements. None is assigned here, so each starts null.
 */
public final class PanelSet {
    public static ImageBank hudPanel;

    public static ImageBank statusPanel;

    public static ImageBank menuPanel;

    public static ImageBank itemPanel;

    public static ImageBank dialogPanel;

    public static ImageBank shopPanel;
}
