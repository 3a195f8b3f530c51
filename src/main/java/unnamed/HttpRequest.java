/*
 * Describes one HTTP request for a callback-based sender: target URL, method, body, callback,
 * extra string, timeout and retry count. The method defaults to GET and the retry count to 5,
 * which no member here changes.
 */
package unnamed;

public final class HttpRequest {

    /**
     * Shared base addresses; gameUrlBackup starts equal to gameUrl.
     */
    public static String serviceUrl = "http://service.example/";
    public static String gameUrl = "http://game.example/play/";
    public static String gameUrlBackup = "http://game.example/play/";

    public long timeout = 0L;

    private HttpCallback callback;

    private String method;

    private String url;

    private int retryCount = 5;

    private byte[] body;

    private String extra = "";

    public HttpRequest(String url, byte[] body, HttpCallback callback) {
        this.url = url;
        this.body = body;
        this.callback = callback;
        this.method = "GET";
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final String getMethod() {
        return method;
    }

    public final void setMethod(String method) {
        this.method = method;
    }

    public final String getUrl() {
        return url;
    }

    public final HttpCallback getCallback() {
        return callback;
    }

    /**
     * Returns a fresh copy, so callers cannot alter the stored body; a null body gives null.
     */
    public final byte[] getBody() {
        byte[] buffer = null;
        if (body != null) {
            buffer = new byte[body.length];
            System.arraycopy(body, 0, buffer, 0, buffer.length);
        }
        return buffer;
    }

    /**
     * Stores a copy of the data; null clears the body.
     */
    public final void setBody(byte[] data) {
        body = null;
        if (data != null) {
            body = new byte[data.length];
            System.arraycopy(data, 0, body, 0, body.length);
        }
    }

    public final String getExtra() {
        return extra;
    }

    public final void setExtra(String extra) {
        this.extra = extra;
    }

    public final int getRetryCount() {
        return retryCount;
    }
}
