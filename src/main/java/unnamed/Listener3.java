package unnamed;

/**
 * Reply channel from GameLauncher to its owner: one call per reply entry of the server.
 */
public interface Listener3 {
    public void onResponse(int type, TextEntry entry);
}
