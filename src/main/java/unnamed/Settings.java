package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Settings of the online and purchase parts. The server addresses come from the application
 * properties Net-Url-Main, Net-Url-Backup and Net-Url-Alt, else this machine.
 */
public final class Settings {
    public static String urlMain = "http://127.0.0.1:18080/net";
    public static String urlBackup = urlMain;
    public static String urlAlt = "http://127.0.0.1:18080/svc";

    public static void load(MIDlet midlet) {
        urlMain = property(midlet, "Net-Url-Main", urlMain);
        urlBackup = property(midlet, "Net-Url-Backup", urlMain);
        urlAlt = property(midlet, "Net-Url-Alt", urlAlt);
    }

    private static String property(MIDlet midlet, String key, String def) {
        String s = midlet.getAppProperty(key);
        return s == null || s.length() == 0 ? def : s.trim();
    }
}
