package unnamed;

/**
 * Told when an HttpRequest has ended: data is the reply body, or null when every try failed.
 */
public interface HttpCallback {
    public void onHttpResult(HttpRequest request, byte[] data);
}
