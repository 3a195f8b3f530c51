package unnamed;

/**
 * An element of a server page, kept in ServerInfo.items.
 */
public final class Item {
}
