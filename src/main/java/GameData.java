import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of a round: the level tables read from /l, the frame clock and the frame loop that
 * GameView's in-game state polls. GameScene holds the rules of the round itself.
 */
public abstract class GameData {
    /** Stages of each level as area numbers. */
    public static byte[][] levels;
    /** Map position of each level, x,y pairs in map pixels. */
    public static short[] levelPositions;
    public static byte[] levelSlots;
    /** Map decorations, x,y,kind triples. */
    public static short[] decorPositions;
    public static int cycleLength;

    /** Milliseconds of the current frame; every animation steps by this one value. */
    public static int frameTime;

    /** Set to leave the running round for the pause menu; cleared when the round (re)starts. */
    public static volatile boolean pauseRequested;
    /** Set once the round's result is in and has been shown. */
    public static boolean roundOver;
    /**
     * What follows the round: 1 custom match won by the player, 2 lost (or won by another), 3
     * quit, 4 next stage, 5 level done, 6 custom match without winner.
     */
    public static int nextAction;
    public static int playsCount;
    public static int levelIndex;
    public static int stageIndex;

    /**
     * Time of the previous frame. start() sets it too, so a pause is not counted as frame time.
     */
    private static long lastClock;

    /** The running round, set by init(). */
    static GameData current;

    /**
     * Reads the level tables of /l and fills GameDefs. IO errors leave as unchecked exceptions,
     * so callers need no throws clause.
     */
    public static void loadLevels(DataInputStream in) {
        try {
            // The file carries no tags. Every read below has to stay in exactly this order, or
            // each later table is read from the wrong bytes.
            int count = in.readUnsignedByte();
            levels = new byte[count][];
            for (int i = 0; i < count; i++) {
                levels[i] = new byte[in.readUnsignedByte()];
                in.readFully(levels[i]);
            }
            levelPositions = new short[count * 2];
            for (int i = 0; i < levelPositions.length; i++) {
                levelPositions[i] = in.readShort();
            }
            levelSlots = new byte[count];
            in.readFully(levelSlots);
            // The decor count is given in triples, so 4 decorations read 12 shorts.
            decorPositions = readShorts(in, in.readUnsignedShort() * 3);
            cycleLength = in.readUnsignedByte();
            GameDefs.areaTable = readBytes(in);
            GameDefs.cubeDefs = readBytes(in);
            GameDefs.tileDefs = readBytes(in);
            GameDefs.modelDefs = readBytes(in);
            GameDefs.oneWayFrames = readShorts(in, in.readUnsignedShort());
            GameDefs.spriteFrames1 = readShorts(in, in.readUnsignedShort());
            GameDefs.spriteFrames2 = readShorts(in, in.readUnsignedShort());
            GameDefs.spriteFrames3 = readShorts(in, in.readUnsignedShort());
            GameDefs.paletteCount = in.readUnsignedByte();
        } catch (IOException e) {
            // Only the exception's text is kept in the unchecked exception.
            throw new RuntimeException(e.toString());
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readUnsignedShort()];
        in.readFully(data);
        return data;
    }

    private static short[] readShorts(DataInputStream in, int count) throws IOException {
        short[] data = new short[count];
        for (int i = 0; i < count; i++) {
            data[i] = in.readShort();
        }
        return data;
    }

    /**
     * Draws a panel frame from a small frame image: its four quarters are the corners, the
     * one-pixel rows and columns through its centre are repeated along the edges, and the centre
     * pixel fills the middle unless it is transparent.
     */
    public static void drawFrame(Image img, int x, int y, int w, int h) {
        Graphics g = GMIDlet.graphics;
        if (g == null || w <= 0 || h <= 0) {
            return;
        }
        if (img == null) {
            g.setColor(0x404040);
            g.fillRect(x, y, w, h);
            return;
        }
        // Corners are limited to half the panel, so they never overlap. Example: a 16x16 image in
        // a panel 10 high gives ch 5.
        int cw = Math.min(img.getWidth() / 2, w / 2);
        int ch = Math.min(img.getHeight() / 2, h / 2);
        int midX = img.getWidth() / 2;
        int midY = img.getHeight() / 2;
        // Source x and y where the right and bottom corner parts start.
        int right = img.getWidth() - cw;
        int bottom = img.getHeight() - ch;
        int[] centre = new int[1];
        // Reads the centre pixel as ARGB. Alpha 0 means the middle is left undrawn.
        img.getRGB(centre, 0, 1, midX, midY, 1, 1);
        if ((centre[0] >>> 24) != 0) {
            g.setColor(centre[0] & 0xFFFFFF);
            g.fillRect(x + cw, y + ch, w - 2 * cw, h - 2 * ch);
        }
        // Edges are drawn one pixel column or row at a time between the corners.
        for (int i = x + cw; i < x + w - cw; i++) {
            g.drawRegion(img, midX, 0, 1, ch, 0, i, y, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(img, midX, bottom, 1, ch, 0, i, y + h - ch, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = y + ch; i < y + h - ch; i++) {
            g.drawRegion(img, 0, midY, cw, 1, 0, x, i, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(img, right, midY, cw, 1, 0, x + w - cw, i, Graphics.TOP | Graphics.LEFT);
        }
        // Corners are drawn last, so they cover the ends of the edge strips.
        g.drawRegion(img, 0, 0, cw, ch, 0, x, y, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(img, right, 0, cw, ch, 0, x + w - cw, y, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(img, 0, bottom, cw, ch, 0, x, y + h - ch, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(img, right, bottom, cw, ch, 0, x + w - cw, y + h - ch, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Runs one frame of the running round and returns roundOver. The time spent outside the loop
     * (pause menu, suspend) is not a frame: start() restarts the clock.
     */
    public static boolean runFrame() {
        GameData scene = current;
        if (scene == null) {
            return roundOver;
        }
        long now = System.currentTimeMillis();
        // A clock that went backwards gives 0. A stall counts as at most 200 ms, so a 1 s hitch
        // moves units only as far as 200 ms would.
        frameTime = (int) Math.max(0, Math.min(200, now - lastClock));
        lastClock = now;
        scene.step(frameTime);
        Renderer.instance.updateLayers();
        Renderer.instance.runOverlays();
        GameView.repaintNow();
        // Pads each frame to 60 ms measured from now, about 16 frames a second. A slow frame
        // sleeps not at all.
        int rest = 60 - (int) (System.currentTimeMillis() - now);
        if (rest > 0) {
            Draw.sleep(rest);
        } else {
            // Gives the event thread a chance to deliver keys even when there is no time to sleep.
            Thread.yield();
        }
        return roundOver;
    }

    /** Removes every layer item and overlay of the round. */
    public static void stopGame() {
        Renderer.instance.popAllLayers();
        Renderer.instance.popOverlays();
        current = null;
    }

    /** Builds the round. */
    public void init() {
        // The previous round's layers and overlays go before this round becomes current.
        stopGame();
        current = this;
        // Counts every round built, including restarts.
        playsCount++;
        roundOver = false;
    }

    /** Starts or resumes the round. */
    public void start() {
        pauseRequested = false;
        // Restarting the clock here keeps paused time out of the first frame.
        lastClock = System.currentTimeMillis();
    }

    /** Advances the round by ms milliseconds. */
    abstract void step(int ms);

    /** Draws the round; called from paint. */
    public abstract void render();

    /** Stops movement: held and pending input is dropped. */
    public abstract void pause();

    /** Key press on the event thread: only records the input. */
    public abstract void onKey(int keyCode);

    public abstract void onKeyReleased(int keyCode);

    /** Debug codes from GameView.onCommand. */
    public abstract void handleKey(int code);

    /** Points the camera at the frozen frame again (under the pause panels). */
    public abstract void reset();

    /** Draws the frozen frame again without advancing the round. */
    public void refresh() {
        render();
    }
}
