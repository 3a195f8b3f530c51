package unnamed;

import stubs.SmsDevice;

/**
 * The SMS billing sender of the payment SDK: address is the service number and text the product
 * code (NetConfigReader reads both from the JAD). Messages go to the phone's SMS device; the
 * caller is told per message whether it was sent.
 */
public abstract class SmsSender implements PlatformBridge {
    public String address;
    public String text;
    protected ActionHandler caller;

    public SmsSender(ActionHandler caller) {
        this.caller = caller;
    }

    /** Purchase analytics hook: a purchase of marketingId at localizedPrice is tried. */
    public void recordEvent(String marketingId, String localizedPrice) {
    }

    /** Purchase analytics hook: the purchase ended with code def (0 paid, -1 not paid). */
    public void recordEventCode(int def, String marketingId, String localizedPrice) {
    }

    /** Sends one message and tells the caller whether the device sent it. */
    public final void send(int id, String number, String message) {
        boolean sent;
        try {
            sent = SmsDevice.send(number, message);
        } catch (Exception e) {
            sent = false;
        }
        caller.onAction(id, sent);
    }
}
