import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The text styles 0-4: an lcdui font and a colour each. The defaults below hold until
 * loadFont reads the font file (u8 style count, then per style u8 face, u8 style, u8 size and an
 * int RGB colour). Also word wrapping and a small random helper.
 */
public final class FontUtil {

    /** The graphics text is drawn on; GameView.paint sets it every frame. */
    public static Graphics graphics;

    /** Resource naming the font of each text style. */
    public static String fontFile = "/font";

    /**
     * Index is the text style. font() and colour() map any style outside the table to entry 0, so
     * entry 0 must always exist.
     */
    private static Font[] fonts = {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE)
    };

    private static int[] colours = {0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFF00, 0xFFCC00};

    private static final Random random = new Random();

    private FontUtil() {
    }

    /**
     * True when the font file is among the resources.
     */
    public static boolean hasFontFile() {
        // The stream is opened only to test that the resource exists, and it is closed again at
        // once.
        InputStream in = FontUtil.class.getResourceAsStream(fontFile);
        if (in == null) {
            return false;
        }
        try {
            in.close();
        } catch (IOException e) {
        }
        return true;
    }

    /**
     * Reads the font file. A face/style/size combination the device refuses keeps the style's
     * earlier font; the colour is taken either way. More styles than 5 grow the tables.
     */
    public static void loadFont(DataInputStream dis) throws IOException {
        int count = dis.readUnsignedByte();
        // The tables only grow. A file with fewer than 5 styles leaves the later defaults in
        // place.
        if (count > fonts.length) {
            Font[] newFonts = new Font[count];
            int[] newColours = new int[count];
            System.arraycopy(fonts, 0, newFonts, 0, fonts.length);
            System.arraycopy(colours, 0, newColours, 0, colours.length);
            for (int i = fonts.length; i < count; i++) {
                // Placeholders only. The loop below overwrites them, except for a font that
                // getFont rejects, which then stays as style 0's font.
                newFonts[i] = fonts[0];
                newColours[i] = colours[0];
            }
            fonts = newFonts;
            colours = newColours;
        }
        for (int i = 0; i < count; i++) {
            int face = dis.readUnsignedByte();
            int style = dis.readUnsignedByte();
            int size = dis.readUnsignedByte();
            int colour = dis.readInt();
            try {
                // getFont throws IllegalArgumentException for values it does not accept. The style
                // then keeps the font it had.
                fonts[i] = Font.getFont(face, style, size);
            } catch (IllegalArgumentException e) {
            }
            // Drops the top byte, so a stored 0xFF123456 becomes 0x123456.
            colours[i] = colour & 0xFFFFFF;
        }
    }

    /**
     * The font of a text style; styles out of range use style 0.
     */
    public static Font font(int style) {
        if (style < 0 || style >= fonts.length) {
            style = 0;
        }
        return fonts[style];
    }

    /**
     * The RGB colour of a text style; styles out of range use style 0.
     */
    public static int colour(int style) {
        if (style < 0 || style >= colours.length) {
            style = 0;
        }
        return colours[style];
    }

    /**
     * Breaks text into lines no wider than width in the given font: at spaces, and always at
     * '\n'. A word wider than the line is cut between characters. Null text gives no lines.
     */
    public static String[] splitLines(String text, int width, Font font) {
        Vector lines = new Vector();
        if (text != null) {
            if (font == null) {
                font = fonts[0];
            }
            int start = 0;
            int len = text.length();
            // "<=" also wraps the empty piece after a final '\n', so "a\n" gives "a" and "". Empty
            // text gives one empty line.
            while (start <= len) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = len;
                }
                wrapParagraph(text.substring(start, end), width, font, lines);
                start = end + 1;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static void wrapParagraph(String para, int width, Font font, Vector lines) {
        int len = para.length();
        if (len == 0) {
            lines.addElement("");
            return;
        }
        int pos = 0;
        while (pos < len) {
            // Longest run from pos that fits; then back up to the last space in it.
            int end = pos;
            int lastSpace = -1;
            // Measures the run pos..end inclusive, and only counts end once that character still
            // fits. The width is measured again for every added character.
            while (end < len && font.substringWidth(para, pos, end - pos + 1) <= width) {
                if (para.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            if (end >= len) {
                lines.addElement(para.substring(pos));
                return;
            }
            int next;
            if (para.charAt(end) == ' ') {
                // The run ends right before a space: the whole run fits as words.
                lines.addElement(para.substring(pos, end));
                next = end + 1;
            } else if (lastSpace > pos) {
                lines.addElement(para.substring(pos, lastSpace));
                next = lastSpace + 1;
            } else {
                // One word wider than the line (or not even one character fits): cut it.
                if (end == pos) {
                    // Takes at least one character even when width is below one glyph, so pos
                    // always advances and the loop ends.
                    end = pos + 1;
                }
                lines.addElement(para.substring(pos, end));
                next = end;
            }
            // Spaces at the break are dropped, so the next line never starts with them.
            while (next < len && para.charAt(next) == ' ') {
                next++;
            }
            pos = next;
        }
    }

    /**
     * A random value from 0 to n - 1; 0 when n is 0 or less.
     */
    public static int randomInt(int n) {
        if (n <= 0) {
            return 0;
        }
        // Clearing the sign bit keeps the dividend non-negative. Math.abs would leave
        // Integer.MIN_VALUE negative.
        return (random.nextInt() & 0x7FFFFFFF) % n;
    }
}
