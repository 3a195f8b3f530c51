/*
 * Runs one modal pop-up box at a time, held entirely in static state. A show method (showMessage,
 * showChoice, showIcon, showBusy, or the sample dialogs in handleTestKeys) lays out the body text,
 * records the mode and content height, and starts the opening animation. paint, called once per
 * frame, grows or shrinks the box, draws it, and once it is fully open draws the mode's contents
 * and reacts to Screen.keyCode. Key handling calls close(), which starts the shrink; when the
 * height reaches zero, paint hides the box and, for dialogs with an id, tells the DialogListener
 * about a confirmation. init must run before any show or paint, because it sets the listener, the
 * images and the padding.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Custom dialog / message box system.
 * Supported modes:
 *   0 - simple message, closed by key or after a number of frames
 *   1 - two-choice confirmation (left / right soft key labels)
 *   2 - list selection (up/down to select, fire to confirm)
 *   3 - numeric input (left/right to change, fire to confirm)
 *   4 - icon message (large font, icon sprite above the text)
 *   6 - animated hero panel
 * The pop-up box grows when opened and shrinks when closed.
 */
public final class DialogPanel {

    /** Background graphics for the pop-up box border/fill */
    private static Image      popupBackground;
    /** Decoration drawn at the corners of the box. */
    private static Image      popupCorner;

    /**
     * Maximum box size; the box is still centred on a fixed 240x320 area in paint.
     */
    private static int        screenWidth   = 240;
    private static int        screenHeight  = 320;
    /**
     * Inner padding; init sets 15 and then its setImages call overrides it to 6.
     */
    private static int        padX          = 7;
    private static int        padY          = 7;
    /**
     * Frames elapsed since the dialog opened, compared against frameLimit for auto-close.
     */
    private static int        frameCount;
    /**
     * -1 means the dialog waits for a key; any other value closes it after that many frames. Every
     * show method shown here sets -1.
     */
    private static int        frameLimit;
    /** Whether a dialog is currently shown. */
    private static boolean    visible;
    /** Pop-up open / close animation state. */
    private static boolean    opening;
    /**
     * Set by close(); paint shrinks the box each frame until the height drops below zero.
     */
    private static boolean    closing;
    /**
     * True only while the box is at full size; contents are drawn and keys are read only then.
     */
    private static boolean    opened;
    /** Current animated box dimensions. */
    private static int        currentWidth;
    /**
     * Both values grow by a fifth of the target per frame and are clamped to the target.
     */
    private static int        currentHeight;
    /** When false, the box height is fitted to the content size. */
    private static boolean    fixedHeight   = false;
    /** Pre-computed total height of the content (text + button). */
    private static int        contentHeight;
    /** Whether the modal dialog currently uses large-font layout. */
    private static boolean    largeFont;

    /**
     * Passed to every drawTextLines call; it stays null after init.
     */
    private static ActionHandler callback;

    /**
     * One of the MODE_ constants, or 5 for a menu-driven dialog that paint hands to MenuScreen.
     */
    public static byte        mode;

    private static final byte MODE_MESSAGE = 0;

    private static final byte MODE_YES_NO = 1;
    private static boolean    hasTitle;

    private static final byte MODE_LIST = 2;

    private static final byte MODE_NUMBER     = 3;

    private static final byte MODE_ICON_TEXT = 4;

    private static final byte MODE_ANIMATED = 6;

    /** When not -1, the host is notified once the message queue has been shown. */
    private static int        actionCode = -1;
    /**
     * Soft-key captions drawn in the bottom corners for MODE_YES_NO.
     */
    private static String     leftLabel, rightLabel;

    /** Caller-defined id of the current dialog; -1 = none. */
    private static int        resultIndex = -1;
    /**
     * Items shown in MODE_LIST; selectedIndex wraps within its bounds.
     */
    private static String[]   options;
    private static int        selectedIndex;
    /**
     * Number-input value, kept within counterMin..counterMax by the left/right keys.
     */
    private static int        counterValue, counterMin, counterMax;
    /**
     * Outcome flags set by key handling and reset by clearState; neither is reset when a new
     * dialog opens.
     */
    private static boolean    confirmed, cancelled;

    /** Tracks how many nested shows are pending. */
    private static int        depth;
    /**
     * Messages shown one after another; paint opens the next one as soon as the previous box has
     * fully closed.
     */
    private static String[]   messageQueue     = null;
    private static boolean    messagesPending  = false;
    private static int        messageIndex     = 0;
    private static int        messageDelay     = 0;


    /**
     * textColor is used for the number-input labels, and itemColor/selectedColor for list items.
     */
    private static int        textColor, itemColor, selectedColor;
    /** Text style for the dialog body text. */
    private static TextPane textStyle = new TextPane();
    /**
     * Font size passed to TextPane.lineHeight and drawTextLines for all layout.
     */
    private static int        fontSizeLevel;
    private static String     separator;
    private static String     backslashMarker;
    private static boolean    centered, underlined;

    /** Button/spinner decoration sprite. */
    private static Image      buttonImage;
    /** Spinner animation frame. */
    private static int        spinFrame;

    /** Fill colour of the box. */
    private static int        fillColor;
    /** Fill level of the box; 100 draws a solid fill. */
    private static int        targetSize;

    /** Counter cycled while the number input is shown. */
    private static int        blinkFrame;
    /** Animation frame of the hero panel indicator dots. */
    private static int        animFrame;

    /** Icon sprite frame and text id for MODE_ICON_TEXT. */
    private static int        iconId = -1;

    /** Reference to the game-state listener for callbacks. */
    private static DialogListener   host;

    /**
     * Loads the box images, sets the default styles and registers the listener. A failed load
     * leaves the image null, and paint then falls back to a plain rectangle. Several values set
     * early here are overwritten later in the same call: setImages replaces the fill colour, fill
     * level and padding, and the text colour is set twice.
     */
    public static void init(DialogListener listener) {
        host = listener;
        Image iconImg = null, bgImg = null;
        try {
            // box.png is kept only until setImages below replaces popupBackground with tipImage2.
            bgImg   = Image.createImage("/box.png");
            iconImg = Image.createImage("/button.png");
        } catch (Exception e) { /* silently ignore */ }

        largeFont       = false;
        fontSizeLevel          = 2;
        separator        = "|";
        backslashMarker = "\\";
        centered            = true;
        underlined              = false;
        TextPane lastRef = textStyle;
        lastRef.defaultColor = 20352;
        textColor   = 0;
        itemColor     = 255;
        selectedColor = 16711680;
        int maxHeight   = 320;
        int maxWidth    = 240;
        screenWidth   = Math.min(240, maxWidth);
        screenHeight  = Math.min(320, maxHeight);
        fixedHeight = false;
        popupBackground           = bgImg;
        fillColor             = 16777215;
        targetSize             = 95;
        // Overridden to 6 by setImages a few lines below.
        padX = padY = 15;
        callback      = null;
        buttonImage = iconImg;
        // Tip images are loaded once into StoryScene and reused by later init calls.
        if (StoryScene.tipImage == null) {
            try {
                StoryScene.tipImage = Image.createImage("/tip.png");
                StoryScene.tipImage2 = Image.createImage("/tip2.png");
                StoryScene.tipImage3 = Image.createImage("/tip3.png");
            } catch (IOException ioe) {
                ioe.printStackTrace();

            }
        }
        // The second tip image becomes the box border and the third becomes the corner decoration;
        // this also makes the fill solid.
        setImages(StoryScene.tipImage2, 0, 100, 6, 6, StoryScene.tipImage3);
        TextPane textRef = textStyle;
        textRef.defaultColor = 16777215;

    }

    /** Opens sample dialogs for the key pressed this frame. */
    public static void handleTestKeys() {
        // Shared by the list and message-queue samples.
        String[] samples = {"000", "111", "222"};
        // Ignored while a dialog or message queue is active, so a held key does not stack dialogs.
        if (!isBusy()) {
            switch (Screen.keyCode) {
                // Key 35 (Canvas.KEY_POUND) opens a list dialog with id 1, built inline because no
                // public list show method exists.
                case 35: {
                    String title = "\u4ee5\u4e0b\u9009\u9879\uff1a";
                    mode           = MODE_LIST;
                    resultIndex       = 1;
                    depth++;
                    selectedIndex = 0;
                    opening         = true;
                    closing         = false;
                    opened        = false;
                    visible = true;
                    contentHeight = 0;
                    hasTitle = false;
                    // With a title, the content height reserves its wrapped lines plus a 5-pixel
                    // gap above the options.
                    if (title != null && !title.equals("")) {
                        hasTitle = true;
                        // The height limit is rounded down to whole lines; for example, with a
                        // 16-pixel line height and padY 6, (320 - 12) / 16 * 16 = 304.
                        showTextAt(title, screenWidth - (padX << 1), (screenHeight - (padY << 1)) / TextPane.lineHeight(largeFont, fontSizeLevel) * TextPane.lineHeight(largeFont, fontSizeLevel));
                        contentHeight = textStyle.lineCount * TextPane.lineHeight(largeFont, fontSizeLevel) + 5;
                    }
                    // One line of height per option is added on top of the title.
                    options = samples;
                    contentHeight += samples.length * TextPane.lineHeight(largeFont, fontSizeLevel);
                    return;
                }
                // Key 42 (KEY_STAR) shows a plain message that closes on a key press.
                case 42:
                    showMessage("\u63d0\u793a\u4fe1\u606f\u3002\u63095\u8fd4\u56de");
                    return;
                case 48:
                    // Key 48 (KEY_NUM0) shows a two-choice dialog with id 0, so its confirmation
                    // goes to host.onDialogConfirmed.
                    showChoice(0, "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", "\u662f", "\u5426");
                    return;
                case 55:
                    // Key 55 (KEY_NUM7) starts the message queue; a non -1 actionCode makes paint
                    // notify the host after the last message.
                    actionCode = 3;
                    messageQueue = samples;
                    messagesPending = true;
                    messageIndex = 0;
                    messageDelay = 20;
                    // The first message is shown here and messageIndex then points at the second,
                    // which paint opens after this one closes.
                    showMessage(samples[messageIndex]);
                    messageIndex++;
                    break;
                case 57: {
                    String title = "\u6570\u91cf";
                    mode           = MODE_NUMBER;
                    resultIndex       = 2;
                    depth++;
                    opening         = true;
                    closing         = false;
                    opened        = false;
                    visible = true;
                    contentHeight = 0;
                    hasTitle = false;
                    // Key 57 (KEY_NUM9) opens the number input with id 2; the setup mirrors the
                    // list case.
                    if (title != null && !title.equals("")) {
                        hasTitle = true;
                        showTextAt(title, screenWidth - (padX << 1), (screenHeight - (padY << 1)) / TextPane.lineHeight(largeFont, fontSizeLevel) * TextPane.lineHeight(largeFont, fontSizeLevel));
                        contentHeight = textStyle.lineCount * TextPane.lineHeight(largeFont, fontSizeLevel) + 5;
                    }
                    // Reserves one line for the value, a 5-pixel gap, and two lines for the
                    // soft-key labels.
                    contentHeight += TextPane.lineHeight(largeFont, fontSizeLevel) + 5 + (TextPane.lineHeight(largeFont, fontSizeLevel) << 1);
                    // The counter starts at its minimum, here 0 of the range 0..100.
                    counterMin = 0;
                    counterMax = 100;
                    counterValue = counterMin;
                    return;
                }
                default:
                    break;
            }
        }
    }

    /** Return the id of the current dialog. */
    public static int getResultIndex() {
        return resultIndex;
    }

    public static int getActionCode() {
        return actionCode;
    }

    /** Set the default colour of the body text. */
    public static void setTextColor(int value) {
        TextPane textRef = textStyle;
        textRef.defaultColor = value;
    }

    /**
     * Set the box image and the corner decoration. The fill colour, fill level
     * and padding are reset to fixed values; the other arguments are ignored.
     *
     * @param img       border/fill image (divided into left half and right half)
     * @param corner    decoration drawn at the corners of the box (null = none)
     */
    public static void setImages(Image img, int fillColor, int targetSize,
                                  int padX, int padY, Image corner) {
        popupBackground = img;
        popupCorner     = corner;
        DialogPanel.fillColor   = 0;
        DialogPanel.targetSize   = 100;
        DialogPanel.padX        = 6;
        DialogPanel.padY        = 6;
    }

    public static boolean isBusy() {
        return visible || messagesPending;
    }

    public static int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Only dialogs without an id report confirmation here; dialogs with an id report through
     * host.onDialogConfirmed, and clearState resets the flag before that call.
     */
    public static boolean wasConfirmed() {
        return resultIndex == -1 && confirmed;
    }

    public static boolean wasCancelled() {
        return cancelled;
    }

    /**
     * Resets the outcome flags. For mode 5 it also releases the menu font holder and hides the box
     * at once, with no shrink animation.
     */
    public static void clearState() {
        confirmed  = false;
        cancelled      = false;
        // The holder is set to null after release, so a second call does not release it again.
        if (mode == 5 && MenuScreen.fontHolder != null) {
            MenuScreen.fontHolder.release(true);
            MenuScreen.fontHolder      = null;
            visible = false;
        }
    }


    /**
     * Called every frame. While hidden, it only advances the message queue. Otherwise it animates
     * the box size, draws the frame, and when fully open draws the mode's contents and handles
     * Screen.keyCode. The host callbacks and the mode-6 scene switch happen here, on the frame the
     * closing animation ends.
     */
    public static void paint(Graphics g) {
        if (!visible) {
            // The next message is opened only once the previous box is fully hidden.
            if (messagesPending) {
                if (messageIndex < messageQueue.length) {
                    showMessage(messageQueue[messageIndex]);
                    messageIndex++;
                } else {
                    messageQueue = null;

                    messageIndex         = 0;
                    messagesPending  = false;
                    // Runs once, after the last queued message has closed; the queue fields are
                    // cleared first.
                    if (actionCode != -1) {
                        host.onMessagesShown();
                    }
                }
            }
            return;
        }

        // Mode 5 skips the box drawing and lets MenuScreen update itself; soft keys close it.
        if (mode == 5) {
            MenuScreen.update(0);
            switch (Screen.keyCode) {
                // Key -6 runs game action 7 and then falls through to the same close as -7.
                case -6:
                    Game.runAction(7);
                    // falls through
                case -7:
                    clearState();
                    close();
                    selectedIndex = -1;
                    break;
                default:
                    break;
            }
            return;
        }

        // The target starts at the maximum size and, unless fixedHeight is set, is fitted to the
        // content.
        int targetW = screenWidth;
        int targetH = screenHeight;

        // The height is the content plus padding, but at least two lines plus padding; for
        // example, contentHeight 10, line height 16 and padY 6 give min(320, 22) = 22, which is
        // raised to 32 + 12 = 44.
        if (!fixedHeight) {
            if (targetH > contentHeight + (padY << 1)) {
                targetH = contentHeight + (padY << 1);
            }
            if (targetH < (TextPane.lineHeight(largeFont, fontSizeLevel) << 1) + (padY << 1)) {
                targetH = (TextPane.lineHeight(largeFont, fontSizeLevel) << 1) + (padY << 1);
            }
        }

        // Opening finishes only when the height exceeds the target and is clamped. With a target
        // of 100, the steps 20, 40, 60, 80 and 100 do not exceed it, so opened becomes true on the
        // sixth frame.
        if (opening) {
            opened = false;
            // The width can reach its target before the height does; only the height decides when
            // the box counts as open.
            currentWidth += targetW / 5;
            if (currentWidth > targetW) {
                currentWidth = targetW;
            }
            currentHeight += targetH / 5;
            if (currentHeight > targetH) {
                currentHeight = targetH;
                opened       = true;
                opening      = false;
            }
        } else if (closing) {
            // Closing ends only once the height goes below zero, which resets currentHeight to 0
            // for the next opening.
            opened = false;
            currentWidth -= targetW / 5;
            if (currentWidth < 0) {
                currentWidth = 0;
            }
            currentHeight -= targetH / 5;
            if (currentHeight < 0) {
                currentHeight = 0;
                closing      = false;
                visible = false;
                // Dialogs with an id report confirmation here, after the shrink has finished and
                // not at the key press.
                if (resultIndex != -1 && confirmed) {
                    clearState();
                    host.onDialogConfirmed();
                }
                // The animated panel switches to the pending scene only once its box has fully
                // closed.
                if (mode == MODE_ANIMATED) {
                    GameMain.switchMode(GameMain.pendingScene);
                    GameMain.hasPendingScene = false;
                }
            }
        }

        // Centred on a fixed 240x320 area rather than on screenWidth/screenHeight.
        int boxX = (240 - currentWidth) / 2;
        int boxY = (320 - currentHeight) / 2;

        Image img = popupBackground;

        int drawFill = fillColor;
        int drawTarget = targetSize;

        int drawW = currentWidth;
        int drawH = currentHeight;

        int drawCopyW = drawW;
        int drawCopyY = boxY;
        int drawCopyX = boxX;
        int drawCopyTarget = drawTarget;
        int drawCopyFill = drawFill;

        Image boxPic = img;

        // Without a box image, a plain filled and outlined rectangle is drawn instead.
        if (boxPic == null) {
            g.setColor(16777215);
            g.fillRect(drawCopyX, drawCopyY, drawCopyW - 1, drawH - 1);
            g.setColor(255);
            g.drawRect(drawCopyX, drawCopyY, drawCopyW - 1, drawH - 1);
        } else {
            // The box image is two square tiles side by side: the corner tile on the left and the
            // edge tile on the right, each `corner` pixels wide.
            int corner = boxPic.getWidth() / 2;

            // The border is only drawn once the box is larger than two corner tiles
            if (drawCopyW > (corner << 1) && drawH > (corner << 1)) {
                // A fill level of 100 gives an opaque fill; any other level goes through
                // ImageDraw.fillAlpha with that level.
                if (drawCopyTarget == 100) {
                    g.setColor(drawCopyFill);
                    g.fillRect(drawCopyX, drawCopyY, drawCopyW, drawH);

                    if (mode == MODE_ANIMATED) {
                        g.setClip(drawCopyX, drawCopyY, drawCopyW, drawH);
                        PanelSet.dialogPanel.getFrameImage(105);
                        PanelSet.dialogPanel.drawFrameAt(0, 0, Graphics.TOP | Graphics.LEFT);
                        ImageDraw.fillAlpha(drawCopyX, drawCopyY, drawCopyW, drawH, 72506, 80);
                    }
                } else {
                    // Partial fill is drawn with fillAlpha using targetSize as the level.
                    ImageDraw.fillAlpha(drawCopyX, drawCopyY, drawCopyW, drawH, drawCopyFill, drawCopyTarget);
                }

                int i;
                // Edge tiles are repeated drawW / corner times; for example, a 240-wide box with
                // 8-pixel tiles takes 30 tiles along the top and 30 along the bottom.
                for (i = 0; i < drawCopyW / corner; i++) {
                    ImageDraw.drawRegion(boxPic, drawCopyX + i * corner, drawCopyY, corner, 0, corner, corner, Graphics.TOP | Graphics.LEFT);
                    ImageDraw.drawRegion(boxPic, drawCopyX + i * corner, drawCopyY + drawH - corner, corner, 0, corner, corner, 0, 3);
                }

                // The left and right edges are tiled the same way, drawH / corner times each.
                for (i = 0; i < drawH / corner; i++) {
                    ImageDraw.drawRegion(boxPic, drawCopyX, drawCopyY + i * corner, corner, 0, corner, corner, 0, 6);
                    ImageDraw.drawRegion(boxPic, drawCopyX + drawCopyW - corner, drawCopyY + i * corner, corner, 0, corner, corner, 0, 7);
                }

                // The corners are drawn last, so they cover the ends of the tiled edges.
                ImageDraw.drawRegion(boxPic, drawCopyX, drawCopyY, 0, 0, corner, corner, Graphics.TOP | Graphics.LEFT);
                ImageDraw.drawRegion(boxPic, drawCopyX + drawCopyW - corner, drawCopyY, 0, 0, corner, corner, 0, 5);
                ImageDraw.drawRegion(boxPic, drawCopyX + drawCopyW - corner, drawCopyY + drawH - corner, 0, 0, corner, corner, 0, 3);
                ImageDraw.drawRegion(boxPic, drawCopyX, drawCopyY + drawH - corner, 0, 0, corner, corner, 0, 6);
            }
        }

        // Corner decorations are drawn outside the four box corners once the box is at least as
        // wide as the box image.
        if (popupCorner != null && currentWidth >= popupBackground.getWidth()) {
            g.drawImage(popupCorner, boxX + currentWidth, boxY, Graphics.BOTTOM | Graphics.RIGHT);
            ImageDraw.drawImage(popupCorner, boxX, boxY, Graphics.BOTTOM | Graphics.LEFT, 2);
            ImageDraw.drawImage(popupCorner, boxX + currentWidth, boxY + currentHeight, Graphics.TOP | Graphics.RIGHT, 1);
            ImageDraw.drawImage(popupCorner, boxX, boxY + currentHeight, Graphics.TOP | Graphics.LEFT, 3);
        }

        // Contents and key handling wait until the opening animation has finished.
        if (!opened) return;

        // textY starts inside the top padding, and MODE_ICON_TEXT moves it below the icon frame.
        int textY = boxY + padY;

        if (mode == MODE_ICON_TEXT) {
            textY += PanelSet.iconSprite.getFrameHeight(1);
        }

        // This holds only when the two-line minimum raised the box above the content's own height;
        // the text is then centred vertically on the screen.
        if (contentHeight + (padY << 1) < targetH) {
            textY = (320 - contentHeight) / 2;
        }

        switch (mode) {
            case MODE_MESSAGE:
                textStyle.drawTextLines(120, textY, Graphics.TOP | Graphics.HCENTER, largeFont, fontSizeLevel, true, true, 2, callback);
                // With no frame limit, only key 53 (KEY_NUM5) or -5 closes the message. Otherwise
                // it also closes once frameCount reaches frameLimit.
                if (frameLimit == -1) {
                    drawSpinner(boxX + currentWidth - padX, boxY + currentHeight - padY, Graphics.RIGHT | Graphics.BOTTOM);
                    if (Screen.keyCode == 53 || Screen.keyCode == -5) {
                        close();
                    }
                } else {
                    frameCount++;
                    if (frameCount >= frameLimit) {
                        close();
                    }
                    drawSpinner(boxX + currentWidth - padX, boxY + currentHeight - padY, Graphics.RIGHT | Graphics.BOTTOM);
                    if (Screen.keyCode == 53 || Screen.keyCode == -5) {
                        close();
                    }
                }
                break;

            case MODE_YES_NO:
                g.setColor(16777215);
                textStyle.drawTextLines(textStyle.lineCount == 1 ? 120 : boxX + padX, textY, textStyle.lineCount == 1 ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT, largeFont, fontSizeLevel, true, true, 2, callback);
                g.setColor(16777215);
                // The labels use targetW, the full box width, so they sit at the inner corners of
                // the open box.
                int leftSoftX  = boxX + padX;
                int rightSoftX = boxX + targetW - padX;
                TextPane.drawString(leftLabel,  leftSoftX,  boxY + targetH - padY - 1, Graphics.BOTTOM | Graphics.LEFT);
                TextPane.drawString(rightLabel, rightSoftX, boxY + targetH - padY - 1, Graphics.BOTTOM | Graphics.RIGHT);
                // -7 cancels; -6, -5 and 53 confirm. Both set selectedIndex to -1.
                switch (Screen.keyCode) {
                    case -7:
                        cancelled = true;
                        close();
                        selectedIndex = -1;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        confirmed = true;
                        close();
                        selectedIndex = -1;
                        return;
                    default:
                        break;
                }
                break;

            case MODE_LIST:
                int listY = textY;
                if (hasTitle) {
                    textStyle.drawTextLines(textStyle.lineCount == 1 ? 120 : boxX + padX, listY, textStyle.lineCount == 1 ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT, largeFont, fontSizeLevel, true, true, 2, callback);
                    listY += textStyle.lineCount * TextPane.lineHeight(largeFont, fontSizeLevel) + 5;
                }
                for (int i = 0; i < options.length; i++) {
                    // The item at selectedIndex uses selectedColor and every other item uses
                    // itemColor.
                    g.setColor(i == selectedIndex ? selectedColor : itemColor);
                    TextPane.drawString(options[i], 120, listY, Graphics.TOP | Graphics.HCENTER);
                    Screen.font.stringWidth(options[i]);
                    Screen.font.stringWidth(options[i]);
                    listY += TextPane.lineHeight(largeFont, fontSizeLevel);
                }
                // -7 cancels and -5 or 53 confirms, leaving selectedIndex on the chosen item for
                // getSelectedIndex.
                switch (Screen.keyCode) {
                    case -7:
                        cancelled = true;
                        close();
                        break;
                    case -5:
                    case 53:
                        confirmed = true;
                        close();
                        break;
                    // Up (-1 or KEY_NUM2) wraps from the first item to the last.
                    case -1:
                    case 50:
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = options.length - 1;
                        }
                        break;
                    // Down (-2 or KEY_NUM8) wraps from the last item to the first.
                    case -2:
                    case 56:
                        selectedIndex++;
                        if (selectedIndex > options.length - 1) {
                            selectedIndex = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;

            case MODE_NUMBER:
                int numY = textY;
                if (hasTitle) {
                    textStyle.drawTextLines(textStyle.lineCount == 1 ? 120 : boxX + padX, numY, textStyle.lineCount == 1 ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT, largeFont, fontSizeLevel, true, true, 2, callback);
                    numY += textStyle.lineCount * TextPane.lineHeight(largeFont, fontSizeLevel) + 5;
                }
                // The counter value is drawn on the line below the title.
                g.setColor(16711935);
                TextPane.drawString("" + counterValue, 120, numY, Graphics.TOP | Graphics.HCENTER);
                // Cycles 0 to 3 each frame; nothing drawn here reads it.
                blinkFrame = (blinkFrame + 1) % 4;
                g.setColor(textColor);
                int softLeftX  = boxX + padX;
                int softRightX = boxX + targetW - padX;
                TextPane.drawString("\u786e\u8ba4",  softLeftX,  boxY + targetH - padY - 1, Graphics.BOTTOM | Graphics.LEFT);
                TextPane.drawString("\u8fd4\u56de", softRightX, boxY + targetH - padY - 1, Graphics.BOTTOM | Graphics.RIGHT);
                // A held key repeats once it has been down for more than 5 ticks
                int keyCode = (Screen.keyHoldTime > 5) ? Screen.repeatKey : Screen.keyCode;
                // Uses the repeat key after a long hold, so holding right or left steps the value
                // once per frame.
                switch (keyCode) {
                    case -7:
                        close();
                        return;
                    case -6:
                    case -5:
                    case 53:
                        confirmed = true;
                        close();
                        return;
                    case -4:
                    case 54:
                        // Right (-4 or KEY_NUM6) raises the value and stops at counterMax; left
                        // (-3 or KEY_NUM4) lowers it and stops at counterMin.
                        if (counterValue < counterMax) counterValue++;
                        return;
                    case -3:
                    case 52:
                        // -7 above closes without setting cancelled, so a caller tells the outcome
                        // apart only through confirmed.
                        if (counterValue > counterMin) counterValue--;
                        return;
                    default:
                        return;
                }

            case MODE_ICON_TEXT:
                // Frame 1 is the backdrop, and its height is also the space reserved above the
                // text in showIcon and paint.
                PanelSet.iconSprite.getFrameImage(1);
                PanelSet.iconSprite.drawFrameAt(120, boxY + padY, Graphics.TOP | Graphics.HCENTER);
                PanelSet.iconSprite.getFrameImage(iconId);
                // The chosen icon is centred on the middle of frame 1.
                PanelSet.iconSprite.drawFrameAt(120, boxY + padY + PanelSet.iconSprite.getFrameHeight(1) / 2, Graphics.VCENTER | Graphics.HCENTER);
                for (int i = 0; i < textStyle.lineCount; i++) {
                    // Each wrapped line is drawn with DataTable's outlined text, one line height
                    // apart.
                    DataTable.drawOutlinedTextFlagged(textStyle.getLine(i), 1367990, 603304, 120, textY + i * TextPane.lineHeight(largeFont, fontSizeLevel), Graphics.TOP | Graphics.HCENTER, true);
                }
                if (frameLimit == -1) {
                    drawSpinner(boxX + currentWidth - padX, boxY + currentHeight - padY, Graphics.RIGHT | Graphics.BOTTOM);
                    if (Screen.keyCode == 53 || Screen.keyCode == -5) {
                        close();
                    }
                } else {
                    frameCount++;
                    if (frameCount >= frameLimit) {
                        close();
                    }
                }
                break;

            case MODE_ANIMATED:
                // Two pedestals and sprites at x 78 and 169 show the current hero on the left and
                // the pending one on the right.
                g.drawImage(PanelSet.uiSprite.getFrameImage(23), 78,  180, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(PanelSet.uiSprite.getFrameImage(23), 169, 180, Graphics.VCENTER | Graphics.HCENTER);
                Screen.graphics.drawImage(GameMain.getMiscSprites().getImageAt(34, (byte) -1, 70), 78,  174, Graphics.VCENTER | Graphics.HCENTER);
                Screen.graphics.drawImage(GameMain.getMiscSprites().getImageAt(34, (byte) -1, 70), 169, 174, Graphics.VCENTER | Graphics.HCENTER);
                // Hero 1 uses the mount frames, hero 2 the alternate frames, and any other value
                // the walk frames.
                FrameSequence leftAnim  = (GameMain.currentMode == 1) ? Hero.animMountDown : (GameMain.currentMode == 2) ? Hero.animHurtDownAlt : Hero.animWalkDown;
                // The right figure is chosen from pendingScene in the same way as the left one is
                // chosen from currentMode.
                FrameSequence rightAnim = (GameMain.pendingScene == 1) ? Hero.animMountDown : (GameMain.pendingScene == 2) ? Hero.animHurtDownAlt : Hero.animWalkDown;
                leftAnim.draw(78,  175, 20, 0, -1);
                rightAnim.draw(169, 175, 20, 0, -1);
                leftAnim.advanceFrame();
                rightAnim.advanceFrame();
                // Draws the two inactive dots of the three at x 108, 118 and 128; the next loop
                // draws the active one with a different frame.
                for (int i = 0; i < 3; i++) {
                    if (i != animFrame / 2 % 3) {
                        PanelSet.uiSprite.getFrameImage(12);
                        PanelSet.uiSprite.drawFrame(108 + i * 10, 168, Graphics.VCENTER | Graphics.HCENTER, 2);
                    }
                }
                for (int i = 0; i < 3; i++) {
                    if (i == animFrame / 2 % 3) {
                        PanelSet.dialogPanel.getFrameImage(111);
                        PanelSet.dialogPanel.drawFrameAt(108 + i * 10, 168, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
                // animFrame runs 0..12, and the active dot is animFrame / 2 % 3. Frames 0-1 light
                // dot 0, 2-3 dot 1 and 4-5 dot 2; frame 12 gives 6 % 3 = 0, so dot 0 stays lit for
                // three frames around the wrap.
                animFrame++;
                if (animFrame > 12) animFrame = 0;
                if (frameLimit == -1) {
                    drawSpinner(boxX + currentWidth - padX, boxY + currentHeight - padY, Graphics.RIGHT | Graphics.BOTTOM);
                    if (Screen.keyCode == 53 || Screen.keyCode == -5) {
                        close();
                    }
                } else {
                    frameCount++;
                    if (frameCount >= frameLimit) {
                        close();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Show a simple message, closed by key.
     *
     * @param msg    text to display
     */
    public static void showMessage(String msg) {
        // Resets the dialog to a key-closed message with no id, so wasConfirmed is the way to read
        // its result.
        mode           = MODE_MESSAGE;
        resultIndex       = -1;
        depth++;
        frameCount = 0;
        frameLimit = -1;
        opening         = true;
        closing         = false;
        opened        = false;
        visible = true;
        // showTextAt must run after the mode and font are set, because layout reads largeFont and
        // lineCount is used right after.
        showTextAt(msg, screenWidth - (padX << 1), (screenHeight - (padY << 1)) / TextPane.lineHeight(largeFont, fontSizeLevel) * TextPane.lineHeight(largeFont, fontSizeLevel));
        contentHeight = textStyle.lineCount * TextPane.lineHeight(largeFont, fontSizeLevel);
        // Room for the spinner, which is drawn inside the bottom-right padding.
        if (buttonImage != null) {
            contentHeight += buttonImage.getHeight();
        }
    }

    /**
     * Show the animated hero panel (large font, fixed content height).
     *
     * @param id unused
     */
    public static void showBusy(int id) {
        // Large font is set before anything else; close() resets it for the next dialog.
        largeFont = true;
        mode           = MODE_ANIMATED;
        resultIndex       = -1;
        depth++;
        frameCount = 0;
        frameLimit = -1;
        opening         = true;
        closing         = false;
        opened        = false;
        visible = true;
        contentHeight = 130;
        if (buttonImage != null) {
            contentHeight += buttonImage.getHeight();
        }
    }

    /**
     * Show an icon + text message with the icon above the text.
     * @param npcIcon  icon frame, also the id of the text to display
     * @param id    unused
     */
    public static void showIcon(int npcIcon, int id) {
        // largeFont must be set before showTextAt, which wraps with the current font; the line
        // heights below pass true directly.
        largeFont = true;
        mode           = MODE_ICON_TEXT;
        iconId       = npcIcon;
        resultIndex       = -1;
        depth++;
        frameCount = 0;
        frameLimit = -1;
        opening         = true;
        closing         = false;
        opened        = false;
        visible = true;
        // The text comes from Game.texts at the same index as the icon frame.
        showTextAt(Game.texts.getLine(npcIcon), screenWidth - (padX << 1), (screenHeight - (padY << 1)) / TextPane.lineHeight(true, fontSizeLevel) * TextPane.lineHeight(true, fontSizeLevel));
        contentHeight = textStyle.lineCount * TextPane.lineHeight(true, fontSizeLevel) + PanelSet.iconSprite.getFrameHeight(1);
        if (buttonImage != null) {
            contentHeight += buttonImage.getHeight();
        }
    }

    /**
     * Uses id -1, so confirmation is polled through wasConfirmed instead of being sent to the
     * host.
     */
    public static void showConfirm(String msg, String leftLabel, String rightLabel) {
        showChoice(-1, msg, leftLabel, rightLabel);
    }

    /**
     * Show a two-choice dialog (mode 1).
     *
     * @param id       id reported by {@link #getResultIndex()}
     * @param msg      body text
     * @param left     left softkey label
     * @param right    right softkey label
     */
    private static void showChoice(int id, String msg, String left, String right) {
        // A non -1 id makes paint call host.onDialogConfirmed when a confirmed box finishes
        // closing.
        mode   = MODE_YES_NO;
        resultIndex = id;

        depth++;
        opening  = true;
        closing  = false;
        opened = false;
        visible = true;
        leftLabel  = left;
        rightLabel = right;
        showTextAt(msg, screenWidth - (padX << 1), (screenHeight - (padY << 1)) / TextPane.lineHeight(largeFont, fontSizeLevel) * TextPane.lineHeight(largeFont, fontSizeLevel));
        // Two extra line heights reserve the row of soft-key labels below the text.
        contentHeight = textStyle.lineCount * TextPane.lineHeight(largeFont, fontSizeLevel) + (TextPane.lineHeight(largeFont, fontSizeLevel) << 1);
    }

    /** Returns the current counter value (mode 3). */
    public static int getCounterValue() {
        return counterValue;
    }

    /** Start the closing animation. */
    public static void close() {
        // Only starts the shrink; the box stays visible and paint hides it when the height passes
        // zero.
        depth--;
        frameCount  = 0;
        closing    = true;
        opened = false;
        // Restores normal-font layout for the next dialog, which is why the large-font show
        // methods set it themselves.
        largeFont  = false;
    }

    /**
     * Draw the spinning/waiting indicator.
     *
     * @param x      anchor x
     * @param y      anchor y
     * @param anchor ignored; the indicator is always anchored bottom-right
     */
    private static void drawSpinner(int x, int y, int anchor) {
        // Nothing is drawn when button.png failed to load.
        if (buttonImage != null) {
            // The image holds two frames side by side.
            int frameW = buttonImage.getWidth() / 2;
            int frameH = buttonImage.getHeight();
            // spinFrame / 2 picks frame 0 for counts 0-1 and frame 1 for counts 2-3, so each frame
            // shows for two paints.
            ImageDraw.drawRegion(buttonImage, x, y, spinFrame / 2 * frameW, 0, frameW, frameH, Graphics.RIGHT | Graphics.BOTTOM);
            spinFrame++;
            spinFrame %= 4;
        }
    }

    private static void showTextAt(String msg, int wrapWidth, int maxHeight) {
        // Replaces the shared text layout; the caller reads textStyle.lineCount afterwards to size
        // the box.
        textStyle.setText(msg);
        // Wraps to wrapWidth and limits height to maxHeight, using the current largeFont and the
        // separator and marker settings from init.
        textStyle.layoutWrappedEx(wrapWidth, maxHeight, largeFont, backslashMarker, separator, centered, underlined);
    }

}
