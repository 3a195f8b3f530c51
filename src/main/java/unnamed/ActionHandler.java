package unnamed;

/**
 * Told the result of an action an SDK part ran for it (an SMS sent: true, or not sent: false).
 */
public interface ActionHandler {
    public void onAction(int id, boolean ok);
}
