import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One entry of a MenuList. Types: 0 button (or a choice when built from a table of ids or
 * options), 1 label, 2 text line, 3 navigation to a target panel, 4 image button, 8 multi-line
 * button. Types 1 and 2 take no focus. Texts are looked up when drawn, so a language change
 * re-labels every item.
 */
public final class MenuItem {
    public int type;
    public int kind;
    public int align;
    public int style = 1;
    /** Table the label is read from; null means GameView.messages. */
    public String[] options;
    public int index = -1;
    public int value;
    public int textY;
    public int height;
    /** Message id of a choice's label, -1 for none. */
    public int labelId = -1;

    private int textId = -1;
    private String caption;
    private Image image;
    private int[] ids;
    private boolean choice;
    String[] lines;
    MenuList target;

    public MenuItem(int type, int textId) {
        this.type = type;
        this.textId = textId;
    }

    public MenuItem(int type, String caption) {
        this.type = type;
        this.caption = caption;
    }

    public MenuItem(int type, int textId, MenuList target) {
        this(type, textId);
        this.target = target;
    }

    public MenuItem(int type, int textId, String[] lines) {
        this(type, textId);
        this.lines = lines;
    }

    /** A choice: shows messages[ids[value]], or options[value] when ids is null. */
    public MenuItem(int type, int[] ids, String[] options) {
        this.type = type;
        this.ids = ids;
        this.options = options;
        this.choice = true;
        this.value = 0;
    }

    public MenuItem(int type, String caption, Image image) {
        this(type, caption);
        this.image = image;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    boolean isChoice() {
        return choice;
    }

    boolean isFocusable() {
        return type != 1 && type != 2;
    }

    /** Number of values a choice cycles through. */
    int valueCount() {
        return ids != null ? ids.length : options.length;
    }

    /** The text shown for this item, or null. */
    String text() {
        // For a non-choice item, options serves as the table textId is read from.
        String[] table = options != null ? options : GameView.messages;
        if (choice) {
            // value must lie within ids or options; nothing here checks it.
            String shown = ids != null ? GameView.messages[ids[value]] : options[value];
            if (labelId >= 0) {
                // With label "Sound" and value text "On", this shows "Sound: < On >".
                return GameView.messages[labelId] + ": < " + shown + " >";
            }
            return "< " + shown + " >";
        }
        if (caption != null) {
            return caption;
        }
        if (textId >= 0 && table != null && textId < table.length) {
            return table[textId];
        }
        return null;
    }

    /** Wraps the text to the width and sets the height. Type 8 keeps the lines it was built with. */
    void layout(int width) {
        if (choice) {
            // one line, read when drawn: a choice's value may be set only when its panel opens
            lines = new String[1];
        } else if (type != 8) {
            String text = text();
            // Type 8 skips wrapping and keeps its own lines, which may be null here.
            lines = text == null ? new String[0] : MenuList.wrapText(text, width, style);
        }
        // Height counts the lines in this item's font, plus any image above them.
        height = lines.length * TextRenderer.fontHeight(style);
        if (image != null) {
            height += image.getHeight();
        }
    }

    /** Draws the item with its top at offset, inside the panel being painted. */
    public void draw(Graphics g, int offset) {
        // textY keeps where the item was last drawn.
        textY = offset;
        MenuList panel = MenuList.painting;
        int left = panel.left();
        int y = offset;
        if (image != null) {
            g.drawImage(image, left + panel.width / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += image.getHeight();
        }
        // A choice's text is built again at each draw, so a new value or language shows without a
        // new layout.
        String[] lines = choice ? new String[]{text()} : this.lines;
        if (lines == null) {
            return;
        }
        int lineHeight = TextRenderer.fontHeight(style);
        for (int i = 0; i < lines.length; i++) {
            // A label column left-aligns every line after it. Without one, only type 2 with align
            // other than 2 is left-aligned, and all else is centred.
            if (panel.labelWidth > 0) {
                TextRenderer.drawText(style, lines[i], left + panel.labelWidth, y, Graphics.TOP | Graphics.LEFT);
            } else if (align == 2 || type != 2) {
                TextRenderer.drawText(style, lines[i], left + panel.width / 2, y, Graphics.TOP | Graphics.HCENTER);
            } else {
                TextRenderer.drawText(style, lines[i], left, y, Graphics.TOP | Graphics.LEFT);
            }
            y += lineHeight;
        }
    }
}
