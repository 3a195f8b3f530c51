package unnamed;

/**
 * Endpoint addresses, a service number, and debug and paid flags, both false at the start.
 */
public final class AppConfig {
    public static String urlMain = Settings.urlMain;
    public static String urlBackup = Settings.urlBackup;
    public static String urlAlt = Settings.urlAlt;
    public static String servicePhone = "10086";
    public static final boolean debugEnabled;
    public static boolean paidFlag;

    static {
        debugEnabled = false;
        paidFlag = false;
    }
}
