package unnamed;

/**
 * Callback pair with a start and a stop notification.
 */
public interface Listener {
    public void onMessagesShown();
    public void onDialogConfirmed();
}
