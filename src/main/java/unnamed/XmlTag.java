package unnamed;

import java.util.Vector;

/**
 * One element found by XmlParser with its attributes.
 */
public final class XmlTag {
    public String name = "";
    private Vector attributes = new Vector(4);

    public final void addAttribute(StringPair pair) {
        if (pair != null) {
            attributes.addElement(pair);
        }
    }

    public final int getAttributeCount() {
        return attributes.size();
    }

    /** The value of the named attribute, or def when the tag has none. */
    public final String get(String attr, String def) {
        for (int i = 0; i < attributes.size(); i++) {
            StringPair p = (StringPair) attributes.elementAt(i);
            if (p.name.equals(attr)) {
                return p.value;
            }
        }
        return def;
    }

    public final int getInt(String attr, int def) {
        try {
            return Integer.parseInt(get(attr, "").trim());
        } catch (Exception e) {
            return def;
        }
    }
}
