package unnamed;

/*
 * Flags telling what is available for heap-demanding
 * and font-dependent features on the running device.
 */
public final class DeviceConfig {
    /** Turn off features which demand heavy heap allocation: */
    public static boolean lowMemory = Runtime.getRuntime().totalMemory() < 800000;

    /*
     * This device supports wide Unicode characters.
     */
    public static final boolean unicodeSupported;

    /** Width of one wide character in the current font. */
    public static final int wideCharWidth;

    static {
        // The static initializer reads Screen.graphics, so it must be set before DeviceConfig is
        // first used; lowMemory is evaluated once.
        unicodeSupported = true;
        wideCharWidth = Screen.graphics.getFont().stringWidth("\u5bbd");
    }
}
