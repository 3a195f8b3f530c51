package stubs;

import java.util.Vector;

/**
 * STAND-IN for the handset's SMS device (the payment SDK sends its billing messages through it;
 * MicroEmulator has no javax.wireless.messaging and no artifact serves one). It takes each
 * message and answers that it was not sent, so nothing is ever paid. Nothing here sets `paid`:
 * only test code does, by reflection.
 */
public final class SmsDevice {
    private static boolean paid;

    /** Every message handed to the device, as "number:text". */
    public static final Vector messages = new Vector();

    /** Takes a message; true only when the device is set to paid. */
    public static boolean send(String number, String text) {
        messages.addElement(number + ":" + text);
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
        }
        return paid;
    }
}
