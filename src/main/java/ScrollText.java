/*
 * Lays out and draws a block of text with inline colour and style markup, and scrolls it in one of
 * three modes chosen at construction. Mode 0 is a box scrolled with the arrow keys, with a scroll
 * bar when the text overflows; mode 1 shows one page at a time with a typewriter reveal; mode 2
 * moves the text upward on every call. setText splits the string into wrapped lines plus style
 * tags tied to line and character positions, and sizes the box. paint draws the visible lines
 * while replaying those tags, and handleKeys moves scrollOffset and returns true once the text is
 * finished. startScrolling must be called after setText and before paint or a mode-1 handleKeys,
 * since both use the reveal state it creates, and a repeat setText discards that state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollText {
    /**
     * Set by setText when mode-0 text overflows; it adds the scroll bar and narrows lines by 5
     * pixels to make room for it.
     */
    private boolean scrollable;
    private int mode;
    private int width;
    private int height;
    /**
     * Width actually painted: the box width, or the longest line (plus the bar) when flag 1 is
     * set.
     */
    private int textWidth;
    /**
     * Background fill for the box, and in mode 1 the colour that hides text not yet revealed.
     */
    private int color;
    private int fgColor;
    /**
     * Wrap width in pixels, also used as the clip width when painting.
     */
    private int lineWidth;
    /**
     * Reveal state from startScrolling: [0] the row being revealed, [1] the pixels shown of that
     * row, [2] the arrow blink counter, [3] rows per page.
     */
    private int[] scrollState;
    private String[] lines;
    /**
     * Font height plus padding, the pixel step between lines.
     */
    private int lineHeight;
    public int visibleHeight;
    /**
     * Height of one full page, meaning the whole lines that fit in height, in pixels; it is the
     * page step for left, right and fire.
     */
    private int totalHeight;
    /**
     * Pixel height of all lines, without the padding after the last one.
     */
    private int contentHeight;
    /**
     * Pixel position of the top visible edge within the content; it is negative only in mode 2,
     * while the text enters from below.
     */
    private int scrollOffset;
    /**
     * One row per markup code: line index, character offset in that line, then the effect,
     * foreground, background and alignment in force after the code.
     */
    private int[][] lineTags;
    private int bgColor;
    private int unitWidth;
    /**
     * Set to 1 by startScrolling, which turns on the reveal in paint.
     */
    private int scrollActive;
    /**
     * Number of calls an arrow key has been held in mode 0; past 5, holding the key repeats the
     * move on each call.
     */
    private int spare;
    /**
     * Bit 1 fits the width to the longest line, bit 2 trims the visible height to whole lines, and
     * bit 4 sizes the box to the whole text and turns off scrolling.
     */
    private int flags;
    /**
     * Key masks in the order up, down, left, right, fire, matching the indices handleKeys uses.
     */
    private int[] keyMasks;
    private int padding;
    private int anchor;
    private int style;
    private int trackColor;
    private int thumbColor;
    private int fontSize;
    /**
     * Pixels revealed per paint in mode 1, read once when the class is initialised.
     */
    private static int scrollStep = Game.textSpeed;

    // The first and last arguments are ignored; this form always builds a static text box.
    public ScrollText(int mode, int width, int height, int fgColor, int bgColor, int color, int options) {
        // Passes flags 2 and padding 2, so the visible height is trimmed to whole lines.
        this(0, width, height, fgColor, bgColor, color, 0, 2, 2);
    }

    // Only height and the two colours are taken; the rest is fixed for a paged box.
    public ScrollText(int mode, int width, int height, int fgColor, int bgColor, int color, int flags, int padding) {
        this(1, 226, height, fgColor, bgColor, -95, 0, 2, 4);
    }

    private ScrollText(int mode, int width, int height, int fgColor, int bgColor, int color, int reserved, int flags, int padding) {
        this.keyMasks = new int[]{Game.KEY_UP, Game.KEY_DOWN, Game.KEY_LEFT, Game.KEY_RIGHT, Game.KEY_FIRE};
        this.padding = 2;
        this.anchor = 0;
        this.style = 6;
        this.unitWidth = 1;
        this.trackColor = -10066330;
        this.thumbColor = -5592406;
        this.spare = 0;
        this.fontSize = Font.SIZE_SMALL;
        this.mode = mode;
        this.width = width;
        this.height = height;
        this.fgColor = fgColor;
        this.bgColor = bgColor;
        this.color = color;
        this.flags = flags;
        this.padding = padding;
        // Starts with no tags so setText can grow the array one entry at a time.
        this.lineTags = new int[0][0];
    }

    public final void resetScrollable(boolean value) {
        // The argument is ignored and the flag is always cleared.
        this.scrollable = false;
    }

    public final void startScrolling(int value) {
        this.scrollActive = 1;
        this.scrollState = new int[4];
        // Rows per page, counting padding only between rows: height 60, padding 4 and a 12-pixel
        // font give 64 / 16 = 4.
        this.scrollState[3] = (this.height + this.padding) / (TextUtil.fontHeight + this.padding);
    }

    public final int getLineHeight() {
        return this.lineHeight;
    }

    public final int getMaxScroll() {
        // Largest scrollOffset that keeps the last line at the bottom; it is negative when the
        // text is shorter than the box.
        return this.contentHeight - this.visibleHeight;
    }

    public final int getScrollOffset() {
        return this.scrollOffset;
    }

    public final void setText(String text) {
        // The box's own font size is set for measuring and the caller's size is restored at the
        // end, so widths here match those in paint.
        int oldFontSize = TextUtil.font.getSize();
        TextUtil.setFontSize(this.fontSize);
        // On a repeat call the old lines, tags and reveal state are dropped, so startScrolling
        // must run again before the next paint while the reveal is active.
        if (this.lines != null) {
            this.lineTags = new int[0][0];
            this.lines = null;
            this.scrollState = null;
        }
        this.lineHeight = TextUtil.fontHeight + this.padding;
        Vector vector = new Vector();
        this.lineWidth = this.width;
        this.scrollable = false;
        char[] charArray = text.toCharArray();
        StringBuffer stringBuffer = new StringBuffer();
        int effect = 0;
        int fg = this.fgColor;
        int bg = this.bgColor;
        int align = this.style;
        for (int pos = 0; pos < charArray.length; pos++) {
            // A newline ends the line even when the line is empty, so two newlines in a row give a
            // blank line.
            if (charArray[pos] == '\n') {
                vector.addElement(stringBuffer.toString());
                stringBuffer.setLength(0);
            } else if (charArray[pos] == '`') {
                // markup: `n newline, `t tab, `b/`c background/foreground colour, `d defaults, `s style
                switch (charArray[pos + 1]) {
                    // `n and `t rewrite the code letter into the real character, drop the backtick
                    // by copying into an array one shorter, and step pos back so the new character
                    // is handled next. For "a`nb" the array becomes "a", newline, "b", and the
                    // newline is read at index 1.
                    case 'n':
                        int length = charArray.length;
                        charArray[pos + 1] = 10;
                        char[] oldChars = charArray;
                        char[] newChars = new char[length - 1];
                        charArray = newChars;
                        System.arraycopy(oldChars, 0, newChars, 0, pos);
                        System.arraycopy(oldChars, pos + 1, charArray, pos, charArray.length - pos);
                        pos--;
                        continue;
                    case 't':
                        int length2 = charArray.length;
                        charArray[pos + 1] = '\t';
                        char[] oldTabChars = charArray;
                        char[] newTabChars = new char[length2 - 1];
                        charArray = newTabChars;
                        System.arraycopy(oldTabChars, 0, newTabChars, 0, pos);
                        System.arraycopy(oldTabChars, pos + 1, charArray, pos, charArray.length - pos);
                        pos--;
                        continue;
                    default:
                        // Any other code appends a tag at the current line and buffer position, so
                        // the tag applies from the next character on.
                        int tagCount = this.lineTags.length;
                        int[][] oldTags = this.lineTags;
                        int[][] newTags = new int[tagCount + 1][0];
                        this.lineTags = newTags;
                        System.arraycopy(oldTags, 0, newTags, 0, tagCount);
                        this.lineTags[tagCount] = new int[6];
                        this.lineTags[tagCount][0] = vector.size();
                        this.lineTags[tagCount][1] = stringBuffer.length();
                        switch (charArray[pos + 1]) {
                            case 'b':
                                // Six hex digits follow the letter. The OR makes the colour fully
                                // opaque, and pos += 7 plus the loop step skip the backtick, the
                                // letter and the digits.
                                bg = Integer.valueOf(new String(charArray, pos + 2, 6), 16).intValue() | 0xff000000;
                                pos += 7;
                                break;
                            case 'c':
                                fg = Integer.valueOf(new String(charArray, pos + 2, 6), 16).intValue() | 0xff000000;
                                pos += 7;
                                break;
                            case 'd':
                                effect = 0;
                                fg = this.fgColor;
                                bg = this.bgColor;
                                align = this.style;
                                // `d has no argument, so only the letter is skipped.
                                pos++;
                                break;
                            case 's':
                                // `s takes one more letter: H, L and R set the alignment, and A,
                                // C, S and N set the effect; an unknown letter changes nothing but
                                // is still skipped.
                                switch (charArray[pos + 2]) {
                                    case 'A':
                                        effect = 495;
                                        break;
                                    case 'C':
                                        effect = 170;
                                        break;
                                    case 'H':
                                        align = 3;
                                        break;
                                    case 'L':
                                        align = 6;
                                        break;
                                    case 'N':
                                        effect = 0;
                                        break;
                                    case 'R':
                                        align = 10;
                                        break;
                                    case 'S':
                                        effect = 256;
                                        break;
                                }
                                pos += 2;
                                break;
                        }
                        // The tag stores the whole state after the change, so paint can restore it
                        // from any single tag without replaying earlier ones.
                        this.lineTags[tagCount][2] = effect;
                        this.lineTags[tagCount][3] = fg;
                        this.lineTags[tagCount][4] = bg;
                        this.lineTags[tagCount][5] = align;
                        break;
                }
            } else {
                if (charArray[pos] == '\t') {
                    // A tab counts as four spaces and is removed as a unit when it overflows.
                    stringBuffer.append("    ");
                } else {
                    stringBuffer.append(charArray[pos]);
                }
                // Wrapping works per character. The whole line is measured after each append; an
                // overflowing character is taken back, pos steps back so the character starts the
                // next line, and the full line is stored.
                int measured = TextUtil.stringWidth(stringBuffer.toString());
                if (measured > this.lineWidth) {
                    stringBuffer.setLength(stringBuffer.length() - (charArray[pos] == '\t' ? 4 : 1));
                    pos--;
                    vector.addElement(stringBuffer.toString());
                    stringBuffer.setLength(0);
                }
            }
            // usedHeight leaves out the padding below the last stored line. With lineHeight 14,
            // padding 2 and height 40, three lines use exactly 40 pixels, which counts as overflow
            // while more text remains.
            int rowsHeight = vector.size() * this.lineHeight;
            int usedHeight = rowsHeight - this.padding;
            // text does not fit: restart the layout with room for a scroll bar
            if (this.mode == 0 && !this.scrollable && (this.flags & 4) == 0 && (usedHeight > this.height || (usedHeight == this.height && pos < charArray.length))) {
                this.scrollable = true;
                // pos -1 becomes 0 after the loop step, so the whole text is laid out again at the
                // narrower width; scrollable stays true, so this happens only once.
                pos = -1;
                this.lineWidth = this.width - 5;
                vector.removeAllElements();
                // Tags are tied to line numbers, so they are rebuilt along with the lines, from the
                // default colour and style state.
                this.lineTags = new int[0][0];
                effect = 0;
                fg = this.fgColor;
                bg = this.bgColor;
                align = this.style;
            }
        }
        // The last line is always added, so empty text gives one empty line and a trailing newline
        // gives a blank final line.
        vector.addElement(stringBuffer.toString());
        this.lines = new String[vector.size()];
        vector.copyInto(this.lines);
        // For 5 lines with lineHeight 14 and padding 2 this is 68.
        this.contentHeight = (this.lines.length * this.lineHeight) - this.padding;
        if ((this.flags & 1) != 0) {
            // Flag 1 narrows the wrap and clip width to the longest line.
            this.lineWidth = 0;
            for (int i = 0; i < this.lines.length; i++) {
                int measured = TextUtil.stringWidth(this.lines[i]);
                if (measured > this.lineWidth) {
                    this.lineWidth = measured;
                }
            }
            this.textWidth = this.lineWidth;
            if (this.scrollable) {
                this.textWidth += 5;
            }
        } else {
            this.textWidth = this.width;
        }
        if ((this.flags & 4) != 0) {
            // With flag 4 the box grows to hold the whole text, so there is nothing to scroll.
            this.visibleHeight = this.contentHeight;
            this.totalHeight = this.contentHeight;
        } else {
            // Whole lines that fit: height 40, padding 2 and lineHeight 14 give 42 / 14 = 3 lines,
            // or 42 pixels.
            this.totalHeight = ((this.height + this.padding) / this.lineHeight) * this.lineHeight;
            if ((this.flags & 2) != 0) {
                // Flag 2 shrinks the box to the text when it fits, or else to the full lines minus
                // their trailing padding, which is 40 in the example above.
                this.visibleHeight = this.contentHeight <= this.height ? this.contentHeight : this.totalHeight - this.padding;
            } else {
                this.visibleHeight = this.height;
            }
        }
        // Mode 2 starts one box height below the top so the text rises into view.
        this.scrollOffset = this.mode == 2 ? -this.visibleHeight : 0;
        TextUtil.setFontSize(oldFontSize);
    }

    public final void paint(Graphics graphics, int x, int y) {
        // The background covers the painted width, including the bar, while text is clipped to
        // lineWidth; the caller's clip is saved here and restored at the end.
        TextUtil.fillRect(graphics, x, y, this.textWidth, this.visibleHeight, this.color);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, this.lineWidth, this.visibleHeight);
        int firstLine;
        int lineY;
        if (this.mode == 2 && this.scrollOffset < 0) {
            lineY = -this.scrollOffset;
            firstLine = 0;
        } else {
            firstLine = this.scrollOffset / this.lineHeight;
            lineY = (-this.scrollOffset) % this.lineHeight;
        }
        // A mode-1 page draws every row up to the page height rather than stopping at the visible
        // height.
        int maxY = this.mode == 1 ? this.totalHeight : this.visibleHeight;
        int oldFontSize = TextUtil.font.getSize();
        TextUtil.setFontSize(this.fontSize);
        int effect = 0;
        int fg = this.fgColor;
        int bg = this.bgColor;
        int align = this.style;
        // restore the markup state in effect before the first visible line
        int tag;
        // Colour, effect and alignment are restored from the last tag before firstLine.
        for (tag = this.lineTags.length - 1; tag >= 0; tag--) {
            if (this.lineTags[tag][0] < firstLine) {
                effect = this.lineTags[tag][2];
                fg = this.lineTags[tag][3];
                bg = this.lineTags[tag][4];
                align = this.lineTags[tag][5];
                break;
            }
        }
        // tag now points at the first tag that can fall on firstLine or later; when no earlier tag
        // exists, -1 becomes 0.
        tag++;
        for (int line = firstLine; line < this.lines.length && lineY < maxY; line++) {
            int start = 0;
            int drawX = x;
            // Each tag on the line ends the run drawn with the previous state at the tag's offset;
            // the text after the last tag is drawn with the state that tag set.
            for (int j = tag; j < this.lineTags.length; j++) {
                if (this.lineTags[j][0] == line) {
                    String substring = this.lines[line].substring(start, this.lineTags[j][1]);
                    start = this.lineTags[j][1];
                    // Moving tag forward lets later lines start their search at the last tag used.
                    tag = j;
                    TextUtil.drawText(graphics, substring, fg, bg, drawX, y + lineY, this.lineWidth, TextUtil.fontHeight, effect, align);
                    // Switching into alignment 10 from another alignment resets drawX to the left
                    // edge instead of moving it past the previous run.
                    if (align != this.lineTags[j][5] && this.lineTags[j][5] == 10) {
                        drawX = x;
                    } else {
                        drawX += TextUtil.stringWidth(substring);
                    }
                    effect = this.lineTags[j][2];
                    fg = this.lineTags[j][3];
                    bg = this.lineTags[j][4];
                    align = this.lineTags[j][5];
                }
            }
            TextUtil.drawText(graphics, this.lines[line].substring(start, this.lines[line].length()), fg, bg, drawX, y + lineY, this.lineWidth, TextUtil.fontHeight, effect, align);
            lineY += this.lineHeight;
        }
        if (this.scrollActive == 1) {
            // typewriter reveal: cover the rows that are not shown yet
            graphics.setColor(this.color);
            int pageStart = this.scrollState[3] * this.scrollOffset / this.totalHeight;
            // Rows after the one being revealed are covered completely. The current row is covered
            // from the revealed width onward, and each paint uncovers scrollStep more pixels until
            // the line's width is reached, then moves on to the next row. Painting therefore
            // drives the reveal.
            for (int row = 0; row < this.scrollState[3]; row++) {
                if (row > this.scrollState[0]) {
                    graphics.fillRect(x, y + (row * this.lineHeight), this.lineWidth, TextUtil.fontHeight + 1);
                } else if (row == this.scrollState[0]) {
                    graphics.fillRect(x + this.scrollState[1], y + (row * this.lineHeight), this.lineWidth - this.scrollState[1], TextUtil.fontHeight + 1);
                    if (row + pageStart > this.lines.length - 1 || this.scrollState[1] >= TextUtil.stringWidth(this.lines[row + pageStart])) {
                        this.scrollState[0]++;
                        this.scrollState[1] = 0;
                    } else {
                        this.scrollState[1] = this.scrollState[1] + scrollStep;
                    }
                }
            }
            // Once every row is shown, the counter cycles through 0 to 7 and the arrow appears on
            // four of every eight paints.
            if (this.scrollState[0] > this.scrollState[3] - 1) {
                // blinking arrow once the page is fully shown
                graphics.setColor(16711680);
                if (this.scrollState[2] < 4) {
                    int arrowX = (x + this.width) - 2;
                    int arrowY = (y + this.height) + 5;
                    // The arrow sits just below the bottom-right corner of the box and sets its
                    // own small clip, which the clip restore below undoes.
                    graphics.setClip(arrowX - 5, arrowY - 5, 10, 10);
                    graphics.setColor(0);
                    // A larger triangle in colour 0 is drawn first and a smaller one inside it,
                    // giving an outlined arrow.
                    graphics.fillTriangle(arrowX, arrowY, arrowX - 5, arrowY - 5, arrowX + 5, arrowY - 5);
                    graphics.setColor(16711680);
                    graphics.fillTriangle(arrowX, arrowY - 1, arrowX - 3, arrowY - 4, arrowX + 3, arrowY - 4);
                }
                if (this.scrollState[2] > 6) {
                    this.scrollState[2] = 0;
                } else {
                    this.scrollState[2]++;
                }
            }
        }
        TextUtil.setFontSize(oldFontSize);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if (this.scrollable) {
            // scroll bar with an arrow box at each end
            int barX = getBarX(x);
            int trackTop = y + 5 - 1;
            int trackHeight = this.visibleHeight - 8;
            TextUtil.drawFrame(graphics, barX, y, 5, 5, 1, this.trackColor);
            TextUtil.drawFrame(graphics, barX, y + this.visibleHeight - 5, 5, 5, 1, this.trackColor);
            TextUtil.drawFrame(graphics, barX, trackTop, 5, trackHeight, 1, this.trackColor);
            // The thumb length is the track interior scaled by the visible share, with a minimum
            // of 1; its position scales the offset over the maximum scroll, plus 1 for the frame.
            // With 40 of 80 pixels visible, trackHeight is 32 and the thumb is 30 * 40 / 80 = 15
            // pixels long; offset 20 places it at 15 * 20 / 40 + 1 = 8.
            int thumbHeight = ((trackHeight - 2) * this.visibleHeight) / this.contentHeight;
            if (thumbHeight < 1) {
                thumbHeight = 1;
            }
            int thumbPos = ((trackHeight - 2) - thumbHeight) * this.scrollOffset / (this.contentHeight - this.visibleHeight) + 1;
            // Three pixels in each end box form the up and down arrow marks.
            TextUtil.fillRect(graphics, barX + 2, y + 1, 1, 1, this.thumbColor);
            TextUtil.fillRect(graphics, barX + 1, y + 2, 1, 1, this.thumbColor);
            TextUtil.fillRect(graphics, barX + 3, y + 2, 1, 1, this.thumbColor);
            TextUtil.fillRect(graphics, barX + 2, y + this.visibleHeight - 2, 1, 1, this.thumbColor);
            TextUtil.fillRect(graphics, barX + 1, y + this.visibleHeight - 3, 1, 1, this.thumbColor);
            TextUtil.fillRect(graphics, barX + 3, y + this.visibleHeight - 3, 1, 1, this.thumbColor);
            TextUtil.fillRect(graphics, barX + 1, trackTop + thumbPos, 3, thumbHeight, this.thumbColor);
        }
    }

    private int getBarX(int x) {
        return x + this.textWidth - 5;
    }

    public final boolean handleKeys() {
        // With nothing to show, the text counts as finished.
        if (this.lines == null || this.lines.length == 0) {
            return true;
        }
        switch (this.mode) {
            case 0:
                // A key acts when pressed, or on every call once any arrow has been held for more
                // than 5 calls, which gives auto-repeat. Up and down move one line; left and right
                // move one page.
                if ((this.spare > 5 && Game.isKeyHeld(this.keyMasks[0])) || Game.isKeyPressed(this.keyMasks[0])) {
                    this.scrollOffset -= this.lineHeight;
                } else if ((this.spare > 5 && Game.isKeyHeld(this.keyMasks[1])) || Game.isKeyPressed(this.keyMasks[1])) {
                    this.scrollOffset += this.lineHeight;
                } else if ((this.spare > 5 && Game.isKeyHeld(this.keyMasks[2])) || Game.isKeyPressed(this.keyMasks[2])) {
                    this.scrollOffset -= this.totalHeight;
                } else if ((this.spare > 5 && Game.isKeyHeld(this.keyMasks[3])) || Game.isKeyPressed(this.keyMasks[3])) {
                    // At the very bottom, right reports the text as finished instead of scrolling.
                    if (this.scrollOffset == this.contentHeight - this.visibleHeight) {
                        return true;
                    }
                    this.scrollOffset += this.totalHeight;
                }
                if (Game.isKeyHeld(this.keyMasks[0] | this.keyMasks[1] | this.keyMasks[2] | this.keyMasks[3])) {
                    this.spare++;
                } else {
                    this.spare = 0;
                }
                // The bottom clamp runs first, so text shorter than the box still ends at offset
                // 0.
                if (this.scrollOffset + this.visibleHeight > this.contentHeight) {
                    this.scrollOffset = this.contentHeight - this.visibleHeight;
                }
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                    break;
                }
                break;
            case 1:
                if (Game.isKeyPressed(this.keyMasks[4])) {
                    // Fire first completes a partly revealed page at once. On a full page it
                    // restarts the reveal and turns the page; past the last page it steps back and
                    // returns true, so the last page stays in place.
                    if (this.scrollState[0] < this.scrollState[3]) {
                        this.scrollState[0] = this.scrollState[3];
                        this.scrollState[1] = 0;
                        break;
                    } else {
                        this.scrollState[0] = 0;
                        this.scrollState[1] = 0;
                        this.scrollOffset += this.totalHeight;
                        if (this.scrollOffset >= this.contentHeight) {
                            this.scrollOffset -= this.totalHeight;
                            return true;
                        }
                    }
                }
                break;
            case 2:
                // Up pauses the scroll, down moves four times as fast, and otherwise the text
                // moves one unit per call. Once the text has scrolled fully past, the offset
                // rewinds to below the box and true is returned.
                if (!Game.isKeyHeld(this.keyMasks[0])) {
                    if (Game.isKeyHeld(this.keyMasks[1])) {
                        this.scrollOffset += this.unitWidth << 2;
                    } else {
                        this.scrollOffset += this.unitWidth;
                    }
                }
                if (this.scrollOffset >= this.contentHeight) {
                    this.scrollOffset = -this.visibleHeight;
                    return true;
                }
                break;
        }
        return false;
    }
}
