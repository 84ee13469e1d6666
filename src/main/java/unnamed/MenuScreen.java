/*
 * Runs a screen of widgets kept in a doubly linked chain. addItem keeps scrolling (enabled) items
 * above the block that starts at lastFocusable. layout places items in rows and sets the scrolling
 * band viewStart..viewEnd, and paint draws the items, the soft key bar, scroll marks and shared
 * overlays. Keys go first to the focused widget, then to soft key commands that buildCommands
 * derives from item, listener and screen commands, then to focus moves; resetState drops the built
 * commands. Each onShow call acts as a tick for widget timers, the timeout and held-key repeat,
 * and static fields hold the fonts, colors and commands that initResources sets up.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Serves as the CommandHandler of the popup command list it opens in onKeyPressed, so the popup's
 * OK and back commands come back through handleCommand here.
 */
public final class MenuScreen extends Screen implements CommandHandler
{
    /**
     * Guards the held-key state (longPressPending, longPressDeadline, longPressKey, keyPending),
     * which key events and onShow ticks both change.
     */
    private final Object lock;
    /**
     * Held for the whole body of paint.
     */
    public final Object paintLock;
    /**
     * Overlay widgets form their own list, running head to tail through nextItem and tail back to
     * head through previousItem. Every non-embedded screen with clipped set paints them on top.
     */
    private static Widget overlayHead;
    /**
     * Last overlay; addOverlay appends after it, and removeOverlay moves it back when the tail is
     * removed.
     */
    private static Widget overlayTail;
    /**
     * Set once LocaleStrings.initTables has run in the first constructor, so the tables load only
     * once.
     */
    private static boolean resourcesLoaded;
    /**
     * While false, each constructor calls initResources; setResourcesReady(true) skips that call.
     */
    private static boolean resourcesReady;
    /**
     * Copied into imageId by every constructor; when it is not -1, paint centers that icon in the
     * pane before drawing the items.
     */
    private static int defaultImage;
    /**
     * With anchor 0 and a value other than -1, each new screen gets an image item for it as its
     * first item.
     */
    private static int iconId = -1;
    /**
     * Suffix that fitText appends after shortened text.
     */
    private static String ellipsis = "...";
    /**
     * When set, fitTextWithSuffix also keeps the end of the text, about a quarter of the target
     * width, after the suffix.
     */
    private static boolean trimFromStart;
    private static boolean sticky;
    private static String emailLabel = "E-Mail";
    /**
     * Text of the first item that constructors add when anchor is 1 or 2.
     */
    private static String defaultTitle = emailLabel;
    /**
     * Picker screen built by showCharPicker; closeActiveMenu returns from it to its parentMenu.
     */
    private static MenuScreen activeMenu;
    /**
     * When true, paint draws the scroll bar with pointed end caps and a 3 px inset.
     */
    public static boolean highlightOn;
    /**
     * In layoutMode 0 the scroll arrows are arrowSize wide and arrowHeight tall, and getArrowWidth
     * reserves arrowSize + 2 px for them.
     */
    public static int arrowSize = 10;
    public static int arrowHeight = 6;
    public static int margin = 2;
    /**
     * Copied into layoutMode: 0 draws scroll arrows and 1 a narrow scroll bar reserving 7 px.
     * Other values draw the bar without reserving width.
     */
    public static short defaultLayout;
    /**
     * A commandPolicy at or above this lets the first screen command become the default (-5)
     * command; at or above minimumPolicy, the listener's first command may.
     */
    public static short defaultCommandPolicy = 2;
    public static short minimumPolicy = 1;
    /**
     * A screen whose tag is an Integer of this value turns unhandled keys -3 and -4 into
     * readPrevCommand and readNextCommand.
     */
    public static short listMarker = 3;
    /**
     * Placed on the left soft key when three or more commands are available; choosing it opens the
     * popup list of all commands.
     */
    public static Command moreCommand;
    public static Command okCommand;
    public static Command backCommand;
    /**
     * Height of baseFont, set by initResources; focus moves in onKeyPressed scroll by this many
     * pixels per step.
     */
    public static int fontHeight;
    /**
     * Copied into each new screen's anchor: 0 adds the icon item, and 1 or 2 a title text item.
     */
    public static short defaultAnchor;
    public static int focusColor;
    public static int focusTextColor;
    public static int highlightBackgroundColor;
    public static int softkeyPressedColor;
    public static int softkeyHighlightColor;
    public static int softkeyBarColor;
    public static int softkeyLineColor;
    public static int buttonColor;
    public static int buttonTextColor;
    /**
     * setColors sets these from the item colors, so setSelectedColors takes effect only when
     * called after it.
     */
    public static int selectedItemColor;
    public static int selectedItemTextColor;
    public static int inputColor;
    public static int inputTextColor;
    public static int inputBorderColor;
    public static int errorColor;
    public static int defaultTextColor;
    public static int cursorColor;
    public static int overlayColor;
    public static int overlayTextColor;
    public static int linkColor;
    public static int linkFocusColor;
    public static int shadowColor;
    public static int accentColor;
    public static Font titleFont;
    public static Font softkeyFont;
    public static Font smallFont;
    public static Command deleteCommand;
    public static Command editCommand;
    public static Command addCommand;
    public static Command saveCommand;
    public static Command cancelCommand;
    public static Command helpCommand;
    public static Command searchCommand;
    public static Command readNextCommand;
    public static Command readPrevCommand;
    public static Command selectCommand;
    public static Command homeCommand;
    public static Command confirmCommand;
    /**
     * Dispatched by onShow once a deadline set through setTimeout has passed.
     */
    public static Command timeoutCommand;
    public static Command exitCommand, closeCommand, returnCommand, markCommand, unmarkCommand, chooseCommand, sendCommand, symbolsCommand;
    public static Object predictiveEngine;
    public static int backgroundColor;
    public static int disabledTextColor;
    public static int borderColor;
    public static int itemColor;
    public static int itemTextColor;
    public static int scrollThumbColor;
    public static int titleBarColor;
    public static int titleTextColor;
    public static int separatorColor;
    public static int headerColor;
    public static int headerTextColor;
    public static int footerColor;
    public static Font boldFont;
    public static Font baseFont;
    public static Font largeFont;
    public static Font headerFont;
    public static Font footerFont;
    /**
     * Character set 2 of showCharPicker; the closing newline is dropped when the picker does not
     * allow newlines.
     */
    public static char symbolChars[] = {
        '.', '?', '!', ',', '@', '\'', '-', '_', ':', ';',
        '(', ')', '&', '`', '"', '~', '1', '0', '\u00bf', '\u00a1',
        '^', '%', '\u00a3', '$', '\u00a5', '\u00a4', '\u20ac', '+', '\u00d7', '*',
        '/', '\\', '|', '{', '}', '[', ']', '=', '>', '<',
        '#', '\u00a7', '\n'
    };
    /**
     * Popup of all commands, set when onKeyPressed opens it and cleared by handleCommand.
     */
    private MenuScreen subMenu;
    /**
     * null until buildCommands runs. It holds item commands, then listener commands, then
     * commandList, and popup choices carry indexes into it.
     */
    private Vector visibleCommands;
    /**
     * Command run by the -5 key; buildCommands picks it.
     */
    private Command defaultCommand;
    /**
     * Commands drawn on the left, right and center soft keys; setSoftKey fills them and resetState
     * clears them.
     */
    private Command leftCommand;
    private Command rightCommand;
    private boolean commandsBuilt;
    private Command centerCommand;
    /**
     * 0 means no timeout. From setTimeout to the next onShow it holds the delay, and afterward the
     * absolute deadline in ms.
     */
    private long timeoutAt;
    private boolean timeoutPending;
    /**
     * Set by resetItems; while it is set, the arrow keys neither repeat nor move focus.
     */
    private boolean popupMode;
    /**
     * Widgets offered each key press that no command or focused widget took, in array order.
     */
    private Widget extraItems[];
    /**
     * -1 means the size comes from Screen; paint uses the two overrides only when both are set.
     */
    private int overrideWidth;
    private int overrideHeight;
    /**
     * While true, resetState does nothing, so commands set up while a popup or picker is being
     * built are not cleared.
     */
    private boolean suspended = false;
    /**
     * Screen commands in order. insertCommand can leave null gaps, which compactCommands removes.
     */
    private Vector commandList;
    private Command customCommand;
    /**
     * Priority given to the next command made by createCommand or newCommand; starts at 1.
     */
    private int commandIdCounter;
    /**
     * Soft key to draw as pressed on the next paint; 10000 means none. paint reads it and resets
     * it.
     */
    private int pendingKey;
    private boolean keyPending;
    /**
     * True while a key is held and set to repeat; onShow fires longPressKey once longPressDeadline
     * passes.
     */
    private boolean longPressPending;
    private int longPressKey;
    /**
     * 0 for arrows, 1 for a scroll bar; see defaultLayout.
     */
    public int layoutMode;
    /**
     * Pane y range in which scrolling items are drawn. layout sets it, and scrollPos is subtracted
     * from the y of scrolling items.
     */
    public int viewStart;
    public int viewEnd;
    public int scrollPos;
    /**
     * Set by updateScrollFlag; it drives the lower arrow.
     */
    public boolean hasMoreBelow;
    public boolean scrollDirty;
    /**
     * When navigation runs past either end, focus jumps to the first visible item from the other
     * end.
     */
    public boolean wrapFocus;
    /**
     * When true, layout centers each row and the whole scrolling block; when false, item weight 2
     * aligns right and weight 3 centers.
     */
    public boolean fitItems;
    public int imageId;
    /**
     * Color of the soft key labels.
     */
    public int textColor;
    public short commandPolicy;
    /**
     * Overlays are drawn only on screens that have this set and are not embedded.
     */
    public boolean clipped;
    public int itemCount = 0;
    /**
     * Item drawn as selected and given keys first; navigation stores only visible items here.
     */
    public Widget focusedItem;
    /**
     * Navigation anchor and scroll target; unlike focusedItem, it may be an item that cannot take
     * focus.
     */
    public Widget lastFocused;
    /**
     * Items are chained in display order from firstItem through nextItem to lastItem; previousItem points
     * back toward firstItem.
     */
    public Widget firstItem;
    public Widget lastItem;
    /**
     * Image item added by the constructor when anchor is 0 and iconId is set.
     */
    public Widget iconItem;
    public Object tag;
    /**
     * dispatchCommand, onItemFocus, onShow and onKeyPressed call it directly, so it must be set
     * before they run.
     */
    public CommandHandler listener;
    /**
     * First enabled (scrolling) item; its y becomes viewStart.
     */
    public Widget firstFocusable;
    /**
     * Start of the block laid out upward from the soft key bar; enabled items added later are
     * inserted before it.
     */
    public Widget lastFocusable;
    /**
     * layout recomputes positions only while this is true.
     */
    public boolean needsLayout = true;
    public boolean hasScrollBar = false;
    public boolean enabled = true;
    public boolean titleVisible = false;
    public int anchor = defaultAnchor;
    /**
     * Sum of the heights of rows closed by enabled items; it is compared with the band to decide
     * on a scroll bar.
     */
    public int contentHeight;
    /**
     * Time after which onShow repeats longPressKey; -1 while no key is held.
     */
    public long longPressDeadline;
    /**
     * On such a popup, key 10000 maps to customCommand instead of moreCommand.
     */
    public boolean isSubMenu;
    /**
     * Screen shown again by closeActiveMenu.
     */
    public MenuScreen parentMenu;
    public FormItem parentItem;

    /**
     * Forgets the items and the focus without touching the widgets' own links. clearItems breaks
     * those links by walking from firstItem, so it must run before this when the links are to be
     * cleared.
     */
    public final void reset()
    {
        imageId = -1;
        firstFocusable = null;
        lastFocusable = null;
        lastFocused = null;
        focusedItem = null;
        lastItem = null;
        firstItem = null;
        itemCount = 0;
    }

    public final void clearImage()
    {
        imageId = -1;
    }

    public final void clearListener()
    {
        listener = null;
    }

    /**
     * Only asks for a new layout; the widget argument is not read.
     */
    public final void markDirty(Widget widget)
    {
        needsLayout = true;
    }

    /**
     * releaseKey takes the same lock again; Java monitors are reentrant, so the nesting does not
     * block.
     */
    public final void onKeyReleased(int keyCode)
    {
        synchronized(lock)
        {
            releaseKey(keyCode);
            return;
        }
    }

    public final void releaseKey(int keyCode)
    {
        synchronized(lock)
        {
            // When a repeat was armed and a soft-key highlight is still waiting to be drawn, the
            // highlight is dropped.
            if(longPressPending && keyPending)
            {
                keyPending = false;
                pendingKey = 10000;
            }
            // Ending the hold stops onShow from repeating the key.
            longPressPending = false;
            longPressDeadline = -1;
            longPressKey = 10000;
        }
        // The focused widget hears the release outside the lock.
        if(focusedItem != null)
            focusedItem.handleKeyRelease(keyCode);
    }

    /**
     * The first construction sets up shared fonts, commands and locale tables. Each screen then
     * starts with a title or icon item according to anchor.
     */
    public MenuScreen(CommandHandler listener)
    {
        layoutMode = defaultLayout;
        viewStart = -1;
        viewEnd = 0;
        scrollPos = 0;
        scrollDirty = false;
        wrapFocus = false;
        fitItems = true;
        imageId = -1;
        textColor = defaultTextColor;
        commandPolicy = defaultCommandPolicy;
        timeoutPending = true;
        popupMode = false;
        extraItems = null;
        overrideWidth = -1;
        overrideHeight = -1;
        clipped = true;
        contentHeight = 0;
        // 10000 marks no key, here and in longPressKey.
        pendingKey = 10000;
        keyPending = false;
        lock = new Object();
        longPressPending = false;
        longPressDeadline = -1;
        longPressKey = 10000;
        isSubMenu = false;
        paintLock = new Object();
        if(!resourcesReady)
            initResources(false);
        if(!resourcesLoaded)
        {
            LocaleStrings.initTables();
            resourcesLoaded = true;
        }
        this.listener = listener;
        imageId = defaultImage;
        // anchor 1 or 2 adds a title text. anchor 0 adds the icon item only when iconId is set,
        // and other values add nothing.
        if(anchor != 0)
        {
            if(anchor == 1 || anchor == 2)
                addItem(FormItem.createTextDefault(this, defaultTitle));
        } else
        if(iconId != -1)
        {
            iconItem = FormItem.createImage(this, iconId, null, false);
            addItem(iconItem);
        }
        // Commands made by this screen take ids starting from 1.
        commandList = new Vector();
        commandIdCounter = 1;
    }

    /**
     * Unlinks the widget through nextItem and previousItem, the same links screens use for their
     * items, so a widget must not be in both lists. Head and tail move to the neighbors; null is
     * ignored.
     */
    public static final void removeOverlay(Widget widget)
    {
        if(widget != null)
        {
            if(overlayHead == widget)
                overlayHead = widget.nextItem;
            if(overlayTail == widget)
                overlayTail = widget.previousItem;
            if(widget.nextItem != null)
                widget.nextItem.previousItem = widget.previousItem;
            if(widget.previousItem != null)
                widget.previousItem.nextItem = widget.nextItem;
            widget.nextItem = null;
            widget.previousItem = null;
        }
    }

    /**
     * Accepts only widgets with hidden set, which layout also passes over; other widgets and null
     * are ignored. Walking the list finds a widget already in it, so it is not added twice; new
     * ones go after the tail.
     */
    public static final void addOverlay(Widget widget)
    {
        if(widget != null && widget.hidden)
        {
            if(overlayHead == null)
            {
                overlayHead = widget;
                overlayTail = widget;
                overlayTail.nextItem = null;
                return;
            }
            for(Widget walk = overlayHead; walk != null; walk = walk.nextItem)
                if(walk == widget)
                    return;

            overlayTail.nextItem = widget;
            widget.previousItem = overlayTail;
            overlayTail = widget;
        }
    }

    /**
     * A widget that is not visible cannot take focus, and the call changes nothing. Null removes
     * focus. The old item gets onFocusLost(-2) and the new one onFocusGained(-2).
     */
    public final void focusItem(Widget widget)
    {
        if(widget != null)
        {
            if(widget.visible)
            {
                if(focusedItem != null)
                    focusedItem.onFocusLost(-2);
                focusedItem = widget;
                lastFocused = widget;
                widget.onFocusGained(-2);
                // Lays out again and scrolls the newly focused item into view.
                scrollToItem(focusedItem);
            }
            return;
        }
        if(focusedItem != null)
            focusedItem.onFocusLost(-2);
        focusedItem = null;
    }

    public final void scrollToItem(Widget widget)
    {
        if(widget != null)
        {
            // Sets the anchor and, for a visible item, the focus, without calling any focus
            // callbacks.
            lastFocused = widget;
            if(widget.visible)
                focusedItem = widget;
            boolean hadScroll = hasScrollBar;
            int scrollBarWidth = 0;
            // The first layout uses the current scroll bar width. If that layout turns the bar on
            // or off, the usable width has changed, so layout runs again with the new width.
            if(hasScrollBar)
                scrollBarWidth = getArrowWidth() + 2;
            layout(getWidth2() - scrollBarWidth, getHeight2());
            if(hadScroll != hasScrollBar)
                layout(getWidth2() - (hasScrollBar ? getArrowWidth() + 2 : 0), getHeight2());
            // Only enabled items scroll, so only they need ensureVisible.
            if(widget.enabled)
                ensureVisible(widget.y, widget.y + widget.getPreferredHeight());
        }
    }

    public final void scrollIntoView(Widget widget)
    {
        // Items at or above viewStart go through scrollToItem. Otherwise the view scrolls down by
        // the smaller of the content left below viewEnd and the item's distance below viewStart.
        // Example: item y 200, viewStart 20, last item ending at 400 and viewEnd 300 give min(100,
        // 180), a step of 100. lastItem is read, so the list must not be empty.
        layout(getWidth2(), getHeight2());
        int top = widget.y;
        widget.getPreferredHeight();
        lastFocused = widget;
        if(widget.visible)
            focusedItem = widget;
        if(top <= viewStart)
        {
            scrollToItem(widget);
            return;
        }
        int contentBottom = lastItem.y + lastItem.getPreferredHeight();
        int bottom = viewEnd;
        int step = 0;
        if(contentBottom - bottom > 0)
            step = Math.min(contentBottom - bottom, top - viewStart);
        scrollPos += step;
        scrollDirty = true;
        updateScrollFlag();
        repaint();
    }

    public static final String fitText(Font font, String s, int pixels)
    {
        // Shortens with the shared ellipsis; see fitTextWithSuffix.
        return fitTextWithSuffix(font, s, pixels, ellipsis);
    }

    private Command newCommand(String label, String longLabel, int type)
    {
        return new Command(label, longLabel, type, commandIdCounter++);
    }

    private int lineHeight(Font font)
    {
        // Font height plus 3, but at least 18: a 14 px font gives 18 and a 20 px font 23. The soft
        // key bar height comes from this.
        return Math.max(font.getHeight() + 3, 18);
    }

    private Command createCommand(String label, int type)
    {
        // Each command gets the next commandIdCounter value as its priority.
        return new Command(label, type, commandIdCounter++);
    }

    public static final boolean isSticky()
    {
        return sticky;
    }

    /**
     * These CommandHandler methods answer for this screen as listener of its popup: no listener
     * commands, no activity and no reaction to item notices.
     */
    public final boolean isActive()
    {
        return false;
    }

    public final Command[] getCommands(Widget focus, MenuScreen screen)
    {
        return null;
    }

    public final void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
    {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Appends each element not yet in the Vector (indexOf compares with equals). Nulls are skipped
     * only when skipNull is set, and a null array adds nothing.
     */
    private void addUnique(Object objects[], Vector collection, boolean skipNull)
    {
        if(objects != null)
        {
            for(int i = 0; i < objects.length; i++)
                if((!skipNull || objects[i] != null) && collection.indexOf(objects[i]) == -1)
                    collection.addElement(objects[i]);

        }
    }

    /**
     * Adds in array order; addItem drops items beyond 500 without notice.
     */
    public final void addItems(Widget widgets[], boolean refresh)
    {
        if(widgets != null)
        {
            for(int i = 0; i < widgets.length; i++)
                addItem(widgets[i], refresh);

        }
    }

    public static final void setSticky(boolean value)
    {
        if(!value)
        {
            sticky = false;
            return;
        }
        sticky = true;
    }

    public static final void setHighlight(boolean flag)
    {
        highlightOn = flag;
    }

    public static final void setDefaultAnchor(short anchor)
    {
        defaultAnchor = anchor;
    }

    public static final void setDefaultLayout(short layout)
    {
        defaultLayout = layout;
    }

    public static final void setDefaultImage(int image)
    {
        defaultImage = image;
    }

    public static final void setIconId(int icon)
    {
        iconId = icon;
    }

    public static final void setTrimFromStart(boolean trim)
    {
        trimFromStart = trim;
    }

    public static final void setResourcesReady(boolean ready)
    {
        resourcesReady = ready;
    }

    public static final void setDefaultTitle(String title)
    {
        defaultTitle = title;
    }

    public static final void setFonts(Font base, Font small, Font title, Font softkey, Font bold, Font large,
            Font header, Font footer, Font extraFont)
    {
        baseFont = base;
        smallFont = small;
        titleFont = title;
        softkeyFont = softkey;
        boldFont = bold;
        largeFont = large;
        headerFont = header;
        footerFont = footer;
    }

    public static final void setColors(int background, int disabledText, int border, int item, int itemText,
            int scrollThumb, int titleBar, int titleText, int separator, int header, int headerText, int footer,
            int button, int buttonText, int focus, int focusText, int spareColor, int highlightBackground,
            int softkeyHighlight, int softkeyPressed, int softkeyBar, int softkeyLine, int input, int inputText,
            int inputBorder, int spareInputColor, int error, int defaultText, int cursor, int overlay,
            int overlayText, int spareOverlayColor, int link, int linkFocus, int shadow, int spareShadowColor,
            int spareAccentColor, int accent)
    {
        backgroundColor = background;
        disabledTextColor = disabledText;
        borderColor = border;
        itemColor = item;
        itemTextColor = itemText;
        scrollThumbColor = scrollThumb;
        titleBarColor = titleBar;
        titleTextColor = titleText;
        separatorColor = separator;
        headerColor = header;
        headerTextColor = headerText;
        footerColor = footer;
        focusColor = focus;
        focusTextColor = focusText;
        highlightBackgroundColor = highlightBackground;
        softkeyHighlightColor = softkeyHighlight;
        softkeyPressedColor = softkeyPressed;
        softkeyBarColor = softkeyBar;
        softkeyLineColor = softkeyLine;
        buttonColor = button;
        buttonTextColor = buttonText;
        // The selected colors follow item and itemText here; setSelectedColors overrides them when
        // called afterward.
        selectedItemColor = item;
        selectedItemTextColor = itemText;
        inputColor = input;
        inputTextColor = inputText;
        inputBorderColor = inputBorder;
        errorColor = error;
        defaultTextColor = defaultText;
        cursorColor = cursor;
        overlayColor = overlay;
        overlayTextColor = overlayText;
        linkColor = link;
        linkFocusColor = linkFocus;
        shadowColor = shadow;
        accentColor = accent;
    }

    public static final void setSelectedColors(int selectedText, int selected)
    {
        selectedItemColor = selected;
        selectedItemTextColor = selectedText;
    }

    private static Command commandAt(Vector commands, int index)
    {
        return (Command)commands.elementAt(index);
    }

    public static final String fitTextDefault(String text, int pixels)
    {
        return fitText(baseFont, text, pixels);
    }

    public final boolean rebuildCommands(boolean force)
    {
        // Builds only when visibleCommands is null; see buildCommands.
        return buildCommands(force, -1);
    }

    public final void addItem(Widget widget)
    {
        addItem(widget, true);
    }

    public final Command newScreenCommand(String label)
    {
        // MIDP Command types used here: 1 SCREEN, 2 BACK, 8 ITEM.
        return createCommand(label, 1);
    }

    public final Command newBackCommand(String label)
    {
        return createCommand(label, 2);
    }

    public final Command newItemCommand(String label)
    {
        return createCommand(label, 8);
    }

    /**
     * Unlinks the item from the display chain and from its sibling chain. Head, tail, footer-start
     * and focus references to it move to a neighbor. Focus prefers the next item (nextItem) over the
     * previous one.
     */
    public final void removeItem(Widget item)
    {
        // When both neighbors exist, the previous item is the one kept for the refresh below.
        Widget neighbor = null;
        if(item.nextItem != null)
        {
            item.nextItem.previousItem = item.previousItem;
            neighbor = item.nextItem;
        }
        if(item.previousItem != null)
        {
            item.previousItem.nextItem = item.nextItem;
            neighbor = item.previousItem;
        }
        // Only an item of this screen still linked into its list was counted by addItem.
        if(item.owner == this && (neighbor != null || firstItem == item))
            itemCount--;
        // The bottom block then starts at the removed item's successor.
        if(lastFocusable == item)
            lastFocusable = item.nextItem;
        if(firstItem == item)
            firstItem = item.nextItem;
        // firstFocusable moves to the next item only when that item is enabled; otherwise it
        // becomes null.
        if(firstFocusable == item)
            if(item.nextItem != null && item.nextItem.enabled)
                firstFocusable = item.nextItem;
            else
                firstFocusable = null;
        if(lastItem == item)
            lastItem = item.previousItem;
        if(lastFocused == item)
            if(item.nextItem == null)
                lastFocused = item.previousItem;
            else
                lastFocused = item.nextItem;
        if(focusedItem == item)
            if(item.nextItem != null)
                focusedItem = item.nextItem;
            else
                focusedItem = item.previousItem;
        item.nextItem = null;
        item.previousItem = null;
        // The sibling links group items that paint shows as selected together; they are closed
        // over the removed item.
        Widget prev = item.prevSibling;
        Widget next = item.next;
        if(prev != null)
            prev.next = next;
        if(next != null)
            next.prevSibling = prev;
        item.prevSibling = null;
        item.next = null;
        // After unlinking, the neighbor, or else the first item, is refreshed so the screen lays
        // out again; an emptied screen gets no refresh.
        if(neighbor == null)
            neighbor = firstItem;
        if(neighbor != null)
        {
            needsLayout = true;
            refreshItem(neighbor, false);
        }
    }

    public final void insertItemBefore(Widget item, Widget before)
    {
        // Links item just before `before`, which must be in this screen's chain. The head moves
        // when `before` was first. The bottom block starts at item when item is not enabled and
        // `before` started the block, and firstFocusable moves to item when item is enabled. There
        // is no 500 limit here, and refreshItem with notify tells the listener.
        item.nextItem = before;
        item.previousItem = before.previousItem;
        if(before.previousItem != null)
            before.previousItem.nextItem = item;
        before.previousItem = item;
        if(before == firstItem)
            firstItem = item;
        if(before == lastFocusable && !item.enabled)
            lastFocusable = item;
        if(before == firstFocusable && item.enabled)
            firstFocusable = item;
        itemCount++;
        needsLayout = true;
        refreshItem(item, true);
    }

    public final void addItem(Widget item, boolean refresh)
    {
        // Beyond 500 items the call does nothing.
        if(itemCount < 500)
        {
            // The first item that is enabled or visible becomes the navigation anchor.
            if(lastFocused == null && (item.enabled || item.visible))
                lastFocused = item;
            // The first non-enabled item with priority 1 starts the bottom block; otherwise the
            // first enabled item starts the scrolling part.
            if(lastFocusable == null && !item.enabled && item.priority == 1)
                lastFocusable = item;
            else
            if(firstFocusable == null && item.enabled)
                firstFocusable = item;
            if(lastItem != null)
            {
                // Once a bottom block exists, an enabled item goes just before lastFocusable,
                // keeping scrolling items above the block, and lastItem stays. Example: chain A, F
                // with F as lastFocusable plus enabled B gives A, B, F.
                if(item.enabled && lastFocusable != null)
                {
                    Widget before = lastFocusable.previousItem;
                    // lastFocusable is the head, so the item becomes the new head.
                    if(before == null)
                    {
                        item.nextItem = firstItem;
                        firstItem.previousItem = item;
                        firstItem = item;
                    } else
                    {
                        before.nextItem = item;
                        item.previousItem = before;
                        item.nextItem = lastFocusable;
                        lastFocusable.previousItem = item;
                    }
                } else
                {
                    // Any other item is appended and becomes lastItem.
                    lastItem.nextItem = item;
                    item.previousItem = lastItem;
                    lastItem = item;
                }
            } else
            {
                lastItem = item;
                firstItem = item;
            }
            itemCount++;
            // A dirty item whose delayMs is shorter than the screen's repaint delay, or any dirty
            // item when no delay is set yet, sets the delay to its own: 1000 with an item delay of
            // 250 becomes 250.
            if(item.dirty && (item.delayMs < repaintDelay || repaintDelay <= 0))
                setRepaintDelay(item.delayMs);
            if(refresh)
            {
                // The first visible item takes focus without onFocusGained, and the built commands
                // are cleared so they are rebuilt for it.
                if(focusedItem == null && item.visible)
                {
                    focusedItem = item;
                    resetState();
                }
                needsLayout = true;
            }
        }
    }

    public final void onShow()
    {
        // Timers come first, then the screen timeout, which ends the tick when it fires, then
        // held-key repeat and the listener check.
        long now = System.currentTimeMillis();
        for(Widget item = firstItem; item != null; item = item.nextItem)
        {
            // Each dirty item whose deadline has passed restarts its deadline and ticks, told
            // whether it holds the focus.
            if(item.dirty && item.deadline <= now)
            {
                item.resetDeadline();
                item.onTick(focusedItem == item);
            }
        }

        if(timeoutAt != 0L)
        {
            // The first tick after setTimeout turns the stored delay into a deadline. Example:
            // setTimeout(3000) followed by a tick at time T gives a deadline of T + 3000. When the
            // deadline passes, the timeout is cleared, timeoutCommand is dispatched once and the
            // rest of this tick is skipped.
            if(timeoutPending)
            {
                timeoutAt += now;
                timeoutPending = false;
            }
            if(now >= timeoutAt)
            {
                timeoutAt = 0L;
                dispatchCommand(timeoutCommand);
                return;
            }
        }
        // repeat a held key every 250 ms
        synchronized(this)
        {
            synchronized(lock)
            {
                // The first repeat waits for the 1000 ms deadline set in onKeyPressed. handleKey runs
                // with the lock held, taken after the screen's own as onKeyPressed takes them.
                if(longPressPending && longPressDeadline < now)
                {
                    longPressDeadline = now + 250;
                    handleKey(longPressKey);
                    setRepaintDelay(250);
                }
            }
        }
        boolean changed = false;
        // A tickInterval of -1 turns the listener check off; otherwise listener.isActive is asked
        // at most once per interval, and a true answer repaints.
        if(tickInterval > -1 && nextTick < now)
        {
            changed = listener.isActive();
            nextTick = now + tickInterval;
        }
        if(changed)
            repaint();
    }

    public final Command addCommand(Command command)
    {
        // Position 99 always appends; see insertCommand.
        return insertCommand(command, 99);
    }

    public final Command setCustomCommand(Command command)
    {
        // customCommand goes on the right soft key and answers key -8; on a popup it also answers
        // key 10000.
        customCommand = command;
        resetState();
        return command;
    }

    public final void onItemShown(Widget widget, MenuScreen screen)
    {}

    public final void refreshItem(Widget widget, boolean notify)
    {
        // Tells the listener about the item when notify is set, then repaints.
        onItemFocus(widget, notify, false);
        repaint();
    }

    public final Command newItemCommand(String label, String longLabel)
    {
        return newCommand(label, longLabel, 8);
    }

    public final Command newScreenCommand(String label, String longLabel)
    {
        return newCommand(label, longLabel, 1);
    }

    public final void onItemChanged(Widget widget, boolean notify)
    {
        // Like refreshItem, but it also clears the built commands when notify is set, and it does
        // not repaint.
        onItemFocus(widget, notify, true);
    }

    public final void applyBackground(Graphics g)
    {
        g.setColor(backgroundColor);
    }

    public final void applyTextColor(Graphics g)
    {
        if(0 == 0)
        {
            g.setColor(disabledTextColor);
            return;
        }
        g.setColor(highlightBackgroundColor);
    }

    public final void addExtraItem(Widget item)
    {
        if(extraItems != null)
        {
            // Each call copies the array into one a slot longer.
            Widget items[] = new Widget[extraItems.length + 1];
            System.arraycopy(extraItems, 0, items, 0, extraItems.length);
            items[items.length - 1] = item;
            extraItems = items;
            return;
        }
        extraItems = (new Widget[] {
            item
        });
    }

    public final void compactCommands()
    {
        // Walks from the end so each removal shifts only entries already checked.
        for(int i = commandList.size() - 1; i >= 0; i--)
            if(commandList.elementAt(i) == null)
                commandList.removeElementAt(i);

    }

    /**
     * Breaks every chain link and drops each item's owner. firstItem, lastItem and itemCount
     * are not changed here; reset clears them.
     */
    public final void clearItems()
    {
        Widget w;
        Widget next;
        for(w = firstItem; w != null; w = next)
        {
            // next is read before the links are cleared.
            next = w.nextItem;
            w.nextItem = null;
            w.previousItem = null;
            w.owner = null;
            w.next = null;
            w.prevSibling = null;
        }

    }

    public final synchronized void handleKey(int keyCode)
    {
        // Called for each repeat. The focused widget's handleKeyRepeat gets the key first, and if
        // it declines, the key is handled as a fresh press.
        boolean handled = false;
        if(focusedItem != null)
            handled = focusedItem.handleKeyRepeat(keyCode);
        if(!handled)
            onKeyPressed(keyCode);
    }

    public final void handleEscape(boolean confirm)
    {
        // confirm true sends key -2 and false sends -1, through the same path as those navigation
        // keys.
        int escapeKey = -2;
        if(!confirm)
            escapeKey = -1;
        onKeyPressed(escapeKey);
    }

    private void setSoftKey(Command command, int key)
    {
        // -22 is the right soft key, -21 the left, and -5 and 10000 the center; other keys change
        // nothing.
        switch(key)
        {
        case -22:
            rightCommand = command;
            break;

        case -21:
            leftCommand = command;
            return;

        case -5:
        case 10000:
            if(0 == 0)
            {
                centerCommand = command;
                return;
            }
            break;

        default:
            break;
        }
    }

    public final Command insertCommand(Command command, int position)
    {
        // A position inside the list inserts there. A position above the size and below 99 pads
        // with nulls first: size 2 and position 5 leave nulls at 2 to 4 and the command at 5.
        // Otherwise the command is appended. The built commands are cleared in every case.
        if(position < commandList.size())
            commandList.insertElementAt(command, position);
        else
        if(position < 99 && position > commandList.size())
        {
            commandList.setSize(position);
            commandList.insertElementAt(command, position);
        } else
        {
            commandList.addElement(command);
        }
        resetState();
        return command;
    }

    public final void ensureVisible(int top, int bottom)
    {
        // top and bottom are layout y values. The view scrolls so the top is not above viewStart,
        // then so the bottom is not below viewEnd; the second rule wins for an item taller than
        // the band. Example: viewStart 20, viewEnd 200, scrollPos 0 and an item from 250 to 280
        // give scrollPos 80, which draws it at 170..200.
        if(top - scrollPos < viewStart)
        {
            scrollPos = top - viewStart;
            scrollDirty = true;
        }
        if(bottom - scrollPos > viewEnd)
        {
            scrollPos = bottom - viewEnd;
            scrollDirty = true;
        }
        if(scrollDirty)
        {
            updateScrollFlag();
            repaint();
        }
    }

    /**
     * hasMoreBelow is true when the last scrolling item ends below viewEnd. That item is the one
     * just before the footer block, or lastItem when there is none. paint draws the lower arrow
     * from this flag.
     */
    public final void updateScrollFlag()
    {
        hasMoreBelow = false;
        Widget item = lastItem;
        if(lastFocusable != null)
            item = lastFocusable.previousItem;
        if(item != null && (item.y + item.getPreferredHeight()) - scrollPos > viewEnd)
            hasMoreBelow = true;
    }

    public final boolean isItemVisible(Widget item, int paneWidth, int paneHeight)
    {
        // An enabled (scrolling) item counts when any part of it, shifted by scrollPos, overlaps
        // viewStart..viewEnd; merely touching an edge does not count. Any other item counts unless
        // it lies past both the pane width and the pane height. null gives false.
        if(item != null)
        {
            if(item.enabled)
            {
                int iy = item.y - scrollPos;
                if(iy + item.getPreferredHeight() <= viewStart || iy >= viewEnd)
                    return false;
            } else
            if(item.x >= paneWidth && item.y >= paneHeight)
                return false;
            return true;
        }
        return false;
    }

    public static final boolean hasActiveMenu()
    {
        return activeMenu != null;
    }

    public static final void closeActiveMenu()
    {
        // Expects activeMenu to be set; when it has no parentMenu, nothing changes.
        if(activeMenu.parentMenu != null)
        {
            UiController.controller.showScreen(activeMenu.parentMenu, UiController.controller);
            activeMenu = null;
        }
    }

    public final void setTimeout(int delay)
    {
        // Stores the delay, which onShow turns into a deadline on its next call; 0 cancels. A
        // non-zero delay also sets a 500 ms repaint delay.
        timeoutPending = true;
        timeoutAt = delay;
        if(delay != 0)
            setRepaintDelay(500);
    }

    public final void resetItems(boolean rebuild)
    {
        // Drops the screen commands and the right soft key command and turns on popupMode, which
        // stops arrow-key focus moves. rebuild also clears the built commands.
        commandList = new Vector();
        customCommand = null;
        popupMode = true;
        if(rebuild)
            resetState();
    }

    /**
     * A form keeps its help as its last item (the login form's bottom bar); show focuses it.
     */
    public final void showHelp(boolean show)
    {
        if(show)
            focusItem(lastItem);
    }

    public final void setFitItems(boolean fitItems)
    {
        this.fitItems = fitItems;
        if(this.fitItems)
            return;
    }

    public final int getHeight2()
    {
        // An override of -1 defers to Screen's height.
        if(overrideHeight == -1)
            return super.getHeight2();
        return overrideHeight;
    }

    public final int getArrowWidth()
    {
        // Width reserved for scroll marks: arrowSize + 2 (12 with the default 10) in mode 0, 7 for
        // the bar in mode 1, and none otherwise.
        if(layoutMode != 1)
        {
            if(layoutMode != 0)
                return 0;
            return arrowSize + 2;
        }
        return 7;
    }

    public final int getInnerWidth()
    {
        // Screen width less the reserved scroll width while the scroll bar is on.
        int width = super.getWidth2();
        if(hasScrollBar)
            return width - getArrowWidth();
        return width;
    }

    public final int getWidth2()
    {
        // With no override width, a visible title takes off the scroll mark width.
        if(overrideWidth == -1)
        {
            int width = super.getWidth2();
            if(titleVisible)
                return width - getArrowWidth();
            return width;
        }
        return overrideWidth;
    }

    public final void resetState()
    {
        // Clears the soft keys and visibleCommands so the next rebuildCommands builds them again,
        // and asks for layout. Does nothing while suspended.
        if(!suspended)
        {
            commandsBuilt = false;
            leftCommand = null;
            if(0 == 0)
                centerCommand = null;
            rightCommand = null;
            visibleCommands = null;
            needsLayout = true;
        }
    }

    public final void handleCommand(Command command, Widget widget, MenuScreen screen)
    {
        // Receives the popup's result. OK from the popup carries the chosen command's index in
        // visibleCommands, taken from the choice label set when the popup was built, and
        // dispatches that command; dispatchCommand shows this screen again first. Any other
        // command just shows this screen again. The popup is dropped afterward.
        if(screen == subMenu && command == okCommand)
        {
            int commandIndex = Integer.parseInt(widget.label);
            dispatchCommand(commandAt(visibleCommands, commandIndex));
        } else
        {
            UiController.controller.showScreen(this, UiController.controller);
        }
        rebuildCommands(false);
        if(0 == 0)
            subMenu = null;
    }

    public final boolean layout(int width, int height)
    {
        // While needsLayout is false, returns false and keeps the positions. Otherwise returns
        // true after placing the items, and paint uses that result to decide on a second pass.
        if(needsLayout)
        {
            viewStart = -1;
            viewEnd = 0;
            // xx and yy give where the next item goes in the flow.
            int xx = 0;
            int yy = 0;
            int softBarHeight = 0;
            if(0 == 0)
            {
                int barHeight;
                // The soft bar is as tall as lineHeight of the taller of boldFont and softkeyFont.
                if(boldFont.getHeight() > softkeyFont.getHeight())
                    barHeight = lineHeight(boldFont);
                else
                    barHeight = lineHeight(softkeyFont);
                softBarHeight = barHeight + 0;
            }
            // items from lastFocusable on are stacked upward from the soft key bar
            if(lastFocusable != null)
            {
                // Starts at the top edge of the soft key bar and goes through previousItem from lastItem
                // back to lastFocusable.
                int itemY = height - softBarHeight;
                for(Widget item = lastItem; item != lastFocusable.previousItem; item = item.previousItem)
                {
                    // Example: height 208 and an 18 px bar start at 190, so a 20 px lastItem goes
                    // to 170 and a 16 px item before it to 154.
                    itemY -= item.getPreferredHeight();
                    item.x = 0;
                    item.y = itemY;
                }

            }
            Widget item = firstItem;
            // contentHeight sums the heights of scrolling rows; it is compared with the view band
            // below.
            contentHeight = 0;
            // Height of the tallest item on the open row.
            int rowHeight = 0;
            // Flow layout. A focusable item takes a full row. Other items take getPreferredWidth pixels
            // of width, clamped to the row width, and share a row until one no longer fits.
            while(item != lastFocusable)
            {
                // Hidden items keep their old position and take no space.
                if(!item.hidden)
                {
                    int itemWidth;
                    if(item.focusable)
                        itemWidth = width;
                    else
                        itemWidth = item.getPreferredWidth();
                    if(itemWidth > width)
                        itemWidth = width;
                    short weight = item.weight;
                    // itemWidth is clamped to width, so an overflow needs xx > 0. That means an
                    // earlier item is on this row and item.previousItem exists. That earlier item is
                    // marked pressed as the end of its row, and the row advances by its tallest item.
                    if(xx + itemWidth > width)
                    {
                        yy += rowHeight;
                        if(item.enabled)
                            contentHeight += rowHeight;
                        item.previousItem.pressed = true;
                        xx = 0;
                        rowHeight = 0;
                    }
                    // Without fitItems, weight 2 moves the item to the right edge and weight 3
                    // centers it on the row.
                    if(!fitItems)
                        if(weight != 3)
                        {
                            if(weight == 2)
                                xx = width - item.getPreferredWidth();
                        } else
                        {
                            xx = (width - item.getPreferredWidth()) / 2;
                        }
                    item.x = xx;
                    item.y = yy;
                    // A non-focusable item that is not a marked row end and has a successor leaves
                    // the row open; any other item closes it and adds the row's height.
                    if(!item.focusable && !item.pressed && item.nextItem != null)
                    {
                        xx += itemWidth;
                        if(item.getPreferredHeight() > rowHeight)
                            rowHeight = item.getPreferredHeight();
                    } else
                    {
                        if(item.getPreferredHeight() > rowHeight)
                            rowHeight = item.getPreferredHeight();
                        yy += rowHeight;
                        if(item.enabled)
                            contentHeight += rowHeight;
                        rowHeight = 0;
                        xx = 0;
                    }
                }
                item = item.nextItem;
            }
            // The band exists only when there is an enabled item. It runs from firstFocusable's y
            // to just above the bottom block, or to the pane bottom less the soft bar when there
            // is no block; embedded screens do not subtract the bar.
            if(firstFocusable != null)
            {
                getHeight2();
                viewStart = firstFocusable.y;
                if(lastFocusable == null)
                    viewEnd = getHeight2() - (!embedded ? softBarHeight : 0);
                else
                    viewEnd = lastFocusable.y - 1;
                // Example: a band from 20 to 150 is 130 px, so 200 px of content needs a scroll
                // bar; a screen with enabled false never gets one.
                hasScrollBar = viewEnd - viewStart > 0 && contentHeight > viewEnd - viewStart && enabled;
                if(!fitItems)
                {
                    item = firstFocusable;
                    if(0 != 0)
                    {
                        while(item != lastFocusable)
                            if(!item.focusable)
                            {
                                Widget rowEnd = item;
                                int rowStartX = item.x;
                                for(; rowEnd != lastFocusable && !rowEnd.pressed && rowEnd.nextItem != null && rowEnd.y == rowEnd.nextItem.y; rowEnd = rowEnd.nextItem);
                                int xOffset = (width - (rowEnd.x + rowEnd.getPreferredWidth() - rowStartX)) / 2;
                                for(; item != rowEnd.nextItem; item = item.nextItem)
                                    item.x += xOffset;

                                item = rowEnd.nextItem;
                            } else
                            {
                                item = item.nextItem;
                            }
                    }
                    if(0 != 0)
                    {
                        int contentBottom;
                        if(lastFocusable == null)
                            contentBottom = lastItem.y + lastItem.getPreferredHeight();
                        else
                            contentBottom = lastFocusable.y - 1;
                        int spare = getHeight2() - softBarHeight - contentBottom;
                        if(spare < 0)
                            spare = 0;
                        if(spare > 0)
                        {
                            int shift = spare / 2;
                            viewEnd += shift;
                            for(Widget w = firstFocusable; w != lastFocusable; w = w.nextItem)
                                w.y += shift;

                        }
                    }
                } else
                {
                    // center each row horizontally
                    item = firstFocusable;
                    while(item != lastFocusable)
                        if(!item.focusable)
                        {
                            Widget rowEnd = item;
                            int rowStartX = item.x;
                            for(; rowEnd != lastFocusable && !rowEnd.pressed && rowEnd.nextItem != null && rowEnd.y == rowEnd.nextItem.y; rowEnd = rowEnd.nextItem);
                            // Example: width 176 and a row from x 0 whose last item starts at 100
                            // with a width of 40 is 140 wide, so each item moves 18 px right.
                            int xOffset = (width - (rowEnd.x + Math.min(rowEnd.getPreferredWidth(), width) - rowStartX)) / 2;
                            for(; item != rowEnd.nextItem; item = item.nextItem)
                                item.x += xOffset;

                            item = rowEnd.nextItem;
                        } else
                        {
                            item = item.nextItem;
                        }
                    // then center the block vertically
                    Widget bottomItem;
                    int bottom;
                    if(lastFocusable != null)
                    {
                        bottomItem = lastFocusable.previousItem;
                        bottom = lastFocusable.y;
                    } else
                    {
                        bottomItem = lastItem;
                        bottom = getHeight2() - softBarHeight;
                    }
                    // Half the free space below the last scrolling item moves every item from
                    // firstFocusable down, and viewEnd moves with them. Example: a block top of
                    // 154 and a last item ending at 100 leave 54 px, a shift of 27.
                    int spare = bottom - (bottomItem.y + bottomItem.getPreferredHeight());
                    if(spare > 0)
                    {
                        int shift = spare / 2;
                        viewEnd += shift;
                        for(Widget w = firstFocusable; w != lastFocusable; w = w.nextItem)
                            w.y += shift;

                    }
                }
            }
            // With no enabled item, viewStart is still -1 at this point.
            if(viewStart < 0)
                viewStart = 0;
            // Commands are built here if none exist yet.
            if(hasScrollBar)
                rebuildCommands(false);
            updateScrollFlag();
            return true;
        }
        return false;
    }

    public final void paint(Graphics g)
    {
        if(0 == 0)
        {
            // pendingKey is taken and reset at once, so a pressed soft key shows for one paint
            // only.
            int key = pendingKey;
            pendingKey = 10000;
            synchronized(paintLock)
            {
                // An embedded screen draws a frame at its bounds and paints inside them with
                // translated coordinates.
                if(embedded)
                {
                    applyBackground(g);
                    g.drawRect(boundsLeft - 1, boundsTop - 1, boundsRight + 1, boundsBottom + 1);
                    g.setClip(boundsLeft, boundsTop, boundsRight, boundsBottom);
                    g.translate(boundsLeft, boundsTop);
                }
                int paneWidth;
                int paneHeight;
                // Pane size comes from the overrides only when both are set, and otherwise from
                // the clip.
                if(overrideWidth != -1 && overrideHeight != -1)
                {
                    paneWidth = overrideWidth;
                    paneHeight = overrideHeight;
                } else
                {
                    paneWidth = g.getClipWidth();
                    paneHeight = g.getClipHeight();
                }
                g.setClip(0, 0, paneWidth, paneHeight);
                applyTextColor(g);
                if(!embedded)
                {
                    g.setClip(0, 0, paneWidth, paneHeight);
                    g.fillRect(0, 0, paneWidth, paneHeight);
                } else
                {
                    g.fillRect(0, 0, boundsRight, boundsBottom);
                }
                applyBackground(g);
                if(imageId != -1)
                    g.drawImage(ResourceUtil.getIcon(imageId), paneWidth / 2, paneHeight / 2 + 0, 3);
                // With no items nothing further is drawn: no items, soft keys, scroll marks or
                // overlays.
                if(itemCount <= 0)
                    return;
                boolean hadScroll = hasScrollBar;
                // Content width leaves room for the scroll marks: arrowSize + 2 in mode 0 and 7 (a
                // 5 px bar and a 2 px gap) in mode 1.
                int contentWidth;
                if(layoutMode != 1)
                {
                    if(layoutMode == 0)
                    {
                        if(hasScrollBar)
                            contentWidth = paneWidth - arrowSize - 2;
                        else
                            contentWidth = paneWidth;
                    } else
                    {
                        contentWidth = paneWidth;
                    }
                } else
                if(!hasScrollBar)
                    contentWidth = paneWidth;
                else
                    contentWidth = paneWidth - 5 - 2;
                int thumbEnd = -1;
                int thumbStart = -1;
                // If layout ran and turned the scroll bar on or off, the width is recomputed and
                // layout runs again.
                if(layout(contentWidth, paneHeight) && hasScrollBar != hadScroll)
                {
                    if(layoutMode != 1)
                    {
                        if(layoutMode == 0)
                            if(!hasScrollBar)
                                contentWidth = paneWidth;
                            else
                                contentWidth = paneWidth - arrowSize - 2;
                    } else
                    if(!hasScrollBar)
                        contentWidth = paneWidth;
                    else
                        contentWidth = paneWidth - 5 - 2;
                    layout(contentWidth, paneHeight);
                }
                Widget item = firstItem;
                while(item != null)
                {
                    // Only enabled items scroll. thumbStart and thumbEnd collect the on-screen top
                    // of the first one and the end of the last, measured with getLayoutHeight.
                    boolean scrolls = item.enabled;
                    if(scrolls)
                    {
                        if(thumbStart == -1)
                            thumbStart = item.y - scrollPos;
                        thumbEnd = item.y - scrollPos + item.getLayoutHeight();
                    }
                    int dx = item.x;
                    int dy;
                    if(scrolls)
                        dy = item.y - scrollPos;
                    else
                        dy = item.y;
                    // Scrolling items are clipped to the band, and other items get the whole pane.
                    if(isItemVisible(item, paneWidth, paneHeight))
                    {
                        if(!scrolls)
                            g.setClip(0, 0, paneWidth, paneHeight);
                        else
                            g.clipRect(0, viewStart, contentWidth, viewEnd - viewStart + 1);
                        g.translate(dx, dy);
                        boolean selected = focusedItem == item;
                        // an item also counts as selected when one of its siblings has the focus
                        if(!selected && (item.prevSibling != null || item.next != null))
                        {
                            for(Widget prev = item.prevSibling; prev != null && !selected; prev = prev.prevSibling)
                                if(focusedItem == prev)
                                    selected = true;

                            for(Widget next = item.next; next != null && !selected; next = next.next)
                                if(focusedItem == next)
                                    selected = true;

                        }
                        boolean pressed = false;
                        // Pressing the center key draws the selected item as pressed.
                        if(selected && key == -5)
                            pressed = true;
                        item.draw(g, selected, pressed);
                        g.translate(-dx, -dy);
                    }
                    item = item.nextItem;
                }
                g.setClip(0, 0, paneWidth, paneHeight);
                // An embedded screen's soft bar spans the whole canvas, so drawing switches back
                // to canvas coordinates.
                if(embedded)
                {
                    g.translate(-boundsLeft, -boundsTop);
                    paneWidth = UiController.getCanvas().getWidth();
                    paneHeight = UiController.getCanvas().getHeight();
                    g.setClip(0, 0, paneWidth, paneHeight);
                }
                if(0 == 0)
                {
                    Font oldFont = g.getFont();
                    g.setFont(softkeyFont);
                    rebuildCommands(false);
                    int softBarHeight = lineHeight(softkeyFont) + 0;
                    g.setColor(softkeyBarColor);
                    int labelMargin = 1 + 0;
                    // The bar fills the bottom softBarHeight px, and a line runs along its top.
                    g.fillRect(0, paneHeight - softBarHeight + 1, paneWidth, softBarHeight);
                    int highlightX = -1;
                    int highlightWidth = 0;
                    int labelInset = 1 + 0;
                    g.setColor(softkeyLineColor);
                    g.drawLine(0, paneHeight - softBarHeight, paneWidth, paneHeight - softBarHeight);
                    // A pressed soft key gets a box behind its label, at the left edge, the right
                    // edge or centered, a few px wider than the label.
                    if(key != 10000)
                    {
                        if(key == -21 && leftCommand != null)
                        {
                            highlightX = labelMargin - 1;
                            highlightWidth = softkeyFont.stringWidth(leftCommand.getLabel()) + 3;
                        } else
                        if(key == -22 && rightCommand != null)
                        {
                            highlightWidth = softkeyFont.stringWidth(rightCommand.getLabel()) + 3;
                            highlightX = paneWidth - highlightWidth - labelMargin + 1;
                        } else
                        if(key == -5 && centerCommand != null)
                        {
                            highlightWidth = boldFont.stringWidth(centerCommand.getLabel()) + 4;
                            highlightX = paneWidth / 2 - highlightWidth / 2;
                        }
                        if(highlightX >= 0)
                        {
                            g.setColor(softkeyPressedColor);
                            g.fillRect(highlightX, paneHeight - softBarHeight + 1, highlightWidth, softBarHeight);
                        }
                    }
                    g.setColor(textColor);
                    Command left = leftCommand;
                    if(left != null)
                    {
                        if(key == -21)
                            g.setColor(softkeyHighlightColor);
                        // Anchor 36 is BOTTOM|LEFT, 40 is BOTTOM|RIGHT and 33 is BOTTOM|HCENTER,
                        // so the labels sit on the bar's bottom line; the center label uses
                        // boldFont.
                        g.drawString(left.getLabel(), labelMargin, paneHeight - labelInset, 36);
                        g.setColor(textColor);
                    }
                    Command right = rightCommand;
                    if(right != null)
                    {
                        if(key == -22)
                            g.setColor(softkeyHighlightColor);
                        g.drawString(right.getLabel(), paneWidth - labelMargin, paneHeight - labelInset, 40);
                        g.setColor(textColor);
                    }
                    g.setFont(boldFont);
                    Command center = centerCommand;
                    if(center != null)
                    {
                        if(key == -5)
                            g.setColor(softkeyHighlightColor);
                        g.drawString(center.getLabel(), paneWidth / 2, paneHeight - labelInset, 33);
                        g.setColor(textColor);
                    }
                    g.setFont(oldFont);
                }
                // Back to the embedded bounds for the scroll marks.
                if(embedded)
                {
                    g.translate(boundsLeft, boundsTop);
                    g.setClip(0, 0, boundsRight, boundsBottom);
                    paneWidth = g.getClipWidth();
                    paneHeight = g.getClipHeight();
                }
                // Arrows sit arrowSize + 2 px from the right edge.
                int arrowX = paneWidth - arrowSize - 2;
                if(layoutMode != 0)
                {
                    if(hasScrollBar)
                    {
                        int top = viewStart;
                        int bottom = viewEnd;
                        boolean framed = highlightOn;
                        applyTextColor(g);
                        applyBackground(g);
                        int barX = paneWidth - 5 - 2;
                        int inset;
                        if(framed)
                            inset = 3;
                        else
                            inset = 0;
                        // The thumb's length is the track length squared over the content span,
                        // and its offset is scrollPos scaled by track over span. Example without
                        // framing: band 20..150 and content drawn from 20 to 320 give top 22,
                        // trackEnd 149, track 127 and span 297, so the thumb is 54 px long at y 22
                        // when scrollPos is 0.
                        top += 2;
                        int contentEnd = thumbEnd - (3 + inset);
                        int contentStart = thumbStart + inset;
                        int trackEnd = bottom - (1 + 0);
                        int trackHeight = trackEnd - top - inset * 2 - (framed ? 1 : 0);
                        int thumbHeight = (trackHeight * trackHeight) / (contentEnd - contentStart) - (framed ? 1 : 0);
                        int thumbY = top + ((trackEnd - top - inset) * scrollPos) / (contentEnd - contentStart) + inset;
                        // The thumb is cut short so that it ends above trackEnd.
                        if(thumbY + thumbHeight >= trackEnd - 1)
                            thumbHeight = trackEnd - thumbY - 1 * (inset + 1);
                        if(framed)
                        {
                            g.drawLine(barX + 2, top - 1, barX + 3, top - 1);
                            g.drawLine(barX + 1, top, barX + 4, top);
                            g.drawLine(barX, top + 1, barX + 5, top + 1);
                            g.drawLine(barX, trackEnd - 3, barX + 5, trackEnd - 3);
                            g.drawLine(barX + 1, trackEnd - 2, barX + 4, trackEnd - 2);
                            g.drawLine(barX + 2, trackEnd - 1, barX + 3, trackEnd - 1);
                        }
                        g.setColor(scrollThumbColor);
                        g.fillRect(barX + 1, thumbY, 4, thumbHeight);
                        g.setColor(borderColor);
                        g.drawRect(barX, (top + inset) - 1, 5, trackHeight);
                    }
                } else
                {
                    // In mode 0 the up arrow shows once the view has scrolled, and the down arrow
                    // while hasMoreBelow is set.
                    if(scrollPos > 0)
                        drawArrow(g, arrowX, firstFocusable.y + 2, true);
                    if(hasMoreBelow)
                        drawArrow(g, arrowX, viewEnd - arrowSize - 2, false);
                }
                // Translation goes back to the origin, so overlay positions are pane coordinates.
                g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
                g.setClip(0, 0, paneWidth, paneHeight);
                if(clipped && !embedded)
                {
                    for(Widget overlay = overlayHead; overlay != null; overlay = overlay.nextItem)
                    {
                        g.setColor(cursorColor);
                        // Overlays are drawn in list order, so later ones are on top. Example for
                        // the negative offsets below: x -4 in a 176 px pane with getPreferredWidth 30
                        // puts the overlay at x 142.
                        int dx = overlay.x;
                        int dy = overlay.y;
                        // negative positions are measured from the right or bottom edge
                        if(dx < 0)
                            dx = dx + paneWidth - overlay.getPreferredWidth();
                        if(dy < 0)
                            dy = dy + paneHeight - overlay.getPreferredHeight();
                        g.translate(dx, dy);
                        overlay.draw(g, focusedItem == overlay, false);
                        g.translate(-dx, -dy);
                    }

                }
                return;
            }
        }
    }

    public static final synchronized void initResources(boolean reset)
    {
        // Runs when resources are not ready or reset is set; reset reads every command label from
        // LocaleStrings again. Fonts default to a medium plain proportional font only when
        // setFonts has not supplied baseFont.
        if(!resourcesReady || reset)
        {
            if(baseFont == null)
            {
                Font font = Font.getFont(64, 0, 0);
                baseFont = font;
                footerFont = font;
                headerFont = font;
                largeFont = font;
                smallFont = font;
                titleFont = font;
                softkeyFont = font;
                boldFont = font;
            }
            try
            {
                // The second arguments are MIDP Command types (1 SCREEN, 2 BACK, 3 CANCEL, 4 OK, 7
                // EXIT, 8 ITEM), the third ones priorities. An exception ends creation, and the
                // commands not yet built keep their earlier values.
                okCommand = new Command(LocaleStrings.getString(177), 4, 1);
                addCommand = new Command(LocaleStrings.getString(164), 3, 9);
                backCommand = new Command(LocaleStrings.getString(162), 2, 1);
                editCommand = new Command(LocaleStrings.getString(174), 4, 1);
                deleteCommand = new Command(LocaleStrings.getString(168), 7, 14);
                selectCommand = new Command(LocaleStrings.getString(171), 1, 1);
                homeCommand = new Command(LocaleStrings.getString(179), 1, 1);
                exitCommand = new Command(LocaleStrings.getString(165), 2, 1);
                confirmCommand = new Command(LocaleStrings.getString(177), 1, 1);
                moreCommand = new Command(LocaleStrings.getString(175), 1, 1);
                saveCommand = new Command(LocaleStrings.getStringFor(LocaleStrings.msgTableN), 1, 1);
                cancelCommand = new Command(LocaleStrings.getString(163), 1, 1);
                helpCommand = new Command(LocaleStrings.getString(178), 1, 1);
                searchCommand = new Command(LocaleStrings.getString(182), 1, 1);
                readNextCommand = new Command("ReadNext", 1, 1);
                readPrevCommand = new Command("ReadPrev", 1, 1);
                timeoutCommand = new Command("", 1, 1);
                closeCommand = new Command(LocaleStrings.getString(LocaleStrings.CLOSE_COMMAND), 1, 1);
                returnCommand = new Command(LocaleStrings.getString(LocaleStrings.RETURN_COMMAND), 2, 1);
                markCommand = new Command(LocaleStrings.getString(LocaleStrings.MARK_COMMAND), 8, 1);
                unmarkCommand = new Command(LocaleStrings.getString(LocaleStrings.UNMARK_COMMAND), 8, 1);
                chooseCommand = new Command(LocaleStrings.getString(LocaleStrings.CHOOSE_COMMAND), 8, 1);
                sendCommand = new Command(LocaleStrings.getString(LocaleStrings.SEND_COMMAND), 8, 1);
                symbolsCommand = new Command(LocaleStrings.getString(LocaleStrings.SYMBOLS_COMMAND), 8, 1);
            }
            catch(Exception ex) { }
            // fontHeight follows baseFont even when creating a command failed.
            fontHeight = baseFont.getHeight();
            resourcesReady = true;
        }
    }

    public static final String fitTextWithSuffix(Font font, String text, int targetWidth, String suffix)
    {
        // null gives an empty string, and text that fits comes back unchanged. Otherwise the
        // longest prefix narrower than targetWidth less the suffix width is kept. Example: ten 6
        // px characters abcdefghij, target 40 and a 9 px suffix ... leave 31 px, so abcde... (39
        // px) comes back.
        if(text != null)
        {
            if(font.stringWidth(text) <= targetWidth)
                return text;
            int tailStart = text.length() - 1;
            if(text.length() != 0)
            {
                // keep the end of the text visible after the suffix
                if(trimFromStart)
                {
                    // The tail grows from the end until it is at least a quarter of targetWidth
                    // wide. In the same example the tail is ij (12 px against 10) and the suffix
                    // ...ij is 21 px, leaving 19 px, so abc...ij comes back.
                    int tailWidth = targetWidth / 4;
                    String tail = text.substring(tailStart);
                    for(; tailStart > 0 && font.stringWidth(tail) < tailWidth; tail = text.substring(tailStart))
                        tailStart--;

                    suffix = suffix + tail;
                }
                int available = targetWidth - font.stringWidth(suffix);
                for(int i = 1; i <= text.length(); i++)
                {
                    // The first prefix that reaches the available width is cut back by one
                    // character.
                    if(font.stringWidth(text.substring(0, i)) >= available)
                    {
                        text = text.substring(0, i - 1);
                        break;
                    }
                }

                return text + suffix;
            }
        }
        return "";
    }

    public static final void showCharPicker(MenuScreen parentMenu, FormItem parentItem, int charSet, boolean allowNewline)
    {
        // Builds an embedded picker grid from a character set, led by the current search text when
        // there is one, and shows it as activeMenu. suspended stays set while commands are added,
        // so they survive until rebuildCommands(true) at the end.
        int partialRow = 0;
        activeMenu = new MenuScreen(parentMenu);
        activeMenu.embedded = true;
        activeMenu.parentMenu = parentMenu;
        activeMenu.parentItem = parentItem;
        activeMenu.reset();
        activeMenu.setFitItems(false);
        activeMenu.wrapFocus = true;
        int index = 0;
        activeMenu.layoutMode = 1;
        activeMenu.suspended = true;
        int scrollPad = 0;
        activeMenu.addCommand(okCommand);
        activeMenu.setCustomCommand(backCommand);
        int textPad = 0;
        char letters[];
        // Set 2 is symbolChars; sets 0, 1 and 3 have no characters, and any other value gives a
        // five-letter placeholder row.
        switch(charSet)
        {
        case 0: // '\0'
            letters = new char[0];
            break;

        case 1: // '\001'
            letters = new char[0];
            break;

        case 2: // '\002'
            letters = symbolChars;
            break;

        case 3: // '\003'
            letters = new char[0];
            break;

        default:
            letters = new char[5];
            letters[0] = 'E';
            letters[1] = 'R';
            letters[2] = 'R';
            letters[3] = 'O';
            letters[4] = 'R';
            break;
        }
        // Only the first newline is removed, which covers the single one in symbolChars.
        if(!allowNewline)
        {
            StringBuffer lettersBuff = new StringBuffer(letters.length);
            lettersBuff.append(letters);
            int idx = lettersBuff.toString().indexOf('\n');
            if(idx >= 0)
            {
                lettersBuff.deleteCharAt(idx);
                letters = lettersBuff.toString().toCharArray();
            }
        }
        // A square cell fits both a text line and a W, plus 4 px. The grid uses whole cells in 160
        // x 146 px, so a size of 18 gives 8 columns and 8 rows.
        int size = Math.max(baseFont.getHeight() + 4, baseFont.charWidth('W') + 4);
        int columns = (160 - 160 % size) / size;
        int maxRows = (146 - 146 % size) / size;
        int rows;
        // Rows are rounded up: 42 symbols in 8 columns are 5 full rows plus one. visibleRows caps
        // the count at maxRows.
        if(letters.length > 0)
        {
            rows = Math.min(maxRows, letters.length / columns);
            if(letters.length % columns > 0)
                rows++;
        } else
        {
            rows = maxRows;
        }
        int visibleRows = Math.min(maxRows, rows);
        // The search text is cut to one row of cells.
        String text = UiController.controller.getSearchText();
        if(ResourceUtil.isEmpty(text))
            text = "";
        if(text.length() > columns)
            text = text.substring(0, columns);
        if(!allowNewline)
        {
            StringBuffer textBuff = new StringBuffer(text.length());
            textBuff.append(text);
            int idx = textBuff.toString().indexOf('\n');
            if(idx >= 0)
            {
                textBuff.deleteCharAt(idx);
                text = textBuff.toString();
            }
        }
        if(letters.length > 0)
        {
            FormItem letterItems[];
            if(text.length() > 0)
                letterItems = new FormItem[letters.length + text.length() + 1];
            else
                letterItems = new FormItem[letters.length];
            if(letters.length % columns > 0)
                partialRow = 1;
            // leave room for a scroll bar when the grid does not fit
            if(letters.length / columns + partialRow <= visibleRows)
            {
                // A scrollPad of 7 matches the 5 px bar and 2 px gap of layoutMode 1; with search
                // text the grid needs one more row.
                if(text.length() > 0 && letters.length / columns + partialRow + 1 > visibleRows)
                    scrollPad = 7;
            } else
            {
                scrollPad = 7;
            }
            if(text.length() > 0)
            {
                // The search text's characters go in last character first, then a fill item 2 high
                // spanning the grid, then the set's keys.
                for(int i = text.length() - 1; i >= 0; i--)
                {
                    Character textChar = new Character(text.charAt(i));
                    letterItems[index] = FormItem.createKey(activeMenu, textChar, true, false, size, size, false);
                    index++;
                }

                textPad = 2;
                letterItems[index] = FormItem.createFill(activeMenu, 2, columns * size + scrollPad + 1, false);
                index++;
            }
            for(int i = 0; i < letters.length; i++)
            {
                Character letter = new Character(letters[i]);
                letterItems[index + i] = FormItem.createKey(activeMenu, letter, true, false, size, size, true);
            }

            activeMenu.addItems(letterItems, true);
        }
        // The grid is centered on the canvas and sits just above the soft key bar. Example: a 176
        // px canvas, 8 columns of 18 px and no pad give x 16.
        int cx = (UiController.getCanvasWidth() - (columns * size + scrollPad)) / 2;
        int cy = UiController.getCanvasHeight() - activeMenu.lineHeight(softkeyFont) - visibleRows * size - textPad - 1;
        activeMenu.setBounds(cx, cy, columns * size + scrollPad + 2, visibleRows * size + textPad);
        UiController.controller.showScreen(activeMenu, UiController.controller);
        activeMenu.suspended = false;
        activeMenu.rebuildCommands(true);
    }

    /**
     * Key -3 steps to the previous item (previousItem) and -4 to the next (nextItem). Key -1 walks backward
     * and -2 forward through visible non-focusable items. For -1 it stops at the first item on an
     * earlier row at or left of the start; for -2, at a later row at or right of it. This lands
     * grid moves in another row. The walk also stops at a focusable item, before an invisible one,
     * or at the end of the list. Other keys and a null widget give null.
     */
    private Widget findNeighbor(int key, Widget widget)
    {
        if(widget != null)
        {
            if(-3 == key && widget.previousItem != null)
                return widget.previousItem;
            Widget w;
            if(-1 == key && widget.previousItem != null)
            {
                // The loop body is empty; its condition does the walking.
                for(w = widget.previousItem; w.previousItem != null && w.previousItem.visible && !w.focusable && (w.y >= widget.y || w.x > widget.x); w = w.previousItem);
            } else
            {
                if(-4 == key && widget.nextItem != null)
                    return widget.nextItem;
                if(-2 != key || widget.nextItem == null)
                    return null;
                for(w = widget.nextItem; w.nextItem != null && w.nextItem.visible && !w.focusable && (w.y <= widget.y || w.x < widget.x); w = w.nextItem);
            }
            return w;
        }
        return null;
    }

    private void drawArrow(Graphics g, int x, int y, boolean up)
    {
        // Fills a triangle arrowSize wide and arrowHeight tall in the text color, then draws a
        // triangle one pixel smaller over it in borderColor. Up arrows have the apex at (x +
        // arrowSize/2, y) and the base at y + arrowHeight; down arrows have the base along y and
        // the apex below. With arrowSize 10 and arrowHeight 6, an up arrow at (0, 0) spans (5,0),
        // (0,6) and (10,6).
        int half = arrowSize / 2;
        applyTextColor(g);
        int x1;
        int x3;
        int y2;
        int y3;
        if(!up)
        {
            x1 = x;
            x3 = x + half;
            x += arrowSize;
            y2 = y;
            y3 = y + arrowHeight;
        } else
        {
            x3 = x + arrowSize;
            y3 = y + arrowHeight;
            y2 = y3;
            x1 = x + half;
        }
        g.fillTriangle(x1, y, x, y2, x3, y3);
        int innerY;
        if(!up)
        {
            x--;
            x1++;
            y = y2 + 1;
            innerY = y;
            y3--;
        } else
        {
            y++;
            y3--;
            innerY = y3;
            x3--;
            x++;
        }
        g.setColor(borderColor);
        if(up)
        {
            drawTriangle(g, x, innerY, x3, y3, x1, y);
            return;
        }
        drawTriangle(g, x1, y, x, innerY, x3, y3);
    }

    public final void onItemFocus(Widget item, boolean notify, boolean rebuild)
    {
        // notify passes the item to the listener's onItemShown, and with rebuild it also clears
        // the built commands.
        if(notify)
        {
            listener.onItemShown(item, this);
            if(rebuild)
                resetState();
        }
        if(!needsLayout)
        {
            item.getPreferredHeight();
            return;
        }
        getHeight2();
    }

    public final void dispatchCommand(Command command)
    {
        // While a popup is open, this screen is shown and painted again first. The focused widget
        // gets the command next, and if it handles it, the widget is refreshed and the listener is
        // not called. Otherwise the listener gets it with the focused item, which may be null.
        if(focusedItem != null)
        {
            if(subMenu != null)
            {
                UiController.controller.showScreen(this, UiController.controller);
                repaintNow();
            }
            if(focusedItem.handleCommand(command))
            {
                refreshItem(focusedItem, true);
                return;
            }
        }
        listener.handleCommand(command, focusedItem, this);
        System.gc();
    }

    public final boolean buildCommands(boolean force, int depth)
    {
        // Returns false without work unless forced or visibleCommands is null.
        if(!force && visibleCommands != null)
            return false;
        int counter = 0;
        Command itemCommands[] = null;
        visibleCommands = null;
        Command first = null;
        Command second = null;
        // Item commands are used only while the focused item lies in view.
        if(focusedItem != null && isItemVisible(focusedItem, getWidth2(), getHeight2()))
        {
            itemCommands = focusedItem.getCommands();
            focusedItem.getDefaultCommand();
        }
        if(0 == 0)
            counter = 0 + 1;
        Command right;
        if(commandsBuilt && !force && counter == 0 && commandList != null && commandList.size() > 0)
        {
            second = moreCommand;
            right = customCommand;
        } else
        {
            visibleCommands = new Vector();
            defaultCommand = null;
            if(focusedItem != null)
            {
                addUnique(itemCommands, visibleCommands, true);
                // The default command is the first item command; failing that, the listener's
                // first under minimumPolicy, then the first screen command under
                // defaultCommandPolicy.
                if(defaultCommand == null && itemCommands != null && itemCommands.length > 0)
                    defaultCommand = itemCommands[0];
                if(listener != null && isItemVisible(focusedItem, getWidth2(), getHeight2()))
                {
                    Command cmds[] = listener.getCommands(focusedItem, this);
                    // drop item commands whose label the listener also offers
                    if(visibleCommands != null && !visibleCommands.isEmpty() && cmds != null)
                    {
                        for(int i = 0; i < cmds.length; i++)
                        {
                            for(int jx = 0; jx < visibleCommands.size(); jx++)
                                if(cmds[i].getLabel().compareTo(((Command)visibleCommands.elementAt(jx)).getLabel()) == 0)
                                    visibleCommands.removeElementAt(jx);

                        }

                    }
                    addUnique(cmds, visibleCommands, true);
                    if(commandPolicy >= minimumPolicy && defaultCommand == null && cmds != null && cmds.length > 0)
                        defaultCommand = cmds[0];
                }
            }
            // Screen commands come last, after item and listener commands.
            for(int i = 0; i < commandList.size(); i++)
            {
                visibleCommands.addElement(commandList.elementAt(i));
                if(commandPolicy >= defaultCommandPolicy && defaultCommand == null && i == 0)
                    defaultCommand = (Command)commandList.elementAt(i);
            }

            int used = 0;
            int commandCount = visibleCommands.size();
            if((0 == 0 || 0 != 0) && commandCount > 0 && visibleCommands.size() > 0)
            {
                first = commandAt(visibleCommands, 0);
                used = 0 + 1;
            }
            if(commandCount - used <= 1)
            {
                if(commandCount - used == 1)
                    second = commandAt(visibleCommands, used);
            } else
            {
                second = moreCommand;
            }
            right = customCommand;
        }
        // Soft keys: a single command goes on the left; with two, the second replaces the first
        // there; with three or more, the left shows moreCommand. The right always gets
        // customCommand, and a null one clears it.
        if(first != null)
            setSoftKey(first, -21);
        setSoftKey(right, -22);
        if(second != null)
            setSoftKey(second, -21);
        commandsBuilt = true;
        return true;
    }

    public final synchronized void onKeyPressed(int keyCode)
    {
        int repeats = 0;
        // Keys that repeat when held: -8 on items of kinds 16, 2, 3 or 4 only while their text is
        // non-empty, any non-soft key while an item is focused, and the arrow keys -1 to -4
        // outside popupMode.
        if(focusedItem != null && (focusedItem.kind == 16 || focusedItem.kind == 2 || focusedItem.kind == 3 || focusedItem.kind == 4) && keyCode == -8)
        {
            if(!ResourceUtil.isEmpty(((FormItem)focusedItem).getText()))
                repeats = 1;
        } else
        if(focusedItem != null && keyCode != -21 && keyCode != -22 && keyCode != -5 && keyCode != 10000)
            repeats = 1;
        else
        if(!popupMode && (keyCode == -3 || keyCode == -1 || keyCode == -2 || keyCode == -4))
            repeats = 1;
        // show the soft key as pressed for a moment
        if(pendingKey == 10000 && (keyCode == -21 || keyCode == -22 || keyCode == -5 || keyCode == 10000))
        {
            // Draws the key as pressed at once and waits 50 ms so the highlight can be seen before
            // the command runs; paint clears pendingKey again.
            pendingKey = keyCode;
            keyPending = true;
            repaint();
            repaintNow();
            try
            {
                Thread.sleep(50);
            }
            catch(Exception ex) { }
        }
        if(repeats != 0)
        {
            synchronized(lock)
            {
                // The first repeat comes after 1000 ms; repaintDelay is lowered to 1000 when it is
                // larger or unset.
                if(!longPressPending)
                {
                    longPressPending = true;
                    if(repaintDelay == 0 || repaintDelay > 1000)
                        setRepaintDelay(1000);
                    longPressDeadline = System.currentTimeMillis() + 1000;
                    longPressKey = keyCode;
                    UiController.setOverlayVisible(false);
                }
            }
        }
        System.currentTimeMillis();
        boolean taken = false;
        if(focusedItem != null)
            taken = focusedItem.handleKeyPress(keyCode);
        if(!taken)
        {
            Object tag = this.tag;
            Command command = null;
            if(tag instanceof Integer && ((Integer)tag).intValue() == listMarker && (keyCode == -3 || keyCode == -4))
            {
                if(keyCode == -3)
                {
                    listener.handleCommand(readPrevCommand, focusedItem, this);
                    return;
                }
                if(keyCode == -4)
                {
                    listener.handleCommand(readNextCommand, focusedItem, this);
                    return;
                }
                return;
            }
            // Commands are rebuilt before the soft keys are read, so they match the current focus.
            rebuildCommands(true);
            if(keyCode != -21)
            {
                if(keyCode != -22)
                {
                    if(keyCode == -5)
                    {
                        if(0 == 0)
                        {
                            // -5 runs the default command only when there are commands.
                            if(visibleCommands == null)
                                rebuildCommands(true);
                            if(visibleCommands.size() > 0 && defaultCommand != null)
                                command = defaultCommand;
                        } else
                        {
                            command = centerCommand;
                        }
                    } else
                    if(keyCode == 10000)
                    {
                        // 10000 with a center command maps to moreCommand, or on a popup to
                        // customCommand.
                        if(centerCommand != null)
                        {
                            command = moreCommand;
                            if(isSubMenu)
                                command = customCommand;
                        }
                    } else
                    if(keyCode == -8)
                        command = customCommand;
                } else
                {
                    command = rightCommand;
                }
            } else
            {
                command = leftCommand;
            }
            if(command != null)
            {
                taken = true;
                // moreCommand on a non-embedded screen opens a popup of all commands instead of
                // being dispatched.
                if(command == moreCommand && visibleCommands.size() > 0 && !embedded)
                {
                    // open a popup listing all available commands
                    subMenu = new MenuScreen(this);
                    subMenu.embedded = true;
                    subMenu.reset();
                    subMenu.isSubMenu = true;
                    subMenu.layoutMode = 0;
                    subMenu.setFitItems(false);
                    subMenu.wrapFocus = true;
                    subMenu.addItem(FormItem.createTitle(subMenu, moreCommand.getLabel(), 1));
                    // suspended keeps resetState from clearing visibleCommands while the popup is
                    // built, because each choice's label is its index there.
                    suspended = true;
                    buildCommands(true, 1);
                    subMenu.addCommand(okCommand);
                    subMenu.setCustomCommand(backCommand);
                    for(int i = 0; i < visibleCommands.size(); i++)
                    {
                        Command c = commandAt(visibleCommands, i);
                        String label = c.getLongLabel();
                        if(ResourceUtil.isEmpty(label))
                            label = c.getLabel();
                        Widget choice = FormItem.createEmptyChoice(subMenu, label);
                        choice.label = String.valueOf(i);
                        subMenu.addItem(choice);
                    }

                    // Popup height fits the title, four choice rows and 4 px, and the popup sits
                    // above the soft key bar. Example: a 20 px title, 18 px rows, a 208 px screen
                    // and a 14 px soft key font give h 96 and y 94.
                    int h = subMenu.firstItem.getLayoutHeight() + subMenu.firstItem.nextItem.getLayoutHeight() * 4 + 4;
                    int theY = getHeight2() - h - 3 - softkeyFont.getHeight() - 1 - 0;
                    subMenu.setBounds(40, theY, 160, h);
                    UiController.controller.showScreen(subMenu, UiController.controller);
                    suspended = false;
                } else
                {
                    dispatchCommand(command);
                }
            }
        }
        // Keys still untaken go to each extra item until one takes them.
        if(!taken && extraItems != null)
        {
            for(int i = 0; i < extraItems.length; i++)
            {
                taken = extraItems[i].handleKeyPress(keyCode);
                if(taken)
                    break;
            }

        }
        if(!taken && (keyCode == 48 || keyCode == 49 || keyCode == 50 || keyCode == 51 || keyCode == 52 || keyCode == 53 || keyCode == 54 || keyCode == 55
                || keyCode == 56 || keyCode == 57) && 0 != 0)
        {
            Widget target = null;
            taken = true;
            int steps = keyCode - 49;
            if(keyCode == 48)
                steps = 9;
            for(int i = 0; i != steps && target != null; i++, target = target.nextItem);
            focusedItem = target;
            listener.handleCommand(centerCommand, focusedItem, this);
        }
        if(!taken && lastFocused != null)
        {
            Widget oldItem = focusedItem;
            Widget oldFocused = lastFocused;
            // -1 and -3 move back, -2 and -4 forward.
            boolean upOrLeft = keyCode == -1 || keyCode == -3;
            if(!popupMode && (keyCode == -3 || keyCode == -1 || keyCode == -2 || keyCode == -4))
            {
                // A focused scrolling item in view becomes the anchor when it lies on the anchor's
                // side of the move: at or below the anchor going forward, above it going back.
                if(focusedItem != null && focusedItem.enabled && isItemVisible(focusedItem, getWidth2(), getHeight2()))
                    if(!upOrLeft && lastFocused.y <= focusedItem.y)
                        lastFocused = focusedItem;
                    else
                    if(upOrLeft && lastFocused.y > focusedItem.y)
                        lastFocused = focusedItem;
                boolean moved = false;
                Widget probe;
                // Steps past items grouped by sibling links while they are in view; when that
                // moves nothing, one plain step is taken instead.
                for(probe = lastFocused; probe != null && (upOrLeft && probe.next != null || !upOrLeft && probe.prevSibling != null) && isItemVisible(probe, getWidth2(), getHeight2()); probe = findNeighbor(keyCode, probe))
                    moved = true;

                if(!moved)
                    probe = findNeighbor(keyCode, probe);
                while(probe != null)
                {
                    boolean accept = false;
                    if(!probe.visible)
                    {
                        // a non-focusable scrolling item stops the walk only if the view has to scroll
                        if(probe.enabled)
                            if(!upOrLeft)
                            {
                                if(probe.y + probe.getPreferredHeight() - scrollPos > viewEnd)
                                {
                                    // The scroll is clamped so the content end stays on viewEnd.
                                    // Example: fontHeight 14, scrollPos 0, viewEnd 150 and content
                                    // ending at 155 give 14, which is clamped back to 5.
                                    scrollPos += fontHeight;
                                    Widget boundary;
                                    if(lastFocusable != null)
                                        boundary = lastFocusable.previousItem;
                                    else
                                        boundary = lastItem;
                                    int maxScroll = boundary.y + boundary.getPreferredHeight();
                                    if(maxScroll - scrollPos < viewEnd)
                                        scrollPos = maxScroll - viewEnd;
                                    accept = true;
                                }
                            } else
                            if(probe.y - scrollPos < viewStart)
                            {
                                // Going back, the scroll is clamped so the first scrolling item's
                                // top stays on viewStart.
                                scrollPos -= fontHeight;
                                Widget boundary;
                                if(firstFocusable == null)
                                    boundary = firstItem;
                                else
                                    boundary = firstFocusable;
                                int minScroll = boundary.y;
                                if(minScroll - scrollPos > viewStart)
                                    scrollPos = minScroll - viewStart;
                                accept = true;
                            }
                    } else
                    {
                        accept = true;
                    }
                    if(!accept)
                    {
                        probe = findNeighbor(keyCode, probe);
                        continue;
                    }
                    lastFocused = probe;
                    if(probe.visible)
                        focusedItem = probe;
                    break;
                }
                // Wrapping forward starts at firstItem with the view reset to the top; wrapping
                // backward starts at lastItem.
                if(probe == null && wrapFocus)
                {
                    Widget start;
                    if(!upOrLeft)
                    {
                        start = firstItem;
                        scrollPos = 0;
                    } else
                    {
                        start = lastItem;
                    }
                    for(; start != null; start = findNeighbor(keyCode, start))
                        if(start.visible)
                        {
                            focusedItem = start;
                            lastFocused = start;
                            break;
                        }

                }
                // onFocusLost goes to the item losing focus and onFocusGained to the item gaining it,
                // with the key that moved the focus.
                if(oldItem != focusedItem)
                {
                    if(oldItem != null)
                        oldItem.onFocusLost(keyCode);
                    if(focusedItem != null)
                        focusedItem.onFocusGained(keyCode);
                }
            }
            // When the anchor moved, a scrolling anchor is brought into view and the built
            // commands are cleared for the new focus.
            if(oldFocused != lastFocused)
            {
                if(lastFocused.enabled)
                {
                    int y = lastFocused.y;
                    ensureVisible(y, y + lastFocused.getPreferredHeight());
                }
                updateScrollFlag();
                resetState();
                repaint();
            } else
            if(0 != 0)
            {
                dispatchCommand(timeoutCommand);
                return;
            }
        }
    }
}
