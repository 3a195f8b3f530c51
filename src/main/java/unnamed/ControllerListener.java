package unnamed;

/**
 * Owner of a GameController: the game is told when the SDK takes over (onToggle), when a request
 * ends with a text to show (onMessage) and gets raw replies while GameController.state is 1.
 */
public interface ControllerListener {
    public void onToggle(boolean on);

    public void onMessage(int kind, boolean isError, String text);

    public void onItem(int type, TextEntry entry);
}
