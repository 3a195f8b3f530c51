package unnamed;

/**
 * One attribute of an XmlTag: name and value.
 */
public final class StringPair {
    public String name;
    public String value = "";

    public StringPair(String name) {
        this.name = name;
    }
}
