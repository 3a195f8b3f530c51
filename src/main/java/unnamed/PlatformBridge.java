/*
 * Declares event recording, with or without an int code, and reading MIDlet application
 * properties.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public interface PlatformBridge {
    public void recordEvent(String marketingId, String localizedPrice);
    public void recordEventCode(int def, String marketingId, String localizedPrice);
    
    public int readAppProperties(MIDlet ml);
}
