/**
 * Static registry of the running scene: the characters of the loaded area, the three shared
 * animated tile shapes, the sprite freeze switch, and the hooks that Renderer and the resource
 * loaders call around their work.
 */
public final class DebugLayers {
    /** Enemies of the area (kinds 2-4), filled by AreaMap.readTileDefs; unused slots stay null. */
    public static Cell[] sceneCells;

    /** The player, also cellList[0]. */
    public static Cell playerCell;

    /** The bombers: the player first, then the rivals. */
    public static Cell[] cellList;

    /**
     * A byte holds at most 127.
     */
    public static byte cellCount;

    /** Bombers of a custom match, set before AreaMap.loadArea reads the start positions. */
    public static int movingCount;

    /** Shared animated tile meshes of types 5-8, 9-12 and 25-28, built once per area. */
    public static Ground shapeA;
    public static Ground shapeB;
    public static Ground shapeC;

    /** Freezes sprite frame animation (SpriteAnimationShader.updateAnimation reads it). */
    public static boolean paused;

    /** Layer Renderer.renderScene is drawing between beginLayer and endLayer, else -1. */
    public static int currentLayer = -1;

    /**
     * Big-endian short at base + i, e.g. readShortAt(GameDefs.areaTable, area * 58, 39).
     */
    public static short readShortAt(byte[] table, int base, int i) {
        // For example area 2 and i 39 read the bytes at 155 and 156.
        int at = base + i;
        // The high byte is not masked: it sign-extends and the cast keeps the low 16 bits. Bytes
        // 0xFF 0x10 give -240.
        return (short) ((table[at] << 8) | (table[at + 1] & 0xFF));
    }

    /**
     * Called between cache preloads; lets the painting thread show loading progress.
     */
    public static void flush() {
        // yield only offers the processor to other threads; it does not wait for them.
        Thread.yield();
    }

    /**
     * Called once per entry while a resource bundle loads.
     */
    public static void onLoadStep() {
        Thread.yield();
    }

    public static void beginLayer(int layer) {
        currentLayer = layer;
    }

    public static void endLayer(int layer) {
        // The layer argument is not checked: any endLayer clears the current layer.
        currentLayer = -1;
    }

    /**
     * Forgets the previous area before the next AreaMap.loadArea: its cells and its shared
     * tile shapes (buildGeometry creates shapeA..C only while they are null, and they hold the
     * old area's texture). movingCount and paused are settings and stay as they are.
     */
    public static void reset() {
        sceneCells = null;
        playerCell = null;
        cellList = null;
        cellCount = 0;
        shapeA = null;
        shapeB = null;
        shapeC = null;
        currentLayer = -1;
    }
}
