import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * A solid tile: a box one tile wide and 0.7 high, its top and four sides each showing the same
 * texture region. Walls are merged into a chunk (merge); a breakable block is its node's root and
 * draws its own box, centred on the node (AreaMap places the node at the box centre).
 */
public final class CubeMesh extends ShaderBase {
    /**
     * Five faces (top, south, north, east, west), four corners each in the vertex order of
     * buildQuad: bottom-left, bottom-right, top-left, top-right as seen from outside. Each corner
     * is x and y as -1 or 1 half tiles, then 0 for the bottom or 1 for the top of the box.
     */
    private static final byte[] BOX_CORNERS = {
        -1, -1, 1,   1, -1, 1,   -1, 1, 1,   1, 1, 1,
        -1, -1, 0,   1, -1, 0,   -1, -1, 1,  1, -1, 1,
        1, 1, 0,     -1, 1, 0,   1, 1, 1,    -1, 1, 1,
        1, -1, 0,    1, 1, 0,    1, -1, 1,   1, 1, 1,
        -1, 1, 0,    -1, -1, 0,  -1, 1, 1,   -1, -1, 1 };

    private static final int VERTEX_COUNT = 20;

    private static final float HEIGHT = 0.7f;

    /** AreaMap builds its chunks with a world scale of 0.1, so a tile is 10 position units. */
    private static final int CHUNK_UNITS = 10;

    /**
     * One strip over the five faces: each face runs bottom-left, top-left, bottom-right, top-right,
     * which winds it clockwise from outside, the side AnimatedSprite keeps (it culls front faces).
     * Faces are joined by repeating the last and the next index; every face starts at an even
     * position, so all keep the same winding.
     */
    private static final int[] BOX_STRIP = buildStrip();

    /** Corners relative to the tile centre, in units of 0.1 tile, as merge appends them. */
    private static short[] chunkPositions;

    private static final Vec3 chunkMin = new Vec3(-0.5f, -0.5f, 0f);
    private static final Vec3 chunkMax = new Vec3(0.5f, 0.5f, HEIGHT);

    /** Bounding sphere of the box around its centre: sqrt(0.5^2 + 0.5^2 + 0.35^2). */
    private static final float RADIUS = 0.79f;

    private static Vec3 scaleBias = new Vec3();

    // properties
    public AnimatedSprite chunk;
    public Vec3 position = new Vec3();
    private int textureId;
    private int regionX;
    private int regionY;
    private int regionWidth;
    private int regionHeight;
    private int style;

    // derived data
    private Texture2D texture;
    private Appearance appearance;
    private VertexBuffer vertexBuffer;
    private TriangleStripArray strips;

    private static int[] buildStrip() {
        // 4 indices per face for 5 faces, plus 2 joining indices at each of the 4 seams: 28 in
        // all.
        int[] strip = new int[4 * 5 + 2 * 4];
        int n = 0;
        for (int face = 0; face < 5; face++) {
            int base = face * 4;
            if (face > 0) {
                // The repeated last index and the next face's first index make degenerate
                // triangles, which bridge faces in one strip. Each face adds 6 entries (4 + 2), so
                // faces start at 0, 6, 12 ..., all even.
                strip[n] = strip[n - 1];
                n++;
                strip[n++] = base;
            }
            strip[n++] = base;
            // Corner order base, base + 2, base + 1, base + 3 is bottom-left, top-left,
            // bottom-right, top-right in BOX_CORNERS.
            strip[n++] = base + 2;
            strip[n++] = base + 1;
            strip[n++] = base + 3;
        }
        return strip;
    }

    public void setTexture(int textureId) {
        this.textureId = textureId;
    }

    /**
     * Texture region in pixels; style is the cubeDefs style byte, kept but not used: every style
     * draws the region on all five faces.
     */
    public void setRegion(int x, int y, int w, int h, int style) {
        this.regionX = x;
        this.regionY = y;
        this.regionWidth = w;
        this.regionHeight = h;
        this.style = style;
    }

    /**
     * Appends this box to chunk, standing on z = 0 with its centre at position + 0.5. Texture
     * coordinates are in texels of the texture width, matching the chunk's uv scale of
     * 1 / width; v is converted so non-square textures map right too.
     */
    public void merge() {
        // Built once and shared: the same array goes to every appendMesh call.
        if (chunkPositions == null) {
            short[] positions = new short[VERTEX_COUNT * 3];
            for (int i = 0; i < VERTEX_COUNT * 3; i += 3) {
                // Corners of -1 or 1 times 10 / 2 give -5 or 5 units, half a tile either side of
                // the centre.
                positions[i] = (short) (BOX_CORNERS[i] * CHUNK_UNITS / 2);
                positions[i + 1] = (short) (BOX_CORNERS[i + 1] * CHUNK_UNITS / 2);
                // 0.7 * 10 + 0.5 rounds to 7, so a float product just under 7 cannot truncate to
                // 6.
                positions[i + 2] = (short) (BOX_CORNERS[i + 2] * (int) (HEIGHT * CHUNK_UNITS + 0.5f));
            }
            chunkPositions = positions;
        }
        Image2D image = getTexture(this.textureId).getImage();
        int width = image.getWidth();
        int height = image.getHeight();
        short[] texCoords = new short[VERTEX_COUNT * 2];
        // v is rescaled into width texels to match the chunk's 1 / width uv scale. For a 64 wide,
        // 128 high texture, regionY 32 becomes 16. Integer division truncates.
        writeFaceUvs(texCoords, this.regionX, this.regionY * width / height,
                this.regionX + this.regionWidth, (this.regionY + this.regionHeight) * width / height);
        this.chunk.appendMesh(chunkPositions, texCoords, BOX_STRIP, chunkMin, chunkMax,
                this.position.x + 0.5f, this.position.y + 0.5f, (byte) 0);
    }

    /**
     * Gives every face the region u0..u1, v0 (top row of the region, at the top or far edge of the
     * face) to v1 (bottom row, at the bottom or near edge).
     */
    private static void writeFaceUvs(short[] uvs, int u0, int v0, int u1, int v1) {
        for (int face = 0; face < 5; face++) {
            int base = face * 4;
            writeUv(uvs, base, u0, v1);
            writeUv(uvs, base + 1, u1, v1);
            writeUv(uvs, base + 2, u0, v0);
            writeUv(uvs, base + 3, u1, v0);
        }
    }

    /**
     * Builds the box for drawing on its own, centred on the node: z runs from -0.35 to 0.35.
     */
    public void init() {
        this.texture = getTexture(this.textureId);
        this.appearance = createAppearance(this.texture);
        Vec3 bias = scaleBias;
        // -0.5..0.5 gives bias 0 and covers x and y of -0.5..0.5 and z of -0.35..0.35.
        ByteUtil.setRange(bias, -0.5f, 0.5f);
        short[] positions = new short[VERTEX_COUNT * 3];
        for (int i = 0; i < VERTEX_COUNT * 3; i += 3) {
            positions[i] = (short) ByteUtil.quantize(BOX_CORNERS[i] * 0.5f, bias);
            positions[i + 1] = (short) ByteUtil.quantize(BOX_CORNERS[i + 1] * 0.5f, bias);
            // A corner z of 0 maps to -0.35 and 1 to 0.35, centring the box height on the node.
            positions[i + 2] = (short) ByteUtil.quantize(BOX_CORNERS[i + 2] * HEIGHT - HEIGHT * 0.5f, bias);
        }
        VertexArray positionArray = new VertexArray(VERTEX_COUNT, 3, 2);
        positionArray.set(0, VERTEX_COUNT, positions);
        this.vertexBuffer = new VertexBuffer();
        setPositions(this.vertexBuffer, positionArray, bias);
        // Texels scaled by the larger texture side, which the texcoord scale divides back out.
        Image2D image = this.texture.getImage();
        int width = image.getWidth();
        int height = image.getHeight();
        // For a 128 wide, 64 high texture, regionY 16 becomes 128 * 16 / 64 = 32; times 1 / 128
        // that is 0.25, i.e. 16 / 64.
        int texScale = Math.max(width, height);
        short[] uvs = new short[VERTEX_COUNT * 2];
        writeFaceUvs(uvs, texScale * this.regionX / width, texScale * this.regionY / height,
                texScale * (this.regionX + this.regionWidth) / width,
                texScale * (this.regionY + this.regionHeight) / height);
        VertexArray texCoordArray = new VertexArray(VERTEX_COUNT, 2, 2);
        texCoordArray.set(0, VERTEX_COUNT, uvs);
        this.vertexBuffer.setTexCoords(0, texCoordArray, 1.0f / texScale, null);
        this.strips = new TriangleStripArray(BOX_STRIP, new int[] { BOX_STRIP.length });
    }

    public void apply(Scene3D scene) {
        // The culling test runs before the lazy init, so boxes that are never on screen are never
        // built. The radius grows with scene.scale.
        if (!Renderer.instance.isSphereVisible(scene.getTranslation(), scene.scale * RADIUS)) {
            return;
        }
        // Geometry and appearance are built on the first visible draw.
        if (this.vertexBuffer == null) {
            init();
        }
        Graphics3D g3d = Renderer.graphics3D;
        setTransform(sharedTransform, scene.pose);
        g3d.render(this.vertexBuffer, this.strips, this.appearance, sharedTransform);
    }
}
