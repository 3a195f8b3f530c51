/*
 * Paints a TextBlock's lines onto Screen.graphics, using a line mode to choose which lines show:
 * everything up to the end of the cursor's page, a pixel-scrolled window clipped to the box, a
 * window stepped one line at a time, or one stepped a page at a time. Lines containing the block's
 * separator are drawn segment by segment, and with colour codes on, each separator carries a
 * colour that changes text.color. Lines without a separator are drawn whole through
 * ImageDraw.drawText. When lines overflow the box, a scrollbar is drawn and the current Screen key
 * moves scrollOffset or cursor, which the next paint uses.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ListPainter {
   public final void paintItems(TextBlock text, int x, int y, int baseline) {
      // Layout settings live in locals: lineMode picks the visibility rule, scrollStyle 0 centres
      // the rows vertically, anchor uses Graphics anchor values (20 left-top, 17 centre-top, 24
      // right-top), and baseX is the x every line starts from.
      byte lineMode = 0, scrollStyle = 1;
      int padding = 5, anchor = 20, baseX = 5;
      boolean localFont = false, colorCodes = false;
      // Row pitch for every line; visibleLines counts the whole rows that fit, e.g. height 100
      // with pitch 12 gives 8.
      int effectiveLineHeight = TextUtil.lineHeight(localFont, padding);
      int visibleLines = text.height / effectiveLineHeight;
      int margin = 0;
      if(scrollStyle == 0) {
         // Splits the leftover pixels between top and bottom: 100 - 8*12 = 4, so margin is 2.
         margin = (text.height - visibleLines * effectiveLineHeight) >> 1;
      }

      // Mode 0 draws rows from y plus margin; the other modes overwrite this for each line they
      // draw.
      int vOffset = margin;
      if(lineMode == 1) {
         // Pixel-scrolled mode clips to the box so partly visible rows are cut at the top and
         // bottom margins; the clip saved here is restored after the loop.
         Graphics g = Screen.graphics;
         // remember the current clip so it can be restored after drawing
         if(TextUtil.savedClip == null) {
            TextUtil.savedClip = new int[4];
         }

         TextUtil.savedClip[0] = g.getClipX();
         TextUtil.savedClip[1] = g.getClipY();
         TextUtil.savedClip[2] = g.getClipWidth();
         TextUtil.savedClip[3] = g.getClipHeight();
         g.clipRect(0, y + margin, 240, text.height - margin * 2);
      }

      // text.color holds the current drawing colour and is reset to text.defaultColor on every paint.
      text.color = text.defaultColor;
      Screen.graphics.setColor(text.color);

      for(int lineNum = 0; lineNum < text.getLineCount(); ++lineNum) {
         int offsetX = 0;
         boolean drawLine = false;
         if(text.separator != null) {
            if(lineMode == 0) {
               // Mode 0 draws every line from the first one through the end of the cursor's page.
               drawLine = lineNum < text.cursor + visibleLines;
            } else if(lineMode == 1) {
               // Screen y of this row after scrolling; scrollOffset stays zero or negative under
               // the key handling below, moving rows up.
               int lineYPos = y + margin + text.scrollOffset + effectiveLineHeight * lineNum;
               // Draws only if the row starts above the bottom edge and its bottom, less padding,
               // is still below the top edge.
               if(lineYPos < y + text.height - margin && text.scrollOffset + effectiveLineHeight * lineNum + effectiveLineHeight - padding > 0) {
                  drawLine = true;
                  vOffset = margin + text.scrollOffset;
               }
            } else if(lineMode == 2) {
               if(lineNum >= text.cursor && lineNum < text.cursor + visibleLines) {
                  drawLine = true;
                  // Shifts rows up so the cursor line lands in the first row, e.g. cursor 3 with
                  // pitch 12 moves them 36 pixels up.
                  vOffset = margin - effectiveLineHeight * text.cursor;
               }
            } else if(lineMode == 3) {
               if(lineNum >= text.cursor && lineNum < text.cursor + visibleLines) {
                  drawLine = true;
                  vOffset = margin - effectiveLineHeight * text.cursor;
               }
            }

            if(drawLine) {
               String lineStr = text.getLine(lineNum);
               int lineWidth = TextUtil.textWidth(lineStr, text.separator, text.wrapping, localFont, colorCodes);
               // Horizontal shift for the anchor: centre-top starts half the line width left of
               // baseX, right-top a full width left.
               if(anchor == 17) {
                  offsetX = -(lineWidth >> 1);
               } else if(anchor == 24) {
                  offsetX = -lineWidth;
               } else {
                  offsetX = 0;
               }
            }

            // Walks the line segment by segment, each ending at the next separator or at the line
            // end; an empty line runs no segments.
            int lineLen = text.getLine(lineNum).length();
            // Number of characters skipped after each segment, covering the separator and any
            // colour value that follows it.
            int sepLen = TextUtil.separatorWidth(text.separator, text.wrapping);
            int startIdx = 0;

            int endIdx = 0;
            while(endIdx < lineLen) {
               String currentLine = text.getLine(lineNum);
               endIdx = currentLine.indexOf(text.separator, startIdx);
               if(endIdx == -1) {
                  endIdx = lineLen;
               }

               if(drawLine) {
                  String segment = text.getLine(lineNum).substring(startIdx, endIdx);
                  int drawY = y + vOffset + effectiveLineHeight * lineNum;
                  int drawX = baseX + offsetX;
                  if(localFont) {
                     Screen.graphics.drawString(segment, drawX, drawY, 20);
                  } else {
                     Screen.graphics.drawString(segment, drawX, drawY, 20);
                  }
               }

               // Only a segment that ends at a separator moves the pen and reads a colour; the
               // final segment ends the loop.
               if(endIdx < lineLen) {
                  if(drawLine) {
                     // The next segment starts right after this one's width on the same row.
                     offsetX += TextUtil.segmentWidth(text.getLine(lineNum).substring(startIdx, endIdx), localFont);
                  }

                  startIdx = endIdx + sepLen;
                  if(colorCodes) {
                     // The code is the skipped span; the part after the separator is read as
                     // hexadecimal RGB when wrapping is false, otherwise as an index into
                     // ColorTable.colors, giving -1 when out of range.
                     String colorCode = text.getLine(lineNum).substring(endIdx, startIdx);
                     String colorValue = colorCode.substring(text.separator.length());
                     int color;
                     if(!text.wrapping) {
                        color = Integer.parseInt(colorValue, 16);
                     } else {
                        int colorIndex = Integer.parseInt(colorValue);
                        color = colorIndex >= 0 && colorIndex < ColorTable.colors.length?ColorTable.colors[colorIndex]:-1;
                     }

                     // a repeated color code switches back to the previous color
                     if(text.color == color) {
                        text.color = text.previousColor;
                     } else {
                        // previousColor keeps the replaced colour so that a repeat of the same code
                        // can switch back to it.
                        text.previousColor = text.color;
                        text.color = color;
                     }

                     // The new colour applies to the remaining segments and carries into later
                     // lines of this paint.
                     Screen.graphics.setColor(text.color);
                  }
               }
            }
         } else {
            // Without a separator the same visibility rules apply, but a hidden line is skipped
            // with continue.
            if(lineMode == 0) {
               if(lineNum >= text.cursor + visibleLines) {
                  continue;
               }
            } else if(lineMode == 1) {
               int lineYPos = y + margin + text.scrollOffset + effectiveLineHeight * lineNum;
               if(lineYPos >= y + text.height - margin || text.scrollOffset + effectiveLineHeight * lineNum + effectiveLineHeight - padding <= 0) {
                  continue;
               }

               vOffset = margin + text.scrollOffset;
            } else if(lineMode == 2) {
               if(lineNum < text.cursor || lineNum >= text.cursor + visibleLines) {
                  continue;
               }

               vOffset = margin - effectiveLineHeight * text.cursor;
            } else if(lineMode == 3) {
               if(lineNum < text.cursor || lineNum >= text.cursor + visibleLines) {
                  continue;
               }

               vOffset = margin - effectiveLineHeight * text.cursor;
            }

            String lineStr = text.getLine(lineNum);
            int lineWidth = TextUtil.textWidth(lineStr, text.separator, text.wrapping, localFont, colorCodes);
            if(anchor == 17) {
               offsetX = -(lineWidth >> 1);
            } else if(anchor == 24) {
               offsetX = -lineWidth;
            } else {
               offsetX = 0;
            }

            // The whole line is drawn at once in the current graphics colour, with no colour-code
            // handling.
            ImageDraw.drawText(Screen.graphics, text.getLine(lineNum), baseX + offsetX, y + vOffset + effectiveLineHeight * lineNum, anchor, Screen.graphics.getColor(), 0);
         }
      }

      // Restores the clip saved before the loop so later drawing is not limited to the text box.
      if(lineMode == 1) {
         Screen.graphics.setClip(TextUtil.savedClip[0], TextUtil.savedClip[1], TextUtil.savedClip[2], TextUtil.savedClip[3]);
      }

      // The scrollbar and key handling run only when lines overflow the box, so below the line
      // count is always larger than visibleLines.
      if(text.getLineCount() > visibleLines && lineMode != 0) {
         int scrollBarX;
         int barWidth;
         int trackHeight;
         int scrollPos;
         if(lineMode == 1) {
            if(anchor == 17) {
               scrollBarX = -(text.width >> 1);
            } else if(anchor == 24) {
               scrollBarX = -text.width;
            } else {
               scrollBarX = 0;
            }

            // Places the bar at the box's right edge: anchor 17, width 200 and baseX 5 give -100 +
            // 5 + 200 = 105.
            scrollBarX += baseX + text.width;
            barWidth = text.scrollbarWidth;
            trackHeight = text.height - margin * 2;
            // Pixel mode sizes the thumb from scrolled pixels against the full text height; the
            // line modes use the cursor against line counts.
            scrollPos = Math.abs(text.scrollOffset);
            int viewH = text.height - margin * 2;
            int totalH = text.getLineCount() * effectiveLineHeight;
            TextUtil.drawScrollbar(scrollBarX, y + margin, barWidth, trackHeight, scrollPos, viewH, totalH, text.defaultColor);
         } else if(lineMode == 2) {
            if(anchor == 17) {
               scrollBarX = -(text.width >> 1);
            } else if(anchor == 24) {
               scrollBarX = -text.width;
            } else {
               scrollBarX = 0;
            }

            scrollBarX += baseX + text.width;
            barWidth = text.scrollbarWidth;
            trackHeight = text.height - margin * 2;
            scrollPos = text.cursor;
            int lineCount = text.getLineCount();
            TextUtil.drawScrollbar(scrollBarX, y + margin, barWidth, trackHeight, scrollPos, visibleLines, lineCount, text.defaultColor);
         } else if(lineMode == 3) {
            if(anchor == 17) {
               scrollBarX = -(text.width >> 1);
            } else if(anchor == 24) {
               scrollBarX = -text.width;
            } else {
               scrollBarX = 0;
            }

            scrollBarX += baseX + text.width;
            barWidth = text.scrollbarWidth;
            trackHeight = text.height - margin * 2;
            scrollPos = text.cursor;
            // line count rounded up to whole pages
            int pagedLines = (text.getLineCount() / visibleLines + (text.getLineCount() % visibleLines > 0?1:0)) * visibleLines;
            TextUtil.drawScrollbar(scrollBarX, y + margin, barWidth, trackHeight, scrollPos, visibleLines, pagedLines, text.defaultColor);
         }

         // Once a key has been held more than 5 ticks the repeat key is read instead, so holding
         // it keeps scrolling on each paint.
         switch(Screen.keyHoldTime > 5?Screen.repeatKey:Screen.keyCode) {
         // Codes -2 and 56 move toward the end of the text; -1 and 50 move back toward the start.
         case -2:
         case 56:
            if(lineMode == 1) {
               text.scrollBy(-5);
               // The lowest allowed offset puts the last row at the bottom edge: height 100,
               // margin 0 and 20 rows of 12 give 100 - 240 = -140.
               if(text.scrollOffset < text.height - margin * 2 - text.getLineCount() * effectiveLineHeight) {
                  text.scrollOffset = text.height - margin * 2 - text.getLineCount() * effectiveLineHeight;
               }
            } else if(lineMode == 2) {
               text.moveCursor(1);
               // Stops once the last line sits in the bottom row; the overflow check above keeps
               // this cursor positive.
               if(text.cursor + visibleLines >= text.getLineCount()) {
                  text.cursor = text.getLineCount() - visibleLines;
               }
            } else if(lineMode == 3) {
               // Moves a page at a time and undoes the step if the new page would start past the
               // last line.
               text.moveCursor(visibleLines);
               if(text.cursor >= text.getLineCount()) {
                  text.moveCursor(-visibleLines);
               }
            }
            break;
         case -1:
         case 50:
            if(lineMode == 1) {
               text.scrollBy(5);
               // Offset zero is the top limit, showing the first row at the top edge.
               if(text.scrollOffset > 0) {
                  text.scrollOffset = 0;
               }
            } else if(lineMode == 2) {
               text.moveCursor(-1);
               // The cursor cannot go above the first line.
               if(text.cursor < 0) {
                  text.cursor = 0;
               }
            } else if(lineMode == 3) {
               text.moveCursor(-visibleLines);
               if(text.cursor < 0) {
                  text.cursor = 0;
               }
            }
         }

      }
   }
}
