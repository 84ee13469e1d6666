/*
 * Implements one configurable form widget whose kind field selects what it is: a title bar,
 * single-line text fields, a choice list, an image or animation, a gauge, an option row, a
 * multi-line text area, a tab bar, an on-screen key, a spacer or a filled block. Static factory
 * methods set the fields each kind needs and hand the item to its MenuScreen owner, which then
 * calls draw, the layout getters, onTick and the key and command handlers. Layout sizes are cached
 * in preferredWidth and preferredHeight, where -2 means not yet computed. Text entry is multi-tap:
 * lastKey, lastKeyTime and cycleIndex link successive presses of one key, and onTick commits the
 * pending character and blinks the caret. The static helpers at the end break text into
 * LinkTextItem chunks that fill lines of the owner's width.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Also serves as the CommandListener of the shared native TextBox, so text edited there comes back
 * through commandAction and the owner screen is shown again.
 */
public final class FormItem extends Widget implements CommandListener {
    /**
     * Per digit key, indexed by keyCode - 48, three index arrays into that key's characters from
     * getKeyChars. handleKey reads slot 0 in the normal modes and slot 2 in mode 3 or on a long
     * press, and onTick reads slot 2 when it commits a pending character. A null slot makes every
     * character of the key's set a choice, in stored order.
     */
    public static final int[][][] keyIndexTable;
    /**
     * Extra characters and their index tables, which mergeSymbols folds into the character set of
     * key 1.
     */
    public static final char[] extraChars;
    public static final int[][] extraIndexes;
    /**
     * Symbol characters and index tables that mergeSymbols first folds into sharedChars and
     * sharedIndexes.
     */
    public static final char[] symbolChars;
    public static final int[][] symbolIndexes;
    /**
     * Badge text for each input mode, indexed by inputMode and drawn at the top right of a focused
     * text field.
     */
    public static final char[][] modeLabels;
    /**
     * Number of input modes; nextInputMode wraps inputMode around when it reaches this count, and
     * the badge is only drawn when it is above 0.
     */
    public static final int modeCount;
    /**
     * Characters for each digit key, indexed by keyCode - 48; getKeyChars returns a key's array as
     * stored in mode 1 and an upper-cased copy in any other mode.
     */
    public static final char[][] keyCharSets = {};
    /**
     * Height of the gauge bar, 60 percent of the base font height: a 20 px font gives 60 * 20 /
     * 100 = 12 px.
     */
    public static final int barHeight;
    /**
     * Pixels taken off each tab's width for its label clip and for the width the label is fitted
     * to.
     */
    private static short textPadding;
    private static int waitCount;
    /**
     * Characters getKeyChars returns for the star key (code 42), so star types a space.
     */
    public static char[] spaceChars = {' '};
    /**
     * Symbol table grown by mergeSymbols, then merged as a whole into the characters of key 1.
     */
    public static char[] sharedChars;
    public static int[][] sharedIndexes;
    /**
     * Native editor shared by all items: handleKey creates it when a digit arrives in mode 4 or
     * without key sets, and commandAction reads its string back.
     */
    public static TextBox textBox;
    /**
     * Colour of the frame drawn around a focused image item, taken from the selection colour at
     * construction.
     */
    private int borderColor;
    /**
     * Enables marquee scrolling of the focused label for choice lists and option rows.
     */
    private boolean scrollActive;
    /**
     * Height of one option row, set by updateLayout and used by draw to centre the texts and icons
     * vertically.
     */
    private int rowHeight;
    /**
     * True once a marquee tick ran while focused; the option-row tick restarts from offset 0 when
     * it is false.
     */
    private boolean scrolling;
    /**
     * Marquee direction: +1 hides one more leading character per tick, -1 shows one back.
     */
    private int scrollStep;
    /**
     * Number of leading characters the marquee currently hides from the focused label.
     */
    private int scrollOffset;
    /**
     * Title style: 2 uses the header colours, a fixed 24 px height and vertical centring; other
     * values use the title bar colours.
     */
    private int layoutType;
    /**
     * Cached layout width; -2 makes getLayoutWidth run updateLayout first.
     */
    public int preferredWidth;
    /**
     * Text parts of an option row, in the order the text entries appear in partTypes.
     */
    public StringBuffer[] texts;
    /**
     * Option-row texts fitted to the row width; null makes draw fit them again, and setText sets
     * it back to null.
     */
    public StringBuffer[] fittedTexts;
    /**
     * Icon ids for the image parts of an option row, in order; -1 marks a part with no icon.
     */
    public int[] optionImages;
    /**
     * Part layout of an option row: 0 and 1 are text parts, 1 marking the main text that takes the
     * spare width, and 2 is an image part.
     */
    public int[] partTypes;
    public int iconGap;
    /**
     * True while a focused option row shows its sub-items below the main row.
     */
    public boolean forcedList;
    public int textColor;
    public int focusTextColor;
    /**
     * Any value other than 4 centres an option row that has a single text part.
     */
    public short alignMode;
    public Font optionFont;
    public Font listFont;
    /**
     * Rows a text area shows at once; also sets its height in updateLayout.
     */
    public int visibleRows;
    /**
     * Text-area line starts: one Integer offset into text per wrapped line, rebuilt by wrapLines
     * and indexed by cursorLine.
     */
    public Vector lineStarts;
    public int firstVisibleLine;
    /**
     * Caret position: in a text area cursorChar counts from the start of line cursorLine, in other
     * kinds it is a plain index into text.
     */
    public int cursorLine;
    public int cursorChar;
    /**
     * Caret x in pixels within the field, including the 3 px left inset.
     */
    public int cursorX;
    /**
     * Caret blink phase, flipped by onTick once no key was pressed within the timeout; set while
     * the caret moves.
     */
    public boolean cursorVisible;
    /**
     * Cleared by the delete key of a single-line field, so a masked kind-3 field does not reveal
     * its last character after a deletion.
     */
    public boolean keyFresh;
    /**
     * Set by left and right in a password field so its characters stay visible while typing is
     * still recent.
     */
    public boolean revealLast;
    /**
     * Focus state at the previous draw; kind 3 reveals a masked character only when it was focused
     * on two draws in a row.
     */
    public boolean lastFocused;
    /**
     * Position in the current key's character cycle, an index into the key's choice list.
     */
    public int cycleIndex;
    /**
     * Last key code handled; -9999 matches no key, so the first press never continues a cycle.
     */
    public int lastKey;
    /**
     * Time of the last key; -1 ends any cycle because isRecentlyTyped then sees an old time.
     */
    public long lastKeyTime;
    public String title;
    public StringBuffer text;
    public String fittedText;
    /**
     * Icon drawn next to the title; -2 means none.
     */
    public int iconId = -2;
    public Font titleFont = MenuScreen.baseFont;
    public Font textFont = MenuScreen.baseFont;
    /**
     * Cached layout height; -2 makes getLayoutHeight run updateLayout first.
     */
    public int preferredHeight = -2;
    /**
     * Choice list style: 2 gives independently toggled check boxes, any other value single
     * selection.
     */
    public int choiceType;
    public String[] listItems;
    public int[] iconIds;
    /**
     * One check state per list item, created with the same length as listItems.
     */
    public boolean[] checked;
    /**
     * Row of the choice list holding the cursor, which may differ from the checked row.
     */
    public int selectedIndex;
    public int imageAnchor;
    public int textAnchor;
    public boolean highlighted;
    public int frameCount;
    public int frameIndex;
    /**
     * Time of the last edit; a password field becomes fully masked 30 s after it.
     */
    public long lastEditTime;
    /**
     * When a mode-3 key was released; kind 3 keeps the last character visible for 3 s after it,
     * and -1 means unset.
     */
    public long modeSwitchTime;
    /**
     * Bitmask of field options; hasFlag needs every bit of its argument to be set.
     */
    public int flags;
    /**
     * Password behaviour, chosen at creation when the 524288 bit was given.
     */
    public boolean passwordMode;
    /**
     * Count of characters started by automatic upper case; non-zero means mode 0 was entered
     * automatically.
     */
    public int capsCount;
    /**
     * Current input mode and index into modeLabels: 1 gives the key characters as stored, other
     * modes upper-case them, 3 uses the slot-2 index tables, 4 opens the native editor and 5 the
     * character picker.
     */
    public int inputMode;
    /**
     * Mode to go back to, or -1: handleKey saves the mode here before a long press switches to
     * mode 3, and setUpperCase records 0 when it leaves upper case.
     */
    public int previousMode;
    /**
     * Maximum text length, kept in 1..999 by setMaxLength; a key is swallowed once the text
     * reaches it.
     */
    public int maxLength;
    /**
     * Keeps mode-5 digits from opening the character picker.
     */
    public boolean inlineOnly;
    /**
     * Text drawn right after the content of a kind-3 field.
     */
    public String suffix;
    /**
     * Pixels by which content and suffix are shifted left so the end of the suffix can be scrolled
     * into view.
     */
    public int suffixScroll;
    /**
     * Right end x of the suffix from the last draw, compared with inputWidth by the right key.
     */
    public int suffixEnd;
    /**
     * Inner width of a kind-3 field, recorded by the last draw and used by the right key and
     * deleteChar.
     */
    public int inputWidth;
    /**
     * A multi-tap character was typed and neither released nor committed by onTick yet.
     */
    public boolean pendingCommit;
    /**
     * Set by the '#' key; while set, an empty field or a caret at the start does not reset the
     * input mode.
     */
    public boolean modeLocked;
    /**
     * Index of the selected tab.
     */
    public short selectedItem;
    /**
     * Hides the tab arrows and makes left and right keys do nothing.
     */
    public boolean lockedNav;
    public String[] tabLabels;
    public int activeTabIcon;
    public int tabIcon;
    /**
     * Index of the first tab in the visible window.
     */
    public short scrollIndex;
    /**
     * Arrow to highlight after a tab change: -1 left, 1 right, 0 none; onTick clears it.
     */
    public short arrowDirection;
    /**
     * Extra margin beside each tab arrow, added to the fixed 4 px.
     */
    public short tabPadding;
    /**
     * Gauge fill in percent, 0 to 100.
     */
    public short progress;
    /**
     * When set, setProgress keeps the current value and only updates the caption.
     */
    public boolean progressLocked;
    /**
     * First and second caption lines of the gauge, taken from the first two chunks of the split
     * caption.
     */
    public String firstCaptionLine;
    public String secondCaptionLine;
    /**
     * The option row has sub-items that appear while it is focused.
     */
    public boolean hasItems;
    /**
     * Shows the sub-items whatever the focus; set by setExpanded.
     */
    public boolean highlightedList;
    public String[] subItems;

    static {
        int[][] emptyKeys = {};
        int[][] emptyCodes = {};
        // Ten entries, one per digit key 0 to 9, each holding the index arrays for slots 0, 1 and
        // 2; parseIntArray reads each list from an offset into its data string.
        keyIndexTable = new int[][][]{{{0}, {0}, {0}},
                {null, parseIntArray(23, ""), {16}},
                {parseIntArray(0, ""), parseIntArray(0, ""), {3}},
                {parseIntArray(0, ""), parseIntArray(0, ""), {3}},
                {parseIntArray(0, ""), parseIntArray(0, ""), {3}},
                {parseIntArray(0, ""), parseIntArray(0, ""), {3}},
                {parseIntArray(0, ""), parseIntArray(0, ""), {3}},
                {parseIntArray(17, ""), parseIntArray(17, ""), {4}},
                {parseIntArray(0, ""), parseIntArray(0, ""), {3}},
                {parseIntArray(17, ""), parseIntArray(17, ""), {4}}};
        sharedChars = new char[]{};
        sharedIndexes = new int[][]{};
        extraChars = new char[]{};
        extraIndexes = new int[][]{};
        symbolChars = new char[]{};
        symbolIndexes = new int[][]{};
        modeLabels = new char[][]{};
        int length;
        // modeCount is derived from modeLabels so the mode cycle and the badge table always have
        // the same size.
        if (modeLabels != null) {
            length = modeLabels.length;
        } else {
            length = 0;
        }
        modeCount = length;
        barHeight = 60 * MenuScreen.baseFont.getHeight() / 100;
        textPadding = 4;
    }

    /**
     * Items of this class supply no default command.
     */
    public final Command getDefaultCommand() {
        return null;
    }

    /**
     * Paints the item in its own coordinates according to its kind; focused selects the focus
     * styling, pressed the pressed look of an option row. The text cases narrow the clip while
     * drawing the field and restore it before returning.
     */
    public final void draw(Graphics graphics, boolean focused, boolean pressed) {
        switch (this.kind) {
            case 1:
                // An empty title draws nothing at all, not even the bar background.
                if (text.length() > 0) {
                    int textY = 2;
                    int clipWidth = graphics.getClipWidth();
                    int height = getLayoutHeight();
                    int background = MenuScreen.titleBarColor;
                    int foreground = MenuScreen.titleTextColor;
                    // Style 2 uses header colours and centres the text in its fixed 24 px height;
                    // other styles place the text 2 px from the top.
                    if (layoutType == 2) {
                        background = MenuScreen.headerColor;
                        foreground = MenuScreen.headerTextColor;
                        textY = (height - textFont.getHeight()) / 2;
                    }
                    graphics.setColor(background);
                    graphics.fillRect(0, 0, clipWidth, height);
                    graphics.setColor(foreground);
                    graphics.setFont(textFont);
                    // The fitted title is cached until setText clears it; anchor 17 is TOP |
                    // HCENTER, centring the text on the clip width.
                    if (fittedText == null) {
                        fittedText = MenuScreen.fitText(textFont, text.toString(), clipWidth);
                    }
                    graphics.drawString(fittedText, clipWidth / 2, textY, 17);
                    return;
                }
                break;
            case 2:
                {
                    int top = 2;
                    int left = 3;
                    // The 16777216 bit selects a compact layout with the badge beside the field;
                    // the 8388608 bit draws the title on the field's line, left of it.
                    boolean compact = hasFlag(16777216);
                    // Default layout: the title sits on its own line, and the field starts below
                    // it at x 2.
                    if (!compact && !hasFlag(8388608)) {
                        graphics.setColor(MenuScreen.backgroundColor);
                        graphics.setFont(titleFont);
                        graphics.drawString(title, 3, 2, 20);
                        left = 0 + 2;
                        top = 2 + (titleFont.getHeight() + 2);
                    } else if (hasFlag(8388608)) {
                        graphics.setColor(MenuScreen.backgroundColor);
                        graphics.setFont(titleFont);
                        top = 2 + 2;
                        left = 3 + (0 + titleFont.stringWidth(title));
                        graphics.drawString(title, 3, 5, 20);
                    }
                    int badgeWidth = 0;
                    graphics.setFont(textFont);
                    char[] modeLabel = null;
                    // The mode badge appears only on a focused, focusable field without the
                    // 33554432 bit, and only when mode labels exist.
                    if (this.focusable && focused && !hasFlag(33554432) && modeLabels != null && modeLabels.length > 0) {
                        modeLabel = modeLabels[inputMode];
                        if (!compact) {
                            badgeWidth = textFont.charsWidth(modeLabel, 0, modeLabel.length);
                        } else {
                            badgeWidth = textFont.stringWidth("");
                        }
                    }
                    if (this.focusable && focused && !hasFlag(33554432)) {
                        graphics.setFont(textFont);
                        if (modeLabel != null) {
                            graphics.setColor(MenuScreen.overlayColor);
                            if (!compact) {
                                // The badge sits just above the field; if that is above the clip
                                // top, the clip is extended upward for the badge and given back
                                // afterwards.
                                int badgeY = top - textFont.getHeight() - 1;
                                int clipY = graphics.getClipY();
                                if (badgeY < clipY) {
                                    graphics.setClip(graphics.getClipX(), badgeY, graphics.getClipWidth(),
                                            graphics.getClipHeight() - badgeY);
                                }
                                graphics.fillRoundRect(graphics.getClipWidth() - badgeWidth - 2 - 1, badgeY, badgeWidth + 1,
                                        textFont.getHeight() + 1, 2, 2);
                                graphics.setColor(MenuScreen.overlayTextColor);
                                graphics.drawChars(modeLabel, 0, modeLabel.length, graphics.getClipWidth() - badgeWidth - 2 + 0,
                                        top - textFont.getHeight(), 20);
                                if (badgeY < clipY) {
                                    graphics.setClip(graphics.getClipX(), clipY, graphics.getClipWidth(),
                                            graphics.getClipHeight() + badgeY);
                                }
                            } else {
                                // In compact layout the badge is a plain rectangle level with the
                                // field text, at the right edge.
                                int labelWidth = textFont.charsWidth(modeLabel, 0, modeLabel.length) + 1;
                                graphics.fillRect(graphics.getClipWidth() - labelWidth - 2, top + 2 - 1, labelWidth + 1,
                                        textFont.getHeight() + 1);
                                graphics.setColor(MenuScreen.overlayTextColor);
                                graphics.drawChars(modeLabel, 0, modeLabel.length, graphics.getClipWidth() - labelWidth - 2 + 1 + 0,
                                        top + 2, 20);
                            }
                        }
                    }
                    graphics.setFont(textFont);
                    int height = textFont.getHeight();
                    int fieldWidth;
                    // The field runs from left to the clip edge less 3 px; the compact field also
                    // leaves room for the badge, and the 67108864 bit shortens it by left once
                    // more.
                    if (!compact) {
                        fieldWidth = graphics.getClipWidth() - 1 - left - 2;
                    } else {
                        fieldWidth = graphics.getClipWidth() - 1 - 4 - (badgeWidth + 3) - 2;
                    }
                    if (hasFlag(67108864)) {
                        fieldWidth -= left;
                    }
                    // Focused fields get the focus fill and a double outline, unfocused ones the
                    // plain input colours.
                    if (this.focusable && focused) {
                        graphics.setColor(MenuScreen.focusColor);
                        graphics.fillRoundRect(left, top, fieldWidth, height + 4, 2, 2);
                        graphics.setColor(MenuScreen.focusTextColor);
                        graphics.drawRoundRect(left, top, fieldWidth, height + 4, 2, 2);
                        graphics.drawRoundRect(left - 1, top - 1, fieldWidth + 2, height + 4 + 2, 2, 2);
                    } else {
                        graphics.setColor(MenuScreen.inputColor);
                        graphics.fillRoundRect(left, top, fieldWidth, height + 4, 2, 2);
                        graphics.setColor(MenuScreen.inputBorderColor);
                        graphics.drawRoundRect(left, top, fieldWidth, height + 4, 2, 2);
                    }
                    // The clip is saved before it is narrowed to the field interior and the origin
                    // moved by left; both are undone at the end.
                    int clipX = graphics.getClipX();
                    int clipY = graphics.getClipY();
                    int clipWidth = graphics.getClipWidth();
                    int clipHeight = graphics.getClipHeight();
                    graphics.clipRect(left + 2, top + 2, fieldWidth - 2, height);
                    graphics.translate(left, 0);
                    int caretX = cursorX;
                    int visibleWidth = fieldWidth - 2;
                    int caret = cursorChar;
                    // The 33554432 bit draws the text in the disabled colour and hides the caret
                    // and badge.
                    if (hasFlag(33554432)) {
                        graphics.setColor(MenuScreen.disabledTextColor);
                    } else {
                        graphics.setColor(MenuScreen.inputTextColor);
                    }
                    if (text != null) {
                        String shown;
                        // Password field (65536 bit): the whole text is shown only while focused,
                        // a key was pressed within 1 s, and the caret is in its hidden blink phase
                        // or revealLast is set; otherwise every character becomes an asterisk.
                        if (hasFlag(65536) && text.length() > 0) {
                            StringBuffer buffer = new StringBuffer(text.length());
                            if (focused && (!cursorVisible || revealLast) && isRecentlyTyped(System.currentTimeMillis(), false)) {
                                for (int index = 0; index < text.length() - 1; index++) {
                                    buffer.append(text.charAt(index));
                                }
                            } else {
                                for (int index = 0; index < text.length() - 1; index++) {
                                    buffer.append('*');
                                }
                            }
                            if (focused && (!cursorVisible || revealLast) && isRecentlyTyped(System.currentTimeMillis(), false)) {
                                buffer.append(text.charAt(text.length() - 1));
                            } else {
                                buffer.append('*');
                            }
                            shown = buffer.toString();
                            // The caret moves to the end of the masked string, 3 px plus its
                            // width.
                            caretX = 3 + textFont.stringWidth(shown);
                        } else {
                            shown = text.toString();
                        }
                        // Only the line that holds the caret is shown
                        int lineEnd = shown.indexOf(10);
                        // Example: shown "ab\ncd" with caret 4 gives lineEnd 2; the loop subtracts
                        // 3 to make caret 1 and keeps "cd", so caretX is 3 plus the width of "c".
                        if (lineEnd > -1) {
                            if (caret >= lineEnd) {
                                while (caret > lineEnd) {
                                    caret -= lineEnd + 1;
                                    shown = shown.substring(lineEnd + 1);
                                    lineEnd = shown.indexOf(10);
                                    if (lineEnd == -1) {
                                        break;
                                    }
                                }
                                if (lineEnd > -1) {
                                    shown = shown.substring(0, lineEnd);
                                }
                                caretX = 3 + textFont.stringWidth(shown.substring(0, caret));
                            } else {
                                // A caret before the first newline keeps the first line: its x
                                // comes from the text before the caret and the string is cut at
                                // that newline.
                                caretX = 3 + textFont.stringWidth(shown.substring(0, caret));
                                shown = shown.substring(0, lineEnd);
                            }
                        }
                        // Horizontal scroll keeps the caret at the right edge: caretX 130 in a 100
                        // px field shifts the text 30 px to the left.
                        int scroll = 0;
                        if (caretX > visibleWidth) {
                            scroll = caretX - visibleWidth;
                        }
                        int start = 0;
                        if (caret - 1 >= 0 && shown.length() > 0) {
                            // When the caret lies beyond 255 characters, the left part is drawn
                            // from index 127 so the drawn string stays shorter, and scroll is
                            // recomputed from that start.
                            if (caret > 255) {
                                caretX = 3 + textFont.stringWidth(shown.substring(127, caret));
                                scroll = caretX - visibleWidth;
                                start = 127;
                            }
                            graphics.drawString(shown.substring(start, caret), 3 - scroll, top + 2, 20);
                        }
                        if (caret + 1 <= shown.length()) {
                            int end = shown.length();
                            // At most 127 characters after the caret are drawn, starting at
                            // caretX.
                            if (caret + 127 < end) {
                                end = caret + 127;
                            }
                            graphics.drawString(shown.substring(caret, end), caretX, top + 2, 20);
                        }
                        // A character typed within the last second is drawn again in the accent
                        // colour, unless the 524288 bit is set.
                        if (isRecentlyTyped(System.currentTimeMillis(), false) && focused && !hasFlag(524288)) {
                            graphics.setColor(MenuScreen.accentColor);
                        }
                        if (caret - 1 < shown.length() && caret - 1 >= 0) {
                            int charX = 3 + textFont.stringWidth(shown.substring(start, caret - 1)) - scroll;
                            graphics.drawChar(shown.charAt(caret - 1), charX, top + 2, 20);
                        }
                        graphics.setColor(MenuScreen.backgroundColor);
                    }
                    // The caret is a vertical line one font height tall, clamped to the right edge
                    // of the visible field.
                    if (this.focusable && focused && cursorVisible && !hasFlag(33554432)) {
                        int lineY = top + 2;
                        int lineX;
                        if (caretX <= visibleWidth) {
                            lineX = caretX;
                        } else {
                            lineX = visibleWidth;
                        }
                        graphics.drawLine(lineX, lineY, lineX, lineY + textFont.getHeight());
                    }
                    // Undo the translation and restore the saved clip so later items draw
                    // unaffected.
                    graphics.translate(-left, 0);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    return;
                }
            case 3:
                {
                    int focusedAgain;
                    // focusedAgain is 1 only when the item was also focused at the previous draw,
                    // so masked text stays hidden on the first focused frame.
                    if (lastFocused && focused) {
                        focusedAgain = 1;
                    } else {
                        focusedAgain = 0;
                    }
                    int iconX = 3;
                    int margin = 3;
                    lastFocused = focused;
                    int headerHeight;
                    // The header is as tall as the larger of the title font and the icon.
                    if (iconId != -2) {
                        headerHeight = Math.max(titleFont.getHeight(), ResourceUtil.getIcon(iconId).getHeight());
                    } else {
                        headerHeight = titleFont.getHeight();
                    }
                    if (title != null) {
                        graphics.setColor(MenuScreen.backgroundColor);
                        graphics.setFont(titleFont);
                        graphics.drawString(title, 3, 2, 20);
                        // With a title, the icon follows it after 5 px and the field margin
                        // narrows from 3 to 2 px.
                        iconX = 3 + (titleFont.stringWidth(title) + 5);
                        margin = 2;
                    }
                    if (iconId != -2) {
                        graphics.drawImage(ResourceUtil.getIcon(iconId), iconX, 2 + headerHeight / 2, 6);
                    }
                    int fieldY = 2 + (headerHeight + 2);
                    // Mode badge at the right edge just above the field, for a focusable, focused
                    // field without the 33554432 bit.
                    if (this.focusable && focused && !hasFlag(33554432) && modeCount > 0) {
                        graphics.setFont(textFont);
                        char[] modeLabel = modeLabels[inputMode];
                        int labelWidth = textFont.charsWidth(modeLabel, 0, modeLabel.length);
                        graphics.setColor(MenuScreen.overlayColor);
                        graphics.fillRoundRect(graphics.getClipWidth() - labelWidth - margin - 1, fieldY - textFont.getHeight() - 1,
                                labelWidth + 1, textFont.getHeight() + 1, 2, 2);
                        graphics.setColor(MenuScreen.overlayTextColor);
                        graphics.drawChars(modeLabel, 0, modeLabel.length, graphics.getClipWidth() - labelWidth - margin + 0,
                                fieldY - textFont.getHeight(), 20);
                    }
                    // inputWidth is recorded for the right-key suffix scrolling and for
                    // deleteChar.
                    inputWidth = getUsableWidth(graphics) - 2 * margin;
                    graphics.setFont(textFont);
                    int height = textFont.getHeight();
                    if (this.focusable && focused) {
                        graphics.setColor(MenuScreen.focusColor);
                        graphics.fillRoundRect(margin, fieldY, getUsableWidth(graphics) - 2 * margin, height + 4, 2, 2);
                        graphics.setColor(MenuScreen.focusTextColor);
                        graphics.drawRoundRect(margin, fieldY, getUsableWidth(graphics) - 2 * margin, height + 4, 2, 2);
                        graphics.drawRoundRect(margin - 1, fieldY - 1, getUsableWidth(graphics) + 2 - 2 * margin, height + 4 + 2, 2, 2);
                    } else if (this.focusable || hasFlag(33554432)) {
                        // A non-focusable field without the 33554432 bit gets no box, only its
                        // text.
                        graphics.setColor(MenuScreen.inputColor);
                        graphics.fillRoundRect(margin, fieldY, getUsableWidth(graphics) - 2 * margin, height + 4, 2, 2);
                        graphics.setColor(MenuScreen.inputBorderColor);
                        graphics.drawRoundRect(margin, fieldY, getUsableWidth(graphics) - 2 * margin, height + 4, 2, 2);
                    }
                    if (!hasFlag(33554432)) {
                        graphics.setColor(MenuScreen.inputTextColor);
                    } else {
                        graphics.setColor(MenuScreen.disabledTextColor);
                    }
                    int clipX = graphics.getClipX();
                    int clipY = graphics.getClipY();
                    int clipWidth = graphics.getClipWidth();
                    int clipHeight = graphics.getClipHeight();
                    // rightEdge is the field's inner right x, used both for scrolling and for
                    // clamping the caret.
                    int rightEdge = inputWidth + margin;
                    int caretX = cursorX + 3;
                    int scroll = 0;
                    if (text != null) {
                        String shown;
                        if (hasFlag(65536) && text.length() > 0) {
                            StringBuffer buffer = new StringBuffer(text.length());
                            // Masking for the 65536 bit. Without passwordMode all characters but
                            // the last are asterisks, and the last shows only after a key other
                            // than delete, while focused on consecutive draws with the caret
                            // hidden, within 3 s of a key or of a mode-3 release. With
                            // passwordMode the 524288 bit masks everything; otherwise the whole
                            // text shows on a consecutive focused draw within 3 s of a key.
                            masking: {
                                if (!passwordMode) {
                                    int index = 0;
                                    while (index < text.length() - 1) {
                                        index++;
                                        buffer.append('*');
                                    }
                                    if (!isRecentlyTyped(System.currentTimeMillis(), true)) {
                                        int modeRecent;
                                        if (System.currentTimeMillis() - modeSwitchTime >= 3000) {
                                            modeRecent = 0;
                                        } else {
                                            modeRecent = 1;
                                        }
                                        if (modeRecent == 0) {
                                            buffer.append('*');
                                            break masking;
                                        }
                                    }
                                    if (keyFresh) {
                                        if (focused && !cursorVisible && focusedAgain != 0) {
                                            buffer.append(text.charAt(text.length() - 1));
                                        } else {
                                            buffer.append('*');
                                        }
                                    } else {
                                        buffer.append('*');
                                    }
                                } else if (hasFlag(524288) && text.length() > 0) {
                                    int index = 0;
                                    while (index < text.length()) {
                                        index++;
                                        buffer.append('*');
                                    }
                                } else if (focused && focusedAgain != 0 && isRecentlyTyped(System.currentTimeMillis(), true)) {
                                    buffer.append((Object) text);
                                } else {
                                    int index = 0;
                                    while (index < text.length()) {
                                        index++;
                                        buffer.append('*');
                                    }
                                }
                            }
                            shown = buffer.toString();
                            // The caret x is 6 px inset plus the width of the masked text before
                            // the caret.
                            caretX = 6 + textFont.stringWidth(shown.substring(0, cursorChar));
                        } else {
                            shown = text.toString();
                        }
                        // For text containing newlines, only the text from the caret's line onward
                        // is kept and the caret x is measured from that line start; at caret 0
                        // lastIndexOf returns -1, so the line starts at 0.
                        if (shown.indexOf(10) > -1) {
                            int lineStart = shown.lastIndexOf(10, cursorChar - 1) + 1;
                            caretX = 6 + textFont.stringWidth(shown.substring(lineStart, cursorChar));
                            shown = shown.substring(lineStart);
                        }
                        // Scrolling keeps the caret 6 px inside the right edge: with rightEdge 100
                        // and caretX 110 the text moves 16 px to the left.
                        if (caretX > rightEdge - 6) {
                            scroll = caretX - rightEdge + 6;
                        }
                        // A fully masked value in a focused field is drawn over a
                        // background-coloured block, with the text in the footer colour.
                        if (hasFlag(524288) && this.focusable && focused) {
                            int fillWidth = Math.min(getUsableWidth(graphics) - 12, textFont.stringWidth(shown));
                            graphics.setColor(MenuScreen.backgroundColor);
                            graphics.fillRect(6, fieldY, fillWidth, height + 4);
                            graphics.setColor(MenuScreen.footerColor);
                        }
                        // Text is clipped to the field interior, 6 px in from each side.
                        graphics.clipRect(6, fieldY + 2, getUsableWidth(graphics) - 12, height);
                        if (cursorChar - 1 >= 0) {
                            graphics.drawString(shown.substring(0, cursorChar - 1), 6 - scroll - suffixScroll, fieldY + 2, 20);
                        }
                        if (cursorChar + 1 <= shown.length()) {
                            graphics.drawString(shown.substring(cursorChar, shown.length()),
                                    6 - scroll - suffixScroll + textFont.stringWidth(shown.substring(0, cursorChar)), fieldY + 2, 20);
                        }
                        if (isRecentlyTyped(System.currentTimeMillis(), false) && focused && !hasFlag(524288)) {
                            graphics.setColor(MenuScreen.accentColor);
                        }
                        if (cursorChar - 1 < shown.length() && cursorChar - 1 >= 0) {
                            int charX = 6 - scroll - suffixScroll + textFont.stringWidth(shown.substring(0, cursorChar - 1));
                            graphics.drawChar(shown.charAt(cursorChar - 1), charX, fieldY + 2, 20);
                        }
                        // The suffix follows the text, in the disabled colour while focused, and
                        // its right end is stored for the right-key handling.
                        if (!ResourceUtil.isEmpty(suffix)) {
                            if (!hasFlag(33554432)) {
                                if (!focused) {
                                    graphics.setColor(MenuScreen.inputTextColor);
                                } else {
                                    graphics.setColor(MenuScreen.disabledTextColor);
                                }
                            } else {
                                graphics.setColor(MenuScreen.disabledTextColor);
                            }
                            graphics.drawString(suffix, 6 - scroll - suffixScroll + textFont.stringWidth(shown), fieldY + 2, 20);
                            suffixEnd = 6 - scroll - suffixScroll
                                    + textFont.stringWidth(new StringBuffer().append(shown).append(suffix).toString());
                        }
                        graphics.setColor(MenuScreen.backgroundColor);
                    }
                    // The caret is hidden for a fully masked value and kept at or left of the
                    // field's right edge.
                    if (this.focusable && focused && cursorVisible && !hasFlag(524288)) {
                        int lineY = fieldY + 2;
                        int limit;
                        if (caretX - suffixScroll - scroll <= rightEdge) {
                            limit = caretX;
                        } else {
                            limit = rightEdge;
                        }
                        int lineX = limit - suffixScroll - scroll;
                        graphics.drawLine(lineX, lineY, lineX, lineY + textFont.getHeight());
                    }
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    return;
                }
            case 5:
                {
                    graphics.setColor(MenuScreen.backgroundColor);
                    Image checkedMulti = null;
                    Image checkedSingle = null;
                    Image boxSingle = null;
                    int iconWidth = 0;
                    int top = 2;
                    Image boxMulti = null;
                    int iconHeight = 0;
                    if (title != null) {
                        graphics.setFont(titleFont);
                        graphics.drawString(title, 3, 2, 20);
                        top = 2 + (titleFont.getHeight() + 2);
                        graphics.setFont(textFont);
                    } else {
                        graphics.setFont(textFont);
                    }
                    // iconIds[0] is the box drawn on every row and iconIds[1] the mark drawn over
                    // it for checked rows; choiceType 1 and 2 load them the same way.
                    if (this.choiceType == 1) {
                        boxSingle = ResourceUtil.getIcon(iconIds[0]);
                        checkedSingle = ResourceUtil.getIcon(iconIds[1]);
                        iconHeight = boxSingle.getHeight();
                        iconWidth = boxSingle.getWidth();
                    }
                    if (this.choiceType == 2) {
                        boxMulti = ResourceUtil.getIcon(iconIds[0]);
                        checkedMulti = ResourceUtil.getIcon(iconIds[1]);
                        iconHeight = boxMulti.getHeight();
                        iconWidth = boxMulti.getWidth();
                    }
                    int height = textFont.getHeight();
                    // Each row is as tall as the larger of icon and text, with 2 px between rows.
                    int lineHeight = Math.max(iconHeight, height);
                    int step = 2 + lineHeight;
                    // Text and icons are centred in the row with the odd pixel placed above:
                    // lineHeight 16 with 13 px text gives 1 + 1 = 2 px from the row top.
                    int textY = top + (lineHeight - height) / 2 + (lineHeight - height) % 2;
                    int boxHeight = step - 1;
                    int iconY = top + (lineHeight - iconHeight) / 2 + (lineHeight - iconHeight) % 2;
                    int labelWidth = getLabelWidth();
                    int rowY = top - 1;
                    int index = 0;
                    while (index < this.listItems.length) {
                        // Only the cursor row of a focused list gets the selection fill and
                        // outline; its label scrolls by scrollOffset characters while the marquee
                        // is active.
                        if (this.focusable && focused && selectedIndex == index) {
                            graphics.setColor(MenuScreen.selectedItemColor);
                            graphics.fillRect(2, rowY, graphics.getClipWidth() - 1 - 4, boxHeight);
                            graphics.setColor(MenuScreen.shadowColor);
                            graphics.drawRect(2, rowY, graphics.getClipWidth() - 1 - 4, boxHeight);
                            graphics.setColor(MenuScreen.itemColor);
                            if (this.choiceType == 2) {
                                graphics.setColor(MenuScreen.itemTextColor);
                                graphics.drawImage(boxMulti, 5, iconY, 20);
                            } else {
                                graphics.setColor(MenuScreen.itemTextColor);
                                graphics.drawImage(boxSingle, 5, iconY, 20);
                            }
                            graphics.setColor(MenuScreen.selectedItemTextColor);
                            if (focused && scrollActive) {
                                graphics.drawString(MenuScreen.fitTextWithSuffix(MenuScreen.baseFont, this.listItems[index].substring(scrollOffset),
                                        labelWidth, ""), 3 + iconWidth + 4, textY, 20);
                            } else {
                                graphics.drawString(MenuScreen.fitText(MenuScreen.baseFont, this.listItems[index], labelWidth),
                                        3 + iconWidth + 4, textY, 20);
                            }
                            graphics.setColor(MenuScreen.backgroundColor);
                        } else {
                            graphics.setColor(MenuScreen.itemColor);
                            if (this.choiceType != 2) {
                                graphics.setColor(MenuScreen.itemTextColor);
                                graphics.drawImage(boxSingle, 5, iconY, 20);
                            } else {
                                graphics.setColor(MenuScreen.itemTextColor);
                                graphics.drawImage(boxMulti, 5, iconY, 20);
                            }
                            graphics.drawString(MenuScreen.fitText(MenuScreen.baseFont, this.listItems[index], labelWidth),
                                    3 + iconWidth + 4, textY, 20);
                        }
                        // Checked rows get the mark drawn on top of their box.
                        if (checked[index]) {
                            if (this.choiceType != 2) {
                                graphics.drawImage(checkedSingle, 5, iconY, 20);
                            } else {
                                graphics.drawImage(checkedMulti, 5, iconY, 20);
                            }
                        }
                        // Row, icon and text positions all advance by one row step.
                        rowY += step;
                        iconY += step;
                        index++;
                        textY += step;
                    }
                    break;
                }
            case 6:
                drawImageItem(graphics, focused);
                break;
            case 8:
                {
                    // The bar is inset 20 px on each side; the fill is progress percent of its
                    // width, so 200 px at 35 gives 70 px.
                    int barWidth = graphics.getClipWidth() - 40;
                    graphics.setColor(MenuScreen.footerColor);
                    graphics.fillRect(20, 2, barWidth, barHeight);
                    graphics.setColor(MenuScreen.backgroundColor);
                    graphics.drawRect(20, 2, barWidth, barHeight);
                    graphics.fillRect(20, 2, progress * barWidth / 100, barHeight);
                    int captionY = 2 + barHeight + 2;
                    graphics.setFont(textFont);
                    // Each caption line is centred on the clip width, the second one line below
                    // the first.
                    if (firstCaptionLine != null) {
                        int captionX = (graphics.getClipWidth() - textFont.stringWidth(firstCaptionLine)) / 2;
                        graphics.drawString(firstCaptionLine, captionX, captionY, 20);
                    }
                    if (secondCaptionLine != null) {
                        int secondY = captionY + textFont.getHeight();
                        int captionX = (graphics.getClipWidth() - textFont.stringWidth(secondCaptionLine)) / 2;
                        graphics.drawString(secondCaptionLine, captionX, secondY, 20);
                        return;
                    }
                    break;
                }
            case 9:
                {
                    int height = getLayoutHeight();
                    // Height 5 is what updateLayout gives a non-focusable row, which draws as a
                    // separator line instead of its parts.
                    if (height != 5) {
                        graphics.setFont(optionFont);
                        int width = getLayoutWidth();
                        // The row is drawn no wider than the clip.
                        if (width > graphics.getClipWidth()) {
                            width = graphics.getClipWidth();
                        }
                        int shadowX = 0;
                        int shadowY = 0;
                        if (fittedTexts == null) {
                            // The main text part gets whatever width the other parts leave
                            int mainPart = 0;
                            // Choosing the main part: a type-1 part always takes the role, the
                            // last one winning; a type-0 part takes it only while mainPart is
                            // still 0, so parts {0, 0} make the second text the main one.
                            for (int index = 0; index < partTypes.length; index++) {
                                if (partTypes[index] == 1) {
                                    mainPart = index;
                                } else if (partTypes[index] == 0 && mainPart == 0) {
                                    mainPart = index;
                                }
                            }
                            int iconIndex = 0;
                            int mainText = 0;
                            int textIndex = 0;
                            int gap = 0;
                            int afterWidth = 0;
                            int beforeWidth = 0;
                            // Each icon counts its width + 2 plus iconGap after the first part,
                            // each text its width + 4; parts before the main part add to
                            // beforeWidth, parts after it to afterWidth, and the main text's own
                            // width is left out.
                            for (int index = 0; index < partTypes.length; index++) {
                                if (partTypes[index] != 0 && partTypes[index] != 1) {
                                    if (optionImages != null && optionImages[0] != -1) {
                                        if (index > 0) {
                                            gap = iconGap;
                                        }
                                        int partWidth = ResourceUtil.getIcon(optionImages[iconIndex]).getWidth() + 2 + gap;
                                        if (index > mainPart) {
                                            afterWidth += partWidth;
                                        } else {
                                            beforeWidth += partWidth;
                                        }
                                        iconIndex++;
                                    }
                                } else {
                                    int partWidth = optionFont.stringWidth(texts[textIndex].toString()) + 4;
                                    if (index >= mainPart) {
                                        if (index > mainPart) {
                                            afterWidth += partWidth;
                                        }
                                    } else {
                                        beforeWidth += partWidth;
                                    }
                                    if (index == mainPart) {
                                        mainText = textIndex;
                                    }
                                    textIndex++;
                                }
                            }
                            // Only the main text is fitted: width 240 with beforeWidth 20 and
                            // afterWidth 60 leaves it 160 px, and no room leaves it empty. Other
                            // entries refer to the same StringBuffer objects as texts.
                            fittedTexts = new StringBuffer[texts.length];
                            for (int index = 0; index < texts.length; index++) {
                                if (index == mainText) {
                                    int room = width - beforeWidth - afterWidth;
                                    if (room > 0) {
                                        fittedTexts[index] = new StringBuffer(MenuScreen.fitText(optionFont, texts[index].toString(), room));
                                    } else {
                                        fittedTexts[index] = new StringBuffer("");
                                    }
                                } else {
                                    fittedTexts[index] = texts[index];
                                }
                            }
                        }
                        graphics.getClipWidth();
                        int border = MenuScreen.shadowColor;
                        int fill = MenuScreen.selectedItemColor;
                        int pressedFill = MenuScreen.buttonColor;
                        int pressedBorder = MenuScreen.buttonTextColor;
                        // Pressed swaps in the button colours for the fill and the border.
                        if (pressed) {
                            border = pressedBorder;
                            fill = pressedFill;
                        }
                        if (focused) {
                            // Non-sticky focus draws a 1 px drop shadow; when pressed, the fill
                            // moves down-right by 1 px and shadowX and shadowY shift the content
                            // with it. Sticky focus draws a plain bordered box.
                            if (!MenuScreen.isSticky()) {
                                int bottom = height - 1;
                                int right = width - 1;
                                if (pressed) {
                                    graphics.setColor(border);
                                    shadowX = 0 + 1;
                                    graphics.fillRect(0, 0, right, bottom);
                                    graphics.setColor(fill);
                                    shadowY = 0 + 1;
                                    graphics.fillRect(1, 1, right, bottom);
                                } else {
                                    graphics.setColor(border);
                                    graphics.fillRect(1, 1, right, bottom);
                                    graphics.setColor(fill);
                                    graphics.fillRect(0, 0, right, bottom);
                                }
                            } else {
                                graphics.setColor(border);
                                graphics.fillRect(0, 0, width, height);
                                graphics.setColor(fill);
                                graphics.fillRect(1, 1, width - 1 - 1, height - 1 - 1);
                            }
                            // A negative item colour means the theme colour is used.
                            if (focusTextColor < 0) {
                                graphics.setColor(MenuScreen.selectedItemTextColor);
                            } else {
                                graphics.setColor(focusTextColor);
                            }
                        } else if (textColor < 0) {
                            graphics.setColor(MenuScreen.backgroundColor);
                        } else {
                            graphics.setColor(textColor);
                        }
                        int textIndex = 0;
                        int x = shadowX + 2;
                        int iconIndex = 0;
                        int textStart = -1;
                        optionFont.getHeight();
                        // Text is centred in rowHeight with the odd pixel above it, then shifted
                        // by the pressed offset.
                        int textY = (rowHeight - graphics.getFont().getHeight() >> 1) + (rowHeight - graphics.getFont().getHeight()) % 2
                                + shadowY;
                        for (int part = 0; part < partTypes.length; part++) {
                            if (partTypes[part] != 2) {
                                if (partTypes[part] == 0 || partTypes[part] == 1) {
                                    // A single text with alignMode other than 4 is centred on the
                                    // clip.
                                    if (alignMode != 4 && fittedTexts.length <= 1) {
                                        x = graphics.getClipWidth() / 2;
                                        graphics.drawString(fittedTexts[textIndex].toString(), x, textY, 17);
                                    } else if (focused && scrollActive) {
                                        // A focused marquee draws the full text from scrollOffset
                                        // on and lets the clip cut it.
                                        graphics.drawString(texts[textIndex].toString().substring(scrollOffset), x, textY, 20);
                                        // textStart remembers where the first text begins, so the
                                        // sub-items line up under it.
                                        if (textStart == -1) {
                                            textStart = x;
                                        }
                                    } else {
                                        graphics.drawString(fittedTexts[textIndex].toString(), x, textY, 20);
                                        if (textStart == -1) {
                                            textStart = x;
                                        }
                                    }
                                    // x advances by the fitted width even while the marquee draws
                                    // the full text.
                                    x += graphics.getFont().stringWidth(fittedTexts[textIndex].toString());
                                    textIndex++;
                                }
                            } else if (optionImages != null && optionImages[iconIndex] != -1) {
                                Image image = ResourceUtil.getIcon(optionImages[iconIndex]);
                                int iconY = (rowHeight - image.getHeight() >> 1) + (rowHeight - image.getHeight()) % 2 + shadowY;
                                // Icons after the first part are preceded by iconGap pixels.
                                if (part > 0) {
                                    x += iconGap;
                                }
                                graphics.drawImage(image, x, iconY, 20);
                                iconIndex++;
                                x += image.getWidth() + 2;
                            }
                        }
                        int lineHeight = listFont.getHeight();
                        int subY = textY + optionFont.getHeight() + 2;
                        // Sub-items appear below the row when an item with sub-items is forced
                        // open by focus, or when highlightedList is set; && binds tighter than ||.
                        if (forcedList && hasItems && subItems != null || highlightedList) {
                            graphics.setFont(listFont);
                            for (int index = 0; index < subItems.length; index++) {
                                String line = subItems[index];
                                graphics.drawString(MenuScreen.fitText(listFont, line, graphics.getClipWidth() - textStart), textStart, subY, 20);
                                subY += lineHeight + 2;
                            }
                        }
                        break;
                    }
                    // A separator row is a single line across the clip, 3 px from the top.
                    graphics.setColor(MenuScreen.separatorColor);
                    graphics.drawLine(3, 3, graphics.getClipWidth() - 6, 3);
                    return;
                }
            case 16:
                {
                    graphics.setColor(MenuScreen.backgroundColor);
                    graphics.setFont(titleFont);
                    graphics.drawString(title, 3, 2, 20);
                    int top = 2 + (titleFont.getHeight() + 2);
                    graphics.setFont(textFont);
                    if (this.focusable && focused && modeCount > 0) {
                        char[] modeLabel = modeLabels[inputMode];
                        int labelWidth = textFont.charsWidth(modeLabel, 0, modeLabel.length);
                        graphics.setColor(MenuScreen.overlayColor);
                        graphics.fillRoundRect(graphics.getClipWidth() - labelWidth - 3 - 1, top - textFont.getHeight() - 1,
                                labelWidth + 1, textFont.getHeight() + 1, 2, 2);
                        graphics.setColor(MenuScreen.overlayTextColor);
                        graphics.drawChars(modeLabel, 0, modeLabel.length, graphics.getClipWidth() - labelWidth - 3 + 0,
                                top - textFont.getHeight(), 20);
                    }
                    graphics.setFont(textFont);
                    int height = textFont.getHeight();
                    int boxWidth = graphics.getClipWidth() - 1 - 4;
                    // Box height fits visibleRows rows of font height + 2 plus 2 px: two rows of a
                    // 14 px font give 34.
                    int boxHeight = (height + 2) * visibleRows + 2;
                    if (this.focusable && focused) {
                        graphics.setColor(MenuScreen.focusColor);
                        graphics.fillRoundRect(2, top, boxWidth, boxHeight + 4, 2, 2);
                        graphics.setColor(MenuScreen.focusTextColor);
                        graphics.drawRoundRect(2, top, boxWidth, boxHeight + 4, 2, 2);
                        graphics.drawRoundRect(1, top - 1, boxWidth + 2, boxHeight + 4 + 2, 2, 2);
                    } else {
                        graphics.setColor(MenuScreen.inputColor);
                        graphics.fillRoundRect(2, top, boxWidth, boxHeight + 4, 2, 2);
                        graphics.setColor(MenuScreen.inputBorderColor);
                        graphics.drawRoundRect(2, top, boxWidth, boxHeight + 4, 2, 2);
                    }
                    int clipX = graphics.getClipX();
                    int clipY = graphics.getClipY();
                    int clipWidth = graphics.getClipWidth();
                    int clipHeight = graphics.getClipHeight();
                    graphics.clipRect(3, top + 2, boxWidth + 1, boxHeight);
                    int caretX = cursorX;
                    if (text != null) {
                        graphics.setColor(MenuScreen.inputTextColor);
                        String content = text.toString();
                        // At most visibleRows lines are drawn, starting at firstVisibleLine.
                        int rows = Math.min(lineStarts.size() - firstVisibleLine, visibleRows);
                        int line = firstVisibleLine;
                        int rowY = top;
                        while (true) {
                            int nextStart = -1;
                            if (line >= firstVisibleLine + rows) {
                                break;
                            }
                            int start = ((Integer) lineStarts.elementAt(line)).intValue();
                            if (line + 1 < lineStarts.size()) {
                                nextStart = ((Integer) lineStarts.elementAt(line + 1)).intValue();
                            }
                            String rowText;
                            // A line runs to the next line start, or to the end of the text for
                            // the last line; newlines are stripped before drawing.
                            if (nextStart > -1 && nextStart < content.length()) {
                                rowText = content.substring(start, nextStart);
                            } else {
                                rowText = content.substring(start);
                            }
                            String shown = ResourceUtil.removeChar('\n', rowText);
                            // The caret line is drawn in pieces around the character before the
                            // caret, which is then drawn alone, in the accent colour when typed
                            // within the last second.
                            if (line == cursorLine) {
                                if (cursorChar < shown.length()) {
                                    caretX = textFont.stringWidth(shown.substring(0, cursorChar)) + 3;
                                } else {
                                    caretX = textFont.stringWidth(shown) + 3;
                                }
                                if (cursorChar - 1 >= 0) {
                                    graphics.drawString(shown.substring(0, cursorChar - 1), 3, rowY + 2, 20);
                                }
                                if (cursorChar + 1 <= shown.length()) {
                                    graphics.drawString(shown.substring(cursorChar, shown.length()),
                                            3 + textFont.stringWidth(shown.substring(0, cursorChar)), rowY + 2, 20);
                                }
                                if (isRecentlyTyped(System.currentTimeMillis(), false) && focused && !hasFlag(524288)) {
                                    graphics.setColor(MenuScreen.accentColor);
                                }
                                if (cursorChar - 1 < shown.length() && cursorChar - 1 >= 0) {
                                    int charX = 3 + textFont.stringWidth(shown.substring(0, cursorChar - 1));
                                    graphics.drawChar(shown.charAt(cursorChar - 1), charX, rowY + 2, 20);
                                }
                                // At the start of an empty line, the last typed character sits on the line above
                                if (line > firstVisibleLine && isRecentlyTyped(System.currentTimeMillis(), false) && focused && !hasFlag(524288)
                                        && cursorChar == 0 && ResourceUtil.isEmpty(shown)) {
                                    // The line above ends where this line starts, so its text is
                                    // taken the same way as any row.
                                    int prevEnd = -1;
                                    int prevLine = line - 1;
                                    int prevStart = ((Integer) lineStarts.elementAt(prevLine)).intValue();
                                    if (prevLine + 1 < lineStarts.size()) {
                                        prevEnd = ((Integer) lineStarts.elementAt(prevLine + 1)).intValue();
                                    }
                                    String prevText;
                                    if (prevEnd > -1 && prevEnd < content.length()) {
                                        prevText = content.substring(prevStart, prevEnd);
                                    } else {
                                        prevText = content.substring(prevStart);
                                    }
                                    String prevShown = ResourceUtil.removeChar('\n', prevText);
                                    graphics.setColor(MenuScreen.accentColor);
                                    int lastIndex = prevShown.length() - 1;
                                    int charX = 3 + textFont.stringWidth(prevShown.substring(0, lastIndex));
                                    graphics.drawChar(prevShown.charAt(lastIndex), charX, rowY - (height + 2) + 2, 20);
                                }
                                graphics.setColor(MenuScreen.inputTextColor);
                            } else {
                                graphics.drawString(shown, 3, rowY + 2, 20);
                            }
                            line++;
                            rowY += height + 2;
                        }
                    }
                    graphics.setColor(MenuScreen.backgroundColor);
                    if (this.focusable && focused && cursorVisible) {
                        // Caret y follows the caret line's row within the visible window.
                        int lineY = top + 2 + (cursorLine - firstVisibleLine) * (height + 2);
                        graphics.drawLine(caretX, lineY, caretX, lineY + textFont.getHeight());
                    }
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    return;
                }
            case 17:
                {
                    // Every tab uses tabIcon except the selected one, which uses activeTabIcon;
                    // the active image's height places the arrows and the baseline.
                    Image tabImage = ResourceUtil.getIcon(tabIcon);
                    Image activeImage = ResourceUtil.getIcon(this.activeTabIcon);
                    int screenWidth = UiController.getCanvasWidth();
                    // Arrows are 8 px tall, centred on the active tab image, and drawn only when a
                    // neighbouring tab exists on that side.
                    int arrowY = (activeImage.getHeight() - 8) / 2;
                    if (!this.lockedNav && this.selectedItem > 0) {
                        drawArrow(graphics, (short) -1, 0, arrowY);
                    }
                    // Each side keeps 4 px plus tabPadding for an arrow; as many tabs as fit in
                    // between are shown, and when all fit the strip width is recomputed from them.
                    int side = 4 + tabPadding;
                    int sides = side * 2;
                    int tabWidth = tabImage.getWidth();
                    int available = screenWidth - sides;
                    int visibleTabs = available / tabWidth;
                    if (visibleTabs > this.tabLabels.length) {
                        visibleTabs = this.tabLabels.length;
                        available = visibleTabs * tabWidth + sides;
                    }
                    // The window scrolls so the selected tab is the last visible one: five tabs,
                    // three visible, selected 3 from scrollIndex 0 gives scrollIndex 1 and shows
                    // tabs 1 to 3.
                    if (this.selectedItem >= scrollIndex + visibleTabs - 1) {
                        scrollIndex = (short) (this.selectedItem - visibleTabs + 1);
                        if (scrollIndex + visibleTabs > this.tabLabels.length) {
                            scrollIndex--;
                        }
                        if (scrollIndex > this.tabLabels.length - 1) {
                            scrollIndex = (short) (this.tabLabels.length - 1);
                        }
                    }
                    // Moving left, the window keeps one tab before the selection where possible:
                    // selected 1 at scrollIndex 1 gives scrollIndex 0.
                    if (this.selectedItem <= scrollIndex) {
                        scrollIndex = (short) (this.selectedItem - 1);
                        if (scrollIndex < 0) {
                            scrollIndex = 0;
                        }
                    }
                    if (!this.lockedNav && this.selectedItem < this.tabLabels.length - 1) {
                        drawArrow(graphics, (short) 1, side + available, arrowY);
                    }
                    // The tabs are centred in the space between the arrows.
                    int tabX = side + (available - visibleTabs * tabWidth) / 2 + 1;
                    int halfWidth = tabWidth / 2 - 1;
                    int labelY = (this.preferredHeight - textFont.getHeight()) / 2 + 3 - 0;
                    int lineY = activeImage.getHeight() - 1;
                    graphics.setFont(textFont);
                    graphics.setColor(MenuScreen.separatorColor);
                    // A separator line runs along the bottom row of the active image, left of the
                    // tabs here and right of them after the loop.
                    graphics.drawLine(0, lineY, tabX, lineY);
                    int clipX = graphics.getClipX();
                    int clipY = graphics.getClipY();
                    int clipWidth = graphics.getClipWidth();
                    int index = 0;
                    while (index < visibleTabs) {
                        Image image;
                        if (this.selectedItem == scrollIndex + index) {
                            image = activeImage;
                        } else {
                            image = tabImage;
                        }
                        graphics.drawImage(image, tabX, 0, 20);
                        int innerX = tabX + 1;
                        // Each label is clipped and fitted to its tab width minus textPadding and
                        // centred on its tab.
                        graphics.setClip(innerX, 0, tabWidth - textPadding, graphics.getClipHeight());
                        graphics.drawString(MenuScreen.fitTextWithSuffix(textFont, this.tabLabels[scrollIndex + index], tabWidth - textPadding, ""),
                                innerX + halfWidth - 1, labelY, 17);
                        tabX = innerX - 1 + tabWidth;
                        index++;
                        graphics.setClip(clipX, clipY, clipWidth, graphics.getClipHeight());
                    }
                    graphics.drawLine(tabX - 1, lineY, graphics.getClipWidth(), lineY);
                    return;
                }
            case 19:
                {
                    // A key fills its box only when focused but always gets an outline.
                    if (focused) {
                        graphics.setColor(MenuScreen.selectedItemColor);
                        graphics.fillRect(0, 0, preferredWidth, this.preferredHeight);
                    }
                    graphics.setColor(MenuScreen.backgroundColor);
                    graphics.drawRect(0, 0, preferredWidth, this.preferredHeight);
                    if (focused) {
                        graphics.setColor(MenuScreen.selectedItemTextColor);
                    } else {
                        graphics.setColor(MenuScreen.backgroundColor);
                    }
                    graphics.setFont(textFont);
                    // The label is centred in the key box.
                    int textY = (this.preferredHeight - textFont.getHeight()) / 2 - 1;
                    int textX = (preferredWidth - textFont.stringWidth(text.toString())) / 2;
                    String label = text.toString();
                    if (label.equals(new Character('\n').toString())) {
                        // Enter key: draw a return arrow instead of the character
                        int charWidth = textFont.charWidth('W');
                        // Return arrow: a short vertical stroke at the right, a horizontal stroke
                        // to the left, then two diagonals forming the head, about one 'W' wide.
                        graphics.drawLine((preferredWidth + charWidth) / 2, this.preferredHeight / 2 - 2, (preferredWidth + charWidth) / 2, this.preferredHeight / 2);
                        graphics.drawLine((preferredWidth + charWidth) / 2, this.preferredHeight / 2, (preferredWidth - charWidth) / 2, this.preferredHeight / 2);
                        graphics.drawLine((preferredWidth - charWidth) / 2, this.preferredHeight / 2, (preferredWidth - charWidth) / 2 + 2, this.preferredHeight / 2 - 2);
                        graphics.drawLine((preferredWidth - charWidth) / 2, this.preferredHeight / 2, (preferredWidth - charWidth) / 2 + 2, this.preferredHeight / 2 + 2);
                        return;
                    }
                    graphics.drawString(label, textX, textY, 20);
                    return;
                }
            case 20:
                // A fill item paints its whole preferred box in the background colour.
                graphics.setColor(MenuScreen.backgroundColor);
                graphics.fillRect(0, 0, preferredWidth, this.preferredHeight);
                return;
            default:
                break;
        }
    }

    /**
     * Draws an image item: a frame when focused, the icon at frameIndex of a strip of frameCount
     * frames at imageAnchor, and then the optional text.
     */
    public final void drawImageItem(Graphics graphics, boolean focused) {
        int width = getLayoutWidth();
        int height = getLayoutHeight();
        if (focused) {
            graphics.setColor(borderColor);
            graphics.drawRect(0, 0, width, height);
        }
        if (!ResourceUtil.isEmpty(null)) {
            int frameWidth;
            if (0 == 0) {
                frameWidth = -1;
            } else {
                frameWidth = 30;
            }
            int frameHeight;
            if (0 == 0) {
                frameHeight = -1;
            } else {
                frameHeight = 30;
            }
            ResourceUtil.reloadIcon(null, graphics, frameCount, frameIndex, imageAnchor, frameWidth, frameHeight, false);
        } else {
            ResourceUtil.drawIcon(iconId, graphics, frameCount, frameIndex, imageAnchor, -1, -1);
        }
        if (text != null && text.length() > 0) {
            Font font = graphics.getFont();
            graphics.setFont(textFont);
            int anchor = this.textAnchor;
            int textX = 3;
            // textAnchor 1 centres the text on the clip, 8 aligns it 2 px from the right edge and
            // 4 puts it after the icon plus 2 px; other values leave x at 3.
            if (0 <= 0) {
                if (this.textAnchor != 1) {
                    if (this.textAnchor != 8) {
                        if (this.textAnchor == 4) {
                            textX = ResourceUtil.getIcon(iconId).getWidth() + 2;
                        }
                    } else {
                        textX = graphics.getClipWidth() - 2;
                    }
                } else {
                    textX = graphics.getClipWidth() / 2;
                }
            } else {
                anchor = 4;
                textX = 0;
            }
            int textY = (height - textFont.getHeight()) / 2;
            if (highlighted) {
                graphics.setColor(MenuScreen.headerTextColor);
            } else {
                graphics.setColor(MenuScreen.backgroundColor);
            }
            graphics.setFont(textFont);
            // 0x10 adds TOP to the anchor; the caller's font is restored afterwards.
            graphics.drawString(text.toString(), textX, textY, anchor | 0x10);
            graphics.setFont(font);
        }
    }

    /**
     * Picks the next input mode after '#', or with reset the mode a field falls back to, according
     * to the flags; every path clears previousMode.
     */
    public final void nextInputMode(boolean reset) {
        // The 4 and 131072 bits fix the mode at 3.
        if (!hasFlag(4) && !hasFlag(131072)) {
            // The 262144 bit toggles between modes 3 and 1; a reset always gives 3.
            if (!hasFlag(262144)) {
                // Without the 2 bit a normal advance steps forward and wraps to 0 at modeCount.
                if (!hasFlag(2)) {
                    if (!reset) {
                        if (++inputMode == modeCount) {
                            inputMode = 0;
                        }
                        // When the 1, 2 or 65536 bit is set, modes 0 and 4 are skipped and
                        // reaching 5 leaves the loop; with none of them set, the first mode
                        // reached is kept.
                        while (true) {
                            if (!hasFlag(1) && !hasFlag(2) && !hasFlag(65536) || inputMode != 0 && inputMode != 4 && inputMode != 5) {
                                previousMode = -1;
                                return;
                            }
                            if (inputMode == 5) {
                                break;
                            }
                            inputMode++;
                            if (inputMode == modeCount) {
                                inputMode = 0;
                            }
                        }
                        // Mode 5 is then skipped as well when no predictive engine is present.
                        if (MenuScreen.predictiveEngine == null) {
                            inputMode++;
                            if (inputMode == modeCount) {
                                inputMode = 0;
                            }
                        }
                    } else if (!hasFlag(4194304)) {
                        // A reset without the 4194304 bit goes to mode 1.
                        if (!hasFlag(1) && !hasFlag(65536) && !hasFlag(2)) {
                            inputMode = 1;
                        } else {
                            inputMode = 1;
                        }
                    } else {
                        // With the 4194304 bit a reset goes to upper case and unlocks the mode, so
                        // the next empty field resets again.
                        inputMode = 0;
                        modeLocked = false;
                    }
                } else {
                    // With the 2 bit the cycle skips 0 and 4 and wraps to 1, and a reset gives 1:
                    // modeCount 6 with mode 5 wraps to 1.
                    if (!reset) {
                        if (++inputMode == modeCount) {
                            inputMode = 1;
                        }
                        while (inputMode == 0 || inputMode == 4) {
                            inputMode++;
                            if (inputMode == modeCount) {
                                inputMode = 1;
                            }
                        }
                        previousMode = -1;
                        return;
                    }
                    inputMode = 1;
                }
            } else if (!reset && inputMode == 3) {
                inputMode = 1;
            } else {
                inputMode = 3;
            }
        } else {
            inputMode = 3;
        }
        previousMode = -1;
    }

    /**
     * Switches between upper case (mode 0) and lower case (mode 1); modes 3 and 4 are left as they
     * are.
     */
    public final void setUpperCase(boolean upper) {
        if (inputMode != 4 && inputMode != 3) {
            // Leaving upper case records previousMode 0 when coming from mode 0, so caps can be
            // restored later, and unlocks the mode.
            if (!upper) {
                if (inputMode == 0) {
                    previousMode = 0;
                } else {
                    previousMode = -1;
                }
                inputMode = 1;
                modeLocked = false;
            } else if (!hasFlag(2)) {
                // Upper case is refused when the 2 bit is set.
                inputMode = 0;
                previousMode = -1;
                return;
            }
        }
    }

    /**
     * Stores the flags and picks the starting mode: the 2097152 or 4194304 bit starts in upper
     * case, the 131072 bit alone in mode 3, otherwise the mode is kept.
     */
    public final void setFlags(int flags) {
        this.flags = flags;
        if (!hasFlag(2097152) && !hasFlag(4194304)) {
            if (hasFlag(131072)) {
                inputMode = 3;
            }
            return;
        }
        inputMode = 0;
    }

    /**
     * On focus, an option row with sub-items is forced open and relaid out; text fields are
     * refreshed by the owner. The item is then scrolled into view.
     */
    public final void onFocusGained(int keyCode) {
        if (hasItems && subItems != null) {
            switch (this.kind) {
                case 9:
                    forcedList = true;
                    updateLayout();
                    this.owner.refreshItem(this, false);
                    break;
                default:
                    break;
            }
        } else if (this.kind == 16 || this.kind == 3 || this.kind == 4 || this.kind == 2) {
            this.owner.refreshItem(this, true);
        }
        notifyLayoutChanged();
    }

    /**
     * Closes the sub-items an option row showed while focused, and lets the owner redraw it.
     */
    public final void onFocusLost(int keyCode) {
        if (hasItems && subItems != null) {
            switch (this.kind) {
                case 9:
                    forcedList = false;
                    updateLayout();
                    this.owner.refreshItem(this, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows or hides the sub-items whatever the focus; expanding without sub-items leaves them
     * hidden. The owner then redraws and scrolls to the item.
     */
    public final void setExpanded(boolean expanded) {
        if (expanded && subItems != null) {
            highlightedList = true;
        } else {
            highlightedList = false;
        }
        updateLayout();
        this.owner.markDirty(this);
        this.owner.refreshItem(this, true);
        this.owner.scrollToItem(this);
    }

    /**
     * The height is computed on first use, while it still holds -2.
     */
    public final int getLayoutHeight() {
        if (preferredHeight == -2) {
            updateLayout();
        }
        return preferredHeight;
    }

    /**
     * The width is computed on first use, while it still holds -2.
     */
    public final int getLayoutWidth() {
        if (preferredWidth == -2) {
            updateLayout();
        }
        return preferredWidth;
    }

    /**
     * Computes preferredWidth and preferredHeight for the kind; the width defaults to 250 and most
     * kinds only set the height.
     */
    public final void updateLayout() {
        preferredWidth = 250;
        switch (this.kind) {
            case 1:
                // Styles other than 2 take the font height plus 4 px.
                if (layoutType != 2) {
                    preferredHeight = textFont.getHeight() + 4;
                    return;
                }
                preferredHeight = 24;
                return;
            case 2:
            case 3:
                // A title on its own line adds the title height, or the taller of icon and title;
                // otherwise the field alone takes 4 + font + 8, so a 14 px font gives 26.
                if (!hasFlag(8388608) && !ResourceUtil.isEmpty(title)) {
                    preferredHeight = 4 + textFont.getHeight() + 6;
                    if (iconId != -2) {
                        preferredHeight += Math.max(ResourceUtil.getIcon(iconId).getHeight(), titleFont.getHeight());
                        break;
                    }
                    preferredHeight += titleFont.getHeight();
                    return;
                }
                preferredHeight = 4 + textFont.getHeight() + 8;
                return;
            case 5:
                {
                    // Choice list: 2 px, the title line if any, then one row plus 2 px per item;
                    // three 16 px rows without a title give 2 + 3 * 18 = 56.
                    int lineHeight = getRowHeight();
                    if (!ResourceUtil.isEmpty(title)) {
                        preferredHeight = 2 + titleFont.getHeight() + 2 + listItems.length * (lineHeight + 2);
                        return;
                    }
                    preferredHeight = 2 + listItems.length * (lineHeight + 2);
                    return;
                }
            case 6:
                if (0 == 0) {
                    Image image;
                    if (ResourceUtil.isEmpty(null)) {
                        image = ResourceUtil.getIcon(iconId);
                    } else {
                        image = ResourceUtil.findImage(null);
                    }
                    // The height is the image's; an item that is not enabled is one frame of the
                    // strip wide, so 120 px with frameCount 4 gives 30, else it keeps 250.
                    if (image != null) {
                        preferredHeight = image.getHeight();
                        if (!this.enabled) {
                            preferredWidth = image.getWidth() / frameCount;
                            return;
                        }
                    }
                    break;
                }
                preferredWidth = 30;
                preferredHeight = 30;
                return;
            case 8:
                {
                    // Gauge: the bar with 2 px above and below, then two caption lines.
                    int height = 2 + barHeight + 2 + 2 * textFont.getHeight() + 0;
                    preferredHeight = height;
                    return;
                }
            case 9:
                // Option rows fit the font plus 4 px, or the tallest icon: a 12 px font gives 16,
                // and an 18 px icon makes rowHeight 18 and the height 19.
                rowHeight = 2 + optionFont.getHeight() + 2;
                preferredHeight = rowHeight;
                if (optionImages != null) {
                    int maxHeight = 0;
                    for (int index = 0; index < optionImages.length; index++) {
                        if (optionImages[index] != -1) {
                            Image image = ResourceUtil.getIcon(optionImages[index]);
                            if (image != null && image.getHeight() > maxHeight) {
                                maxHeight = image.getHeight();
                            }
                        }
                    }
                    if (maxHeight + 1 >= rowHeight) {
                        rowHeight = maxHeight;
                        preferredHeight = maxHeight + 1;
                    }
                }
                // Shown sub-items add their lines below the main text, each font height + 2; the
                // larger of this and the row height wins.
                if (this.focusable && hasItems && subItems != null && forcedList || highlightedList) {
                    int extra = rowHeight - optionFont.getHeight();
                    int textTop = (extra >> 1) + extra % 2;
                    int listHeight = subItems.length * (listFont.getHeight() + 2) + (textTop + optionFont.getHeight()) + 2;
                    preferredHeight = Math.max(preferredHeight, listHeight);
                }
                // A non-focusable row becomes a 5 px separator, which draw recognises by that
                // height.
                if (!this.focusable) {
                    preferredWidth = 250;
                    preferredHeight = 5;
                    return;
                }
                break;
            case 16:
                // Text area: title, visibleRows rows of font height + 2, and 12 px of padding.
                preferredHeight = 4 + titleFont.getHeight() + (textFont.getHeight() + 2) * visibleRows + 4 + 4;
                return;
            case 17:
                {
                    Image image = ResourceUtil.getIcon(activeTabIcon);
                    if (image != null) {
                        preferredHeight = image.getHeight();
                    }
                    preferredWidth = 250;
                    return;
                }
            case 18:
                break;
            default:
                // Other kinds take the size of their text in the text font.
                preferredHeight = textFont.getHeight() + 2;
                preferredWidth = textFont.stringWidth(text.toString());
                preferredWidth += 0;
                return;
        }
    }

    /**
     * Called on each tick with the focus state: commits multi-tap characters and blinks the caret,
     * runs the marquees, advances animation frames and clears the tab arrow highlight.
     */
    public final void onTick(boolean focused) {
        switch (this.kind) {
            case 2:
            case 3:
            case 16:
                {
                    long now = System.currentTimeMillis();
                    // Commit the pending multi-tap character once the key timeout passed
                    if (focused && pendingCommit && now > this.deadline && !isRecentlyTyped(now, false) && lastKey >= 48 && lastKey <= 58) {
                        // The owner's deadline must have passed, no key within 1 s, and the last
                        // key a digit; the slot-2 choice at cycleIndex replaces the character
                        // before the caret, and a key without characters is left alone.
                        char[] chars = getKeyChars(lastKey - 48, false);
                        if (chars != null) {
                            int[] indexes = keyIndexTable[lastKey - 48][2];
                            deleteChar();
                            insertChar(chars[indexes[cycleIndex]]);
                            cursorVisible = true;
                            lastKeyTime = now;
                            lastEditTime = now;
                            pendingCommit = false;
                            this.owner.refreshItem(this, false);
                        }
                    } else if (focused && !isRecentlyTyped(System.currentTimeMillis(), hasFlag(65536))) {
                        // Otherwise the caret blinks once keys are idle for 1 s, or 3 s in a
                        // password field.
                        cursorVisible = !cursorVisible;
                        this.owner.refreshItem(this, false);
                    }
                    // A password field that is not yet fully masked, holds text and was not edited
                    // for 30 s gets the 524288 bit and is redrawn as asterisks only.
                    if (hasFlag(65536) && !hasFlag(524288) && text.length() > 0 && passwordMode && System.currentTimeMillis() - lastEditTime > 30000) {
                        setFlag(524288, true);
                        this.owner.refreshItem(this, false);
                        return;
                    }
                    break;
                }
            case 5:
                // Choice-list marquee, ticking every 250 ms while it scrolls the cursor row's
                // label.
                if (scrollActive && focused) {
                    if (this.delayMs == 250) {
                        // Back at offset 1 while moving backwards, it pauses 1000 ms before the
                        // next pass.
                        if (scrollOffset == 1 && scrollStep == -1) {
                            this.delayMs = 1000;
                            resetDeadline();
                        }
                        // Only a label at least as wide as the space scrolls; direction flips to
                        // -1 once the rest fits and back to +1 below offset 0.
                        if (MenuScreen.baseFont.stringWidth(listItems[selectedIndex]) >= getLabelWidth()) {
                            scrollOffset += scrollStep;
                            if (scrollOffset < 0) {
                                scrollStep = 1;
                                scrollOffset = 0;
                            }
                            if (MenuScreen.baseFont.stringWidth(listItems[selectedIndex].substring(scrollOffset)) < getLabelWidth()) {
                                scrollStep = -1;
                            }
                            this.scrolling = focused;
                            this.owner.refreshItem(this, true);
                            return;
                        }
                        this.scrolling = focused;
                        scrollStep = 1;
                        scrollOffset = 0;
                        return;
                    }
                    // The first tick after the 1000 ms pause switches to 250 ms ticks and tells
                    // the owner.
                    this.delayMs = 250;
                    resetDeadline();
                    this.owner.setRepaintDelay(this.delayMs);
                    return;
                }
                // Without focus or marquee the offset resets and the next start waits 1000 ms.
                this.scrolling = focused;
                scrollStep = 1;
                scrollOffset = 0;
                this.delayMs = 1000;
                resetDeadline();
                return;
            case 6:
                // Animation frames advance by one per tick and the owner redraws the item.
                frameIndex++;
                if (0 != 0) {
                    waitCount++;
                    if (frameIndex >= frameCount - 1) {
                        waitCount++;
                        if (0 > 0 && waitCount * this.delayMs < 3000) {
                            frameIndex = frameCount - 1;
                        } else if (0 <= 0) {
                            if (frameIndex <= frameCount - 1) {
                                this.dirty = false;
                            } else {
                                frameIndex = 0;
                            }
                        } else {
                            frameIndex = frameCount - 1;
                        }
                    }
                } else if (frameIndex == frameCount - 0) {
                    // After the last frame the index and the wait count go back to 0.
                    waitCount = 0;
                    frameIndex = 0;
                }
                this.owner.refreshItem(this, false);
                break;
            case 9:
                // Option-row marquee on texts[0], measured in the small font against the owner's
                // inner width less 4 px.
                if (scrollActive && focused && fittedTexts != null && fittedTexts[0] != null) {
                    if (this.delayMs != 250) {
                        this.delayMs = 250;
                        resetDeadline();
                        this.owner.setRepaintDelay(this.delayMs);
                    }
                    int innerWidth = this.owner.getInnerWidth();
                    if (MenuScreen.smallFont.stringWidth(texts[0].toString()) >= innerWidth - 4) {
                        // A fresh focus starts from offset 0; going below 0 bounces to offset 1
                        // with direction +1.
                        if (!this.scrolling) {
                            scrollStep = 1;
                            scrollOffset = 0;
                        }
                        scrollOffset += scrollStep;
                        if (scrollOffset < 0) {
                            scrollStep = 1;
                            scrollOffset = 1;
                        }
                        if (MenuScreen.smallFont.stringWidth(texts[0].toString().substring(scrollOffset)) < innerWidth - 4) {
                            scrollStep = -1;
                        }
                        this.scrolling = focused;
                        this.owner.refreshItem(this, true);
                        return;
                    }
                    this.scrolling = focused;
                    scrollStep = 1;
                    scrollOffset = 0;
                    return;
                }
                this.scrolling = focused;
                scrollStep = 1;
                scrollOffset = 0;
                return;
            case 17:
                // The arrow highlight lasts one tick; then the item goes to a 300 ms delay and the
                // owner to 250 ms and repaints.
                if (arrowDirection != 0) {
                    arrowDirection = 0;
                    setDelay(300);
                    this.owner.setRepaintDelay(250);
                    this.owner.repaint();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles a key for the text kinds: digits type by multi-tap, star types a space, '#' changes
     * mode, and negative navigation codes delete or move the caret; repeated marks a held key. On
     * the normal path it updates the timers, refreshes the owner and returns whether the key was
     * used.
     */
    public final boolean handleKey(int keyCode, boolean repeated) {
        int lineStart = 0;
        long now = System.currentTimeMillis();
        // Old length and caret are compared at the end to decide whether the owner's commands must
        // be rebuilt.
        int oldLength = text.length();
        boolean changed = false;
        int oldCursor = cursorChar;
        int cycling = 0;
        // Every key counts as fresh for kind-3 masking, except delete in a single-line field.
        keyFresh = true;
        if (!inlineOnly) {
            // In mode 5 a digit opens the character picker instead, unless inlineOnly is set or a
            // menu is already open.
            if (inputMode == 5 && keyCode >= 48 && keyCode <= 57 && !MenuScreen.hasActiveMenu()) {
                MenuScreen owner = this.owner;
                boolean multiline;
                if (this.kind == 16) {
                    multiline = true;
                } else {
                    multiline = false;
                }
                MenuScreen.showCharPicker(owner, this, 2, multiline);
                return true;
            }
        }
        // A new key ends the reveal that follows cursor movement and the mode-3 release window.
        revealLast = false;
        modeSwitchTime = -1;
        int position;
        if (this.kind == 16) {
            // In a text area the absolute caret position adds the caret line's start offset.
            lineStart = ((Integer) lineStarts.elementAt(cursorLine)).intValue();
            position = lineStart + cursorChar;
        } else {
            position = oldCursor;
        }
        // cycling marks a digit with a character set pressed less than 1 s ago; left and right
        // then only end the cycle.
        if (lastKey - 48 >= 0 && lastKey - 48 < keyCharSets.length && isRecentlyTyped(now, false)) {
            cycling = 1;
        }
        char[] chars = getKeyChars(keyCode - 48, false);
        boolean handled;
        // Typing path: the key has characters, or no key sets exist and keyCode is at least 48;
        // the 33554432 bit blocks all typing.
        if ((chars != null || keyCharSets.length == 0 && keyCode >= 48) && !hasFlag(33554432)) {
            // Typing into a fully masked value replaces it, starting from an empty text.
            if (hasFlag(524288)) {
                setFlag(524288, false);
                cursorChar = 0;
                cursorX = 3;
                text.setLength(0);
            }
            int[] indexes = null;
            // Star and '#' have no index table, so every character of their set is a choice.
            if (keyCode != 42 && keyCode != 35) {
                if (inputMode != 3 || keyCharSets.length == 0) {
                    // Mode 4, or no key sets, hands editing to the native TextBox after releasing
                    // the key; other kinds, and fields with the 1 or 65536 bit while key sets
                    // exist, only consume the key.
                    if (inputMode == 4 || keyCharSets.length == 0) {
                        this.owner.releaseKey(keyCode);
                        if (this.kind != 16 && this.kind != 2 && this.kind != 3 || (hasFlag(1) || hasFlag(65536)) && keyCharSets.length > 0) {
                            return true;
                        }
                        // The constraints combine INITIAL_CAPS_SENTENCE (2097152) with the field's
                        // PASSWORD bit (65536); commandAction reads the result back and shows the
                        // owner again.
                        textBox = new TextBox(title, text.toString(), maxLength, 2097152 | flags & 65536);
                        textBox.addCommand(MenuScreen.okCommand);
                        textBox.addCommand(MenuScreen.addCommand);
                        textBox.setCommandListener(this);
                        UiController.instance.setBusy();
                        UiController.instance.showScreen(new DisplayableHolder(textBox), UiController.instance);
                        return true;
                    }
                    // The digit's slot 0 serves the normal modes, slot 2 mode 3.
                    indexes = keyIndexTable[keyCode - 48][0];
                } else {
                    indexes = keyIndexTable[keyCode - 48][2];
                }
            }
            if (this.kind != 16) {
                // Single-line fields leave out the newline character
                if (indexes != null) {
                    // With an index table the entry pointing at the newline is removed: indexes
                    // {2, 5, 7} with chars[5] a newline become {2, 7}.
                    int newlineAt;
                    int index = 0;
                    while (true) {
                        if (index >= indexes.length) {
                            newlineAt = -1;
                            break;
                        }
                        if (chars[indexes[index]] == '\n') {
                            newlineAt = index;
                            break;
                        }
                        index++;
                    }
                    if (newlineAt != -1) {
                        int[] table = indexes;
                        indexes = new int[table.length - 1];
                        for (int slot = 0; slot < indexes.length; slot++) {
                            if (slot >= newlineAt) {
                                indexes[slot] = table[slot + 1];
                            } else {
                                indexes[slot] = table[slot];
                            }
                        }
                    }
                } else {
                    // Without one, an index list is built that skips the newline: four characters
                    // with the newline at 1 give {0, 2, 3}.
                    int newlineAt = 0;
                    while (true) {
                        if (newlineAt < chars.length) {
                            if (chars[newlineAt] != '\n') {
                                newlineAt++;
                                continue;
                            }
                        } else {
                            newlineAt = -1;
                        }
                        if (newlineAt != -1) {
                            indexes = new int[chars.length - 1];
                            for (int slot = 0; slot < indexes.length; slot++) {
                                if (slot >= newlineAt) {
                                    indexes[slot] = slot + 1;
                                } else {
                                    indexes[slot] = slot;
                                }
                            }
                        }
                        break;
                    }
                }
            }
            int choiceCount;
            if (indexes != null) {
                choiceCount = indexes.length;
            } else {
                choiceCount = chars.length;
            }
            handled = true;
            // The same key again within 1 s, or held, with more than one choice: the previous
            // character is removed and the next choice replaces it, wrapping after the last, so
            // three choices run 0, 1, 2, 0.
            if (choiceCount > 1 && lastKey == keyCode && (repeated || isRecentlyTyped(now, false))) {
                if (this.kind == 16) {
                    if (position - 1 >= 0) {
                        text.deleteCharAt(position - 1);
                    }
                    moveCursor(-3, false);
                    position = lineStart + cursorChar;
                } else {
                    deleteChar();
                }
                // A held key switches to mode 3 for its slot-2 choice, saving the old mode, and
                // sets the owner's long-press deadline 1 s ahead.
                if (repeated) {
                    cycleIndex = 0;
                    if (keyCode != 42 && keyCode != 35) {
                        previousMode = inputMode;
                        inputMode = 3;
                        indexes = keyIndexTable[keyCode - 48][2];
                        choiceCount = indexes.length;
                        this.owner.longPressDeadline = now + 1000;
                    }
                } else {
                    cycleIndex++;
                    if (choiceCount == cycleIndex) {
                        cycleIndex = 0;
                    }
                }
            } else {
                // In mode 3 a quick repeat of the same key, without the 131072 bit, removes the
                // typed character, resets the mode and types again from the slot-0 choices.
                if (inputMode == 3 && !hasFlag(131072) && lastKey == keyCode && (repeated || isRecentlyTyped(now, false))) {
                    if (this.kind == 16) {
                        if (position - 1 >= 0) {
                            text.deleteCharAt(position - 1);
                        }
                        moveCursor(-3, false);
                        position = lineStart + cursorChar;
                    } else {
                        deleteChar();
                    }
                    nextInputMode(true);
                    this.owner.longPressDeadline = now + 1000;
                    indexes = keyIndexTable[keyCode - 48][0];
                    chars = getKeyChars(keyCode - 48, false);
                    if (indexes == null) {
                        choiceCount = chars.length;
                    } else {
                        choiceCount = indexes.length;
                    }
                }
                // A new character always starts the cycle at its first choice.
                cycleIndex = 0;
                // Automatic caps. Outside mode 0, previousMode 0 and a preceding character found
                // in the searched string restore upper case, unless both 65536 and 524288 bits are
                // set. In mode 0 started automatically, a different key or a timeout returns to
                // lower case; in mode 0 otherwise the count starts. Characters are fetched again
                // since the mode changes their case.
                if (inputMode != 0) {
                    if (previousMode == 0 && !hasFlag(589824) && text.length() > 0 && cursorChar > 0
                            && "".indexOf(text.charAt(cursorChar - 1)) > -1) {
                        capsCount++;
                        setUpperCase(true);
                        chars = getKeyChars(keyCode - 48, false);
                    }
                } else if (capsCount > 0) {
                    if (lastKey != keyCode || !isRecentlyTyped(now, hasFlag(589824))) {
                        capsCount = 0;
                        setUpperCase(false);
                        chars = getKeyChars(keyCode - 48, false);
                    }
                } else {
                    capsCount++;
                    setUpperCase(true);
                    chars = getKeyChars(keyCode - 48, false);
                }
            }
            // A full field, or a key without choices, is consumed without typing.
            if (text.length() >= maxLength || choiceCount < 1) {
                return true;
            }
            // Text area: insert at the absolute position, rewrap from the caret line and step
            // right with skipExtra, so a wrap puts the caret after the moved character.
            if (this.kind == 16) {
                char typed;
                if (indexes != null) {
                    typed = chars[indexes[cycleIndex]];
                } else {
                    typed = chars[cycleIndex];
                }
                if (text.length() < maxLength) {
                    if (position >= text.length()) {
                        text.append(typed);
                    } else {
                        text.insert(position, typed);
                    }
                }
                wrapLines(cursorLine);
                moveCursor(-4, true);
            } else {
                char typed;
                if (indexes != null) {
                    typed = chars[indexes[cycleIndex]];
                } else {
                    typed = chars[cycleIndex];
                }
                insertChar(typed);
            }
            // The new character stays pending: the caret hides until onTick commits it or the key
            // is released.
            changed = true;
            cursorVisible = false;
            pendingCommit = true;
        } else if (this.kind != 2 && this.kind != 3 && this.kind != 4) {
            // Navigation for items other than kinds 2, 3 and 4, working on lineStarts and
            // cursorLine.
            cycleIndex = 0;
            handled = true;
            switch (keyCode) {
                // -8 deletes the character before the caret; a text that is just a newline is
                // emptied when the caret follows it.
                case -8:
                    if (position - 1 >= 0) {
                        text.deleteCharAt(position - 1);
                        changed = true;
                    }
                    if (position == 1 && text.length() == 1 && text.charAt(0) == '\n') {
                        changed = true;
                        text.deleteCharAt(0);
                    }
                    // After a deletion the caret steps left and the lines are rewrapped; the view
                    // scrolls up if the caret line left it.
                    if (changed) {
                        moveCursor(-3, false);
                        wrapLines(cursorLine);
                        if (firstVisibleLine > cursorLine) {
                            firstVisibleLine = cursorLine;
                        }
                    }
                    // A held delete counts as handled even when nothing was left to delete.
                    if (!repeated) {
                        handled = changed;
                    } else {
                        handled = true;
                    }
                    cursorVisible = true;
                    break;
                case -5:
                    handled = true;
                    break;
                case -4:
                    // -4 moves right and -3 left, unless a multi-tap cycle is running, where they
                    // only end it.
                    if (cycling == 0) {
                        moveCursor(-4, false);
                    } else {
                        cycleIndex = 0;
                    }
                    cursorVisible = true;
                    break;
                case -3:
                    if (cycling != 0) {
                        cycleIndex = 0;
                    } else {
                        moveCursor(-3, false);
                    }
                    cursorVisible = true;
                    break;
                // -2 goes to the next line, scrolling when it passes the last visible row; with no
                // next line the move is undone and the key reported as unhandled.
                case -2:
                    cursorLine++;
                    if (cursorLine < lineStarts.size()) {
                        if (cursorLine >= firstVisibleLine + visibleRows) {
                            firstVisibleLine++;
                        }
                        cursorVisible = true;
                        int lineEnd;
                        if (cursorLine >= lineStarts.size() - 1) {
                            int lastStart = ((Integer) lineStarts.elementAt(cursorLine)).intValue();
                            lineEnd = text.toString().substring(lastStart).length();
                        } else {
                            lineEnd = ((Integer) lineStarts.elementAt(cursorLine + 1)).intValue();
                        }
                        int start = ((Integer) lineStarts.elementAt(cursorLine)).intValue();
                        int base;
                        if (position <= lineEnd) {
                            base = 0;
                        } else {
                            base = start;
                        }
                        cursorChar = lineEnd - base;
                        // The caret column is capped at the new line's length, and on the last
                        // line it goes to its end.
                        if (cursorLine != lineStarts.size() - 1) {
                            if (cursorChar > lineEnd - start) {
                                cursorChar = lineEnd - ((Integer) lineStarts.elementAt(cursorLine)).intValue();
                            }
                            break;
                        }
                        cursorChar = lineEnd;
                        break;
                    }
                    cursorLine--;
                    handled = false;
                    break;
                // -1 goes to the previous line, scrolling up when needed, and caps the caret at
                // that line's length; at the first line the move is undone and reported as
                // unhandled.
                case -1:
                    cursorLine--;
                    if (cursorLine >= 0) {
                        if (firstVisibleLine > cursorLine) {
                            firstVisibleLine = cursorLine;
                        }
                        cursorVisible = true;
                        int lineEnd = ((Integer) lineStarts.elementAt(cursorLine + 1)).intValue() - 1;
                        if (position > lineEnd) {
                            cursorChar = lineEnd - ((Integer) lineStarts.elementAt(cursorLine)).intValue() + 1;
                        }
                        break;
                    }
                    cursorLine++;
                    handled = false;
                    break;
                // '#' locks the mode and advances it.
                case 35:
                    modeLocked = true;
                    nextInputMode(false);
                    break;
                default:
                    handled = false;
                    break;
            }
            // The caret never rests after its line's trailing newline, and a column below 1
            // becomes 0.
            if (cursorChar > 0) {
                int start = ((Integer) lineStarts.elementAt(cursorLine)).intValue();
                if (text.charAt(start + cursorChar - 1) == '\n') {
                    cursorChar--;
                }
            } else {
                cursorChar = 0;
            }
            if (handled) {
                resetDeadline();
            }
        } else {
            // Navigation for single-line fields.
            handled = true;
            cycleIndex = 0;
            switch (keyCode) {
                // -8 deletes before the caret or clears a fully masked value; a field left empty
                // resets its mode unless locked or fully masked.
                case -8:
                    cursorVisible = true;
                    keyFresh = false;
                    if (text.length() > 0 && !hasFlag(33554432)) {
                        if (hasFlag(524288)) {
                            changed = true;
                            setFlag(524288, false);
                            cursorChar = 0;
                            cursorX = 3;
                            text.setLength(0);
                        } else {
                            changed = deleteChar();
                            cursorVisible = false;
                        }
                    }
                    if (text.length() <= 0 && !modeLocked && !hasFlag(524288)) {
                        nextInputMode(true);
                    }
                    if (repeated) {
                        handled = true;
                        break;
                    }
                    handled = changed;
                    break;
                case -5:
                    handled = true;
                    break;
                // -4 at the end of a field whose suffix overflows scrolls by the width of the
                // suffix's first character per press; once the suffix fits, the scroll resets and
                // the caret moves.
                case -4:
                    {
                        if (cycling == 0) {
                            if (!ResourceUtil.isEmpty(suffix) && cursorChar >= text.length()) {
                                if (suffixEnd > inputWidth) {
                                    suffixScroll += textFont.charWidth(suffix.charAt(0));
                                } else {
                                    suffixScroll = 0;
                                    cursorRight();
                                }
                            } else {
                                cursorRight();
                            }
                        } else {
                            cycleIndex = 0;
                        }
                        cursorVisible = true;
                        revealLast = hasFlag(65536);
                        resetDeadline();
                        break;
                    }
                case -3:
                    {
                        if (cycling == 0) {
                            // -3 first scrolls the suffix back while the caret lies inside the
                            // scrolled part, then moves the caret left and recomputes its x.
                            if (!ResourceUtil.isEmpty(suffix) && suffixScroll > 0 && cursorX < suffixScroll + 6) {
                                suffixScroll -= textFont.charWidth(suffix.charAt(0));
                                if (suffixScroll < 0) {
                                    suffixScroll = 0;
                                }
                            } else if (cursorChar > 0) {
                                cursorX = textFont.stringWidth(text.toString().substring(0, --cursorChar)) + 3;
                            }
                        } else {
                            cycleIndex = 0;
                        }
                        cursorVisible = true;
                        revealLast = hasFlag(65536);
                        resetDeadline();
                        break;
                    }
                case 35:
                    modeLocked = true;
                    nextInputMode(false);
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        // Each key restarts both timers and becomes the key the next press is compared with.
        lastKeyTime = now;
        lastEditTime = now;
        lastKey = keyCode;
        // Commands depend on whether the text is empty and whether the caret is at the start, so
        // they are rebuilt when either changes.
        if (oldLength == 0 && text.length() > 0 || oldLength > 0 && text.length() == 0 || cursorChar == 0 && oldCursor > 0
                || oldCursor == 0 && cursorChar > 0) {
            this.owner.rebuildCommands(true);
        }
        this.owner.refreshItem(this, changed);
        return handled;
    }

    /**
     * Rebuilds lineStarts from fromLine to the end of the text, breaking at newlines and at the
     * field width, then puts the caret back on the right line and column.
     */
    private synchronized void wrapLines(int fromLine) {
        System.currentTimeMillis();
        // Line length is first estimated with the width of 'w': the owner width less 11 px, e.g.
        // 165 px at 8 px per character, starts lines at 20 characters.
        int charWidth = textFont.charWidth('w');
        int maxWidth = this.owner.getWidth2() - 6 - 5;
        int maxChars = maxWidth / charWidth;
        String remaining = text.toString();
        int caretPos = -1;
        int offset = 0;
        // In word-wrap mode (134217728 bit) the caret's absolute offset is saved, to find its line
        // again after the rewrap.
        if (hasFlag(134217728) && cursorLine < lineStarts.size()) {
            caretPos = ((Integer) lineStarts.elementAt(cursorLine)).intValue() + cursorChar;
        }
        // A partial rewrap keeps the lines before fromLine, one earlier in word-wrap mode since a
        // word may move back up; fromLine 0 or out of range rebuilds everything.
        if (fromLine > 0 && fromLine < lineStarts.size()) {
            if (hasFlag(134217728) && --fromLine < 0) {
                fromLine = 0;
            }
            offset = ((Integer) lineStarts.elementAt(fromLine)).intValue();
            lineStarts.setSize(fromLine);
            remaining = remaining.substring(offset);
        } else {
            lineStarts = new Vector();
        }
        while (!ResourceUtil.isEmpty(remaining)) {
            lineStarts.addElement(new Integer(offset));
            int newline = -1;
            if (remaining.length() > 0) {
                newline = remaining.indexOf("\n");
            }
            String line;
            String rest;
            // A newline ends the line right after it; otherwise the estimate is cut at maxChars.
            if (newline <= -1) {
                if (maxChars < remaining.length()) {
                    line = remaining.substring(0, maxChars);
                    rest = remaining.substring(maxChars);
                } else {
                    rest = "";
                    line = remaining;
                }
            } else {
                line = remaining.substring(0, newline + 1);
                rest = remaining.substring(newline + 1);
            }
            int lineWidth = textFont.stringWidth(line);
            if (lineWidth < maxWidth && newline < 0) {
                // Grow the line while the next character still fits
                while (!ResourceUtil.isEmpty(rest) && lineWidth + textFont.charWidth(rest.charAt(0)) < maxWidth) {
                    // With more than 15 px free, several characters are added at once: 40 px free
                    // at 8 px per character adds 5; a step reaching the end of rest falls back to
                    // 1.
                    int step = 1;
                    if (maxWidth - lineWidth > 15) {
                        step = (maxWidth - lineWidth) / charWidth;
                        if (step >= rest.length()) {
                            step = 1;
                        }
                    }
                    line = new StringBuffer().append(line).append(rest.substring(0, step)).toString();
                    lineWidth = textFont.stringWidth(line);
                    if (rest.length() <= 1) {
                        rest = "";
                        continue;
                    }
                    rest = rest.substring(step);
                }
            } else if (lineWidth > maxWidth) {
                // Shrink the line until it fits
                for (; lineWidth > maxWidth; lineWidth = textFont.stringWidth(line)) {
                    // Overflows beyond 15 px drop an estimated number of characters at once, and a
                    // step of 0 or less becomes 1; dropped characters go back to the front of
                    // rest.
                    int length = line.length();
                    int step = 1;
                    if (lineWidth - maxWidth > 15) {
                        step = (lineWidth - maxWidth) / charWidth;
                        if (length - step >= line.length()) {
                            step = 1;
                        }
                    }
                    rest = new StringBuffer().append(line.substring(length - step)).append(rest).toString();
                    line = line.substring(0, length - step);
                }
            }
            remaining = rest;
            if (hasFlag(134217728) && newline < 0 && line.length() > 0) {
                // Word wrap: break after the last space, comma or semicolon
                char lastChar = line.charAt(line.length() - 1);
                // Only a line that would split a word is changed: the part after its last space,
                // else comma, else semicolon moves to the next line; a line without any of them
                // stays split inside the word.
                if (remaining.length() > 0) {
                    char nextChar = remaining.charAt(0);
                    if (lastChar != ' ' && lastChar != ',' && lastChar != ';' && nextChar != ' ') {
                        String candidate = line.substring(0);
                        int breakAt = candidate.lastIndexOf(32);
                        if (breakAt == -1) {
                            breakAt = candidate.lastIndexOf(44);
                        }
                        if (breakAt == -1) {
                            breakAt = candidate.lastIndexOf(59);
                        }
                        if (breakAt > -1 && breakAt + 1 < candidate.length()) {
                            line = candidate.substring(0, breakAt + 1);
                            remaining = new StringBuffer().append(candidate.substring(breakAt + 1)).append(remaining).toString();
                        }
                    }
                }
            }
            textFont.stringWidth(line);
            // Each line moves the offset on by its length, and by at least 1.
            int length = line.length();
            if (length <= 0) {
                length = 1;
            }
            offset += length;
        }
        // An empty text, or one ending in a newline, gets a final empty line so the caret has a
        // line to sit on.
        if (lineStarts.size() == 0 || text.toString().charAt(text.toString().length() - 1) == '\n') {
            lineStarts.addElement(new Integer(offset));
        }
        if (hasFlag(134217728)) {
            int size = lineStarts.size();
            int nextStart = 0;
            int line = 0;
            int previousStart;
            while (true) {
                previousStart = nextStart;
                if (line >= size) {
                    break;
                }
                nextStart = ((Integer) lineStarts.elementAt(line)).intValue();
                if (nextStart > caretPos) {
                    break;
                }
                line++;
            }
            int caretLine = line - 1;
            if (caretLine < 0) {
                caretLine = 0;
            }
            cursorLine = caretLine;
            cursorChar = caretPos - previousStart;
            if (cursorChar < 0) {
                cursorChar = 0;
            }
        } else {
            // Otherwise line and column are capped to the new lines; a caret past the last line
            // moves to it, at its end when its column was 0.
            if (cursorLine >= lineStarts.size()) {
                cursorLine = lineStarts.size() - 1;
                if (cursorChar == 0) {
                    cursorChar = text.length() - ((Integer) lineStarts.elementAt(cursorLine)).intValue();
                    if (cursorChar < 0) {
                        cursorChar = 0;
                    }
                }
            }
            int start = ((Integer) lineStarts.elementAt(cursorLine)).intValue();
            int end = text.length();
            if (cursorLine + 1 < lineStarts.size()) {
                end = ((Integer) lineStarts.elementAt(cursorLine + 1)).intValue();
            }
            int lineLength = end - start;
            if (cursorChar >= lineLength) {
                cursorChar = lineLength;
            }
        }
        // An empty text, or a caret at the very start, resets the input mode unless it is locked.
        if ((text.length() <= 0 || cursorLine == 0 && cursorChar == 0) && !modeLocked) {
            nextInputMode(true);
        }
    }

    /**
     * Moves the text-area caret one character, left for direction -3 and right for anything else,
     * across line breaks, scrolling the view; skipExtra moves one more column after stepping onto
     * a new line.
     */
    public final void moveCursor(int direction, boolean skipExtra) {
        if (cursorLine < lineStarts.size()) {
            int start = ((Integer) lineStarts.elementAt(cursorLine)).intValue();
            if (direction == -3) {
                // Stepping left past column 0 lands on the previous line before its last
                // character: with that line at 10 and the next at 20, cursorChar becomes 9.
                cursorChar--;
                if (cursorChar < 0) {
                    cursorLine--;
                    if (cursorLine < 0) {
                        cursorLine = 0;
                        cursorChar = 0;
                        firstVisibleLine = 0;
                        return;
                    }
                    int previousStart = ((Integer) lineStarts.elementAt(cursorLine)).intValue();
                    cursorChar = ((Integer) lineStarts.elementAt(cursorLine + 1)).intValue() - previousStart - 1;
                    if (cursorChar >= 0) {
                        if (previousStart + cursorChar > text.length()) {
                            cursorChar = text.length() - previousStart;
                        }
                    } else {
                        cursorChar = 0;
                    }
                    // The view scrolls so one line above the caret stays visible, stopping at the
                    // top.
                    if (firstVisibleLine >= cursorLine) {
                        firstVisibleLine = cursorLine - 1;
                    }
                    if (firstVisibleLine < 0) {
                        firstVisibleLine = 0;
                        return;
                    }
                }
            } else {
                cursorChar++;
                // On the last line the caret stops at the text end; on other lines passing the
                // last character moves to column 0 of the next.
                if (cursorLine + 1 >= lineStarts.size()) {
                    String lastLine = text.toString().substring(((Integer) lineStarts.elementAt(cursorLine)).intValue());
                    if (cursorChar > lastLine.length()) {
                        cursorChar = lastLine.length();
                    }
                } else {
                    int lineEnd = ((Integer) lineStarts.elementAt(cursorLine + 1)).intValue() - 1;
                    if (start + cursorChar > lineEnd) {
                        cursorChar = 0;
                        cursorLine++;
                        if (skipExtra && text.length() > lineEnd + 1) {
                            cursorChar++;
                        }
                    }
                }
                if (cursorLine >= firstVisibleLine + visibleRows) {
                    firstVisibleLine++;
                }
            }
            return;
        }
        // A caret line outside lineStarts is moved to the end of the last line.
        cursorLine = lineStarts.size() - 1;
        cursorChar = text.toString().substring(((Integer) lineStarts.elementAt(cursorLine)).intValue()).length();
    }

    public final void moveCursorToEnd(boolean scroll) {
        if (text.length() > 0) {
            cursorLine = lineStarts.size() - 1;
            int start = ((Integer) lineStarts.elementAt(cursorLine)).intValue();
            cursorChar = text.length() - start;
            firstVisibleLine = cursorLine - (visibleRows - 1);
            if (firstVisibleLine < 0) {
                firstVisibleLine = 0;
            }
        } else if (text.length() == 0) {
            cursorChar = 0;
            cursorLine = 0;
            return;
        }
    }

    /**
     * Inserts one character at the caret while the text is below maxLength, then advances the
     * caret: a text area rewraps and steps right, other kinds recompute cursorX.
     */
    public final void insertChar(char typed) {
        if (text.length() < maxLength) {
            int position = cursorChar;
            if (this.kind == 16) {
                position = ((Integer) lineStarts.elementAt(cursorLine)).intValue() + cursorChar;
            }
            if (cursorChar != text.length()) {
                text.insert(position, typed);
            } else {
                text.append(typed);
            }
            if (this.kind == 16) {
                wrapLines(cursorLine);
                moveCursor(-4, false);
                return;
            }
            cursorChar++;
            cursorX = textFont.stringWidth(text.toString().substring(0, cursorChar)) + 3;
        }
    }

    /**
     * Moves a single-line caret right by one unless it is already at the end.
     */
    public final void cursorRight() {
        if (cursorChar < text.length()) {
            cursorChar++;
            cursorX = textFont.stringWidth(text.toString().substring(0, cursorChar)) + 3;
        }
    }

    /**
     * Removes the character before the caret and moves the caret onto its place; returns false at
     * the start of the text.
     */
    public final boolean deleteChar() {
        if (cursorChar > 0) {
            cursorX = textFont.stringWidth(text.toString().substring(0, --cursorChar)) + 3;
            text.deleteCharAt(cursorChar);
            int textWidth;
            if (text != null) {
                textWidth = textFont.stringWidth(text.toString());
            } else {
                textWidth = 0;
            }
            // If text and suffix still overflow with the caret past the field, the suffix scroll
            // is set to the suffix width plus 3; otherwise it resets to 0.
            if (!ResourceUtil.isEmpty(suffix) && textWidth + textFont.stringWidth(suffix) + 3 > inputWidth && cursorX > inputWidth) {
                suffixScroll = textFont.stringWidth(suffix) + 3;
                return true;
            }
            suffixScroll = 0;
            return true;
        }
        return false;
    }

    /**
     * Replaces the text, cut to maxLength, and puts the caret at its end; a text area also rewraps
     * and scrolls to the end. content must not be null.
     */
    public final void setContent(String content) {
        if (content.length() > maxLength) {
            text = new StringBuffer(content.substring(0, maxLength));
        } else {
            setText(content);
        }
        int textWidth;
        if (text.length() != 0) {
            textWidth = textFont.stringWidth(text.toString());
        } else {
            textWidth = 0;
        }
        cursorX = 3 + textWidth;
        cursorChar = text.length();
        if (this.kind == 16) {
            wrapLines(0);
            moveCursorToEnd(true);
        }
        this.owner.refreshItem(this, true);
    }

    /**
     * Receives the native TextBox's command: OK copies its text into kinds 2, 3, 4 and 16, and any
     * command clears the busy state and shows the owner again.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (textBox != null) {
            if (this.kind != 2 && this.kind != 3 && this.kind != 4) {
                if (this.kind == 16 && command == MenuScreen.okCommand) {
                    setContent(textBox.getString());
                }
            } else if (command == MenuScreen.okCommand) {
                setContent(textBox.getString());
            }
            UiController.instance.clearBusy();
            UiController.instance.showScreen(this.owner, UiController.instance);
        }
    }

    /**
     * Held keys reach handleKey with repeated set, only for the text kinds.
     */
    public final boolean handleKeyRepeat(int keyCode) {
        if (this.kind != 2 && this.kind != 3 && this.kind != 16) {
            return false;
        }
        return handleKey(keyCode, true);
    }

    /**
     * Ends the pending character on release. If no key came within 1 s, or in mode 3, lastKeyTime
     * becomes -1 so the next press starts a new character; in mode 3 the release time starts the 3
     * s reveal.
     */
    public final boolean handleKeyRelease(int keyCode) {
        boolean handled = false;
        if (this.kind == 2 || this.kind == 3 || this.kind == 16) {
            pendingCommit = false;
            if (!isRecentlyTyped(System.currentTimeMillis(), false) || inputMode == 3) {
                if (inputMode == 3) {
                    modeSwitchTime = System.currentTimeMillis();
                }
                lastKeyTime = -1;
            }
            handled = true;
        }
        if (this.owner != null) {
            this.owner.repaint();
        }
        return handled;
    }

    /**
     * Sets or clears flag bits; clearing subtracts only when all of them are set, so other bits
     * stay intact. Clearing 524288 restarts the 30 s masking timer.
     */
    public final void setFlag(int flag, boolean on) {
        if (!on) {
            if (hasFlag(flag)) {
                flags -= flag;
            }
        } else {
            flags |= flag;
        }
        if (flag == 524288 && !on) {
            lastEditTime = System.currentTimeMillis();
        }
    }

    /**
     * Checks or unchecks a row and moves the cursor to it; an out-of-range index instead checks
     * row 0 when nothing is checked yet.
     */
    public final void setSelected(int selectedIndex, boolean value) {
        if (selectedIndex >= 0 && selectedIndex < checked.length) {
            checked[selectedIndex] = value;
            this.selectedIndex = selectedIndex;
        } else if (getSelectedIndex() < 0) {
            checked[0] = true;
            this.selectedIndex = 0;
            return;
        }
    }

    /**
     * Index of the first checked row, or -1 when none is checked.
     */
    public final int getSelectedIndex() {
        for (int index = 0; index < checked.length; index++) {
            if (checked[index]) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Limits outside 1..999 become 999, so 0 and 5000 both give 999; returns the limit in force.
     */
    public final int setMaxLength(int maxLength) {
        if (maxLength > 0 && maxLength <= 999) {
            this.maxLength = maxLength;
        } else {
            this.maxLength = 999;
        }
        return this.maxLength;
    }

    /**
     * Draws a tab arrow 4 px wide and 8 px tall at x, y, pointing left for -1 and right otherwise,
     * highlighted while arrowDirection matches; the current colour is restored.
     */
    public final void drawArrow(Graphics graphics, short direction, int x, int y) {
        int tipX;
        if (direction == -1) {
            tipX = x;
        } else {
            tipX = x + 4;
        }
        int tipY = y + 4;
        if (direction == -1) {
            x += 4;
        }
        int bottom = y + 8;
        int color = graphics.getColor();
        if (arrowDirection == direction) {
            graphics.setColor(MenuScreen.selectedItemColor);
        } else {
            graphics.setColor(MenuScreen.borderColor);
        }
        graphics.fillTriangle(tipX, tipY, x, y, x, bottom);
        graphics.setColor(color);
    }

    /**
     * Builds a kind-3 field with flags, password mode and length limit; setContent runs again
     * after setMaxLength so the text is cut to the new limit.
     */
    public static final FormItem createTextField(MenuScreen menuScreen, String title, String content, int flags, int maxLength,
            boolean focusable) {
        if (!title.endsWith("")) {
            title = new StringBuffer().append(title).append("").toString();
        }
        FormItem item = createInputField(menuScreen, title, content, focusable);
        item.kind = 3;
        item.setFlags(flags);
        // The 524288 bit requests password mode; an empty value starts without the full mask.
        if ((flags & 0x80000) == 524288) {
            item.passwordMode = true;
            if (ResourceUtil.isEmpty(content)) {
                item.setFlag(524288, false);
            }
        }
        item.setMaxLength(maxLength);
        item.setContent(content);
        item.visible = true;
        item.priority = 0;
        return item;
    }

    public static final FormItem createTextArea(MenuScreen menuScreen, String title, String content, int flags, int maxLength, int rows) {
        FormItem item = new FormItem(menuScreen);
        item.focusable = true;
        item.visible = true;
        item.enabled = true;
        item.title = title;
        item.maxLength = maxLength;
        item.setContent(content);
        item.kind = 16;
        item.setDelay(700);
        FormItem area = item;
        menuScreen.setRepaintDelay(250);
        area.inputMode = 1;
        area.previousMode = -1;
        area.setFlags(flags);
        area.visibleRows = rows;
        area.lineStarts = new Vector();
        area.wrapLines(0);
        area.firstVisibleLine = 0;
        area.cursorChar = 0;
        return area;
    }

    /**
     * Base of the single-line fields: a kind-2 item with a 700 ms item delay, the owner at 250 ms,
     * lower-case mode 1 and no saved mode.
     */
    public static final FormItem createInputField(MenuScreen menuScreen, String title, String initialContent, boolean focusable) {
        FormItem item = new FormItem(menuScreen);
        item.focusable = focusable;
        item.visible = true;
        item.enabled = true;
        item.title = title;
        item.setContent(initialContent);
        item.kind = 2;
        item.setDelay(700);
        FormItem field = item;
        menuScreen.setRepaintDelay(250);
        field.inputMode = 1;
        field.previousMode = -1;
        return field;
    }

    /**
     * Builds a kind-17 tab bar from labels and the two tab images; it is not focusable and starts
     * at tab 0.
     */
    public static final FormItem createTabBar(MenuScreen menuScreen, String[] labels, int activeTabIcon, int tabIcon, boolean unused) {
        FormItem item = new FormItem(menuScreen);
        item.focusable = false;
        item.visible = false;
        item.enabled = true;
        item.kind = 17;
        item.tabLabels = labels;
        item.activeTabIcon = activeTabIcon;
        item.tabIcon = tabIcon;
        item.dirty = false;
        menuScreen.setRepaintDelay(250);
        return item;
    }

    /**
     * Builds an on-screen key showing one character with a fixed size; endsLine is stored in
     * pressed, the flag lineWidth treats as ending a row.
     */
    public static final FormItem createKey(MenuScreen menuScreen, Character character, boolean focusable, boolean endsLine, int height,
            int width, boolean visible) {
        FormItem item = new FormItem(menuScreen);
        item.visible = visible;
        item.enabled = false;
        item.setText(character.toString());
        item.kind = 19;
        item.dirty = false;
        item.pressed = endsLine;
        item.focusable = focusable;
        item.preferredHeight = height;
        item.preferredWidth = width;
        return item;
    }

    /**
     * Builds a hidden kind-6 animation at a fixed position with one frame and left anchors.
     */
    public static final FormItem createAnimation(MenuScreen menuScreen, int iconId, String label, int posX, int posY, boolean highlighted) {
        FormItem item = new FormItem(menuScreen);
        item.focusable = false;
        item.visible = false;
        item.enabled = false;
        item.iconId = iconId;
        item.setText(label);
        item.kind = 6;
        item.hidden = true;
        item.x = posX;
        item.y = posY;
        item.frameCount = 1;
        item.frameIndex = 0;
        item.textAnchor = 4;
        item.imageAnchor = 4;
        item.highlighted = highlighted;
        return item;
    }

    /**
     * Builds a centred kind-6 image with optional text.
     */
    public static final FormItem createImage(MenuScreen menuScreen, int iconId, String label, boolean visible) {
        FormItem item = new FormItem(menuScreen);
        item.focusable = false;
        item.visible = visible;
        item.enabled = true;
        item.iconId = iconId;
        item.setText(label);
        item.kind = 6;
        item.textAnchor = 1;
        item.imageAnchor = 1;
        return item;
    }

    /**
     * A block of the given size filled with the background colour.
     */
    public static final FormItem createFill(MenuScreen menuScreen, int height, int width, boolean visible) {
        FormItem item = new FormItem(menuScreen);
        item.focusable = false;
        item.dirty = false;
        item.kind = 20;
        item.visible = visible;
        item.preferredHeight = height;
        item.preferredWidth = width;
        return item;
    }

    /**
     * A spacer as wide as possible, so it takes its whole row.
     */
    public static final FormItem createSpacer(MenuScreen menuScreen, int height, boolean visible) {
        FormItem item = new FormItem(menuScreen);
        item.preferredHeight = height;
        item.preferredWidth = Integer.MAX_VALUE;
        item.focusable = false;
        item.dirty = false;
        item.kind = 18;
        item.visible = visible;
        return item;
    }

    /**
     * Builds a kind-5 list with one check state per item; the marquee first waits 1000 ms.
     */
    public static final FormItem createChoiceList(MenuScreen menuScreen, String title, int choiceType, String[] listItems, int[] iconIds) {
        FormItem item = new FormItem(menuScreen);
        item.focusable = true;
        item.visible = true;
        item.enabled = true;
        item.title = title;
        item.choiceType = choiceType;
        item.listItems = listItems;
        item.iconIds = iconIds;
        FormItem list = item;
        list.checked = new boolean[list.listItems.length];
        list.kind = 5;
        list.scrollActive = true;
        list.dirty = true;
        list.delayMs = 1000;
        list.resetDeadline();
        return list;
    }

    /**
     * Builds a kind-1 title: style 2 uses the base font, other styles the header font.
     */
    public static final FormItem createTitle(MenuScreen menuScreen, String title, int style) {
        FormItem item = new FormItem(menuScreen);
        item.visible = false;
        item.enabled = true;
        item.focusable = false;
        item.setText(title);
        Font font;
        if (style != 2) {
            font = MenuScreen.headerFont;
        } else {
            font = MenuScreen.baseFont;
        }
        item.textFont = font;
        item.kind = 1;
        item.dirty = false;
        item.layoutType = style;
        return item;
    }

    /**
     * Builds a text chunk: link kinds 10, 11 and 12 are underlined and take the link colour unless
     * color is 0 or more, 21 always takes it, and any other kind is plain, not underlined, kind 0.
     * bold derives a bold font of the same face and size; padded adds a 19 px offset.
     */
    public static final LinkTextItem createStyledTextChunk(MenuScreen menuScreen, String text, int linkKind, boolean lineBreak,
            boolean eolFlag, int color, boolean bold, boolean padded) {
        LinkTextItem chunk = newTextChunk(menuScreen, text, lineBreak, eolFlag);
        if (color >= 0) {
            chunk.textColor = color;
        }
        if (padded) {
            chunk.offsetX = 19;
        }
        chunk.underlined = true;
        switch (linkKind) {
            case 10:
                chunk.kind = 10;
                chunk.font = MenuScreen.baseFont;
                if (color < 0) {
                    chunk.textColor = MenuScreen.linkColor;
                }
                break;
            case 11:
                chunk.kind = 11;
                chunk.font = MenuScreen.baseFont;
                if (color < 0) {
                    chunk.textColor = MenuScreen.linkColor;
                }
                break;
            case 12:
                chunk.kind = 12;
                chunk.font = MenuScreen.baseFont;
                if (color < 0) {
                    chunk.textColor = MenuScreen.linkColor;
                }
                break;
            case 21:
                chunk.kind = 21;
                chunk.font = MenuScreen.baseFont;
                chunk.textColor = MenuScreen.linkColor;
                break;
            default:
                chunk.kind = 0;
                chunk.font = MenuScreen.baseFont;
                chunk.underlined = false;
                break;
        }
        if (bold) {
            int style = chunk.font.getStyle() | 1;
            chunk.font = Font.getFont(chunk.font.getFace(), style, chunk.font.getSize());
        }
        return chunk;
    }

    /**
     * Returns the characters of a key (keyCode - 48): the stored set in mode 1, an upper-cased
     * copy in other modes; outside the digit range, star gives spaceChars and '#' or others null.
     */
    public final char[] getKeyChars(int key, boolean alternate) {
        if (key >= 0 && key < keyCharSets.length) {
            if (inputMode == 1) {
                return keyCharSets[key];
            }
            char[] chars = keyCharSets[key];
            if (chars != null && chars.length != 0) {
                int length = chars.length;
                char[] upper = new char[length];
                if (0 != 0) {
                    length = 1;
                }
                for (int index = 0; index < length; index++) {
                    upper[index] = Character.toUpperCase(chars[index]);
                }
                return upper;
            }
        } else {
            if (key + 48 == 42) {
                return spaceChars;
            }
            if (key + 48 == 35) {
                return null;
            }
        }
        return null;
    }

    /**
     * A choice list offers mark or unmark in multiple choice, depending on whether any row is
     * checked, and choose in single choice; other kinds add none.
     */
    public final Command[] getCommands() {
        if (this.kind == 5) {
            if (choiceType == 2) {
                if (getSelectedIndex() >= 0) {
                    return new Command[]{MenuScreen.unmarkCommand};
                }
                return new Command[]{MenuScreen.markCommand};
            }
            return new Command[]{MenuScreen.chooseCommand};
        }
        if (this.kind == 2 || this.kind == 3 || this.kind == 16) {
            int inputStyle = MenuScreen.defaultLayout;
        }
        return null;
    }

    /**
     * Sets the main text and drops its cached fitted form; option rows keep it as texts[0]. null
     * gives an empty text.
     */
    public final void setText(String value) {
        if (this.kind == 9) {
            if (value == null) {
                texts[0] = new StringBuffer();
            } else {
                texts[0] = new StringBuffer(value);
            }
            fittedTexts = null;
            return;
        }
        if (value == null) {
            text = new StringBuffer();
        } else {
            text = new StringBuffer(value);
        }
        fittedText = null;
    }

    /**
     * Option rows report texts[0], other kinds text.
     */
    public final String getText() {
        if (this.kind != 9) {
            return text.toString();
        }
        return texts[0].toString();
    }

    /**
     * Moves the caret to the start of a non-empty text and scrolls to the first line.
     */
    public final void resetCursor() {
        if (text.length() > 0) {
            cursorLine = 0;
            cursorChar = 0;
            firstVisibleLine = 0;
            cursorX = 3;
        }
    }

    /**
     * Key-item action: types the key's character into the field that opened the picker and into
     * the controller, then closes the picker; returns false when there is no parent menu, parent
     * item or text.
     */
    public final boolean sendChar() {
        if (this.owner != null && this.owner.parentMenu != null && this.owner.parentItem != null && text != null && text.length() > 0) {
            this.owner.parentItem.insertChar(text.charAt(0));
            UiController.instance.appendChar(text.charAt(0));
            MenuScreen.closeActiveMenu();
            return true;
        }
        return false;
    }

    /**
     * Number of choice rows, or 0 for items without check states.
     */
    public final int getCount() {
        if (checked != null) {
            return checked.length;
        }
        return 0;
    }

    /**
     * True only when every bit is set: hasFlag(589824) needs both 65536 and 524288.
     */
    public final boolean hasFlag(int flag) {
        if ((flags & flag) != flag) {
            return false;
        }
        return true;
    }

    /**
     * True while the last key is under 1000 ms old, or 3000 ms with longTimeout: a key 1500 ms ago
     * passes only the long test.
     */
    public final boolean isRecentlyTyped(long now, boolean longTimeout) {
        int timeout = 1000;
        if (longTimeout) {
            timeout = 3000;
        }
        if (now - lastKeyTime >= timeout) {
            return false;
        }
        return true;
    }

    /**
     * Handles choice-list selection commands, the key item's send and close, and the text fields'
     * symbols command; returns whether it was used.
     */
    public final boolean handleCommand(Command command) {
        if (this.kind == 5) {
            boolean changed = false;
            if (command != MenuScreen.markCommand && command != MenuScreen.unmarkCommand && command != MenuScreen.chooseCommand) {
                return false;
            }
            // Single choice checks the cursor row and clears the others, and does nothing if that
            // row is already checked; multiple choice toggles the cursor row.
            if (choiceType != 2) {
                if (!this.checked[this.selectedIndex]) {
                    for (int index = 0; index < this.checked.length; index++) {
                        this.checked[index] = false;
                    }
                    changed = true;
                    this.checked[this.selectedIndex] = true;
                }
            } else {
                this.checked[this.selectedIndex] = !this.checked[this.selectedIndex];
                changed = true;
            }
            if (changed) {
                this.owner.onItemFocus(this, true, true);
                return true;
            }
        } else {
            if (this.kind != 2 && this.kind != 3 && this.kind != 16) {
                if (this.kind == 19) {
                    if (command == MenuScreen.sendCommand) {
                        return sendChar();
                    }
                    if (command == MenuScreen.closeCommand) {
                        MenuScreen.closeActiveMenu();
                        return false;
                    }
                }
                return false;
            }
            if (command != MenuScreen.symbolsCommand) {
                return false;
            }
            MenuScreen owner = this.owner;
            boolean multiline;
            if (this.kind == 16) {
                multiline = true;
            } else {
                multiline = false;
            }
            MenuScreen.showCharPicker(owner, this, 3, multiline);
        }
        return true;
    }

    /**
     * Routes a key press by kind: text kinds go to handleKey, a choice list moves its cursor with
     * -1 and -2, a tab bar changes tab with -3 and -4, and a key item sends its character on -5.
     */
    public final boolean handleKeyPress(int keyCode) {
        if (this.kind != 2 && this.kind != 3 && this.kind != 16) {
            if (this.kind == 5) {
                boolean moved = false;
                int oldIndex = this.selectedIndex;
                if (keyCode != -1) {
                    // A move restarts the marquee from the left with a 1000 ms pause and scrolls
                    // the row into view.
                    if (keyCode == -2 && checked.length > 1 && this.selectedIndex < checked.length - 1) {
                        this.selectedIndex++;
                        scrollStep = 1;
                        scrollOffset = 0;
                        this.delayMs = 1000;
                        resetDeadline();
                        notifyLayoutChanged();
                        moved = true;
                    }
                } else if (checked.length > 1 && this.selectedIndex > 0) {
                    this.selectedIndex--;
                    scrollStep = 1;
                    scrollOffset = 0;
                    this.delayMs = 1000;
                    resetDeadline();
                    notifyLayoutChanged();
                    moved = true;
                }
                if (this.selectedIndex != oldIndex) {
                    this.owner.refreshItem(this, false);
                }
                return moved;
            }
            if (this.kind == 17) {
                if (!lockedNav) {
                    switch (keyCode) {
                        case -4:
                            // A tab change sets the arrow highlight that onTick clears, and
                            // notifies the owner.
                            if (selectedItem < tabLabels.length - 1) {
                                selectedItem++;
                                arrowDirection = 1;
                                setDelay(800);
                                this.owner.onItemChanged(this, true);
                                return true;
                            }
                            break;
                        case -3:
                            if (selectedItem > 0) {
                                selectedItem--;
                                arrowDirection = -1;
                                setDelay(800);
                                this.owner.onItemChanged(this, true);
                                return true;
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else if (this.kind == 19 && keyCode == -5) {
                return sendChar();
            }
            return false;
        }
        return handleKey(keyCode, false);
    }

    /**
     * Updates the gauge value, clamped to 0..100 so 130 becomes 100, unless locked; a non-null
     * caption is split and its first two chunks become the two caption lines.
     */
    public final void setProgress(short progress, String caption) {
        if (!progressLocked) {
            this.progress = progress;
            if (this.progress < 0) {
                this.progress = 0;
            }
            if (this.progress > 100) {
                this.progress = 100;
            }
        }
        if (caption != null) {
            Widget[] parts = splitText(this.owner, caption, false, false, -1, false, 0, false);
            if (parts != null) {
                if (parts.length > 0) {
                    firstCaptionLine = ((LinkTextItem) parts[0]).text.toString();
                } else {
                    firstCaptionLine = null;
                }
                if (parts.length > 1) {
                    secondCaptionLine = ((LinkTextItem) parts[1]).text.toString();
                } else {
                    secondCaptionLine = null;
                }
            }
        }
        this.owner.refreshItem(this, false);
    }

    /**
     * Builds a kind-8 gauge; the caption is split to the owner width and its first two chunks
     * become the caption lines.
     */
    public static final FormItem createGauge(MenuScreen menuScreen, short progress, String caption) {
        FormItem item = new FormItem(menuScreen);
        item.focusable = false;
        item.visible = false;
        item.enabled = true;
        item.kind = 8;
        item.priority = 1;
        item.progress = progress;
        Widget[] parts = splitText(menuScreen, caption, false, false, -1, false, 0, false);
        if (parts != null) {
            if (parts.length > 0) {
                item.firstCaptionLine = ((LinkTextItem) parts[0]).text.toString();
            }
            if (parts.length > 1) {
                item.secondCaptionLine = ((LinkTextItem) parts[1]).text.toString();
            }
        }
        return item;
    }

    /**
     * Builds an option row from labels, icon ids and the part layout; iconId takes the first icon,
     * and a row whose first label is empty is not focusable and lays out as a separator.
     */
    public static final FormItem createChoiceGroup(MenuScreen menuScreen, String[] labels, int[] icons, int[] partTypes,
            boolean scrollActive, boolean compact, short alignMode) {
        FormItem item = new FormItem(menuScreen);
        item.focusable = true;
        item.visible = true;
        item.enabled = true;
        item.kind = 9;
        int index = 0;
        item.texts = new StringBuffer[labels.length];
        item.fittedTexts = null;
        for (; index < item.texts.length; index++) {
            item.texts[index] = new StringBuffer(labels[index]);
        }
        item.optionImages = icons;
        item.partTypes = partTypes;
        item.iconGap = 0;
        item.iconId = icons[0];
        item.alignMode = alignMode;
        // With marquee enabled, ticks start after 200 ms.
        if (scrollActive) {
            item.scrollActive = scrollActive;
            item.dirty = true;
            item.delayMs = 200;
            item.resetDeadline();
        }
        if (item.texts[0].toString().equals("")) {
            item.focusable = false;
        }
        return item;
    }

    /**
     * Appends to baseChars the characters of addChars it lacks, and grows each base index table
     * with the new positions its add table referred to. Example: base {a, b}, add {b, c} with add
     * table {0, 1} gives {a, b, c}, and the table gains 2. Returns the base arrays when nothing is
     * new; the two index table arrays must have equal length, else it throws.
     */
    private static final Object[] mergeCharTable(char[] baseChars, int[][] baseIndexes, char[] addChars, int[][] addIndexes) {
        int baseLength = baseChars.length;
        int tableCount = addIndexes.length;
        if (baseIndexes.length == tableCount) {
            char[] newChars = new char[addChars.length];
            boolean[][] usedIn = new boolean[tableCount][];
            int newCount = 0;
            for (int table = 0; table < tableCount; table++) {
                usedIn[table] = new boolean[newChars.length];
            }
            for (int index = 0; index < addChars.length; index++) {
                int isNew = 1;
                char candidate = addChars[index];
                // A character is new only if no base character equals it; repeats within addChars
                // are each appended.
                for (int baseIndex = 0; baseIndex < baseLength; baseIndex++) {
                    if (candidate == baseChars[baseIndex]) {
                        isNew = 0;
                        break;
                    }
                }
                if (isNew != 0) {
                    newChars[newCount] = candidate;
                    for (int table = 0; table < tableCount; table++) {
                        int[] tableIndexes = addIndexes[table];
                        int found;
                        search: {
                            if (tableIndexes != null) {
                                for (int slot = 0; slot < tableIndexes.length; slot++) {
                                    if (tableIndexes[slot] == index) {
                                        found = 1;
                                        break search;
                                    }
                                }
                            }
                            found = 0;
                        }
                        if (found != 0) {
                            usedIn[table][newCount] = true;
                        }
                    }
                    newCount++;
                }
            }
            if (newCount > 0) {
                char[] mergedChars = new char[baseLength + newCount];
                for (int index = 0; index < baseLength; index++) {
                    mergedChars[index] = baseChars[index];
                }
                int[][] mergedIndexes = new int[tableCount][];
                for (int table = 0; table < tableCount; table++) {
                    mergedIndexes[table] = baseIndexes[table];
                }
                for (int index = 0; index < newCount; index++) {
                    int position = baseLength + index;
                    mergedChars[position] = newChars[index];
                    for (int table = 0; table < tableCount; table++) {
                        if (usedIn[table][index]) {
                            int[] oldIndexes = mergedIndexes[table];
                            int[] grown;
                            if (oldIndexes != null) {
                                grown = new int[oldIndexes.length + 1];
                                for (int slot = 0; slot < oldIndexes.length; slot++) {
                                    grown[slot] = oldIndexes[slot];
                                }
                                grown[oldIndexes.length] = position;
                            } else {
                                grown = new int[1];
                                grown[0] = position;
                            }
                            mergedIndexes[table] = grown;
                        }
                    }
                }
                return new Object[]{mergedChars, mergedIndexes};
            }
            return new Object[]{baseChars, baseIndexes};
        }
        System.out.println("");
        throw new NullPointerException("");
    }

    /**
     * Lays text out as LinkTextItem chunks across the owner width: lines split at newlines, words
     * at spaces, and each word placed by layoutWord. The last word of each line but the final one
     * ends its line; the final chunk ends its line only with endsLine. Returns null when nothing
     * was produced.
     */
    public static final Widget[] splitText(MenuScreen menuScreen, String text, boolean lineBreak, boolean endsLine, int color,
            boolean bold, int indent, boolean padded) {
        Font font = MenuScreen.baseFont;
        int width = menuScreen.getWidth2();
        Vector items = new Vector();
        Vector lineItems = new Vector();
        String[] lines = ResourceUtil.split(text, '\n', false);
        if (lines != null) {
            for (int line = 0; line < lines.length; line++) {
                lineItems.removeAllElements();
                String[] words = ResourceUtil.split(lines[line], ' ', true);
                if (words != null) {
                    int index = 0;
                    while (index < words.length) {
                        String word = words[index];
                        boolean lastWord;
                        if (index == words.length - 1 && (endsLine || line != lines.length - 1)) {
                            lastWord = true;
                        } else {
                            lastWord = false;
                        }
                        index++;
                        layoutWord(menuScreen, lineItems, font, word, lineBreak, color, lastWord, bold, padded, 0, false, width, '\0', false);
                    }
                }
                for (int index = 0; index < lineItems.size(); index++) {
                    items.addElement(lineItems.elementAt(index));
                }
            }
            if (items.size() > 0) {
                LinkTextItem[] chunks = new LinkTextItem[items.size()];
                items.copyInto(chunks);
                chunks[chunks.length - 1].pressed = endsLine;
                return chunks;
            }
        }
        return null;
    }

    /**
     * List row height: the larger of the text font and the first icon.
     */
    private int getRowHeight() {
        Image image = null;
        int height = textFont.getHeight();
        int iconHeight = 0;
        if (iconIds != null && iconIds.length > 0) {
            image = ResourceUtil.getIcon(iconIds[0]);
        }
        if (image != null) {
            iconHeight = image.getHeight();
        }
        return Math.max(height, iconHeight);
    }

    /**
     * Label width beside the box: owner inner width less 6 px, the icon and 4 px, so 200 px with a
     * 14 px icon leaves 176.
     */
    private int getLabelWidth() {
        Image image = ResourceUtil.getIcon(iconIds[0]);
        return this.owner.getInnerWidth() - (6 + image.getWidth() + 4);
    }

    /**
     * A title styled by the owner's anchor value.
     */
    public static final FormItem createTextDefault(MenuScreen menuScreen, String title) {
        return createTitle(menuScreen, title, menuScreen.anchor);
    }

    /**
     * A single-text option row with marquee and left alignment.
     */
    public static final FormItem createEmptyChoice(MenuScreen menuScreen, String title) {
        return createChoiceGroup(menuScreen, new String[]{title}, new int[]{-1}, new int[]{0}, true, true, (short) 4);
    }

    /**
     * An option row with an empty label, which makes it a non-focusable separator.
     */
    public static final FormItem createSeparator(MenuScreen menuScreen, String title) {
        return createChoiceGroup(menuScreen, new String[]{""}, new int[]{-1}, new int[]{0}, false, false, (short) 4);
    }

    /**
     * Sets defaults: preferredWidth -2 so the first getter computes it, colours -1 for the theme,
     * mode cycle reset and lastKey matching no key. The final line replaces the -1 timers with the
     * creation time.
     */
    public FormItem(MenuScreen parent) {
        preferredWidth = -2;
        textColor = -1;
        focusTextColor = -1;
        alignMode = 4;
        optionFont = MenuScreen.smallFont;
        listFont = MenuScreen.smallFont;
        visibleRows = 2;
        cursorX = 3;
        cursorVisible = true;
        keyFresh = true;
        lastKey = -9999;
        lastKeyTime = -1;
        lastEditTime = -1;
        modeSwitchTime = -1;
        previousMode = -1;
        maxLength = 50;
        tabPadding = 1;
        imageAnchor = 1;
        textAnchor = 4;
        frameCount = 1;
        borderColor = MenuScreen.selectedItemColor;
        scrollStep = 1;
        super.owner = parent;
        lastEditTime = lastKeyTime = System.currentTimeMillis();
    }

    /**
     * Scrolls a visible item into view: a choice list asks only for its cursor row, other kinds
     * mark themselves dirty and scroll to the whole item.
     */
    private void notifyLayoutChanged() {
        if (this.visible) {
            switch (this.kind) {
                case 5:
                    {
                        int lineHeight = getRowHeight();
                        int titleHeight;
                        if (!ResourceUtil.isEmpty(title)) {
                            titleHeight = titleFont.getHeight() + 2;
                        } else {
                            titleHeight = 0;
                        }
                        // Row offset: 2 px, the title line, then index rows of lineHeight + 2;
                        // index 2 with 16 px rows and no title gives 38.
                        int offset = 2 + titleHeight + selectedIndex * (lineHeight + 2);
                        this.owner.ensureVisible(super.y + offset - 2, super.y + offset + lineHeight + 2);
                        return;
                    }
                default:
                    if (this.visible) {
                        this.owner.markDirty(this);
                        this.owner.scrollToItem(this);
                    }
                    break;
            }
        }
    }

    /**
     * Reads a count from the character at offset, then that many following characters as values;
     * characters with codes 2, 5 and 7 at offset 0 give {5, 7}. An offset past the end yields an
     * empty array.
     */
    public static int[] parseIntArray(int offset, String data) {
        int index = 0;
        char count = offset < data.length() ? data.charAt(offset) : 0;
        int[] values = new int[count];
        offset++;
        for (; index < count; index++) {
            values[index] = data.charAt(offset);
            offset++;
        }
        return values;
    }

    /**
     * A kind-2 field with flags and length limit; the content is set again once the limit applies.
     */
    public static final FormItem createSizedField(MenuScreen menuScreen, String title, String initialContent, int flags, int maxLength) {
        FormItem item = createInputField(menuScreen, title, initialContent, true);
        item.setFlags(flags);
        item.setMaxLength(maxLength);
        item.setContent(initialContent);
        return item;
    }

    /**
     * A kind-2 field fixed to mode 3 by the 131072 bit, with inlineOnly set.
     */
    public static final FormItem createAlignedField(MenuScreen menuScreen, String title, String content, int maxLength) {
        FormItem item = createInputField(menuScreen, title, content, true);
        item.setFlags(131072);
        item.setMaxLength(maxLength);
        item.setContent(content);
        item.inlineOnly = true;
        return item;
    }

    public static final LinkTextItem newTextChunk(MenuScreen menuScreen, String text, boolean lineBreak, boolean eolFlag) {
        return new LinkTextItem(menuScreen, text, lineBreak, eolFlag);
    }

    /**
     * A plain kind-0 chunk with the given colour, weight and padding.
     */
    public static final LinkTextItem newTextChunkSized(MenuScreen menuScreen, String text, boolean lineBreak, boolean eolFlag,
            int color, boolean bold, boolean padded) {
        return createStyledTextChunk(menuScreen, text, 0, lineBreak, eolFlag, color, bold, padded);
    }

    /**
     * An option row with a fixed text colour for unfocused drawing.
     */
    public static final FormItem createChoiceGroupAt(MenuScreen menuScreen, String[] labels, int[] icons, int[] partTypes,
            boolean scrollActive, boolean compact, short alignMode, int textColor) {
        FormItem item = createChoiceGroup(menuScreen, labels, icons, partTypes, scrollActive, compact, alignMode);
        item.textColor = textColor;
        return item;
    }

    /**
     * A kind-3 field with an icon next to its title.
     */
    public static final FormItem createLabeledField(MenuScreen menuScreen, String title, int iconId, String content, int flags,
            int maxLength) {
        FormItem item = createTextField(menuScreen, title, content, flags, maxLength, true);
        item.iconId = iconId;
        return item;
    }

    public final int getPreferredWidth() {
        return getLayoutWidth();
    }

    public final int getPreferredHeight() {
        return getLayoutHeight();
    }

    /**
     * Merges symbols into the shared table, then the extra characters and finally the shared table
     * into key 1's characters and index tables; each step feeds the next, so shared must be merged
     * first.
     */
    public static final void mergeSymbols() {
        Object[] merged = mergeCharTable(sharedChars, sharedIndexes, symbolChars, symbolIndexes);
        sharedChars = (char[]) merged[0];
        sharedIndexes = (int[][]) merged[1];
        Object[] withExtra = mergeCharTable(keyCharSets[1], keyIndexTable[1], extraChars, extraIndexes);
        keyCharSets[1] = (char[]) withExtra[0];
        keyIndexTable[1] = (int[][]) withExtra[1];
        Object[] withShared = mergeCharTable(keyCharSets[1], keyIndexTable[1], sharedChars, sharedIndexes);
        keyCharSets[1] = (char[]) withShared[0];
        keyIndexTable[1] = (int[][]) withShared[1];
    }

    /**
     * One anchor for both the image and its text.
     */
    public final void setAlignment(int anchor) {
        this.textAnchor = anchor;
        imageAnchor = anchor;
    }

    /**
     * Hiding sets the title to an empty string; showing keeps the current title.
     */
    public final void setLabelVisible(boolean visible) {
        title = visible ? title : "";
    }

    /**
     * One colour for focused and unfocused option-row text.
     */
    public final void setTextColor(int color) {
        focusTextColor = color;
        textColor = color;
    }

    public final void setOwner(MenuScreen menuScreen) {
        super.owner = menuScreen;
    }

    /**
     * Clip width less 1 px, the width text fields are laid out in.
     */
    private int getUsableWidth(Graphics graphics) {
        return graphics.getClipWidth() - 1;
    }

    public final boolean isChecked(int index) {
        return checked[index];
    }

    public final String getItemText(int index) {
        return listItems[index];
    }

    /**
     * Adds one word to items, the chunks of the current paragraph, splitting it across lines where
     * it does not fit in width - 1 pixels. Returns the number of chunks added; a word appended to
     * the previous chunk adds none.
     */
    public static final int layoutWord(MenuScreen menuScreen, Vector items, Font font, String word, boolean lineBreak, int color,
            boolean endsLine, boolean bold, boolean padded, int indent, boolean startNew, int width, char marker,
            boolean forceWrap) {
        int linkKind = 0;
        String linkKey = "";
        // The three marker characters make the word a link of kind 12, 10 or 11 in the order
        // listed, with the word itself as its key.
        if (marker == '\ue001' || marker == '\ue002' || marker == '\ue005') {
            switch (marker) {
                case '\ue001':
                    linkKey = word;
                    linkKind = 12;
                    break;
                case '\ue002':
                    linkKind = 10;
                    linkKey = word;
                    break;
                case '\ue005':
                    linkKey = word;
                    linkKind = 11;
                    break;
                default:
                    linkKey = word;
                    break;
            }
        }
        int lineEnd = width - 1;
        int count = 0;
        Widget last = null;
        int available = lineEnd - indent;
        int used = 0;
        // used is the width already on the current line: lineWidth of the last chunk plus a space.
        if (items.size() > 0) {
            last = (Widget) items.elementAt(items.size() - 1);
            used = 0 + (lineWidth(last, items) + font.stringWidth(" "));
        }
        int wordWidth = font.stringWidth(word);
        int padding;
        if (padded) {
            padding = 19;
        } else {
            padding = 0;
        }
        int total = wordWidth + padding;
        int restWidth;
        int restPadding;
        // Split the word into pieces that fit the remaining line width
        for (; !ResourceUtil.isEmpty(word) && total > available - used; available = lineEnd, total = restWidth + restPadding) {
            // If the whole word would fit an empty line, the previous chunk ends its line; if not
            // even that, or with forceWrap, the piece fills what is left of the current line.
            if (total < available && last != null && !forceWrap) {
                last.pressed = true;
            } else if (total >= available && last != null && !last.pressed && !last.enabled || forceWrap) {
                available -= used;
            }
            int fullWidth = font.stringWidth(word);
            forceWrap = false;
            int extra;
            if (!padded) {
                extra = 0;
            } else {
                extra = 19;
            }
            int totalWidth = fullWidth + extra;
            // The cut estimates the share of characters that fit plus 4, at most length - 1, then
            // drops one character at a time until the piece fits: a 10-character word 100 px wide
            // with 60 px free gives 60 * 10 / 100 + 4 = 10, capped to 9.
            int cut = Math.min((100 - (totalWidth - available) * 100 / totalWidth) * word.length() / 100 + 4, word.length() - 1);
            String piece;
            if (cut > 0) {
                piece = word;
                int pieceWidth;
                int piecePadding;
                do {
                    piece = piece.substring(0, cut);
                    if (--cut <= 0) {
                        break;
                    }
                    pieceWidth = font.stringWidth(piece);
                    if (!padded) {
                        piecePadding = 0;
                    } else {
                        piecePadding = 19;
                    }
                } while (pieceWidth + piecePadding > available);
            } else {
                piece = word;
            }
            word = word.substring(piece.length(), word.length());
            Widget chunk;
            if (!ResourceUtil.isEmpty(piece)) {
                // Pieces of one link share its key and are chained through next and prevSibling so
                // they act as one link.
                if (linkKind != 0 && linkKind != 21) {
                    chunk = createStyledTextChunk(menuScreen, piece, linkKind, true, false, color, bold, padded);
                    chunk.label = linkKey;
                    if (last != null && last.kind == linkKind && last.label.equals(linkKey)) {
                        last.next = chunk;
                        chunk.prevSibling = last;
                    }
                } else {
                    chunk = newTextChunkSized(menuScreen, piece, lineBreak, false, color, bold, padded);
                }
                items.addElement(chunk);
                used = lineWidth(chunk, items);
                // A piece ending within 8 px of the line end, with more of the word left, closes
                // the line.
                if (used >= lineEnd - 8 && !ResourceUtil.isEmpty(word)) {
                    used = 0;
                    chunk.pressed = true;
                }
            } else {
                // An empty piece closes the previous chunk's line instead.
                chunk = last;
                used = 0;
                last.pressed = true;
            }
            count++;
            startNew = false;
            last = chunk;
            restWidth = font.stringWidth(word);
            if (padded) {
                restPadding = 19;
            } else {
                restPadding = 0;
            }
        }
        // The rest of the word becomes a new chunk unless the previous chunk is on the same line
        // with the same kind and, for links, the same key; then the word is appended to it.
        if (!ResourceUtil.isEmpty(word)) {
            if (last == null || last.pressed || startNew || items.size() <= 0
                    || (last.kind != 0 && last.kind != 21 || last.kind != linkKind) && (last.kind != linkKind || !last.label.equals(linkKey))) {
                Widget chunk;
                if (linkKind != 0 && linkKind != 21) {
                    chunk = createStyledTextChunk(menuScreen, word, linkKind, true, false, color, bold, padded);
                    chunk.label = linkKey;
                    if (last != null && last.kind == linkKind && last.label.equals(linkKey)) {
                        last.next = chunk;
                        chunk.prevSibling = last;
                    }
                } else {
                    chunk = newTextChunkSized(menuScreen, word, lineBreak, endsLine, color, bold, padded);
                }
                int result = count + 1;
                // A newline inside the word makes the chunk end its line.
                for (int index = 0; index < word.length(); index++) {
                    if (word.charAt(index) == '\n') {
                        chunk.pressed = true;
                    }
                }
                items.addElement(chunk);
                return result;
            }
            // Same kind of text: append to the previous chunk
            LinkTextItem previousText = (LinkTextItem) last;
            previousText.text = new StringBuffer().append(previousText.text).append(word).toString();
            // endsLine closes the line after the appended text.
            if (endsLine) {
                last.pressed = endsLine;
            }
        }
        return count;
    }

    /**
     * Width of the line up to and including item: its own width plus earlier chunks until one with
     * pressed set, which ended the line before. Images count their preferred width, text chunks
     * their font width plus offsetX. Earlier chunks come from items when it holds more than one
     * entry, else from the previousItem chain limited to text and image kinds.
     */
    public static final int lineWidth(Widget item, Vector items) {
        if (item != null) {
            int total;
            if (item.kind != 6) {
                total = 0 + (((LinkTextItem) item).font.stringWidth(((LinkTextItem) item).text.toString()) + ((LinkTextItem) item).offsetX);
            } else {
                total = 0 + item.getPreferredWidth();
            }
            Widget current = null;
            if (items != null && items.size() > 1) {
                current = (Widget) items.elementAt(items.size() - 2);
            } else if (item.previousItem != null
                    && (item.previousItem.kind == 0 || item.previousItem.kind == 10 || item.previousItem.kind == 12 || item.previousItem.kind == 11
                            || item.previousItem.kind == 21 || item.previousItem.kind == 6)) {
                current = item.previousItem;
            }
            int index = 0;
            if (items != null) {
                index = items.size() - 2;
            }
            // Add up the widths back to the start of the line
            while (current != null && !current.pressed) {
                if (current.kind != 6) {
                    total += ((LinkTextItem) current).font.stringWidth(((LinkTextItem) current).text.toString()) + ((LinkTextItem) current).offsetX;
                } else {
                    total += current.getPreferredWidth();
                }
                // Walking items goes backwards by index and stops after its first element.
                if (items != null && items.size() > 0) {
                    if (--index >= 0) {
                        current = (Widget) items.elementAt(index);
                        continue;
                    }
                    current = null;
                    continue;
                }
                if (current.previousItem != null
                        && (current.previousItem.kind == 0 || current.previousItem.kind == 10 || current.previousItem.kind == 12
                                || current.previousItem.kind == 11 || current.previousItem.kind == 21 || current.previousItem.kind == 6)) {
                    current = current.previousItem;
                    continue;
                }
                current = null;
            }
            return total;
        }
        return 0;
    }
}
