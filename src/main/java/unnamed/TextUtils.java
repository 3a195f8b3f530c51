/*
 * Static string helpers: a run of asterisks, clipping and wrapping by font width, and splitting at
 * a character. splitByChar and wrapByWidth grow their result arrays through resizeArray, which
 * also trims them to the used length before returning.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextUtils {
    /**
     * A count of zero or less gives an empty string.
     */
    public static String repeatStars(int count) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < count; i++) result.append('*');
        return result.toString();
    }

    /**
     * Keeps the longest prefix whose width stays at or below limit; the first character that
     * overflows ends the loop, even if later ones are narrower.
     */
    public static String clipToWidth(String text, int limit, Font font) {
        char[] chars = text.toCharArray();
        StringBuffer result = new StringBuffer();
        int totalWidth = 0;

        for (int i = 0; i < chars.length; i++) {
            totalWidth += font.charWidth(chars[i]);
            if (totalWidth > limit) break;
            result.append(chars[i]);
        }

        return result.toString();
    }

    /**
     * Splits at each separator and drops empty pieces, so "a&&b&" at '&' gives {"a","b"}. The
     * result is trimmed to the piece count.
     */
    public static String[] splitByChar(String text, char separator) {
        // Starts with room for 6 pieces and grows by 3 as needed.
        String[] result = new String[6];
        char[] chars = text.toCharArray();
        int count = 0;
        StringBuffer current = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == separator) {
                if (current.length() > 0) {
                    if (count == result.length) {
                        result = resizeArray(result, count + 3);
                    }
                    result[count] = current.toString();
                    count++;
                    current.delete(0, current.length());
                }
            } else {
                current.append(chars[i]);
            }
        }
        if (current.length() > 0) {
            if (count == result.length) {
                result = resizeArray(result, count + 1);
            }
            result[count] = current.toString();
            count++;
        }
        // Trims unused slots, so empty input yields a zero-length array.
        if (count < result.length) {
            result = resizeArray(result, count);
        }
        return result;
    }

    /**
     * Breaks before the character that makes the running width reach maxWidth, and that character
     * starts the next line. With maxWidth 20 and 8-pixel characters, abc gives {"ab","c"}. Returns
     * null when one character alone is wider than maxWidth.
     */
    public static String[] wrapByWidth(String text, Font font, int maxWidth) {
        String[] result = new String[3];
        int count = 0;
        int lineWidth = 0;
        StringBuffer buffer = new StringBuffer();

        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            lineWidth += font.charWidth(chars[i]);
            if (lineWidth>= maxWidth) {
                lineWidth = font.charWidth(chars[i]);
                if (lineWidth > maxWidth) {
                    return null;
                }
                if (count == result.length) {
                    result = resizeArray(result, count + 3);
                }
                result[count] = buffer.toString();
                count++;
                buffer.delete(0, buffer.length());
                buffer.append(chars[i]);
            } else {
                buffer.append(chars[i]);
            }
        }

        if (buffer.length() > 0) {
            if (count == result.length) {
                result = resizeArray(result, count + 1);
            }
            result[count] = buffer.toString();
            count++;
        }

        if (count < result.length) {
            result = resizeArray(result, count);
        }
        return result;
    }

    /**
     * Copies into a new array of newSize, dropping the tail when shrinking and padding with nulls
     * when growing; an equal size returns src itself.
     */
    private static String[] resizeArray(String[] src, int newSize) {
        String[] dest;
        String[] temp;
        if (newSize < src.length) {
            dest = new String[newSize];
            for (int i = 0; i < dest.length; i++)
                dest[i] = src[i];
            src = new String[dest.length];
            for (int i = 0; i < dest.length; i++)
                src[i] = dest[i];
        } else if (newSize > src.length) {
            temp = new String[src.length];
            for (int i = 0; i < temp.length; i++)
                temp[i] = src[i];
            src = new String[newSize];
            for (int i = 0; i < temp.length; i++)
                src[i] = temp[i];
        }
        return src;
    }
}
