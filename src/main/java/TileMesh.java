import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * /shaders type 2: one flat textured square in the node's XY plane, centred on the node, showing a
 * pixel region of one texture.
 */
public final class TileMesh extends ShaderBase {
    private static Vec3 scaleBias = new Vec3();
    private static Vec3 origin = new Vec3();

    // properties
    private int textureId;
    private int regionX;
    private int regionY;
    private int regionWidth;
    private int regionHeight;
    private float halfSize = 0.5f;

    // derived data
    private Texture2D texture;
    private Appearance appearance;
    private VertexBuffer vertexBuffer;
    private TriangleStripArray stripArray;

    /**
     * u8 texture id, u16 x, y, width, height of the region in pixels, float half size; 13 bytes.
     */
    public int readParams(byte[] data, int offset) {
        // Layout: a 1-byte id, four 2-byte values and a 4-byte float, 1 + 8 + 4 = 13 bytes.
        int pos = offset;
        this.textureId = ByteUtil.readUnsignedByte(data, pos);
        pos++;
        this.regionX = ByteUtil.readUnsignedShort(data, pos);
        pos += 2;
        this.regionY = ByteUtil.readUnsignedShort(data, pos);
        pos += 2;
        this.regionWidth = ByteUtil.readUnsignedShort(data, pos);
        pos += 2;
        this.regionHeight = ByteUtil.readUnsignedShort(data, pos);
        pos += 2;
        this.halfSize = ByteUtil.readFloat(data, pos);
        pos += 4;
        return pos;
    }

    public void init() {
        this.texture = getTexture(this.textureId);
        this.appearance = createAppearance(this.texture);
        Vec3 bias = scaleBias;
        // bias is filled first because buildQuad and setPositions both take it for the span
        // -halfSize..halfSize.
        ByteUtil.setRange(bias, -this.halfSize, this.halfSize);
        // Four corners of three short coordinates each.
        short[] verts = new short[12];
        buildQuad(verts, 0, Vec3.AXIS_X, Vec3.AXIS_Y, origin, this.halfSize, this.halfSize, bias);
        // 4 vertices, 3 components, 2 bytes per component, matching the short array.
        VertexArray positions = new VertexArray(4, 3, 2);
        positions.set(0, 4, verts);
        this.vertexBuffer = new VertexBuffer();
        setPositions(this.vertexBuffer, positions, bias);
        // The region is inset by one texel per side, as buildUvGrid does for every tile grid.
        short[] uvs = new short[8];
        Image2D image = this.texture.getImage();
        float uvScale = buildUvGrid(uvs, 0, 1, image.getWidth(), image.getHeight(), this.regionX, this.regionY, this.regionWidth, this.regionHeight);
        VertexArray texCoords = new VertexArray(4, 2, 2);
        texCoords.set(0, 4, uvs);
        // uvScale comes from buildUvGrid and scales the short coordinates it wrote.
        this.vertexBuffer.setTexCoords(0, texCoords, uvScale, null);
        this.stripArray = createStrip(1);
    }

    public void apply(Scene3D scene) {
        // The square is centred on the node, so its corners lie within sqrt(2) half sizes.
        if (!Renderer.instance.isSphereVisible(scene.getTranslation(), scene.scale * this.halfSize * 1.41f)) {
            return;
        }
        if (this.vertexBuffer == null) {
            init();
        }
        Graphics3D g3d = Renderer.graphics3D;
        // sharedTransform is filled right before the render that uses it.
        setTransform(sharedTransform, scene.pose);
        g3d.render(this.vertexBuffer, this.stripArray, this.appearance, sharedTransform);
    }
}
