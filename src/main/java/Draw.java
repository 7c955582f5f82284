import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Small static helpers shared by the screens: timing, random numbers, image drawing and loading,
 * string and image tables from data streams, record store access and the soft key labels.
 */
public final class Draw {

    /** Scratch characters for text built in paint without allocating (GameView's code overlay). */
    public static final char[] charBuffer = new char[32];

    private static final Random random = new Random();

    private Draw() {
    }

    // ---- Timing and numbers ----

    /**
     * Sleeps the calling thread; an interruption just ends the sleep early. Zero or negative
     * times return at once.
     */
    public static void sleep(long ms) {
        // Thread.sleep throws on a negative time, so such times return here first.
        if (ms <= 0) {
            return;
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * A random value from min to max, both included. When max is below min the two are swapped.
     */
    public static int randomRange(int min, int max) {
        if (max < min) {
            int t = min;
            min = max;
            max = t;
        }
        // long arithmetic so the full int range (span 2^32) does not overflow.
        long span = (long) max - (long) min + 1L;
        // Masking to unsigned keeps r % span non-negative, so the result stays within min..max.
        // For example 3..5 gives span 3 and results 3, 4 or 5.
        long r = random.nextInt() & 0xFFFFFFFFL;
        return (int) (min + r % span);
    }

    /**
     * A random int of the given number of bits: 0 to 2^bits - 1, and any int for 32 or more.
     * Zero or fewer bits give 0.
     */
    public static int nextRandom(int bits) {
        if (bits <= 0) {
            return 0;
        }
        int r = random.nextInt();
        if (bits >= 32) {
            return r;
        }
        // >>> shifts in zeros and keeps the top bits: 3 bits give 0..7.
        return r >>> (32 - bits);
    }

    /**
     * Limits v to the range min..max; min is checked first, so it wins when min is above max.
     */
    public static int clamp(int v, int min, int max) {
        if (v < min) {
            return min;
        }
        if (v > max) {
            return max;
        }
        return v;
    }

    // ---- Drawing ----

    /**
     * Fills the rectangle on GMIDlet.graphics with copies of the image, starting at its top-left
     * corner. Drawing is clipped to the rectangle (within the current clip), and the clip is
     * restored afterwards. A null or empty image draws nothing.
     */
    public static void tileImage(int x, int y, int w, int h, Image image) {
        Graphics g = GMIDlet.graphics;
        if (g == null || image == null || w <= 0 || h <= 0) {
            return;
        }
        int iw = image.getWidth();
        int ih = image.getHeight();
        if (iw <= 0 || ih <= 0) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // clipRect intersects with the current clip rather than replacing it.
        g.clipRect(x, y, w, h);
        // Tiles start at x, y; the last row and column may overhang, and the clip cuts them off.
        for (int ty = y; ty < y + h; ty += ih) {
            for (int tx = x; tx < x + w; tx += iw) {
                g.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Draws a part of an image untransformed (Sprite.TRANS_NONE, which is 0). A null image draws
     * nothing.
     */
    public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int x, int y, int anchor) {
        if (g == null || image == null || w <= 0 || h <= 0) {
            return;
        }
        g.drawRegion(image, sx, sy, w, h, 0, x, y, anchor);
    }

    /**
     * Loads an image resource; null when it is absent or cannot be decoded.
     */
    public static Image loadImage(String path) {
        if (path == null) {
            return null;
        }
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- Data streams ----

    /**
     * Reads a u16 count followed by that many UTF strings. IO errors leave unchecked, so callers
     * need no throws clause (their own try blocks catch them).
     */
    public static String[] readStrings(DataInputStream dis) {
        try {
            int count = dis.readUnsignedShort();
            String[] strings = new String[count];
            for (int i = 0; i < count; i++) {
                strings[i] = dis.readUTF();
            }
            return strings;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Reads a block of image sets: the block's u16 length (not needed, the sets know their own
     * sizes), then count sets, set i going to images[i] and states[i] through
     * GMIDlet.readImageSet.
     */
    public static void readImages(DataInputStream dis, Image[] images, byte[] states, int count) throws IOException {
        // The block length is read and discarded.
        dis.readShort();
        for (int i = 0; i < count; i++) {
            GMIDlet.readImageSet(dis, images, states, i, -1);
        }
    }

    // ---- Record stores ----

    /**
     * Returns record number record (RMS record id record + 1) of the store, or null when the
     * store or the record does not exist or cannot be read.
     */
    public static byte[] readRecord(String store, int record) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, false);
            // RMS record ids start at 1, so record 0 is id 1.
            return rs.getRecord(record + 1);
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            // The finally block closes the store on every path, including the returns above.
            close(rs);
        }
    }

    /**
     * Stores data as record number record (RMS record id record + 1), creating the store and
     * empty records before it as needed. Errors (storage full, ...) are dropped: the game goes on
     * without saving.
     */
    public static void writeRecord(String store, byte[] data, int record) {
        if (data == null) {
            // A null data is stored as an empty record.
            data = new byte[0];
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            int id = record + 1;
            byte[] empty = new byte[0];
            // addRecord hands out ids in order, so empty records fill every id up to the target.
            // Record 2 in a new store adds ids 1, 2 and 3.
            while (rs.getNextRecordID() <= id) {
                rs.addRecord(empty, 0, 0);
            }
            rs.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    /**
     * Deletes every record store whose name starts with prefix (the game keeps one store per
     * section, named prefix + section number). Stores that cannot be deleted are skipped.
     */
    public static void deleteStore(String prefix) {
        String[] names = RecordStore.listRecordStores();
        if (names == null) {
            return;
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null && names[i].startsWith(prefix)) {
                try {
                    RecordStore.deleteRecordStore(names[i]);
                } catch (Exception e) {
                }
            }
        }
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // ---- Soft keys ----

    /**
     * Draws the soft key labels in text style 1: left at the bottom-left corner, right at the
     * bottom-right corner. A null label is not drawn. The clip is opened to the whole screen.
     */
    public static void showSoftkeys(String left, String right) {
        Graphics g = FontUtil.graphics != null ? FontUtil.graphics : GMIDlet.graphics;
        if (g == null) {
            return;
        }
        int w = GameView.screenWidth;
        int h = GameView.screenHeight;
        if (w <= 0 || h <= 0) {
            // When the screen size is not known yet, the current clip's far edges stand in for it.
            w = g.getClipX() + g.getClipWidth();
            h = g.getClipY() + g.getClipHeight();
        }
        // setClip replaces any clip left by the caller.
        g.setClip(0, 0, w, h);
        if (left != null) {
            TextRenderer.drawText(1, left, 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != null) {
            TextRenderer.drawText(1, right, w - 2, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
