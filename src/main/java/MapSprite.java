import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The 2D sprites of the level map (not the 3D Sprite shader).
 *
 * A group (made by the no-argument constructor while GameView.loadSprites reads /spr) describes
 * one sprite: its image, frame size and count, frame time and anchor; its frames lie side by side
 * in the image. The groups live in the static table sprites. An instance (new MapSprite(group))
 * is one drawable copy of a group with its own position and current frame.
 *
 * /spr: short imageCount, imageCount x (u16 length, PNG bytes), short groupCount, then per
 * group: u8 flags (bit 0: animated, looping by time), u8 imageIndex, u16 frameW, u16 frameH,
 * u8 frameCount, u16 frameMs, short anchorX, short anchorY.
 */
public final class MapSprite {

    /** The groups by number; filled by GameView.loadSprites. */
    public static MapSprite[] sprites;

    /** Images read by loadSpriteData, until linkSprite has handed them to the groups. */
    private static Image[] spriteImages;

    // ---- Group data ----

    /** Position of the group in sprites. */
    public int index;

    private int flags;
    private int imageIndex;
    private int frameWidth;
    private int frameHeight;
    private int frameCount;
    private int frameMs;
    private int anchorX;
    private int anchorY;
    private Image image;

    // ---- Instance data ----

    /** Map position of the anchor point; drawn at x + dx - anchorX, y + dy - anchorY. */
    public short x;
    public short y;

    private int group = -1;
    private int frame;
    private long lastUpdate;
    private int frameElapsed;

    /** A sprite group, to be filled by load. */
    public MapSprite() {
    }

    /** A drawable instance of group sprites[group], at frame 0. */
    public MapSprite(int group) {
        this.group = group;
    }

    // ---- Loading ----

    /** Makes the temporary image table for imageCount images. */
    public static void initSprites(int imageCount) {
        // A negative count makes an empty table, so loadSpriteData then reads no images.
        spriteImages = new Image[imageCount < 0 ? 0 : imageCount];
    }

    /**
     * Reads the images (u16 length, PNG bytes each). An empty or undecodable image leaves its
     * slot null; groups using it then draw nothing.
     */
    public static void loadSpriteData(DataInputStream dis) throws IOException {
        for (int i = 0; i < spriteImages.length; i++) {
            int len = dis.readUnsignedShort();
            // A zero length has no bytes after it; the slot stays null and the next record starts
            // right here.
            if (len == 0) {
                continue;
            }
            byte[] png = new byte[len];
            // The bytes are read before decoding, so the stream moves on by len even when decoding
            // fails and the next length stays in step.
            dis.readFully(png);
            try {
                spriteImages[i] = Image.createImage(png, 0, len);
            } catch (Exception e) {
                spriteImages[i] = null;
            }
        }
    }

    /** Makes the group table. */
    public static void allocateTable(int groupCount) {
        sprites = new MapSprite[groupCount < 0 ? 0 : groupCount];
    }

    /**
     * Gives group i its image from its imageIndex. Safe to call more than once for a group (groups
     * may share one MapSprite) and for empty slots.
     */
    public static void linkSprite(int i) {
        if (sprites == null || i < 0 || i >= sprites.length) {
            return;
        }
        MapSprite s = sprites[i];
        if (s == null || spriteImages == null) {
            return;
        }
        // imageIndex is read as u8, so it is never negative; an index past the table leaves the
        // group's image as it was.
        if (s.imageIndex >= 0 && s.imageIndex < spriteImages.length) {
            s.image = spriteImages[s.imageIndex];
        }
    }

    /** Drops the temporary image table; the groups keep their own images. */
    public static void finishLoading() {
        spriteImages = null;
    }

    /** Reads this group's record of /spr. */
    public void load(DataInputStream dis) throws IOException {
        flags = dis.readUnsignedByte();
        imageIndex = dis.readUnsignedByte();
        frameWidth = dis.readUnsignedShort();
        frameHeight = dis.readUnsignedShort();
        frameCount = dis.readUnsignedByte();
        frameMs = dis.readUnsignedShort();
        // The anchors are signed, so the anchor point may lie outside the frame, left of or above
        // it.
        anchorX = dis.readShort();
        anchorY = dis.readShort();
    }

    /** The group's flags: bit 0 animated. */
    public int getFlags() {
        return flags;
    }

    // ---- Instance ----

    private MapSprite groupData() {
        if (sprites == null || group < 0 || group >= sprites.length) {
            return null;
        }
        return sprites[group];
    }

    /** Shows frame f (wrapped into the group's frame count when drawn) and restarts its time. */
    public void setFrame(int f) {
        // A negative frame becomes 0, because % would keep it negative and give a negative source
        // x in draw.
        frame = f < 0 ? 0 : f;
        frameElapsed = 0;
        // A lastUpdate of 0 means the clock has not started, so the next update only records the
        // time.
        lastUpdate = 0;
    }

    /**
     * Advances the frame by the time since the previous update when the group is animated
     * (looping). The first update after creation or setFrame only starts the clock.
     */
    public void update() {
        MapSprite g = groupData();
        long now = System.currentTimeMillis();
        // The divisions and modulo below need frameMs > 0 and frameCount > 0; one frame has
        // nothing to step to.
        if (g == null || (g.flags & 1) == 0 || g.frameMs <= 0 || g.frameCount <= 1) {
            lastUpdate = now;
            return;
        }
        if (lastUpdate != 0) {
            long delta = now - lastUpdate;
            if (delta > 0) {
                // A backward clock adds nothing, and a long pause counts as at most 60000 ms, so
                // the int never overflows.
                frameElapsed += (int) Math.min(delta, 60000L);
            }
            if (frameElapsed >= g.frameMs) {
                // Several frames can pass in one update. With frameMs 100 and frameElapsed 250,
                // steps is 2 and 50 ms carries over.
                int steps = frameElapsed / g.frameMs;
                frameElapsed -= steps * g.frameMs;
                // This modulo also brings a frame set past frameCount back into range.
                frame = (frame + steps) % g.frameCount;
            }
        }
        lastUpdate = now;
    }

    /**
     * Draws the current frame on GMIDlet.graphics with its top-left corner at
     * x + dx - anchorX, y + dy - anchorY. Draws nothing when the group or its image is missing.
     * Frames past the image's right edge wrap back to the frames that are there.
     */
    public void draw(int dx, int dy) {
        MapSprite g = groupData();
        Graphics gfx = GMIDlet.graphics;
        if (g == null || g.image == null || gfx == null) {
            return;
        }
        int imgW = g.image.getWidth();
        int imgH = g.image.getHeight();
        // A zero frame size, or one wider or taller than the image, falls back to the whole image.
        int w = g.frameWidth <= 0 || g.frameWidth > imgW ? imgW : g.frameWidth;
        int h = g.frameHeight <= 0 || g.frameHeight > imgH ? imgH : g.frameHeight;
        if (w <= 0 || h <= 0) {
            return;
        }
        int f = frame;
        if (g.frameCount > 0) {
            f %= g.frameCount;
        }
        // w is positive and at most imgW, so columns is at least 1. Example: image 64 wide, frame
        // 16, so 4 columns; frame 6 draws column 2, from source x 32.
        int columns = imgW / w;
        f %= columns;
        Draw.drawRegion(gfx, g.image, f * w, 0, w, h, x + dx - g.anchorX, y + dy - g.anchorY,
                Graphics.TOP | Graphics.LEFT);
    }
}
