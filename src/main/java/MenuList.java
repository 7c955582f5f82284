/*
 * Lays out, scrolls and drives a panel of MenuItems. layout must run before paint or handleKey,
 * because it sets each item's height, the clamped panel height, the focus and the scroll position
 * that the other methods rely on. handleKey moves the focus, cycles choice values or activates
 * items, and each activation goes to the listener, or to the static canvas when there is none.
 * paint publishes the panel in the static painting field for MenuItem.draw and casts canvas to
 * LevelSelectScreen, so canvas must be one when a panel is painted.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A panel of MenuItems: lays them out top to bottom, keeps the focus and the scroll position,
 * paints through LevelSelectScreen.drawItem and turns keys into actions for its listener.
 */
public class MenuList {
    /** The game canvas; gets the actions of panels with no listener. */
    public static GameView canvas;
    /** The panel being painted, read by MenuItem.draw. */
    static MenuList painting;

    public Vector items = new Vector();
    /** Left soft key item. */
    public MenuItem confirmItem;
    /** Right soft key item. */
    public MenuItem backItem;
    public GameView listener;

    public int width;
    public int height;
    public int centerX;
    public int anchor = Graphics.TOP | Graphics.HCENTER;
    /** Top edge that layout gives a panel whose top is not set. */
    public int defaultTop;
    public int top;
    public int frameHeight;
    public int flags;
    public int labelWidth;
    public int itemGap = 4;
    public int scrollY = -1;
    public int defaultY;
    public MenuItem focusedItem;
    public int selectedIndex = -1;

    public Vector[] pages;
    public int pageIndex;
    public boolean forward;
    public boolean reversed;

    public MenuList(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static String[] wrapText(String text, int width, int style) {
        return TextRenderer.wrapLines(text, width, style);
    }

    public void addItem(MenuItem item) {
        // value starts as the item's position; choices reset it to their own value after adding
        item.value = items.size();
        items.addElement(item);
    }

    /**
     * Type 2 text lines are switched to style 2; the item is returned so the caller can adjust it
     * further.
     */
    public MenuItem addItem(int type, String text) {
        MenuItem item = new MenuItem(type, text);
        if (type == 2) {
            item.style = 2;
        }
        addItem(item);
        return item;
    }

    /**
     * With no caption and no text id the item has no text lines, so its height is the image height
     * alone.
     */
    public MenuItem addItem(int type, javax.microedition.lcdui.Image image) {
        MenuItem item = new MenuItem(type, null, image);
        addItem(item);
        return item;
    }

    /**
     * Type 1 is never focusable, so focus moves skip labels.
     */
    public void addLabel(int style, String text) {
        MenuItem item = new MenuItem(1, text);
        item.style = style;
        item.align = 2;
        addItem(item);
    }

    /**
     * With LEFT in the anchor, centerX is the left edge; otherwise it is the middle, e.g. width
     * 200 and centerX 120 give 20.
     */
    int left() {
        return (anchor & Graphics.LEFT) != 0 ? centerX : centerX - width / 2;
    }

    /**
     * The gap is counted after every item, including the last: three items of height 20 with gap 4
     * give 72.
     */
    private int contentHeight() {
        int total = 0;
        for (int i = 0; i < items.size(); i++) {
            total += ((MenuItem) items.elementAt(i)).height + itemGap;
        }
        return total;
    }

    /**
     * An item not in the list gets the full content height.
     */
    private int offsetOf(MenuItem item) {
        int y = 0;
        for (int i = 0; i < items.size() && items.elementAt(i) != item; i++) {
            y += ((MenuItem) items.elementAt(i)).height + itemGap;
        }
        return y;
    }

    public void layout() {
        // A top of 0 counts as unset.
        if (top == 0) {
            top = defaultTop;
        }
        for (int i = 0; i < items.size(); i++) {
            ((MenuItem) items.elementAt(i)).layout(width);
        }
        // The height never drops below its current value, because it takes the max with its old
        // self. It is capped 24 px above the screen bottom: height 100, content 150, screen 320,
        // top 40 gives min(150, 256) = 150.
        height = Math.min(Math.max(height, contentHeight()), GameView.screenHeight - top - 24);
        frameHeight = height + 6;
        if (focusedItem == null || !items.contains(focusedItem) || !focusedItem.isFocusable()) {
            focusedItem = null;
            selectedIndex = -1;
            moveFocus(1);
        } else {
            selectedIndex = items.indexOf(focusedItem);
        }
        // -1 marks a scroll position not yet set, so defaultY is used only on the first layout.
        if (scrollY < 0) {
            scrollY = defaultY;
        }
        // When the content is shorter than the panel the upper bound is negative and the scroll
        // becomes 0.
        scrollY = Math.max(0, Math.min(scrollY, contentHeight() - height));
    }

    public void refresh() {
        layout();
    }

    /** Moves the focus to the next focusable item in the direction, wrapping; false when none. */
    private boolean moveFocus(int dir) {
        int count = items.size();
        // An empty list skips the loop and returns false, which avoids the modulo by zero.
        for (int step = 1; step <= count; step++) {
            // count * 2 keeps the dividend non-negative, since Java's % keeps the sign. With no
            // focus, dir 1 starts at item 0 and dir -1 at the last item: (0 - 1 + 2c) % c = c - 1.
            int i = ((selectedIndex < 0 ? (dir > 0 ? -1 : 0) : selectedIndex) + dir * step + count * 2) % count;
            MenuItem item = (MenuItem) items.elementAt(i);
            if (item.isFocusable()) {
                focusedItem = item;
                selectedIndex = i;
                int y = offsetOf(item);
                // Scrolls just far enough to show the whole item, top edge first.
                if (y < scrollY) {
                    scrollY = y;
                } else if (y + item.height > scrollY + height) {
                    scrollY = y + item.height - height;
                }
                return true;
            }
        }
        return false;
    }

    /** Reports the item to the listener; a navigation item then shows its target panel. */
    void activate(MenuItem item) {
        (listener != null ? listener : canvas).onPanelAction(item, this);
        // The listener sees the action while this panel is still current; only then does the
        // canvas switch to the target.
        if (item.type == 3 && item.target != null) {
            canvas.setPanel(item.target);
        }
    }

    public void handleKey(int key) {
        byte[] codes = GMIDlet.keyCodes;
        boolean up = key == codes[7] || key == Canvas.KEY_NUM2;
        if (up || key == codes[8] || key == Canvas.KEY_NUM8) {
            if (!moveFocus(up ? -1 : 1)) {
                // nothing to focus: scroll the text by a line
                int line = TextRenderer.fontHeight(2);
                // Scrolls by one line of style 2, clamped as in layout.
                scrollY = Math.max(0, Math.min(scrollY + (up ? -line : line), contentHeight() - height));
            }
            return;
        }
        boolean left = key == codes[9] || key == Canvas.KEY_NUM4;
        if ((left || key == codes[10] || key == Canvas.KEY_NUM6) && focusedItem != null && focusedItem.isChoice()) {
            int count = focusedItem.valueCount();
            // Adding count - 1 steps back without going negative: with count 3 and value 0, left
            // gives 2. The new value is reported at once.
            focusedItem.value = (focusedItem.value + (left ? count - 1 : 1)) % count;
            activate(focusedItem);
            return;
        }
        if ((key == codes[3] || key == Canvas.KEY_NUM5) && focusedItem != null) {
            activate(focusedItem);
            return;
        }
        // The left soft key acts on the focused item first and falls back to confirmItem only when
        // nothing has focus.
        if (key == codes[0] && (focusedItem != null || confirmItem != null)) {
            activate(focusedItem != null ? focusedItem : confirmItem);
            return;
        }
        if (key == codes[1] && backItem != null) {
            activate(backItem);
            return;
        }
        (listener != null ? listener : canvas).onPanelEvent(this, key);
    }

    public void paint(Graphics g) {
        painting = this;
        int x = left();
        int y = top - scrollY;
        // The clip covers the panel's rows across the full screen width, so items scrolled outside
        // are cut.
        g.setClip(0, top, GameView.screenWidth, height);
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            if (y + item.height >= top && y < top + height) {
                // Flag 0x20 draws a band behind the focused item, 1 px taller at each end.
                if ((flags & 0x20) != 0 && item == focusedItem) {
                    g.setColor(0x3060C0);
                    g.fillRect(x, y - 1, width, item.height + 2);
                }
                ((LevelSelectScreen) canvas).drawItem(this, item, y);
            }
            y += item.height + itemGap;
        }
        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        // The down arrow shows while content remains below, the up arrow once the panel is
        // scrolled.
        LevelSelectScreen.drawScrollArrows(this, scrollY + height < contentHeight(), scrollY > 0, false, false);
        Draw.showSoftkeys(confirmItem == null ? null : confirmItem.text(), backItem == null ? null : backItem.text());
    }
}
