/*
 * Holds server details and items; every field starts as null or zero.
 */
package unnamed;

public final class ServerInfo {
    public    String title = null;
    public    int version = 0;

    public    String serverUrl = null;
    public    String token = null;
    
    public     Item[]  items = null;
}
