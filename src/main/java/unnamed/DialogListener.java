package unnamed;

/**
 * Host of DialogPanel: told when a queued message run has been shown and when a dialog is confirmed.
 */
public interface DialogListener {
    public void onMessagesShown();
    public void onDialogConfirmed();
}
