/**
 * Static definition tables of the areas, filled once by GameData.loadLevels from /l and read by
 * AreaMap and the round. Byte tables are big-endian records; the short frame tables hold
 * {tileW, tileH, frameMs, frameCount, u0, v0, u1, v1, ...} in texture pixels.
 */
public final class GameDefs {
    /** 58 bytes per area: 0 tileset texture, 1 ground texture, 2 round time in 10 s, 38 warp
     * texture, shorts at 39, 41, 43, 45 the inclusive backdrop region x0, y0, x1, y1. */
    public static byte[] areaTable;

    /** 11 bytes per solid tile type: short type, shorts x0, y0, x1, y1 (inclusive texture
     * region), byte style. */
    public static byte[] cubeDefs;

    /** 10 bytes per plain tile type: short type, shorts x0, y0, x1, y1. */
    public static byte[] tileDefs;

    /** 3 bytes per model tile type: short type, byte shader slot of a ModelShader. */
    public static byte[] modelDefs;

    /** Frames of the one-way tiles (1-4). */
    public static short[] oneWayFrames;

    /** Frames of tile types 5-8. */
    public static short[] spriteFrames1;

    /** Frames of the push tiles (9-12). */
    public static short[] spriteFrames2;

    /** Frames of the teleport tiles (25-28). */
    public static short[] spriteFrames3;

    /** Number of character palettes (rows of texture 1) the rivals cycle through. */
    public static int paletteCount;
}
