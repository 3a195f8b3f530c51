/*
 * Scans markup text one character at a time with a state machine and appends XmlTag objects, each
 * holding a tag name and its attributes, to tags. Text between tags is collected and then thrown
 * away at the next '<', and <?...?>, <!...> and <!-- --> sections are skipped. Tags named tml are
 * not stored. parse never clears tags, so repeated calls add to the same list, and the two
 * volatile flags record whether parse has run before.
 */
package unnamed;

import java.util.Vector;

public final class XmlParser {

    /**
     * Set by the first parse call; nothing here clears it.
     */
    private volatile boolean parsing = false;

    /**
     * Becomes true on any parse call after the first, because parsing is already true by then.
     */
    private volatile boolean parsedBefore = false;

    Vector tags;

    public XmlParser() {
        tags = new Vector(30);
    }

    public final void parse(String xml) {
        // A null string returns at once and leaves both flags untouched.
        if (xml == null) {
            return;
        }

        char[] chars = xml.toCharArray();
        int state = 0;
        StringBuffer buffer = new StringBuffer();
        XmlTag currentTag = new XmlTag();
        StringPair currentPair = null;

        // Holds whichever quote opened the current value, so the other quote character may appear
        // inside it.
        char quoteChar = 0;

        // In a <! section, -- opens a comment only while this is true, and any other character
        // clears it: <!-- starts a comment, <!x-- does not.
        boolean allSymbolChars = true;

        if (parsing) {
            parsedBefore = true;
        }
        parsing = true;

        // states: 0 text, 1 after '<', 2 tag name, 3 inside tag, 4 attribute name,
        // 5 attribute value, 6 quoted value, 7 tag end, 8 '<?', 9 '<!', 10 comment
        for (int i = 0; i < chars.length; i++) {
            switch (state) {
                case 0:
                    switch (chars[i]) {
                        // Text content is never kept: the buffer is just emptied when a tag opens.
                        case '<':
                            state = 1;
                            if (buffer.length() > 0) {
                                buffer.delete(0, buffer.length());
                            }
                            break;

                        default:
                            buffer.append(chars[i]);
                            break;
                    }
                    break;

                case 1:
                    // Letters, ':', '_' and the listed Unicode ranges start a tag name, and that
                    // character is reread in state 2.
                    if ((chars[i] >= 'a' && chars[i] <= 'z')
                            || (chars[i] >= 'A' && chars[i] <= 'Z')
                            || (chars[i] == ':') || (chars[i] == '_')
                            || (chars[i] >= '\u00c0' && chars[i] <= '\u00d6')
                            || (chars[i] >= '\u00d8' && chars[i] <= '\u00f6')
                            || (chars[i] >= '\u00f8' && chars[i] <= '\u00ff')
                            || (chars[i] >= '\u0370' && chars[i] <= '\u037d')
                            || (chars[i] >= '\u037f' && chars[i] <= '\u1fff')
                            || (chars[i] >= '\u200c' && chars[i] <= '\u200d')
                            || (chars[i] >= '\u2070' && chars[i] <= '\u218f')
                            || (chars[i] >= '\u2c00' && chars[i] <= '\u2fef')
                            || (chars[i] >= '\u3001' && chars[i] <= '\ud7ff')
                            || (chars[i] >= '\uf900' && chars[i] <= '\ufdcf')
                            || (chars[i] >= '\ufdf0' && chars[i] <= '\ufffd')) {
                        state = 2;
                        --i;
                    } else {
                        // Other characters leave the state unchanged, so a / after < is skipped
                        // and a closing tag such as </a> is stored under the name a, just like an
                        // opening tag.
                        switch (chars[i]) {
                            case '!':
                                state = 9;
                                break;

                            case '>':
                                state = 7;
                                --i;
                                break;

                            case '?':
                                state = 8;
                                break;
                        }
                    }
                    break;

                case 2:
                    switch (chars[i]) {
                        // Whitespace ends the name, and the name is set only if characters were
                        // collected.
                        case '\t':
                        case '\n':
                        case '\r':
                        case ' ':
                            state = 3;

                            if (buffer.length() > 0) {
                                currentTag.name = buffer.toString();
                                buffer.delete(0, buffer.length());
                            }
                            break;

                        // The '>' is consumed here, so state 7 runs on the next character and then
                        // hands that character back to state 0.
                        case '>':
                            state = 7;

                            currentTag.name = buffer.toString();
                            buffer.delete(0, buffer.length());
                            break;

                        case '/':
                            // a self-closing slash is skipped
                            if ((chars.length > i + 1) && (chars[i + 1] == '>')) {
                            }
                            break;

                        default:
                            buffer.append(chars[i]);
                            break;
                    }
                    break;

                case 3:
                    // Uses the same start test as state 1, here to begin an attribute name;
                    // whitespace and other characters between attributes are skipped.
                    if ((chars[i] >= 'a' && chars[i] <= 'z')
                            || (chars[i] >= 'A' && chars[i] <= 'Z')
                            || (chars[i] == ':') || (chars[i] == '_')
                            || (chars[i] >= '\u00c0' && chars[i] <= '\u00d6')
                            || (chars[i] >= '\u00d8' && chars[i] <= '\u00f6')
                            || (chars[i] >= '\u00f8' && chars[i] <= '\u00ff')
                            || (chars[i] >= '\u0370' && chars[i] <= '\u037d')
                            || (chars[i] >= '\u037f' && chars[i] <= '\u1fff')
                            || (chars[i] >= '\u200c' && chars[i] <= '\u200d')
                            || (chars[i] >= '\u2070' && chars[i] <= '\u218f')
                            || (chars[i] >= '\u2c00' && chars[i] <= '\u2fef')
                            || (chars[i] >= '\u3001' && chars[i] <= '\ud7ff')
                            || (chars[i] >= '\uf900' && chars[i] <= '\ufdcf')
                            || (chars[i] >= '\ufdf0' && chars[i] <= '\ufffd')) {
                        state = 4;
                        --i;
                    } else {
                        switch (chars[i]) {
                            // The '>' is reread in state 7, which stores the tag and hands the
                            // same character back to state 0.
                            case '>':
                                state = 7;
                                --i;
                                break;

                            case '/':
                                // a self-closing slash is skipped
                                if ((chars.length > i + 1) && (chars[i + 1] == '>')) {
                                }
                                break;
                        }
                    }
                    break;

                case 4:
                    switch (chars[i]) {
                        // The name is everything up to '=', so spaces before '=' become part of
                        // it.
                        case '=':
                            state = 5;

                            if (buffer.length() > 0) {
                                currentPair = new StringPair(buffer.toString());
                                buffer.delete(0, buffer.length());
                            }
                            break;

                        default:
                            buffer.append(chars[i]);
                            break;
                    }
                    break;

                case 5:
                    switch (chars[i]) {
                        case '\'':
                        case '"':
                            quoteChar = chars[i];
                            state = 6;
                            break;

                        // An unquoted value runs until '>', spaces included, so a=b c> gives the
                        // value b c; the attribute is added before the tag closes.
                        case '>':
                            state = 7;

                            if (buffer.length() > 0) {
                                currentPair.value = buffer.toString();
                                buffer.delete(0, buffer.length());
                            }
                            currentTag.addAttribute(currentPair);
                            --i;
                            break;

                        case '/':
                            // a self-closing slash is skipped
                            if ((chars.length > i + 1) && (chars[i + 1] == '>')) {
                            }
                            break;

                        default:
                            buffer.append(chars[i]);
                            break;
                    }
                    break;

                case 6:
                    // Only the same quote character ends the value; empty quotes give an empty
                    // string, and parsing returns to state 3 for the next attribute.
                    if (chars[i] == quoteChar) {
                        state = 3;

                        if (buffer.length() > 0) {
                            currentPair.value = buffer.toString();
                            buffer.delete(0, buffer.length());
                        } else {
                            currentPair.value = "";
                        }
                        currentTag.addAttribute(currentPair);
                    } else {
                        buffer.append(chars[i]);
                    }
                    break;

                case 7:
                    // Every tag that reaches here is stored except one named tml; a fresh XmlTag
                    // is started and the current character is reread in state 0.
                    if (!currentTag.name.equals("tml")) {
                        tags.addElement(currentTag);
                    }

                    currentTag = new XmlTag();
                    state = 0;
                    --i;
                    break;

                case 8:
                    // A <?...?> section is skipped up to its first '>'.
                    if (chars[i] == '>') {
                        state = 0;
                    }
                    break;

                case 9:
                    // A plain <! declaration such as <!DOCTYPE x> ends at its first '>'.
                    if (chars[i] == '>') {
                        state = 0;

                        allSymbolChars = true;
                        break;

                    } else if ((chars[i] == '-') && (chars.length > i + 1)
                            && (chars[i + 1] == '-') && allSymbolChars) {
                        state = 10;
                        allSymbolChars = true;

                        // Skips the second '-' of the pair.
                        i++;
                        break;

                    } else {
                        allSymbolChars = false;
                    }
                    break;

                case 10:
                    // A comment ends only at -->; i += 2 plus the loop step moves past the whole
                    // marker.
                    if ((chars[i] == '-') && (chars.length > i + 2)
                            && (chars[i + 1] == '-') && (chars[i + 2] == '>')) {
                        state = 0;
                        i += 2;
                    }
                    break;
            }
        }
    }
}
