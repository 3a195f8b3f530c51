/*
 * Loads a pipe-separated text table into parallel static arrays, one row per text line, and draws
 * outlined text. loadTable reads the whole stream through a TextPane and sizes every array to its
 * line count. It then splits each line and parses nine fields into the arrays at the same row
 * index. The drawing methods paint the string four times in the outline colour at one-pixel
 * offsets, then once in the main colour on top.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class DataTable {
    /**
     * Each array is indexed by table row and holds pane.lineCount entries after loadTable; rows
     * not reached because of an error keep 0 or null.
     */
    public static int[] ids;
    public static String[] labels;
    public static int[] monsterLife;
    public static int[] monsterAttack;
    public static int[] monsterDefense;
    public static int[] monsterGold;
    public static int[] monsterExp;
    public static int[] speeds;
    public static int[] counts;

    public static void loadTable(DataInputStream input) {
        try {
            TextPane pane;
            (pane = new TextPane()).readText(input);
            input.close();
            int count;
            ids = new int[count = pane.lineCount];
            labels = new String[count];
            monsterLife = new int[count];
            monsterAttack = new int[count];
            monsterDefense = new int[count];
            monsterGold = new int[count];
            monsterExp = new int[count];
            speeds = new int[count];
            counts = new int[count];

            for (int row = 0; row < count; ++row) {

                String line = pane.getLine(row);
                String separator = "|";
                String text = line;
                Vector parts = new Vector();
                if (separator == null) {
                    separator = "\n";
                }

                // Splits on "|" by hand, with each separator ending a field: "3|Bat||7" gives "3",
                // "Bat", "" and "7", and an empty line gives one empty field.
                int length = text.length();
                int separatorLength = separator.length();
                int end = 0;
                int begin = 0;
                int next;
                if (length == 0) {
                    parts.addElement(text);
                }

                for (; end < length; begin = next + separatorLength) {
                    if ((next = text.indexOf(separator, begin)) == -1) {
                        next = length;
                    }

                    parts.addElement(text.substring(begin, next));
                    end = next;
                }

                String[] fields = new String[parts.size()];

                for (int index = 0; index < fields.length; ++index) {
                    fields[index] = (String) parts.elementAt(index);
                }

                String[] cells = fields;
                // A row needs at least nine fields, with fields 0 and 2 to 8 numeric; otherwise
                // the exception is printed below and loading stops at that row.
                ids[row] = Integer.parseInt(cells[0]);
                labels[row] = cells[1];
                monsterLife[row] = Integer.parseInt(cells[2]);
                monsterAttack[row] = Integer.parseInt(cells[3]);
                monsterDefense[row] = Integer.parseInt(cells[4]);
                monsterGold[row] = Integer.parseInt(cells[5]);
                monsterExp[row] = Integer.parseInt(cells[6]);
                speeds[row] = Integer.parseInt(cells[7]);
                counts[row] = Integer.parseInt(cells[8]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void drawOutlinedText(String text, int color, int outlineColor, int x, int y, int anchor) {
        drawOutlinedTextFlagged(text, color, outlineColor, x, y, anchor, false);
    }

    /**
     * The outline passes come first so the main-colour pass covers them; the graphics colour is
     * left at color afterwards.
     */
    public static void drawOutlinedTextFlagged(String text, int color, int outlineColor, int x, int y, int anchor, boolean flag) {
        Screen.graphics.setColor(outlineColor);
        TextPane.drawStringEx(text, x - 1, y, anchor, flag);
        TextPane.drawStringEx(text, x + 1, y, anchor, flag);
        TextPane.drawStringEx(text, x, y - 1, anchor, flag);
        TextPane.drawStringEx(text, x, y + 1, anchor, flag);
        Screen.graphics.setColor(color);
        TextPane.drawStringEx(text, x, y, anchor, flag);
    }
}
