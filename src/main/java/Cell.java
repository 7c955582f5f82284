/**
 * One thing on the grid: a solid tile (kind 10 merged wall, 11 breakable block) or a character
 * (1 player, 2-4 enemies, 5 rival). Positions are fixed point with 12 fractional bits, so the tile
 * is pos >> 12 and a tile's centre is (t << 12) | 0x800.
 */
public final class Cell {
    /** Characters are drawn from texture 1 in cells of this many pixels. */
    private static final int SPRITE_TEXTURE = 1;
    private static final int SPRITE_CELL = 32;

    public int posX;
    public int posY;
    public byte kind;
    public boolean active;
    /** Sprite column in texture 1. */
    public byte variant;
    /** 1 enemy, 105 rival. */
    public int role;
    /** Sprite row in texture 1. */
    public int paletteIndex;
    /** Pickup left behind by a breakable block: icon + 20, 0 = none. */
    public short bonusValue;
    public Scene3D node;

    public void setVariant(byte variant) {
        this.variant = variant;
    }

    /**
     * Builds the character's billboard on draw layer 2 and keeps it in node. The quad is one tile
     * wide, cut from texture 1 at column variant and row paletteIndex; axis mode 8 turns its face
     * toward the eye every frame (SpriteAnimationShader.apply updates the scene before drawing).
     * Must run before the node is pushed, since a pushed scene is locked.
     */
    public Scene3D createNode() {
        SpriteAnimationShader sprite = new SpriteAnimationShader();
        sprite.setTextureId(SPRITE_TEXTURE);
        // For example variant 3 and paletteIndex 2 cut the 32 by 32 pixel cell at (96, 64).
        sprite.setSourceRegion(this.variant * SPRITE_CELL, this.paletteIndex * SPRITE_CELL, SPRITE_CELL, SPRITE_CELL);
        sprite.setScale(0.5f, 0.5f);
        Scene3D scene = new Scene3D();
        scene.setRoot(sprite);
        scene.setMode(8);
        scene.setLayer(2);
        this.node = scene;
        return scene;
    }

    /**
     * Moves the node to posX, posY on the ground plane; 0x3800 becomes 3.5.
     */
    public void place() {
        // node stays null until createNode has run, and place does nothing before then.
        if (this.node != null) {
            // Dividing by 4096 drops the 12 fractional bits as a float, so the half tile of a
            // centre stays. z 0 keeps characters on the ground.
            this.node.setTranslation(this.posX / 4096f, this.posY / 4096f, 0f);
        }
    }
}
