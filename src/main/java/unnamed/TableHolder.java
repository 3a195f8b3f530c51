/*
 * Holds a public Hashtable array; the empty constructor leaves it null.
 */
package unnamed;

import java.util.Hashtable;

public class TableHolder {

    public Hashtable[] tables;

    public TableHolder(Hashtable[] tables) {
        this.tables = null;
        this.tables = tables;
    }

    public TableHolder() {
    }
}
