package unnamed;

/**
 * Reply channel from GameLauncher to its owner: one call per reply entry of the server.
 */
public interface ResponseListener {
    public void onResponse(int type, TextEntry entry);
}
