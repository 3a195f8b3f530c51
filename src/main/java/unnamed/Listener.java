package unnamed;

/**
 * Callback pair with a start and a stop notification.
 */
public interface Listener {
    public void onStart();
    public void onStop();
}
