/*
 * Draws one flat rectangle of ground with M3G and builds it lazily. apply first tests a bounding
 * sphere against the renderer, then runs init once to create the appearance, a four-vertex buffer
 * and a one-strip index array, and renders with the scene pose. Texture coordinates come either
 * from a tile rectangle in pixels or from uv repeat factors. An optional frame table animates the
 * texture by setting its translation before each draw and zeroing it afterwards. The static
 * scaleBias vector is shared by every instance: init uses it as the position range and apply
 * reuses it as scratch for the sphere centre.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class Ground extends ShaderBase {
    /**
     * Shared by every instance and replaced on each readIndices call.
     */
    private static short[] groundIndices;
    private static Vec3 scaleBias = new Vec3();
    private float sizeX;
    private float sizeY;
    private Vec3 offset;
    private int textureIndex;
    private float uvScaleX;
    private float uvScaleY;
    private int tileX;
    private int tileY;
    private int tileW;
    private int tileH;
    private Appearance appearance;
    private VertexBuffer vertexBuffer;
    private TriangleStripArray stripArray;
    private Texture2D texture;
    private boolean textured = false;
    /**
     * Frame table layout as read by advanceFrame and createAnimated: [0] tile width, [1] tile
     * height, [2] duration of one frame in GameData.frameTime units, [3] frame count, then one
     * pixel x,y offset pair per frame starting at index 4.
     */
    private short[] frames;
    private int frameIndex;
    private int frameTime;
    private boolean looping;
    private boolean finished;
    private int texWidth;
    private int texHeight;
    private boolean animationFrozen = false;

    static {
        new Transform();
    }

    public void setFrames(short[] frames, boolean looping) {
        this.frames = frames;
        this.frameIndex = 0;
        this.frameTime = 0;
        this.looping = looping;
        this.finished = false;
    }

    /**
     * Reads a big-endian count and then count times four big-endian shorts, and returns the offset
     * just past them; e.g. count 2 at offset 10 reads 8 shorts and returns 10 + 2 + 16 = 28. A
     * count above 32767 reads as negative, and the array allocation throws.
     */
    public static int readIndices(byte[] data, int offset) {
        int pos = offset;
        // The count is multiplied by 4 for the array size.
        short count = (short) ((data[pos + 0] << 8) | (data[pos + 1] & 0xFF));
        int pos2 = pos + 2;
        groundIndices = new short[count << 2];
        for (int i = 0; i < count << 2; i++) {
            groundIndices[i] = (short) ((data[pos2 + 0] << 8) | (data[pos2 + 1] & 0xFF));
            pos2 += 2;
        }
        return pos2;
    }

    public void setAnimationFrozen(boolean frozen) {
        // A frozen flag stops frame advancing in apply.
        this.animationFrozen = frozen;
    }

    /**
     * A tileX below zero selects the uvScale path in init, and a textureIndex below zero means no
     * texture and no texture coordinates.
     */
    private Ground(float sizeX, float sizeY, Vec3 offset, int tex, float uvScaleX, float uvScaleY, int tileX, int tileY, int tileW, int tileH) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.offset = offset;
        this.uvScaleX = uvScaleX;
        this.uvScaleY = uvScaleY;
        this.tileX = tileX;
        this.tileY = tileY;
        this.tileW = tileW;
        this.tileH = tileH;
        this.textureIndex = tex;
    }

    public static final Ground createSimple(float sizeX, float sizeY, Vec3 offset, int tex, float uvScaleX, float uvScaleY) {
        return new Ground(sizeX, sizeY, offset, tex, uvScaleX, uvScaleY, -1, -1, -1, -1);
    }

    public static final Ground createTiled(float sizeX, float sizeY, Vec3 offset, int tex, int tileX, int tileY, int tileW, int tileH) {
        return new Ground(sizeX, sizeY, offset, tex, 1.0f, 1.0f, tileX, tileY, tileW, tileH);
    }

    /**
     * frames[0] and frames[1] become the tile size, and the tile origin starts at 0,0.
     */
    public static final Ground createAnimated(float sizeX, float sizeY, Vec3 offset, int tex, short[] frames, boolean loop) {
        int tileW = frames[0];
        int tileH = frames[1];
        Ground shader = new Ground(sizeX, sizeY, offset, tex, 1.0f, 1.0f, 0, 0, tileW, tileH);
        shader.setFrames(frames, true);
        return shader;
    }

    /**
     * Takes effect only at the next init, since the uv array is built there, and apply calls init
     * only while vertexBuffer is null.
     */
    public void setTile(int tileX, int tileY, int tileW, int tileH) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.tileW = tileW;
        this.tileH = tileH;
    }

    public void init() {
        this.texture = null;
        if (this.textureIndex >= 0) {
            this.texture = getTexture(this.textureIndex);
            this.texture.setTranslation(0.0f, 0.0f, 0.0f);
            this.texture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
        }
        CompositingMode blend = new CompositingMode();
        blend.setBlending(CompositingMode.REPLACE);
        blend.setDepthTestEnable(true);
        blend.setDepthWriteEnable(true);
        PolygonMode poly = new PolygonMode();
        poly.setCulling(PolygonMode.CULL_NONE);
        poly.setPerspectiveCorrectionEnable(true);
        this.appearance = new Appearance();
        this.appearance.setTexture(0, this.texture);
        this.appearance.setPolygonMode(poly);
        this.appearance.setCompositingMode(blend);
        // ByteUtil.setRange receives minus and plus the larger side so both axes share one range;
        // e.g. sizes 8 by 4 pass -8 and 8.
        Vec3 bias = scaleBias;
        float maxSize = Math.max(this.sizeX, this.sizeY);
        ByteUtil.setRange(bias, -maxSize, maxSize);
        System.out.println(new StringBuffer().append("GroundShader.ensureGeometry() scaleBias").append(bias).toString());
        short[] verts = new short[12];
        buildQuad(verts, 0, Vec3.AXIS_X, Vec3.AXIS_Y, this.offset, this.sizeX, this.sizeY, bias);
        // Four vertices of three components, each stored as a 2-byte short, as M3G's
        // VertexArray(count, components, size) expects.
        VertexArray positions = new VertexArray(4, 3, 2);
        positions.set(0, 4, verts);
        this.vertexBuffer = new VertexBuffer();
        setPositions(this.vertexBuffer, positions, bias);
        this.stripArray = createStrip(1);
        if (this.textureIndex >= 0) {
            short[] uvs = new short[8];
            Image2D image = this.texture.getImage();
            this.texWidth = image.getWidth();
            this.texHeight = image.getHeight();
            // Coordinates are stored as shorts in units of 1/texScale, where texScale is the
            // larger texture side; setTexCoords below applies that scale.
            int texScale = Math.max(this.texWidth, this.texHeight);
            short u0;
            short u1;
            short v0;
            short v1;
            // The tile rectangle is inset by one pixel on each side. E.g. a 256x128 texture
            // (texScale 256) with tile 0,0,32,16 gives u 1..31 and v 2..30, which after the 1/256
            // scale cover pixels 1..31 across and 1..15 down.
            if (this.tileX >= 0) {
                u0 = (short) ((texScale * (this.tileX + 1)) / this.texWidth);
                u1 = (short) ((texScale * ((this.tileX + this.tileW) - 1)) / this.texWidth);
                v0 = (short) ((texScale * (this.tileY + 1)) / this.texHeight);
                v1 = (short) ((texScale * ((this.tileY + this.tileH) - 1)) / this.texHeight);
            } else {
                // Without a tile the range starts one texel in and ends at the uv factor, so a
                // factor of 2 repeats the image twice under WRAP_REPEAT; e.g. 256x128 with factors
                // 1 gives u 1..256 and v 2..256.
                u0 = (short) (texScale / this.texWidth);
                u1 = (short) (texScale * this.uvScaleX);
                v0 = (short) (texScale / this.texHeight);
                v1 = (short) (texScale * this.uvScaleY);
                System.out.println(new StringBuffer().append("GroundShader.ensureGeometry()").append((float) u0 / texScale).append(",").append((float) v0 / texScale).append(",").append((float) u1 / texScale).append(",").append((float) v1 / texScale).toString());
            }
            writeUv(uvs, 0, u0, v1);
            writeUv(uvs, 1, u1, v1);
            writeUv(uvs, 2, u0, v0);
            writeUv(uvs, 3, u1, v0);
            VertexArray texCoords = new VertexArray(4, 2, 2);
            texCoords.set(0, 4, uvs);
            this.vertexBuffer.setTexCoords(0, texCoords, 1.0f / texScale, null);
        }
    }

    public void apply(Scene3D scene) {
        Vec3 center = scaleBias;
        // Sphere centre is the size times scene scale plus the scene translation and this ground's
        // offset; the radius multiplies by 1.41, roughly the square root of two, to cover the
        // rectangle's diagonal.
        center.set(this.sizeX * scene.scale, this.sizeY * scene.scale, 0.0f);
        center.add(center, scene.translation);
        center.add(center, this.offset);
        // A culled ground returns before init, so its geometry is built only once it is first
        // seen.
        if (!Renderer.instance.isSphereVisible(center, scene.scale * Math.max(this.sizeX, this.sizeY) * 1.41f)) {
            return;
        }
        if (this.vertexBuffer == null) {
            init();
        }
        Graphics3D g3d = Renderer.graphics3D;
        setTransform(sharedTransform, scene.pose);
        // advanceFrame moves the texture to the current frame's offset, and the reset after render
        // keeps that offset to this one draw.
        if (this.texture != null && !this.animationFrozen) {
            advanceFrame();
        }
        g3d.render(this.vertexBuffer, this.stripArray, this.appearance, sharedTransform);
        if (this.texture != null && !this.animationFrozen) {
            this.texture.setTranslation(0.0f, 0.0f, 0.0f);
        }
    }

    public void resetTextureOffset() {
        if (this.texture != null) {
            this.texture.setTranslation(0.0f, 0.0f, 0.0f);
        }
    }

    /**
     * Needs init first, since it reads texture, texWidth and texHeight.
     */
    public void advanceFrame() {
        if (this.frames != null) {
            if (!this.finished) {
                this.frameTime += GameData.frameTime;
                // Leftover time carries into whole frames: with 100 per frame and frameTime
                // reaching 250, frameIndex advances by 2 and 50 is kept.
                if (this.frameTime >= this.frames[2]) {
                    int overTime = this.frameTime - this.frames[2];
                    this.frameIndex++;
                    while (overTime >= this.frames[2]) {
                        overTime -= this.frames[2];
                        this.frameIndex++;
                    }
                    this.frameTime = overTime;
                    // Past the last frame, a looping animation wraps (index 4 of 3 frames becomes
                    // 1); otherwise it holds the last frame, and finished stops the timing while
                    // the offset is still reapplied on each call.
                    if (this.frameIndex >= this.frames[3]) {
                        if (this.looping) {
                            this.frameIndex %= this.frames[3];
                            this.frameTime = overTime;
                        } else {
                            this.finished = true;
                            this.frameIndex = this.frames[3] - 1;
                        }
                    }
                }
            }
            // Offsets are in pixels and are divided by the texture size to get the translation;
            // e.g. x 64 on a 256-wide texture gives 0.25.
            int offset = 4 + (2 * this.frameIndex);
            float u = (float) this.frames[offset] / this.texWidth;
            float v = (float) this.frames[offset + 1] / this.texHeight;
            this.texture.setTranslation(u, v, 0.0f);
        }
    }

    public Texture2D getTexture() {
        return this.texture;
    }

    public int getTexWidth() {
        return this.texWidth;
    }

    public int getTexHeight() {
        return this.texHeight;
    }
}
