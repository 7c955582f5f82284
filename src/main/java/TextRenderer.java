import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in the styles of FontUtil on FontUtil.graphics.
 *
 * Anchors are read leniently, bit by bit, so every combination the screens pass works (lcdui's
 * drawString would refuse some, e.g. 5 = HCENTER | LEFT or any VCENTER): horizontally HCENTER
 * wins over RIGHT, which wins over LEFT (the default); vertically VCENTER, then BOTTOM, then
 * BASELINE, else TOP.
 */
public final class TextRenderer {

    private TextRenderer() {
    }

    /**
     * Draws text in a style. Null text draws nothing.
     */
    public static void drawText(int style, String text, int x, int y, int anchor) {
        Graphics g = FontUtil.graphics;
        // With no Graphics set yet, nothing is drawn.
        if (g == null || text == null) {
            return;
        }
        Font font = FontUtil.font(style);
        g.setFont(font);
        g.setColor(FontUtil.colour(style));
        int left = alignX(x, font.stringWidth(text), anchor);
        int top = alignY(y, font, anchor);
        // The anchor has been resolved to a top-left point, so lcdui always gets TOP | LEFT and
        // never an anchor it would refuse.
        g.drawString(text, left, top, Graphics.TOP | Graphics.LEFT);
    }

    /** Line height of a style's font. */
    public static int fontHeight(int style) {
        return FontUtil.font(style).getHeight();
    }

    /** Width of text in a style's font; 0 for null. */
    public static int textWidth(int style, String text) {
        if (text == null) {
            return 0;
        }
        return FontUtil.font(style).stringWidth(text);
    }

    /**
     * Draws text character by character from x (left) with y as the top, each character moved
     * up or down by amplitude * sin(phase): the phase runs with the clock (frequency radians per
     * second, times two) and steps 0.6 from one character to the next, so a wave moves along the
     * text.
     */
    public static void drawWaveText(int style, String text, int x, int y, int timeMs, int amplitude, float frequency) {
        Graphics g = FontUtil.graphics;
        if (g == null || text == null) {
            return;
        }
        Font font = FontUtil.font(style);
        g.setFont(font);
        g.setColor(FontUtil.colour(style));
        // Frequency 1 at 500 ms gives a phase of 1 radian for the first character.
        double base = (timeMs / 1000.0) * frequency * 2.0;
        int cx = x;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The cast truncates toward zero, so the offset stays within -amplitude..amplitude.
            int dy = (int) (amplitude * Math.sin(base + i * 0.6));
            g.drawChar(c, cx, y + dy, Graphics.TOP | Graphics.LEFT);
            // Advance by each character's own width so proportional fonts keep their spacing.
            cx += font.charWidth(c);
        }
    }

    /**
     * Word-wraps text to lines no wider than width in a style's font (FontUtil.splitLines).
     */
    public static String[] wrapLines(String text, int width, int style) {
        return FontUtil.splitLines(text, width, FontUtil.font(style));
    }

    private static int alignX(int x, int width, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // Half the width, rounded down: width 15 at x 100 starts at 93.
            return x - (width >> 1);
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - width;
        }
        return x;
    }

    private static int alignY(int y, Font font, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            // A font height of 16 centred on y 50 puts the top at 42.
            return y - (font.getHeight() >> 1);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - font.getHeight();
        }
        if ((anchor & Graphics.BASELINE) != 0) {
            // getBaselinePosition is the distance from the top of the font to its baseline.
            return y - font.getBaselinePosition();
        }
        return y;
    }
}
