package unnamed;

/*
 * Container for one piece of text with an id number.
 */

public final class TextEntry {
    public int id;
    public String text;
    
    /**
     * Only id and text are kept; slotPicIndex is ignored.
     */
    public TextEntry(int elId, int slotPicIndex,
            String elText) {
        id = elId;
        text = elText;
    }
}
