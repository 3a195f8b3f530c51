/*
 * Runs the scripted story layer of the game. One static state number picks what updateAndDraw
 * waits on each frame. Each script command opens a step with game.app.beginStep and sets that
 * state, and updateAndDraw calls finishStep and sets state back to -1 once the step's condition is
 * met. Overlays drawn after that switch (story animations, curtain, typed dialog, revealed
 * messages, ending, flashes, markers) keep their own flags and timers, many of them static and
 * shared. Dialog text comes from Game.gameText entries at the section number plus 11, loaded into
 * one shared TextPane that several methods here replace.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Also serves as the ElementSource for the shared GroupCache, so element requests from the cache
 * are answered by getElement below.
 */
public final class StoryScene implements ElementSource {
   private GameMain game;
   /**
    * Shared by every instance and created only by the first constructor; it supplies the story
    * sequences and the dialog portraits drawn in drawDialog.
    */
   private static GroupCache store;
   private FrameSequence fadeInAnim;
   private FrameSequence titleAnim;
   private FrameSequence loadAnim;
   private FrameSequence menuAnim;
   private FrameSequence optionAnim;
   private FrameSequence mapFadeAnim;
   private FrameSequence endingAnim;
   private FrameSequence endingFadeAnim;
   /**
    * The sequence chosen by selectAnimation; drawScene and the story overlay in updateAndDraw draw
    * and advance it, and state 0 and isAnimDone poll its end.
    */
   private FrameSequence currentAnim;
   /**
    * Set by playStory and cleared when state 0 sees the sequence end; while it is set,
    * updateAndDraw draws the current sequence each frame.
    */
   private boolean sceneActive = false;
   /**
    * Holds one loaded text section; startDialog, startScrolling, onChoice, showDialogLine and
    * event 3 all replace its text, so loading through any of them replaces the lines a running
    * dialog reads.
    */
   private static TextPane textReader;
   /**
    * Current line of the running dialog and its last line, inclusive; the dialog ends once a line
    * pages out while lineIndex is not below lineEnd.
    */
   private static int lineIndex;
   private static int lineEnd;
   /**
    * Frames spent on the current line: 0 makes drawDialog parse the line, and key presses only
    * page once it exceeds 5.
    */
   private static int typeTick;
   /**
    * True while a dialog line is on screen; drawDialog clears it when the last pair of rows is
    * paged past.
    */
   private static boolean typing;
   private static String speaker;
   private static String dialogText;
   /**
    * Number of text rows of the current line; pageIndex is the first of the two rows on screen and
    * moves in steps of 2.
    */
   private static int pageCount;
   private static int pageIndex;
   /**
    * Characters per dialog row: 200 pixels divided by the width of one wide character, measured in
    * startDialog.
    */
   private static int charsPerLine;
   private static Image pendingImage;
   private static int imageWidth;
   private static int imageHeight;
   /**
    * Section number startDialog last loaded, or -1 after another loader replaced the text; the
    * end-of-dialog rewards in updateAndDraw test it.
    */
   private static int lastIndex = 0;
   public static Image tipImage;
   public static Image tipImage2;
   public static Image tipImage3;
   /**
    * Four-digit code from the start of a dialog line: the hundreds pick a portrait group, the rest
    * a 1-based frame, and 0 means no portrait.
    */
   private static int speakerCode = 0;
   /**
    * Highlight colours indexed by the colour digit decodeMarkup reads; the array has two entries,
    * so only digits 0 and 1 index it.
    */
   private static int[] speakerColors = new int[]{57087, 719378};
   /**
    * Start, colour and length of the highlighted characters in the decoded text, valid while
    * highlighting is true; the state 1 scroll text reads the same fields.
    */
   private static int highlightStart;
   private static int highlightColorIndex;
   private static int highlightLength;
   private static boolean highlighting;
   private static boolean fontFlag = true;
   /**
    * Drives the cursor bounce; masked to 16 bits so frameCounter % 4 stays a valid index into
    * GameMain.bounceOffsets.
    */
   private static int frameCounter;
   /**
    * drawCursor draws nothing while this is false; setCursor sets it.
    */
   public static boolean cursorActive = false;
   private static int cursorType;
   /**
    * Half-width in pixels of each curtain bar, from 0 to 16; fadeStep 0 closes the curtain, 1
    * holds it closed and 2 opens it.
    */
   private static int fadeValue;
   private static int fadeStep = 0;
   private static boolean fading = false;
   /**
    * The blocking step now running, -1 for none. updateAndDraw has cases for 0 to 18, 20 and 21.
    * startFlash and startBlackout set 19, which has no case, and their overlays reset it.
    */
   private static int state = -1;
   /**
    * While set, updateAndDraw drives Game.menuScreen.update and ends the step when one of the
    * listed keys is pressed.
    */
   public static boolean needsUpdate = false;
   /**
    * Frame count shared by the flashing, flashActive and blackoutActive overlays; each active one
    * adds one per frame.
    */
   public int flashTimer = 0;
   public boolean flashing = false;
   private boolean flashBegun = false;
   private boolean blackoutActive = false;
   private boolean flashActive = false;
   /**
    * Image drawn centred behind the state 1 scroll text; event 3 sets it.
    */
   private Image portrait;
   /**
    * Top y of the state 1 scroll text; event 3 starts it at 320, and phase 1 lowers it each frame.
    */
   private int scrollTextY = 0;
   private TextPane scrollText;
   /**
    * Sub-step of state 1: 0 fades in, 1 scrolls, 2 fades out, 3 ends the step.
    */
   private int scrollPhase = 0;
   /**
    * Shows messageText near the top, one more character every 3 frames of phaseTimer; state 12
    * waits for it to clear.
    */
   private boolean messageActive = false;
   /**
    * Frame count shared by the state 1 fades, the top message and the centred scrolling text.
    */
   private int phaseTimer = 0;
   private int messageLength;
   private String messageText;
   private boolean scrollingText = false;
   /**
    * State 18 ends the step once waitCount reaches waitLimit; startWait resets the count to 0.
    */
   public static int waitCount = 0;
   public static int waitLimit = 0;
   /**
    * Set when state 10 starts a battle; state 11 waits for it to drop and for GameMain.scene to be
    * 1.
    */
   public boolean pendingMove = false;
   private int moveCol;
   private int moveRow;
   /**
    * While set, each new dialog line takes the next entry of playbackIds and playbackDurations,
    * and updateAndDraw draws a marker over that tile, raised by the duration value.
    */
   private static boolean playbackActive = false;
   private static int[] playbackIds;
   private static int[] playbackDurations;
   private static int playbackIndex = 0;
   private static int animFrame = 0;
   private static int currentId;
   private static int currentOffset;
   /**
    * Tile indexes (touchX) and pixel lifts (touchY) of up to ten markers drawn by updateTouch;
    * allocated by the first addTouch and dropped when the touch step ends.
    */
   private int[] touchX;
   private int[] touchY;
   private int touchCount = 0;
   private int touchFrames = 0;
   /**
    * startTouch sets it and addTouch clears it; updateTouch ends the step only while it is set, so
    * markers must be added before startTouch.
    */
   private boolean touchEnded = false;
   private int touchTimer = 0;
   /**
    * Background style for drawDialog chosen by setBackdrop: 0 and 2 fill black, 1 fills black and
    * adds the effect animation, and any other value, including the initial -1, lays a translucent
    * dark layer.
    */
   private int backdrop = -1;
   public boolean pendingExit = false;
   /**
    * 1-based cell: state 3 uses it as the start cell, state 4 as the destination.
    */
   private int targetGridX;
   private int targetGridY;
   /**
    * Pixel position that state 8 slides monsterA to.
    */
   private int moveTargetX;
   private int moveTargetY;
   /**
    * Picks one of two looks for the flash and blackout overlays: 0, or any other value.
    */
   private int flashMode = 0;
   /**
    * Map pixel point that state 16 scrolls the view to show; setItemTypeTile clamps it.
    */
   private int cursorPixelX;
   private int cursorPixelY;
   static boolean cursorMoved = false;
   /**
    * Frame counter for the ending fades.
    */
   private int fadeTimer = 0;
   private boolean endingActive = false;
   /**
    * Ending sub-step: 0 fades in, 1 shows the ending dialog, 2 fades out, 3 is done.
    */
   private int endingPhase = 0;

   /**
    * Creates the shared cache only on the first construction, then builds each sequence and reads
    * its frames from BattleScene.seqData at the offset for its id, so BattleScene.seqData and
    * BattleScene.npcData must already be loaded.
    */
   public StoryScene(GameMain game) {
      this.game = game;
      if (store == null) {
         store = new GroupCache(this, "jqdata", 30);
      }
      this.fadeInAnim = new FrameSequence(store, 0, 0);
      this.fadeInAnim.readFrames(BattleScene.seqData.getData(), BattleScene.seqData.getFrameOffset(0));
      this.titleAnim = new FrameSequence(store, 1, 4);
      this.titleAnim.readFrames(BattleScene.seqData.getData(), BattleScene.seqData.getFrameOffset(1));
      this.loadAnim = new FrameSequence(store, 2, 29);
      this.loadAnim.readFrames(BattleScene.seqData.getData(), BattleScene.seqData.getFrameOffset(2));
      this.menuAnim = new FrameSequence(store, 3, 45);
      this.menuAnim.readFrames(BattleScene.seqData.getData(), BattleScene.seqData.getFrameOffset(3));
      this.optionAnim = new FrameSequence(store, 4, 59);
      this.optionAnim.readFrames(BattleScene.seqData.getData(), BattleScene.seqData.getFrameOffset(4));
      // Unlike the others, the map fade sequence takes its images from BattleScene.npcData and its
      // frames from entry 130.
      this.mapFadeAnim = new FrameSequence(BattleScene.npcData, 130, 870);
      this.mapFadeAnim.readFrames(BattleScene.seqData.getData(), BattleScene.seqData.getFrameOffset(130));
      this.endingAnim = new FrameSequence(store, 5, 92);
      this.endingAnim.readFrames(BattleScene.seqData.getData(), BattleScene.seqData.getFrameOffset(5));
      this.endingFadeAnim = new FrameSequence(store, 6, 92);
      this.endingFadeAnim.readFrames(BattleScene.seqData.getData(), BattleScene.seqData.getFrameOffset(6));
   }

   /**
    * Indexes 0 to 4 pick the first five sequences in constructor order, 5 and 6 the ending pair
    * and 7 the map fade; any other index keeps the previous sequence, and in every case the chosen
    * one rewinds to frame 0.
    */
   public final void selectAnimation(int index) {
      switch(index) {
      case 0:
         this.currentAnim = this.fadeInAnim;
         break;
      case 1:
         this.currentAnim = this.titleAnim;
         break;
      case 2:
         this.currentAnim = this.loadAnim;
         break;
      case 3:
         this.currentAnim = this.menuAnim;
         break;
      case 4:
         this.currentAnim = this.optionAnim;
         break;
      case 5:
         this.currentAnim = this.endingAnim;
         break;
      case 6:
         this.currentAnim = this.endingFadeAnim;
         break;
      case 7:
         this.currentAnim = this.mapFadeAnim;
         break;
      default:
         break;
      }

      this.currentAnim.frameIndex = 0;
   }

   /**
    * Same end test that state 0 polls each frame.
    */
   public final boolean isAnimDone() {
      return this.currentAnim.isAtEnd();
   }

   /**
    * Draws one frame of the current sequence, anchored at 120,160, and advances it. It first
    * paints the backdrop: the map at the origin for the map fade, black otherwise.
    */
   public final void drawScene(Graphics g) {
      if (this.currentAnim == this.mapFadeAnim) {
         this.game.mapView.setPosition(0, 0);
      } else {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
      }

      if (this.currentAnim == this.endingAnim) {
         // Before frame 46 of the ending, frames 45 and 29 are drawn under the full clip, then the
         // clip narrows to the band from y 56, 179 pixels tall, so the sequence below draws only
         // inside it. Frames 46 and 47 get no extra image, and later frames get frame 105.
         if (this.currentAnim.frameIndex < 46) {
            g.setClip(0, 0, 240, 320);
            PanelSet.dialogPanel.getFrameImage(45);
            PanelSet.dialogPanel.drawFrameAt(0, 37, 20);
            GameMain.getMiscSprites().getFrameImage(29);
            GameMain.getMiscSprites().drawFrameAt(237, 317, 40);
            g.setClip(0, 56, 240, 179);
         } else {
            if (this.currentAnim.frameIndex > 47) {
               g.setClip(0, 0, 240, 320);
               PanelSet.dialogPanel.getFrameImage(105);
               PanelSet.dialogPanel.drawFrameAt(0, 0, 20);
            }
         }
      } else if (this.currentAnim == this.endingFadeAnim) {
         g.setClip(0, 0, 240, 320);
         PanelSet.dialogPanel.getFrameImage(105);
         PanelSet.dialogPanel.drawFrameAt(0, 0, 20);
      }

      this.currentAnim.draw(120, 160, 20, 0, -1);
      this.currentAnim.advanceFrame();
   }

   /**
    * Resolves an element by type: seven of the types forward the id to the battle scene with a
    * fixed bank number, types 4 to 6 pick character sprite sets 0 to 2, and unknown types return
    * null.
    */
   public final ImageBank getElement(int id, int type) {
      switch(type) {
      case 0:
         return this.game.battle.getElement(id, 18);
      case 1:
         return this.game.battle.getElement(id, 19);
      case 2:
         return this.game.battle.getElement(id, 21);
      case 3:
         return GameMain.getNpcSprites();
      case 4:
      case 5:
      case 6:
         return GameMain.getCharSprites(type - 4);
      case 7:
         return this.game.battle.getElement(id, 22);
      case 8:
         return PanelSet.dialogPanel;
      case 9:
         return this.game.battle.getElement(id, 27);
      case 10:
         return GameMain.getHeadSprites();
      case 11:
         return this.game.battle.getElement(id, 16);
      case 12:
         return this.game.battle.getElement(id, 33);
      default:
         return null;
      }
   }

   /**
    * Shows a yes/no confirm box with white text; the tip images load only while tipImage is still
    * null. State 13 reads the answer through DialogPanel.wasConfirmed and wasCancelled.
    */
   public static void showPrompt(String text) {
      if (tipImage == null) {
         try {
            tipImage = Image.createImage("/tip.png");
            tipImage2 = Image.createImage("/tip2.png");
            tipImage3 = Image.createImage("/tip3.png");
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      DialogPanel.setImages(tipImage2, 0, 100, 6, 6, tipImage3);
      DialogPanel.setTextColor(16777215);
      DialogPanel.showConfirm(text, "是", "否");
   }

   /**
    * Same setup as showPrompt but shows a plain message box; states 5 and 14 wait for
    * DialogPanel.isBusy to turn false.
    */
   public static void showMessage(String text, int unused) {
      if (tipImage == null) {
         try {
            tipImage = Image.createImage("/tip.png");
            tipImage2 = Image.createImage("/tip2.png");
            tipImage3 = Image.createImage("/tip3.png");
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      DialogPanel.setImages(tipImage2, 0, 100, 6, 6, tipImage3);
      DialogPanel.setTextColor(16777215);
      DialogPanel.showMessage(text);
   }

   /**
    * Starts a dialog over lines startLine through endLine of section index, which is text entry
    * index + 11. If endLine is below startLine, only startLine is shown. It also takes the first
    * playback entry when playback is active.
    */
   private static void startDialog(int index, int startLine, int endLine) {
      System.out.println(new StringBuffer().append("index:").append(index).append(",sl:").append(startLine).append(",el:").append(endLine).toString());

      // The section's text is reloaded only when index differs from lastIndex. Other methods here
      // that load text reset lastIndex, so the next dialog reloads its section.
      try {
         if (textReader == null) {
            (textReader = new TextPane()).setText(Game.gameText.getText(index + 11));
            lastIndex = index;
         } else if (index != lastIndex) {
            textReader.setText(Game.gameText.getText(index + 11));
            lastIndex = index;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      textReader.splitLines("|", true);
      lineIndex = startLine;
      lineEnd = endLine;
      typeTick = 0;
      typing = true;
      new StringBuffer().append("200==").append(TextPane.stringWidth("开", true)).toString();
      // Example: a wide character 16 pixels wide gives 200 / 16 = 12 characters per row, and the
      // 8-pixel remainder is dropped.
      charsPerLine = 200 / TextPane.stringWidth("开", true);
      advancePlayback();
   }

   /**
    * Moves to the next line of the same section and restarts its tick count, so the next
    * drawDialog parses it; also steps the playback marker to its next entry.
    */
   private static void advanceLine() {
      ++lineIndex;
      typeTick = 0;
      typing = true;
      advancePlayback();
   }

   /**
    * Draws the dialog box for one line each frame. It paints the backdrop, parses the line on tick
    * 0 into speaker code, name and text, draws the portrait and header, and shows two rows of text
    * from pageIndex. A listed key after tick 5 pages two rows or, on the last pair, clears typing
    * so updateAndDraw moves on.
    */
   private void drawDialog(String line, int tick) {
      Screen.graphics.setColor(0);
      switch(this.backdrop) {
      case 0:
         Screen.graphics.fillRect(0, 0, 240, 320);
         break;
      case 1:
         Screen.graphics.setColor(0);
         Screen.graphics.fillRect(0, 0, 240, 320);
         FrameSequence effect;
         (effect = (FrameSequence)BattleScene.spriteList.elementAt(35)).draw(100, 213, 20, 0, -1);
         effect.advanceFrame();
         GameMain.getEffectSprites().getFrameImage(4);
         GameMain.getEffectSprites().drawFrameAt(140, 213, 33);
         break;
      case 2:
         Screen.graphics.fillRect(0, 0, 240, 320);
         break;
      default:
         ImageDraw.fillAlpha(0, 0, 240, 320, 0, 30);
      }

      // Two text rows plus 20 pixels of padding; the portrait stands on top of this box.
      int boxHeight = 20 + 2 * Screen.lineHeight;
      if (tick == 0) {
         // The first four characters hold the speaker's portrait code
         int code;
         if ((code = Integer.parseInt(line.substring(0, 4))) == 0) {
            speakerCode = 0;
         }

         speakerCode = code;
         // Example: for the line "0203Guide:Hello" the code is 203, the name Guide, and the text
         // starts after 4 + 5 + 1 = 10 characters, giving "Hello".
         String body = line.substring(4);
         int pos = 0;
         String name;

         while(true) {
            if (pos >= body.length()) {
               name = "";
               break;
            }

            // Both the full-width and the ASCII colon end the name; the first one found wins.
            if (new StringBuffer().append(body.charAt(pos)).append("").toString().equals("：") || new StringBuffer().append(body.charAt(pos)).append("").toString().equals(":")) {
               name = body.substring(0, pos);
               break;
            }

            ++pos;
         }

         speaker = name;
         dialogText = decodeMarkup(line.substring(speaker.length() + 5));
         // Rows are rounded up: 25 characters at 12 per row give 2 full rows plus 1 partial, so 3.
         pageCount = dialogText.length() / charsPerLine + (dialogText.length() % charsPerLine == 0 ? 0 : 1);
         pageIndex = 0;
         pendingImage = null;
         if (pendingImage != null) {
            imageWidth = pendingImage.getWidth();
            imageHeight = pendingImage.getHeight();
         }
      }

      // Group 1 portraits go on the left; no portrait, or any other group, uses the right edge.
      boolean rightSide = speakerCode == 0 || speakerCode / 100 != 1;
      if (tipImage == null) {
         try {
            tipImage = Image.createImage("/tip.png");
            tipImage2 = Image.createImage("/tip2.png");
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      // The left side draws with anchor 36 and transform 2, the right side with anchor 40 and
      // transform 0, both standing on the top of the box.
      int portraitX = rightSide ? 235 : 5;
      int portraitY = 320 - boxHeight - imageHeight;
      if (speakerCode != 0) {
         // Example: code 203 gives group 2 and frame 2, drawn from cache entry 2 + 76 = 78; code
         // 101 gives entry 88 on the left.
         int group = speakerCode / 100;
         int frame = speakerCode % 100 - 1;
         int anchor = rightSide ? 40 : 36;
         int transform = rightSide ? 0 : 2;
         switch(group) {
         case 1:
            store.select(frame + 88);
            store.draw(portraitX, portraitY, anchor, transform);
            break;
         case 2:
            store.select(frame + 76);
            store.draw(portraitX, portraitY, anchor, transform);
            break;
         case 3:
            store.select(frame + 80);
            store.draw(portraitX, portraitY, anchor, transform);
            break;
         case 4:
            store.select(frame + 84);
            store.draw(portraitX, portraitY, anchor, transform);
            break;
         default:
            break;
         }
      }

      // The header gets the speaker name and whether the portrait is on the left.
      Game.menuScreen.drawHeader(Screen.graphics, 0, 0, true, speaker, !rightSide);
      // The start y is pulled up by pageIndex rows, so rows pageIndex and pageIndex + 1 land at
      // 300 minus two line heights and 300 minus one.
      drawWrappedText(dialogText, 20, 300 - (Screen.lineHeight << 1) - pageIndex * Screen.lineHeight, charsPerLine, pageIndex);
      // Presses during ticks 0 to 5 of a line are ignored.
      if (tick > 5 && (Screen.keyCode == 53 || Screen.keyCode == -5 || Screen.keyCode == -6 || Screen.keyCode == 1001)) {
         // Example with 3 rows: the first press moves pageIndex to 2 because 0 + 2 < 3; the next
         // finds 4 >= 3 and ends the line.
         if (pageIndex + 2 >= pageCount) {
            typing = false;
            return;
         }

         pageIndex += 2;
      }

   }

   // Strips a "|<color><length>" marker and remembers which characters to highlight
   private static String decodeMarkup(String text) {
      String prefix = "";

      // Only the first marker is handled; the scan stops one character before the end, so a
      // trailing '|' stays as text.
      for(int pos = 0; pos < text.length() - 1; ++pos) {
         if (text.substring(pos, pos + 1).equals("|")) {
            highlightStart = pos;
            // The length character is a digit, or a letter counted from 'a' as 10, so 'c' means
            // 12.
            highlightColorIndex = Integer.parseInt(text.substring(pos + 1, pos + 2));
            if (text.charAt(pos + 2) >= 'a' && text.charAt(pos + 2) <= 255) {
               highlightLength = text.charAt(pos + 2) - 97 + 10;
            } else {
               highlightLength = Integer.parseInt(text.substring(pos + 2, pos + 3));
            }

            // The three marker characters are cut out, so highlightStart indexes the first
            // highlighted character of the result. Example: "ab|12cdef" becomes "abcdef", with
            // colour 1 on "cd".
            String head = new StringBuffer().append(prefix).append(text.substring(0, highlightStart)).toString();
            String result = new StringBuffer().append(head).append(text.substring(highlightStart + 3)).toString();
            highlighting = true;
            return new StringBuffer().append(result).append("").toString();
         }
      }

      highlighting = false;
      return text;
   }

   /**
    * Draws at most two rows of dialog text starting at row firstRow, row r at y plus r line
    * heights, always from x 20.
    */
   private static void drawWrappedText(String text, int x, int y, int perLine, int firstRow) {
      if (text.length() <= perLine) {
         // With a highlight, each character is drawn on its own at a fixed step of one wide
         // character, so characters inside the highlight range can take the markup colour.
         if (highlighting) {
            for(int c = 0; c < text.length(); ++c) {
               DataTable.drawOutlinedTextFlagged(text.substring(c, c + 1), c >= highlightStart && c < highlightStart + highlightLength ? speakerColors[highlightColorIndex] : 16510917, 4263694, 20 + TextPane.stringWidth("确", fontFlag) * c, y, 20, fontFlag);
            }
            return;
         }

         DataTable.drawOutlinedTextFlagged(text, 16510917, 4263694, 20, y, 20, fontFlag);
         return;
      }

      // row - firstRow <= 1 stops after two rows; len / perLine + 1 also counts the partial last
      // row.
      for(int row = firstRow; row < text.length() / perLine + 1 && row - firstRow <= 1; ++row) {
         if (highlighting) {
            // The row that holds the end of the text is drawn and ends the method.
            if (text.substring(row * perLine).length() <= perLine) {
               String rest = text.substring(row * perLine);
               for(int c = 0; c < rest.length(); ++c) {
                  DataTable.drawOutlinedTextFlagged(rest.substring(c, c + 1), c + row * perLine >= highlightStart && c + row * perLine < highlightStart + highlightLength ? speakerColors[highlightColorIndex] : 16510917, 4263694, 20 + TextPane.stringWidth("确", fontFlag) * c, y + Screen.lineHeight * row, 20, fontFlag);
               }
               return;
            }

            // The loop below stops before the appended space, so only the row's own characters are
            // drawn.
            String part = new StringBuffer().append(text.substring(row * perLine, (row + 1) * perLine)).append(" ").toString();

            for(int c = 0; c < part.length() - 1; ++c) {
               DataTable.drawOutlinedTextFlagged(part.substring(c, c + 1), c + row * perLine >= highlightStart && c + row * perLine < highlightStart + highlightLength ? speakerColors[highlightColorIndex] : 16510917, 4263694, 20 + TextPane.stringWidth("确", fontFlag) * c, y + Screen.lineHeight * row, 20, fontFlag);
            }
         } else {
            if (text.substring(row * perLine).length() <= perLine) {
               DataTable.drawOutlinedTextFlagged(text.substring(row * perLine), 16510917, 4263694, 20, y + Screen.lineHeight * row, 20, fontFlag);
               return;
            }

            DataTable.drawOutlinedTextFlagged(text.substring(row * perLine, (row + 1) * perLine), 16510917, 4263694, 20, y + Screen.lineHeight * row, 20, fontFlag);
         }
      }

   }

   /**
    * Turns on the hero cursor that drawCursor draws, with the given type.
    */
   public static void setCursor(int type) {
      cursorActive = true;
      cursorType = type;
   }

   /**
    * Draws a bouncing two-part marker next to the hero: type 2 about 60 pixels above, 4 25 pixels
    * to the left, 6 25 to the right, 8 at the hero's own y. Each part pairs frame 20 with a second
    * frame offset by 3 pixels. Other types draw nothing but still advance the counter.
    */
   public static void drawCursor() {
      if (!cursorActive) {
         return;
      }

      ImageBank sprites = GameMain.getMiscSprites();
      switch(cursorType) {
      case 2:
         sprites.getFrameImage(20);
         sprites.drawFrame(MapView.toScreenX(GameMain.hero.pixelX), MapView.toScreenY(GameMain.hero.pixelY) - 60 + GameMain.bounceOffsets[frameCounter % 4], 33, 6);
         sprites.getFrameImage(16);
         sprites.drawFrame(MapView.toScreenX(GameMain.hero.pixelX), MapView.toScreenY(GameMain.hero.pixelY) - 60 + GameMain.bounceOffsets[frameCounter % 4] - 3, 33, 0);
         break;
      case 4:
         sprites.getFrameImage(20);
         sprites.drawFrame(MapView.toScreenX(GameMain.hero.pixelX) - 25 + GameMain.bounceOffsets[frameCounter % 4], MapView.toScreenY(GameMain.hero.pixelY) - 30, 10, 3);
         sprites.getFrameImage(17);
         sprites.drawFrame(MapView.toScreenX(GameMain.hero.pixelX) - 25 + GameMain.bounceOffsets[frameCounter % 4] - 3, MapView.toScreenY(GameMain.hero.pixelY) - 30, 10, 0);
         break;
      case 6:
         sprites.getFrameImage(20);
         sprites.drawFrame(MapView.toScreenX(GameMain.hero.pixelX) + 25 + GameMain.bounceOffsets[frameCounter % 4], MapView.toScreenY(GameMain.hero.pixelY) - 30, 6, 0);
         sprites.getFrameImage(18);
         sprites.drawFrame(MapView.toScreenX(GameMain.hero.pixelX) + 25 + GameMain.bounceOffsets[frameCounter % 4] + 3, MapView.toScreenY(GameMain.hero.pixelY) - 30, 6, 0);
         break;
      case 8:
         sprites.getFrameImage(20);
         sprites.drawFrame(MapView.toScreenX(GameMain.hero.pixelX), MapView.toScreenY(GameMain.hero.pixelY) + GameMain.bounceOffsets[frameCounter % 4], 17, 5);
         sprites.getFrameImage(19);
         sprites.drawFrame(MapView.toScreenX(GameMain.hero.pixelX), MapView.toScreenY(GameMain.hero.pixelY) + GameMain.bounceOffsets[frameCounter % 4] + 3, 17, 0);
         break;
      default:
         break;
      }

      // Incrementing, then masking to 16 bits, keeps the counter non-negative.
      frameCounter = ++frameCounter & 0xffff;
   }

   /**
    * Called once per frame. It first advances the blocking step selected by state, then draws each
    * active overlay in a fixed order, later ones on top: story sequence, curtain, playback marker,
    * dialog, top message, ending, centred text, flash, blackout and the menu update. Each
    * finishing branch calls game.app.finishStep to close the step the matching command opened.
    */
   public final void updateAndDraw(Graphics g) {
      switch(state) {
      case 0:
         // Waits for the sequence chosen by playStory to end; for the map fade it also queues map
         // scene 1 with loop 7 and lets the tile layer draw its backdrop again.
         if (Game.storyScene.currentAnim.isAtEnd()) {
            if (this.currentAnim == this.mapFadeAnim) {
               TileMapLayer.skipBackdrop = false;
               this.game.queueScene(1);
               SoundManager.playLoop(7);
            }

            this.game.app.finishStep();
            state = -1;
            this.sceneActive = false;
            System.out.println(" opera over");
         }
         break;
      case 1: {
         // Scroll text over the portrait; rows split every 200 / wideCharWidth characters, the
         // same split the phase 1 end test uses.
         ImageDraw.drawImage(this.portrait, 120, 160, 3, 0);
         String text = this.scrollText.getLine(0);
         int top = this.scrollTextY;
         int perLine = 200 / DeviceConfig.wideCharWidth;
         if (text.length() <= perLine) {
            if (highlighting) {
               for(int c = 0; c < text.length(); ++c) {
                  DataTable.drawOutlinedText(text.substring(c, c + 1), c >= highlightStart && c < highlightStart + highlightLength ? speakerColors[highlightColorIndex] : 16580607, 19010, 20 + DeviceConfig.wideCharWidth * c + c, top, 20);
               }
            } else {
               DataTable.drawOutlinedText(text, 16580607, 19010, 20, top, 20);
            }
         } else {
            // Rows are 19 px apart (18 plus one) and rise with scrollTextY.
            for(int row = 0; row < text.length() / perLine + 1; ++row) {
               if (highlighting) {
                  if (text.substring(row * perLine).length() <= perLine) {
                     String rest = text.substring(row * perLine);
                     for(int c = 0; c < rest.length(); ++c) {
                        DataTable.drawOutlinedText(rest.substring(c, c + 1), c + row * perLine >= highlightStart && c + row * perLine < highlightStart + highlightLength ? speakerColors[highlightColorIndex] : 16580607, 19010, 20 + DeviceConfig.wideCharWidth * c, top + row * 18 + row, 20);
                     }
                     break;
                  }

                  String part = new StringBuffer().append(text.substring(row * perLine, (row + 1) * perLine)).append(" ").toString();

                  for(int c = 0; c < part.length() - 1; ++c) {
                     DataTable.drawOutlinedText(part.substring(c, c + 1), c + row * perLine >= highlightStart && c + row * perLine < highlightStart + highlightLength ? speakerColors[highlightColorIndex] : 16580607, 19010, 20 + DeviceConfig.wideCharWidth * c, top + row * 18 + row, 20);
                  }
               } else {
                  if (text.substring(row * perLine).length() <= perLine) {
                     DataTable.drawOutlinedText(text.substring(row * perLine), 16580607, 19010, 20, top + 18 * row + row, 20);
                     break;
                  }

                  DataTable.drawOutlinedText(text.substring(row * perLine, (row + 1) * perLine), 16580607, 19010, 20, top + 18 * row + row, 20);
               }
            }
         }

         // While the curtain is fully closed, the text is drawn but the phases do not advance.
         if (fading && fadeStep == 1) {
            break;
         }

         switch(this.scrollPhase) {
         case 0:
            // Phase 0 lifts a black layer over 6 frames, with alpha 100, 80, 60, 40, 20 and 0,
            // then moves to phase 1.
            ImageDraw.fillAlpha(0, 0, 240, 320, 0, 100 - this.phaseTimer * 20);
            if (this.phaseTimer * 20 >= 100) {
               this.phaseTimer = 0;
               ++this.scrollPhase;
            }

            ++this.phaseTimer;
            break;
         case 1:
            // Scrolls 2 pixels a frame, or 5 while key 53 or -5 is held.
            if (53 != Screen.heldKey && -5 != Screen.heldKey) {
               this.scrollTextY -= 2;
            } else {
               this.scrollTextY -= 5;
            }

            // Phase 1 ends once the text has moved above the top, when rows times 18 px plus
            // scrollTextY is at or below 0.
            if (this.scrollTextY + this.scrollText.getLine(0).length() / (200 / DeviceConfig.wideCharWidth) * 18 <= 0) {
               // Example: 30 characters at 12 per row count as 2 rows here, so phase 2 starts once
               // scrollTextY is -36 or lower.
               this.phaseTimer = 0;
               ++this.scrollPhase;
            }
            break;
         case 2:
            // Phase 2 darkens back to full black over 6 frames; phase 3 holds black and ends the
            // step.
            ImageDraw.fillAlpha(0, 0, 240, 320, 0, this.phaseTimer * 20);
            if (this.phaseTimer * 20 >= 100) {
               this.phaseTimer = 0;
               ++this.scrollPhase;
            }

            ++this.phaseTimer;
            break;
         case 3:
            ImageDraw.fillAlpha(0, 0, 240, 320, 0, 100);
            this.game.app.finishStep();
            state = -1;
            break;
         default:
            break;
         }
         break;
      }
      case 2:
         // Ends the step once the curtain is fully closed.
         if (fadeStep == 1) {
            this.game.app.finishStep();
         }
         break;
      case 3:
         // Steps once per frame; example: starting at gridY 5 with direction 1, the step ends when
         // gridY reaches 7.
         GameMain.hero.moveDir(Hero.direction);
         // The hero walks in Hero.direction until it is two tiles past the recorded start.
         if (Hero.direction == 1 && GameMain.hero.gridY > this.targetGridY + 1) {
            this.game.app.finishStep();
            state = -1;
         }

         if (Hero.direction == 2 && GameMain.hero.gridX < this.targetGridX - 1) {
            this.game.app.finishStep();
            state = -1;
         }

         if (Hero.direction == 3 && GameMain.hero.gridX > this.targetGridX + 1) {
            this.game.app.finishStep();
            state = -1;
         }

         if (Hero.direction == 0 && GameMain.hero.gridY < this.targetGridY - 1) {
            this.game.app.finishStep();
            state = -1;
         }
         break;
      case 4:
         // Closes the column gap before the row gap, one moveDir per frame, and ends when both
         // match.
         if (GameMain.hero.gridX != this.targetGridX) {
            if (GameMain.hero.gridX < this.targetGridX) {
               Hero.direction = 3;
            } else {
               Hero.direction = 2;
            }

            GameMain.hero.moveDir(Hero.direction);
         } else if (GameMain.hero.gridY != this.targetGridY) {
            if (GameMain.hero.gridY < this.targetGridY) {
               Hero.direction = 1;
            } else {
               Hero.direction = 0;
            }

            GameMain.hero.moveDir(Hero.direction);
         } else {
            this.game.app.finishStep();
            state = -1;
         }
         break;
      case 5:
         if (!DialogPanel.isBusy()) {
            this.game.app.finishStep();
            state = -1;
         }
         break;
      case 6:
         // Waits for monsterA's animation started by startEquipMode, placeItem or setItemType.
         if (!this.game.monsterA.animating) {
            this.game.app.finishStep();
            state = -1;
         }
         break;
      case 7:
         // After the animation started by startCutscene, moves on to the slide in state 8.
         if (!this.game.monsterA.animating) {
            state = 8;
         }
         break;
      case 8: {
         // Moves monsterA up to 8 pixels per axis each frame, and a gap under 8 closes exactly.
         // Example: from x 100 to 120 the steps are 108, 116, 120; the step ends on the frame
         // whose starting gaps were both under 8, and monsterA is then dropped.
         int dx = Math.abs(this.moveTargetX - this.game.monsterA.posX);
         int dy = Math.abs(this.moveTargetY - this.game.monsterA.posY);
         this.game.monsterA.posX += this.game.monsterA.posX < this.moveTargetX ? (dx < 8 ? dx : 8) : (dx < 8 ? -dx : -8);
         this.game.monsterA.posY += this.game.monsterA.posY < this.moveTargetY ? (dy < 8 ? dy : 8) : (dy < 8 ? -dy : -8);
         if (dx < 8 && dy < 8) {
            this.game.app.finishStep();
            state = -1;
            this.game.monsterA = null;
         }
         break;
      }
      case 9:
         // Keeps the hero on the action animation until it ends.
         if ((Hero.currentAnim = BattleScene.actionAnim).isAtEnd()) {
            this.game.app.finishStep();
            state = -1;
         }
         break;
      case 10:
         // Starts a battle with the occupant of the cell set by setPendingMove, clears that cell,
         // records it on the game, then waits in state 11.
         this.pendingMove = true;
         this.game.startBattle(Hero.tileAt(this.moveCol, this.moveRow));
         Hero.setTile(this.moveCol, this.moveRow, 0);
         this.game.battleCellX = this.moveCol;
         this.game.battleCellY = this.moveRow;
         state = 11;
         break;
      case 11:
         // Waits until pendingMove is cleared and the game is back on scene 1.
         if (!this.pendingMove && GameMain.scene == 1) {
            this.game.app.finishStep();
            state = -1;
         }
         break;
      case 12:
         if (!this.messageActive) {
            this.game.app.finishStep();
            state = -1;
         }
         break;
      case 13:
         // Handles the yes/no prompt from showDialogLine. On yes, menu 41 trades 500 experience
         // for 120 attack and menu 42 trades 500 gold for 120 defense; when either is short, a
         // notice is shown and the menu closed. State 14 then waits for the notice to close. On
         // no, the step ends at once.
         if (DialogPanel.wasConfirmed()) {
            DialogPanel.clearState();
            DialogPanel.close();
            if (this.game.app.currentMenu == 41) {
               if (GameMain.experience < 500) {
                  showMessage("经验不足！", -1);
                  this.game.app.closeMenu();
               } else {
                  GameMain.attack += 120;
                  GameMain.experience -= 500;
                  showMessage("购买成功，攻击加120", -1);
               }
            }

            if (this.game.app.currentMenu == 42) {
               if (GameMain.gold < 500) {
                  showMessage("金币不足！", -1);
                  this.game.app.closeMenu();
               } else {
                  GameMain.defense += 120;
                  GameMain.gold -= 500;
                  showMessage("购买成功，防御加120", -1);
               }
            }

            state = 14;
         }

         if (DialogPanel.wasCancelled()) {
            this.game.app.finishStep();
            state = -1;
            this.game.app.closeMenu();
            DialogPanel.clearState();
            DialogPanel.close();
         }
         break;
      case 14:
         if (!DialogPanel.isBusy()) {
            this.game.app.finishStep();
            state = -1;
         }
         break;
      case 15:
         if (!this.game.monsterB.animating) {
            this.game.app.finishStep();
            state = -1;
         }
         break;
      case 16:
         // Scrolls the map 8 pixels per frame, on one axis at a time, x first. It scrolls while
         // the point is off screen, or within 32 pixels of either side unless scrollX sits at the
         // limit computed from maxScroll. For y the bands are 32 and 288 unconditionally, then 48
         // and 272 unless scrollY is at its limit; once no test fires, the step ends.
         if (MapView.toScreenX(this.cursorPixelX) < 0) {
            this.game.mapView.scrollHorizontal(-8);
         } else if (MapView.toScreenX(this.cursorPixelX) >= 240) {
            this.game.mapView.scrollHorizontal(8);
         } else if (MapView.scrollX != this.game.mapView.maxScroll - MapView.offsetX - MapView.viewWidth && MapView.toScreenX(this.cursorPixelX) > 208) {
            this.game.mapView.scrollHorizontal(8);
         } else if (MapView.scrollX != this.game.mapView.maxScroll - MapView.offsetX - MapView.viewWidth && MapView.toScreenX(this.cursorPixelX) < 32) {
            this.game.mapView.scrollHorizontal(-8);
         } else if (MapView.toScreenY(this.cursorPixelY) < 32) {
            this.game.mapView.scrollVertical(-8);
         } else if (MapView.toScreenY(this.cursorPixelY) > 288) {
            this.game.mapView.scrollVertical(8);
         } else if (MapView.scrollY != GameMain.maxCameraY - MapView.offsetY - MapView.viewHeight && MapView.toScreenY(this.cursorPixelY) > 272) {
            this.game.mapView.scrollVertical(8);
         } else if (MapView.scrollY != GameMain.maxCameraY - MapView.offsetY - MapView.viewHeight && MapView.toScreenY(this.cursorPixelY) < 48) {
            this.game.mapView.scrollVertical(-8);
         } else {
            this.game.app.finishStep();
            state = -1;
         }
         break;
      case 17:
         if (!this.scrollingText) {
            this.game.app.finishStep();
            state = -1;
         }
         break;
      case 18:
         if (waitCount >= waitLimit) {
            this.game.app.finishStep();
            state = -1;
         }
         break;
      case 20:
         // Level change behind the progress screen: at progress 5 the sprites are released and
         // skipNext(true) is called, and at 100 the step ends and map scene 1 is queued; the
         // screen is drawn every frame.
         if (Game.menuScreen.progress == 5) {
            this.game.releaseSprites();
            this.game.skipNext(true);
         }

         if (Game.menuScreen.progress == 100) {
            this.game.app.finishStep();
            this.game.queueScene(1);
            state = -1;
         }

         Game.menuScreen.draw(g);
         break;
      case 21:
         if (GameMain.ascending == 1) {
            this.game.app.finishStep();
            state = -1;
         }
         break;
      default:
         break;
      }

      // Draws the story sequence on top while a story runs and the app has focus, the way
      // drawScene does but without the ending backdrops.
      if (Game.storyScene != null && this.game.app.isFocused()) {
         StoryScene story = Game.storyScene;
         if (story.sceneActive) {
            if (story.currentAnim == story.mapFadeAnim) {
               story.game.mapView.setPosition(0, 0);
            } else {
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
            }

            story.currentAnim.draw(120, 160, 20, 0, -1);
            story.currentAnim.advanceFrame();
         }
      }

      // Closing counts fadeValue up to 16 and holds at step 1; opening counts it down to 0 and
      // turns the curtain off. Each ends its step once.
      if (fading) {
         switch(fadeStep) {
         case 0:
            if (++fadeValue >= 16) {
               ++fadeStep;
               this.game.app.finishStep();
            }
            break;
         case 2:
            if (--fadeValue <= 0) {
               fading = false;
               this.game.app.finishStep();
            }
            break;
         default:
            break;
         }

         Screen.graphics.setColor(0);

         // Eight bars centred every 32 pixels, each 2 * fadeValue wide: bar 0 starts at x 16 -
         // fadeValue, so at 16 the bars cover 0 to 256 and the 240-pixel screen is black.
         for(int bar = 0; bar < 8; ++bar) {
            Screen.graphics.fillRect((bar << 5) + 16 - fadeValue, 0, fadeValue << 1, 320);
         }
      }

      // Marks the tile of the current playback entry: 1-based column and row from the tile index,
      // raised by currentOffset, followed by 0 to 3 dots that change every 2 frames.
      if (playbackActive) {
         int col = currentId % this.game.mapView.data.columns + 1;
         int row = currentId / this.game.mapView.data.columns + 1;
         GameMain.getMiscSprites().getFrameImage(32);
         // Example: with 11 columns, tile 25 is column 4, row 3, so the marker sits 20 pixels left
         // of map x 128 on screen.
         GameMain.getMiscSprites().drawFrameAt(MapView.toScreenX(col << 5) - 20, MapView.toScreenY(row << 5) - 16 - currentOffset + GameMain.bounceOffsets[animFrame / 2 % 4], 33);
         GameMain.getMiscSprites().getFrameImage(33);

         for(int dot = 0; dot < animFrame / 2 % 4; ++dot) {
            GameMain.getMiscSprites().drawFrameAt(MapView.toScreenX(col << 5) - 20 - 3 + dot * 3, MapView.toScreenY(row << 5) - 16 - currentOffset - 8 + GameMain.bounceOffsets[animFrame / 2 % 4], 33);
         }

         animFrame = ++animFrame & 0xffff;
      }

      // Skipped during the ending, which draws its own dialog further down. When drawDialog ends a
      // line, the next line starts; after the last, section-specific rewards run, playback stops
      // and the step ends.
      if (!this.endingActive && typing && textReader != null) {
         this.drawDialog(textReader.getLine(lineIndex), typeTick);
         if (!typing) {
            if (lineIndex < lineEnd) {
               advanceLine();
            } else {
               System.out.println(new StringBuffer().append("dlgIndex:").append(lastIndex).toString());
               if (lastIndex == 48) {
                  // Section 48 raises life, attack and defense by a third each, rounded down: 300
                  // becomes 400.
                  GameMain.setLife(GameMain.life + GameMain.life / 3);
                  GameMain.setAttack(GameMain.attack + GameMain.attack / 3);
                  GameMain.setDefense(GameMain.defense + GameMain.defense / 3);
               } else if (lastIndex == 15 && lineEnd > 2) {
                  showMessage("存档功能已开启", 20);
               } else if (lastIndex == 4 && lineEnd > 3) {
                  System.out.println("aaaqwer");
                  this.game.showEffect = true;
               }

               playbackActive = false;
               this.game.app.finishStep();
               ++typeTick;
            }
         } else {
            ++typeTick;
         }
      }

      if (this.messageActive) {
         // Reveals one character per 3 frames at y 40 and hides the message 10 frames after the
         // last one; example: 10 characters stay until phaseTimer passes 40.
         drawPartialText(Screen.graphics, this.messageText, this.phaseTimer / 3, 120, 40, 200 / DeviceConfig.wideCharWidth);
         ++this.phaseTimer;
         if (this.phaseTimer > this.messageLength * 3 + 10) {
            this.messageActive = false;
         }
      }

      // Menu 93 shows one image and an effect frame; other menus show the battle icon and the
      // hero. In the latter case the drawBattleIcon call also increments fadeTimer, so each fade
      // there takes 3 frames instead of 6.
      if (this.endingActive) {
         if (this.game.app.currentMenu == 93) {
            Screen.graphics.drawImage(GameMain.getMiscSprites().getImageAt(34, (byte)-1, 70), 120, 160, 3);
            GameMain.getEffectSprites().getFrameImage(0);
            GameMain.getEffectSprites().drawFrameAt(120, 160, 33);
         } else {
            GameMain.drawBattleIcon(GameMain.getMiscSprites().getFrameImage(27), 120, 130, 1, this.fadeTimer++, true);
            GameMain.hero.draw(120, 190);
         }

         switch(this.endingPhase) {
         case 0:
            ImageDraw.fillAlpha(0, 0, 240, 320, 0, 100 - this.fadeTimer * 20);
            if (this.fadeTimer * 20 >= 100) {
               this.fadeTimer = 0;
               ++this.endingPhase;
               if (this.game.app.currentMenu == 93) {
                  startDialog(47, 4, 1);
               } else {
                  startDialog(45, 9, 1);
               }
            }

            ++this.fadeTimer;
            break;
         case 2:
            ImageDraw.fillAlpha(0, 0, 240, 320, 0, this.fadeTimer * 20);
            if (this.fadeTimer * 20 >= 100) {
               this.fadeTimer = 0;
               ++this.endingPhase;
               // On menu 93 the game moves to scene 7 with a completion notice; both paths then
               // close the step.
               if (this.game.app.currentMenu == 93) {
                  this.game.queueScene(7);
                  showMessage("恭喜您，游戏已通关！", -1);
               }

               this.game.app.finishStep();
               state = -1;
               this.endingActive = false;
            }

            ++this.fadeTimer;
            break;
         default:
            break;
         }
      }

      // Same paging as the normal dialog, but the last line moves the ending to phase 2 instead of
      // ending the step; fadeTimer is reset there because the icon draw kept counting it.
      if (this.endingActive && typing && textReader != null) {
         this.drawDialog(textReader.getLine(lineIndex), typeTick);
         if (!typing) {
            if (lineIndex < lineEnd) {
               advanceLine();
            } else {
               this.fadeTimer = 0;
               ++this.endingPhase;
               ++typeTick;
            }
         } else {
            ++typeTick;
         }
      }

      if (this.scrollingText) {
         // Text is centred vertically in rows of 18 pixels; a held key 53 or -5 adds 3 ticks per
         // frame, one character per frame.
         int lines = this.messageText.length() / (190 / DeviceConfig.wideCharWidth) + 1;
         Screen.setColor(0);
         // Example: 20 characters at 10 per row give 3 in this count and a start y of 160 - (1 +
         // 1) * 18 = 124.
         drawPartialText(Screen.graphics, this.messageText, this.phaseTimer / 3, 120, 160 - (lines / 2 + 1) * 18, 190 / DeviceConfig.wideCharWidth);
         if (53 != Screen.heldKey && -5 != Screen.heldKey) {
            ++this.phaseTimer;
         } else {
            this.phaseTimer += 3;
         }

         if (this.phaseTimer > this.messageLength * 3 + 10) {
            // Fades to black over the next 10 ticks of phaseTimer, rising 20 every 2 ticks, then
            // holds black and clears scrollingText, which lets state 17 finish.
            ImageDraw.fillAlpha(0, 0, 240, 320, 0, (this.phaseTimer - this.messageLength * 3 - 10) / 2 * 20);
            if (this.phaseTimer > this.messageLength * 3 + 10 + 10) {
               ImageDraw.fillAlpha(0, 0, 240, 320, 0, 100);
               this.scrollingText = false;
            }
         }
      }

      // A timed flash over panel frame 105: black for 10 frames, fading from 100 to 10 by frame
      // 19, white on every other pair of frames in the 20 to 27 window, darkening again from 55,
      // and black after 65, when the step ends. Sound 13 starts on the first frame only.
      if (this.flashing) {
         if (!this.flashBegun) {
            SoundManager.playLoop(13);
            this.flashBegun = true;
         }

         PanelSet.dialogPanel.getFrameImage(105);
         PanelSet.dialogPanel.drawFrameAt(0, 0, 20);
         if (this.flashTimer < 10) {
            ImageDraw.fillAlpha(0, 0, 240, 320, 0, 100);
         } else if (this.flashTimer < 20) {
            ImageDraw.fillAlpha(0, 0, 240, 320, 0, 100 - 10 * (this.flashTimer - 10));
         } else if (Screen.inRange(this.flashTimer, 20, 27)) {
            if (this.flashTimer / 2 % 2 == 0) {
               ImageDraw.fillAlpha(0, 0, 240, 320, 16777215, 100);
            }
         } else if (Screen.inRange(this.flashTimer, 55, 65)) {
            // 10 * (flashTimer - 55): 0 at 55 and 100 at 65.
            ImageDraw.fillAlpha(0, 0, 240, 320, 0, 10 * (this.flashTimer - 45 - 10));
         } else if (this.flashTimer > 65) {
            ImageDraw.fillAlpha(0, 0, 240, 320, 0, 100);
         }

         if (this.flashTimer > 65) {
            this.game.app.finishStep();
            state = -1;
            this.flashing = false;
         }

         ++this.flashTimer;
      }

      if (this.flashActive) {
         // Mode 0 flickers for 6 frames, black on even frames, then shows the effect scene until
         // frame 20 has passed; other modes darken by 10 per frame and end at frame 10.
         if (this.flashMode == 0) {
            if (this.flashTimer < 6) {
               Screen.graphics.setColor(this.flashTimer % 2 == 0 ? 0 : 16777215);
               Screen.graphics.fillRect(0, 0, 240, 320);
            } else {
               Screen.graphics.setColor(0);
               Screen.graphics.fillRect(0, 0, 240, 320);
               FrameSequence effect;
               (effect = (FrameSequence)BattleScene.spriteList.elementAt(35)).draw(100, 213, 20, 0, -1);
               effect.advanceFrame();
               GameMain.getEffectSprites().getFrameImage(4);
               GameMain.getEffectSprites().drawFrameAt(140, 213, 33);
            }

            if (this.flashTimer > 20) {
               this.game.app.finishStep();
               state = -1;
               this.flashActive = false;
            }
         } else {
            ImageDraw.fillAlpha(0, 0, 240, 320, 0, 10 * this.flashTimer);
            if (this.flashTimer >= 10) {
               this.game.app.finishStep();
               state = -1;
               this.flashActive = false;
            }
         }

         ++this.flashTimer;
      }

      if (this.blackoutActive) {
         // Mode 0 shows black with effect frame 4 and ends after frame 15; other modes flicker for
         // 4 frames, then show panel frame 124 centred, ending after frame 20.
         if (this.flashMode == 0) {
            Screen.graphics.setColor(0);
            Screen.graphics.fillRect(0, 0, 240, 320);
            GameMain.getEffectSprites().getFrameImage(4);
            GameMain.getEffectSprites().drawFrameAt(140, 213, 33);
            if (this.flashTimer > 15) {
               this.game.app.finishStep();
               state = -1;
               this.blackoutActive = false;
            }
         } else {
            if (this.flashTimer < 4) {
               Screen.graphics.setColor(this.flashTimer % 2 == 0 ? 0 : 16777215);
               Screen.graphics.fillRect(0, 0, 240, 320);
            } else {
               Screen.graphics.setColor(0);
               Screen.graphics.fillRect(0, 0, 240, 320);
               PanelSet.dialogPanel.getFrameImage(124);
               PanelSet.dialogPanel.drawFrameAt(120, 160, 33);
            }

            if (this.flashTimer > 20) {
               this.game.app.finishStep();
               state = -1;
               this.blackoutActive = false;
            }
         }

         ++this.flashTimer;
      }

      // Drives the menu screen until one of the listed keys is pressed, then ends the step.
      if (needsUpdate) {
         Game.menuScreen.update();
         if (Screen.keyCode == 53 || Screen.keyCode == -5 || Screen.keyCode == -6) {
            needsUpdate = false;
            this.game.app.finishStep();
         }
      }

   }

   /**
    * Draws the first shown characters of text in white, wrapped every perLine characters into rows
    * 18 pixels apart from y, centred on x 120 with anchor 20. The layout uses the full text
    * length, so the text does not shift as more is revealed.
    */
   private static void drawPartialText(Graphics g, String text, int shown, int centerX, int y, int perLine) {
      if (shown > text.length()) {
         shown = text.length();
      }

      g.setColor(16777215);
      if (text.length() <= perLine) {
         g.drawString(text.substring(0, shown), 120 - text.length() * DeviceConfig.wideCharWidth / 2, y, 20);
         return;
      }

      int left = 120 - perLine * DeviceConfig.wideCharWidth / 2;

      // Example: perLine 10, 25 characters, shown 14: row 0 draws characters 0 to 9, row 1 finds 4
      // revealed characters left, draws them and returns, so no row past the revealed part is
      // read.
      for(int row = 0; row < text.length() / perLine + (text.length() % perLine == 0 ? 0 : 1); ++row) {
         if (text.substring(0, shown).substring(row * perLine).length() <= perLine) {
            g.drawString(text.substring(0, shown).substring(row * perLine), left, y + row * 18, 20);
            return;
         }

         g.drawString(text.substring(0, shown).substring(row * perLine, (row + 1) * perLine), left, y + row * 18, 20);
      }

   }

   public final void startScrolling(int section, int line) {
      if (section == 2 && line == 0) {
         SoundManager.stopAll();
      }

      this.game.app.beginStep();
      this.game.queueScene(5);

      try {
         if (textReader == null) {
            textReader = new TextPane();
         }

         textReader.setText(Game.gameText.getText(section + 11));
         lastIndex = -1;
      } catch (Exception e) {
         e.printStackTrace();
      }

      String text = textReader.getLine(line);
      this.scrollingText = true;
      this.messageText = text;
      this.messageLength = text.length();
      this.phaseTimer = 0;
      state = 17;
   }

   /**
    * Blocks in state 18 until waitCount reaches frames.
    */
   public final void startWait(int frames) {
      waitCount = 0;
      waitLimit = frames;
      this.game.app.beginStep();
      state = 18;
   }

   /**
    * Sets the step state directly, without opening a step.
    */
   public static void setState(int newState) {
      state = newState;
   }

   /**
    * Records the cell that state 10 later starts a battle on.
    */
   public final void setPendingMove(int col, int row) {
      this.pendingMove = true;
      this.moveCol = col;
      this.moveRow = row;
   }

   /**
    * Opens a step and plays a story sequence in scene 5: index 0 plays sequence 1, 7 plays the map
    * fade with the tile backdrop suppressed and sound 13, and others play the sequence of the same
    * number. State 0 ends the step when it finishes.
    */
   public final void playStory(int index) {
      this.game.app.beginStep();
      this.sceneActive = true;
      new StringBuffer().append(index).append("=剧情索引").toString();
      switch(index) {
      case 0:
         Game.main.queueScene(5);
         Game.storyScene.selectAnimation(1);
         state = 0;
         return;
      case 7:
         fading = false;
         TileMapLayer.skipBackdrop = true;
         Game.main.queueScene(5);
         Game.storyScene.selectAnimation(index);
         state = 0;
         SoundManager.playLoop(13);
         return;
      default:
         fading = false;
         Game.main.queueScene(5);
         Game.storyScene.selectAnimation(index);
         state = 0;
         return;
      }
   }

   /**
    * Menu 16 resets the game first and menu 5 starts loop 7; then the menu stack is cleared and
    * the menu opened as an event.
    */
   public final void showMenu(int menu) {
      if (menu == 16) {
         this.game.resetGame(false);
      } else if (menu == 5) {
         SoundManager.playLoop(7);
      }

      this.game.app.clearMenus();
      this.game.app.startEvent(menu, false);
   }

   public final void startEvent(int event) {
      this.game.app.beginStep();
      switch(event) {
      case 0:
         state = 1;
         Game.main.queueScene(5);
         return;
      case 1: {
         String text = "受伤的莱恩与卡莲被吸入魔塔之中。";
         this.messageActive = true;
         this.messageText = text;
         this.messageLength = text.length();
         this.phaseTimer = 0;
         GameMain.ascending = 0;
         GameMain.walkEnabled = false;
         state = 12;
         return;
      }
      case 3: {
         try {
            (textReader = new TextPane()).setText(Game.gameText.getText(58));
            lastIndex = -1;
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.phaseTimer = 0;
         this.scrollPhase = 0;
         Image image = PanelSet.dialogPanel.getFrameImage(105);
         String text = textReader.getLine(3);
         if (this.scrollText == null) {
            this.scrollText = new TextPane();
         }

         this.portrait = image;
         this.scrollText.setText(text);
         this.scrollTextY = 320;
         this.scrollPhase = 0;
         state = 1;
         Game.main.queueScene(5);
         break;
      }
      default:
         break;
      }
   }

   /**
    * Starts closing from fully open; the step ends when the bars meet, and the curtain stays
    * closed until openCurtain.
    */
   public final void closeCurtain() {
      this.game.app.beginStep();
      fading = true;
      fadeStep = 0;
      fadeValue = 0;
   }

   /**
    * Opens from the current fadeValue, normally 16 after closeCurtain, and ends the step when the
    * bars are gone.
    */
   public final void openCurtain() {
      this.game.app.beginStep();
      fading = true;
      fadeStep = 2;
   }

   /**
    * From menu 14 the level change waits behind the progress screen in state 20; otherwise it
    * switches to map scene 1 at once, without opening a step.
    */
   public final void gotoLevel(int level) {
      if (this.game.app.currentMenu == 14) {
         this.game.app.beginStep();
         state = 20;
         Game.menuScreen.begin();
         GameMain.nextLevel = level;
         return;
      }

      GameMain.nextLevel = level;
      this.game.skipNext(true);
      this.game.queueScene(1);
   }

   /**
    * Places the hero on the 1-based cell of the row-major tile index and centres the view on it;
    * example with 11 columns: tile 25 is cell 4, 3.
    */
   public final void moveHeroTo(int tile) {
      GameMain.hero.setPosition(tile % this.game.mapView.data.columns + 1, tile / this.game.mapView.data.columns + 1);
      this.game.mapView.centerOn(GameMain.hero.pixelX, GameMain.hero.pixelY);
   }

   /**
    * Writes item into the 1-based cell of the tile index, then rebuilds the map objects.
    */
   public final void placeUnit(int tile, int item) {
      for(int slot = 100; slot < 130 && this.game.simulateBattle(slot) != item; ++slot) {
      }

      Hero.setTile(tile % this.game.mapView.data.columns + 1, tile / this.game.mapView.data.columns + 1, item);
      this.game.initMapObjects();
   }

   /**
    * Copies the ids and restarts at the first. Each dialog line start then consumes one entry, so
    * setPlaybackDurations must supply at least as many values as lines shown.
    */
   public static void startPlayback(int[] ids) {
      playbackActive = true;
      playbackIds = new int[ids.length];
      System.arraycopy(ids, 0, playbackIds, 0, playbackIds.length);
      playbackIndex = 0;
   }

   private static void advancePlayback() {
      if (!playbackActive) {
         return;
      }

      currentId = playbackIds[playbackIndex];
      currentOffset = playbackDurations[playbackIndex];
      ++playbackIndex;
   }

   public static void setPlaybackDurations(int[] values) {
      playbackDurations = new int[values.length];
      System.arraycopy(values, 0, playbackDurations, 0, playbackDurations.length);
   }

   /**
    * Adds a marker for a tile, lifted by offset pixels; the arrays hold ten markers.
    */
   public final void addTouch(int tile, int offset) {
      if (this.touchX == null) {
         this.touchX = new int[10];
         this.touchY = new int[10];
      }

      this.touchX[this.touchCount] = tile;
      this.touchY[this.touchCount] = offset;
      ++this.touchCount;
      this.touchEnded = false;
   }

   /**
    * Opens a step that updateTouch ends once frames more frames have passed, provided no marker is
    * added afterwards.
    */
   public final void startTouch(int frames) {
      this.game.app.beginStep();
      this.touchTimer = 0;
      this.touchFrames = frames;
      this.touchEnded = true;
   }

   /**
    * Draws each marker at (col * 32 - 16, row * 32 - 16), the middle of its 32-pixel cell, bobbing
    * by three times the bounce offset. After touchFrames frames it drops the markers and ends the
    * step.
    */
   public final void updateTouch() {
      if (this.touchX == null) {
         return;
      }

      for(int i = 0; i < this.touchCount; ++i) {
         int col = this.touchX[i] % this.game.mapView.data.columns + 1;
         int row = this.touchX[i] / this.game.mapView.data.columns + 1;
         GameMain.getMiscSprites().getFrameImage(20);
         GameMain.getMiscSprites().drawFrame(MapView.toScreenX((col << 5) - 16), MapView.toScreenY((row << 5) - 16) - this.touchY[i] + GameMain.bounceOffsets[this.touchTimer % 4] * 3, 33, 5);
      }

      ++this.touchTimer;
      if (this.touchEnded && this.touchTimer > this.touchFrames) {
         this.touchX = null;
         this.touchCount = 0;
         this.game.app.finishStep();
      }

   }

   public final void setBackdrop(int section, int startLine, int count, int backdrop) {
      this.backdrop = backdrop;
      this.game.app.beginStep();
      startDialog(section, startLine, startLine + count - 1);
   }

   public final void requestExit() {
      this.game.app.beginStep();
      this.pendingExit = true;
   }

   /**
    * Records the hero's cell; state 3 then walks the hero in Hero.direction.
    */
   public final void startSelectTarget() {
      this.game.app.beginStep();
      state = 3;
      this.targetGridX = GameMain.hero.gridX;
      this.targetGridY = GameMain.hero.gridY;
   }

   /**
    * Opens a step; the tile index maps to a 1-based cell.
    */
   public final void selectTarget(int tile) {
      this.game.app.beginStep();
      // State 4 walks the hero to this cell.
      this.targetGridX = tile % this.game.mapView.data.columns + 1;
      this.targetGridY = tile / this.game.mapView.data.columns + 1;
      state = 4;
   }

   public final void onChoice(int section, int line) {
      if (section == 49 && line == 1) {
         GameMain.setAttack(GameMain.getAttack() + 85);
      } else if (section == 50 && line == 1) {
         GameMain.setDefense(GameMain.getDefense() + 85);
      }

      this.game.app.beginStep();
      state = 5;

      try {
         if (textReader == null) {
            textReader = new TextPane();
         }

         textReader.setText(Game.gameText.getText(section + 11));
         lastIndex = -1;
      } catch (Exception e) {
         e.printStackTrace();
      }

      if (tipImage == null) {
         try {
            tipImage = Image.createImage("/tip.png");
            tipImage2 = Image.createImage("/tip2.png");
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      showMessage(textReader.getLine(line), 20);
   }

   /**
    * Adds count to GameMain.artifacts and shows it in a notice, blocking in state 5.
    */
   public final void showMedal(int count) {
      this.game.app.beginStep();
      state = 5;
      String text = new StringBuffer().append("获得徽章").append(count).toString();
      if (tipImage == null) {
         try {
            tipImage = Image.createImage("/tip.png");
            tipImage2 = Image.createImage("/tip2.png");
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      showMessage(text, 20);
      GameMain.artifacts += count;
   }

   /**
    * Sets monsterA to kind 2; state 6 waits for its animation.
    */
   public final void startEquipMode() {
      this.game.app.beginStep();
      state = 6;
      this.game.monsterA.setKind(2);
   }

   /**
    * Plays monsterA's kind 1 animation; state 8 then slides it to the given pixel position and
    * removes it.
    */
   public final void startCutscene(int targetX, int targetY) {
      this.game.app.beginStep();
      state = 7;
      this.game.monsterA.setKind(1);
      this.moveTargetX = targetX;
      this.moveTargetY = targetY;
   }

   /**
    * Clears the cell attribute and creates monsterA at the centre of the tile's 0-based cell;
    * example with 11 columns and 32-pixel tiles: tile 25 gives 3 * 32 + 16 = 112 and 2 * 32 + 16 =
    * 80.
    */
   public final void placeItem(int tile, int kind) {
      this.game.app.beginStep();
      this.game.mapView.data.cellAttrA[tile] = 0;
      state = 6;
      this.game.monsterA = new Effect(kind);
      this.game.monsterA.setPosition(tile % this.game.mapView.data.columns * this.game.mapView.data.tileSize + 16, tile / this.game.mapView.data.columns * this.game.mapView.data.tileSize + 16);
      this.game.monsterA.setKind(kind);
   }

   public final void setItemType(int kind) {
      this.game.app.beginStep();
      this.game.monsterA.setKind(kind);
      state = 6;
      System.out.println("setType");
   }

   /**
    * Same as setItemType but for monsterB, waiting in state 15.
    */
   public final void setItemId(int kind) {
      this.game.app.beginStep();
      this.game.monsterB.setKind(kind);
      state = 15;
   }

   /**
    * monsterB counterpart of placeItem, waiting in state 15.
    */
   public final void placeAccessory(int tile, int kind) {
      this.game.app.beginStep();
      this.game.mapView.data.cellAttrA[tile] = 0;
      state = 15;
      this.game.monsterB = new Effect(kind);
      this.game.monsterB.setPosition(tile % this.game.mapView.data.columns * this.game.mapView.data.tileSize + 16, tile / this.game.mapView.data.columns * this.game.mapView.data.tileSize + 16);
      this.game.monsterB.setKind(kind);
   }

   public static void setHeroDirection(int direction) {
      Hero.direction = direction;
   }

   /**
    * Rewinds the action animation and waits in state 9 for it to end.
    */
   public final void playHeroAction() {
      this.game.app.beginStep();
      (Hero.currentAnim = BattleScene.actionAnim).frameIndex = 0;
      state = 9;
   }

   /**
    * State 10 starts the battle on the cell recorded by setPendingMove.
    */
   public final void startScreen() {
      this.game.app.beginStep();
      state = 10;
   }

   /**
    * State 19 has no case in updateAndDraw; the flash overlay ends the step and resets state.
    */
   public final void startFlash(int mode) {
      this.flashMode = mode;
      this.game.app.beginStep();
      state = 19;
      this.flashTimer = 0;
      this.flashActive = true;
   }

   /**
    * As with startFlash, the blackout overlay ends the step and resets state 19.
    */
   public final void startBlackout(int mode) {
      this.flashMode = mode;
      this.game.app.beginStep();
      state = 19;
      this.flashTimer = 0;
      this.blackoutActive = true;
   }

   public final void returnToMap() {
      this.game.queueScene(1);
   }

   /**
    * Shows a section line as a yes/no prompt; state 13 handles the answer.
    */
   public final void showDialogLine(int section, int line) {
      this.game.app.beginStep();

      try {
         if (textReader == null) {
            textReader = new TextPane();
         }

         textReader.setText(Game.gameText.getText(section + 11));
         lastIndex = -1;
      } catch (Exception e) {
         e.printStackTrace();
      }

      showPrompt(textReader.getLine(line));
      state = 13;
   }

   /**
    * Aims state 16 at the top-left pixel of the tile's cell, kept at least 32 pixels inside the
    * camera limits.
    */
   public final void setItemTypeTile(int tile) {
      this.game.app.beginStep();
      this.cursorPixelX = tile % this.game.mapView.data.columns * this.game.mapView.data.tileSize;
      this.cursorPixelY = tile / this.game.mapView.data.columns * this.game.mapView.data.tileSize;
      state = 16;
      cursorMoved = true;
      if (this.cursorPixelX < GameMain.minCameraX + 32) {
         this.cursorPixelX = GameMain.minCameraX + 32;
      }

      if (this.cursorPixelX > this.game.mapView.maxScroll - 32) {
         this.cursorPixelX = this.game.mapView.maxScroll - 32;
      }

      if (this.cursorPixelY < GameMain.minCameraY + 32) {
         this.cursorPixelY = GameMain.minCameraY + 32;
      }

      if (this.cursorPixelY > GameMain.maxCameraY - 32) {
         this.cursorPixelY = GameMain.maxCameraY - 32;
      }

   }

   /**
    * Starts the ending overlay in scene 5; it fades in, shows one dialog line, fades out and ends
    * the step.
    */
   public final void startEnding() {
      this.game.app.beginStep();
      this.fadeTimer = 0;
      this.endingPhase = 0;
      this.endingActive = true;
      this.game.queueScene(5);
   }

   /**
    * Writes an attribute value straight into the tile's cell, without opening a step.
    */
   public final void setTileValue(int tile, int value) {
      this.game.mapView.data.cellAttrA[tile] = value;
   }
}
