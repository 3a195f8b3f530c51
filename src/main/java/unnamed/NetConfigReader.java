/*
 * Copies two MIDlet application properties into the address and text fields inherited from
 * SmsSender.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

/* Reads the address and text from the application properties.
 */
public final class NetConfigReader extends SmsSender {
    public NetConfigReader(ActionHandler newCaller) {
        super(newCaller);
    }

    /**
     * Returns 0 once both reads finish, -1 if one throws; an undefined property yields null, not
     * -1.
     */
    public final int readAppProperties(MIDlet ml) {
        try {
            address = ml.getAppProperty("Gamd-NetU-SP");
            text =  ml.getAppProperty("Gamd-NetU-PCode");
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
