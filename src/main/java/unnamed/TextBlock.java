/*
 * Holds text as wrapped lines with a line cursor and a scroll offset. setText stores the whole
 * string as one line; setSize rejoins the lines and rewraps them at the new width through
 * TextUtil.wrap; hasMore checks whether the page at the cursor reaches the last line.
 */
package unnamed;

public final class TextBlock {
    private String[] lines;

    int width;

    int height;

    int cursor;

    int scrollOffset;

    public int scrollbarWidth = 10;

    String separator;

    boolean wrapping;

    int color;

    int previousColor;

    public int defaultColor;

    public final void setText(String s) {
        lines = new String[1];
        lines[0] = s;
        cursor = 0;
        scrollOffset = 0;
        width = 0;
        height = 0;
    }

    public final void setSize(int width, int height) {
        // Joins with the two characters backslash and n rather than a newline, and adds none after
        // the last line, so lines {"ab","cd"} become ab\ncd.
        String separator = "\\n";
        String breakChars = separator;
        int newWidth = width;
        int newHeight = height;

        String newText = null;
        boolean wrapMode = false;
        boolean paddingMode = false;
        boolean preserveLines = true;

        this.width = newWidth;
        this.height = newHeight;

        // join the current lines and wrap them again at the new width
        String mergedText = "";
        for (int r = 0; r < getLineCount(); r++) {
            mergedText += getLine(r);
            if (!(preserveLines && r == getLineCount() - 1))
                mergedText += breakChars;
        }
        for (int r = 0; r < getLineCount(); r++) {
            lines[r] = null;
        }
        lines = null;

        this.separator = newText;
        wrapping = paddingMode;
        // newText is null here, so the four-argument wrap overload runs.
        if (newText == null)
            lines = TextUtil.wrap(mergedText, breakChars, newWidth,
                    wrapMode);
        else
            lines = TextUtil.wrap(mergedText, breakChars, newText,
                    paddingMode, newWidth, wrapMode);
    }

    /**
     * Out-of-range indexes, and a null line array, give an empty string.
     */
    public final String getLine(int index) {
        if (index >= 0 && index < getLineCount()) {
            return lines[index];
        }
        return "";
    }

    public final int getLineCount() {
        if (lines == null) {
            return 0;
        }
        return lines.length;
    }

    public final boolean hasMore(boolean offsetPointer, int goBack,
            boolean moveCursor, int lineCount) {
        // range is the number of lines that fit: if lineHeight returns 15 and height is 60, range
        // is 4, so with 10 lines the result turns true once cursor reaches 6.
        int pageSize = TextUtil.lineHeight(false, 5);
        int range = height / pageSize + 0;
        boolean result;
        if (cursor + range >= getLineCount()) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    protected final void moveCursor(int delta) {
        cursor += delta;
    }

    protected final void scrollBy(int increment) {
        scrollOffset += increment;
    }
}
