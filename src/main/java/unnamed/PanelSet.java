package unnamed;

/**
 * Shared panel elements; load() assigns the ones the game draws while the game loads.
 */
public final class PanelSet {
    public static ImageBank hudPanel;

    public static ImageBank statusPanel;

    public static ImageBank menuPanel;

    public static ImageBank itemPanel;

    public static ImageBank dialogPanel;

    public static ImageBank shopPanel;

    public static ImageBank uiSprite;

    public static ImageBank iconSprite;

    public static ImageBank markerBank;

    public static ImageBank frameBank;

    public static ImageBank itemBank;

    public static ImageBank sceneBank;

    public static ImageBank fontBank;

    public static ImageBank dialogBank;

    /** Loads the banks used by the dialogs, the HUD and the battle screen (called once while loading). */
    public static void load() {
        dialogPanel = ImageBank.load("panel", -1);
        uiSprite = GameMain.getUiSprites();
        iconSprite = ImageBank.load("icon", -1);
        markerBank = ImageBank.load("marker", -1);
        frameBank = ImageBank.load("frame", -1);
        itemBank = ImageBank.load("item", -1);
        sceneBank = ImageBank.load("scene", -1);
        fontBank = ImageBank.load("font", -1);
        dialogBank = ImageBank.load("dialog", -1);
    }
}
