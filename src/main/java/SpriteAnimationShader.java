/*
 * Draws one textured quad for a sprite through M3G and steps through sprite-sheet frames by
 * translating the texture. The quad, appearance and UVs are built once by init, which apply calls
 * on first use while texture is null; setTextureId, setScale, setSourceRegion and
 * useAlternateAppearance therefore only take effect if called before that. Each apply updates the
 * scene pose, advances the frame, flips x for mirrored frames through a negative scale, renders,
 * and then resets the texture translation unless the animation is frozen.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class SpriteAnimationShader extends ShaderBase {

    private FaceBuilder meshTransform;
    private float scaleX;
    private float scaleY;
    private Texture2D texture;
    private int imageWidth;
    private int imageHeight;
    private Appearance appearance;
    private VertexBuffer vertexBuffer;
    private TriangleStripArray stripArray;
    private float displayScaleX;
    private float displayScaleY;
    /**
     * Layout: [0] width, [1] height, [2] frame duration, [3] frame count, then one pair of pixel
     * offsets per frame starting at index 4; the duration must be positive for frame stepping to
     * end.
     */
    private short[] frameData;
    private int frameIndex;
    /**
     * Time spent in the current frame, in GameData.frameTime units.
     */
    private int frameElapsed;
    private boolean loop;
    private boolean animationFinished;
    private int textureWidth;
    private int textureHeight;
    private boolean mirrored;
    private boolean staticFrame;
    private boolean alternateAppearance;
    private boolean disposed;
    private int sourceX;
    private int sourceY;
    private int sourceWidth;
    private int sourceHeight;
    private int textureId;

    /**
     * These scratch vectors are shared by every instance and are only used inside init.
     */
    private static Vec3 scratchA;
    private static Vec3 scratchB;
    private static Vec3 scratchC;
    private static Vec3 scratchD;

    public SpriteAnimationShader() {
        this.meshTransform = new FaceBuilder();
        this.scaleX = 1.0F;
        this.scaleY = 1.0F;
        this.displayScaleX = 1.0F;
        this.displayScaleY = 1.0F;
        this.mirrored = false;
        this.staticFrame = false;
        this.alternateAppearance = false;
        this.disposed = false;
    }

    public final void setTextureId(int id) {
        this.textureId = id;
    }

    public final void resetSourceRegion() {
        // This needs setFrameData first, because it reads width and height from frameData[0] and
        // frameData[1].
        short[] data = this.frameData;
        int width = data[0];
        this.sourceX = 0;
        this.sourceY = 0;
        this.sourceWidth = width;
        this.sourceHeight = data[1];
    }

    public final void setSourceRegion(int x, int y, int w, int h) {
        this.sourceX = x;
        this.sourceY = y;
        this.sourceWidth = w;
        this.sourceHeight = h;
    }

    public final void setDisplayScale(float x, float y) {
        this.displayScaleX = x;
        this.displayScaleY = y;
    }

    public final void setScale(float x, float y) {
        this.scaleX = x;
        this.scaleY = y;
    }

    public final void setFrameData(short[] data, boolean loop) {
        this.frameData = data;
        this.frameIndex = 0;
        this.frameElapsed = 0;
        this.loop = loop;
        this.animationFinished = false;
    }

    /**
     * A frozen animation makes apply() stop advancing or resetting the texture translation.
     */
    public final void freezeAnimation(boolean freeze) {
        this.staticFrame = freeze;
    }

    public final void init() {
        this.texture = getTexture(this.textureId);
        // alternateAppearance selects createAppearance; otherwise the alpha variant is used.
        this.appearance = this.alternateAppearance
            ? createAppearance(this.texture)
            : createAlphaAppearance(this.texture);
        Image2D img = this.texture.getImage();
        this.imageWidth = img.getWidth();
        this.imageHeight = img.getHeight();

        // The buffers hold four vertices as shorts: three position components each and two texture
        // components each.
        short[] posData = new short[12];
        short[] uvData = new short[8];

        Vec3 bias = scratchD;
        float maxScale = Math.max(this.scaleX, this.scaleY);
        // The position range spans the larger of the two scales, so the quad's bounds cover both
        // axes.
        ByteUtil.setRange(bias, -maxScale, maxScale);

        Vec3 v0 = scratchA;
        Vec3 v1 = scratchB;
        Vec3 v2 = scratchC;
        this.meshTransform.setAxes(v0, v1, v2);
        buildQuad(posData, 0, v0, v1, Vec3.UP, this.scaleX, this.scaleY, bias);

        Image2D tex = this.texture.getImage();
        this.textureWidth = tex.getWidth();
        this.textureHeight = tex.getHeight();

        // UVs are integers scaled by maxDim, which is the texture area capped at 16383 so that an
        // edge inside the texture fits in a short. For example, a 64x32 texture gives 2048, and
        // sourceX 16 with width 16 gives x0 512 and x1 1024.
        int maxDim = Math.min(this.textureWidth * this.textureHeight, 16383);
        int x0 = this.sourceX * maxDim / this.textureWidth;
        // y0 uses the bottom edge of the region and y1 the top, so the first two vertices get the
        // region's bottom row; integer division truncates each value.
        int y0 = (this.sourceY + this.sourceHeight) * maxDim / this.textureHeight;
        int x1 = (this.sourceX + this.sourceWidth) * maxDim / this.textureWidth;
        int y1 = (this.sourceY) * maxDim / this.textureHeight;

        // The corners go in strip order, two along y0 and then two along y1, and this order must
        // match the vertex order buildQuad writes to posData.
        writeUv(uvData, 0, x0, y0);
        writeUv(uvData, 1, x1, y0);
        writeUv(uvData, 2, x0, y1);
        writeUv(uvData, 3, x1, y1);

        // Each VertexArray holds 4 vertices with 2-byte components: 2 components for texture
        // coordinates and 3 for positions.
        VertexArray uv = new VertexArray(4, 2, 2);
        uv.set(0, 4, uvData);

        VertexArray pos = new VertexArray(4, 3, 2);
        pos.set(0, 4, posData);

        this.vertexBuffer = new VertexBuffer();
        this.vertexBuffer.setDefaultColor(0xFFFF0000);
        setPositions(this.vertexBuffer, pos, bias);

        // Scaling by 1 / maxDim maps the integers back to 0 to 1; the 512 and 1024 above become
        // 0.25 and 0.5.
        float uvScale = 1.0F / maxDim;
        this.vertexBuffer.setTexCoords(0, uv, uvScale, null);

        this.stripArray = createStrip(1);
    }

    public final void apply(Scene3D scene) {
        if (this.texture == null) {
            init();
        }

        Graphics3D g3d = Renderer.graphics3D;
        scene.update(scene.getTranslation());
        setTransform(sharedTransform, scene.pose);
        // A frozen sprite neither advances nor resets the translation, so an offset set by a
        // wrapping shader around this call stays in effect.
        if (this.texture != null && !this.staticFrame) {
            updateAnimation();
        }
        // The mirrored flag is read after updateAnimation, which may have just set it from the
        // current frame's offset.
        if (this.mirrored) {
            sharedTransform.postScale(-this.displayScaleX, this.displayScaleY, 1.0F);
        } else {
            sharedTransform.postScale(this.displayScaleX, this.displayScaleY, 1.0F);
        }

        g3d.render(this.vertexBuffer, this.stripArray, this.appearance, sharedTransform);
        if (this.texture != null && !this.staticFrame) {
            // Drawing leaves the texture at zero translation.
            this.texture.setTranslation(0.0f, 0.0f, 0.0f);
        }
    }

    public final void updateAnimation() {
        if (this.frameData == null) {
            this.texture.setTranslation(0, 0, 0);
        } else {
            // When paused, time stops but the current frame's offset is still applied below.
            if (!this.animationFinished && !DebugLayers.paused) {
                this.frameElapsed += GameData.frameTime;
                if (this.frameElapsed >= this.frameData[2]) {
                    int remainder = this.frameElapsed - this.frameData[2];
                    this.frameIndex++;
                    // For example, duration 100 and elapsed 250 give two frame steps with a
                    // remainder of 50.
                    while (remainder >= this.frameData[2]) {
                        remainder -= this.frameData[2];
                        this.frameIndex++;
                    }
                    // The leftover time is carried into the next frame.
                    this.frameElapsed = remainder;
                    // Looping wraps with modulo, so 4 frames and index 5 give frame 1; otherwise
                    // playback holds on the last frame and marks the animation finished.
                    if (this.frameIndex >= this.frameData[3]) {
                        if (this.loop) {
                            this.frameIndex %= this.frameData[3];
                            this.frameElapsed = remainder;
                        } else {
                            this.animationFinished = true;
                            this.frameIndex = this.frameData[3] - 1;
                        }
                    }
                }
            }
            // frame offsets start at index 4, two entries per frame
            int base = 4 + this.frameIndex * 2;
            // Pixel offsets are divided by the image size to get texture fractions; a negative x
            // offset marks a mirrored frame, so -32 on a 128-wide image gives u = 0.25 and
            // mirrored set to true.
            float u = (float) this.frameData[base] / this.imageWidth;
            float v = (float) this.frameData[base + 1] / this.imageHeight;
            if (u < 0.0f) {
                u = -u;
                this.mirrored = true;
            } else {
                this.mirrored = false;
            }
            this.texture.setTranslation(u, v, 0.0f);
        }
    }

    public final void finishAnimation() {
        // This needs frameData set, because it jumps to the last frame and stops advancing.
        this.frameElapsed = 0;
        this.animationFinished = true;
        this.frameIndex = this.frameData[3] - 1;
    }

    public final Texture2D getTexture() {
        return this.texture;
    }

    public final int getTextureWidth() {
        return this.textureWidth;
    }

    public final int getTextureHeight() {
        return this.textureHeight;
    }

    public final void useAlternateAppearance() {
        // This only has an effect before init builds the appearance.
        this.alternateAppearance = true;
    }

    public final void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    static {
        scratchA = new Vec3();
        scratchB = new Vec3();
        scratchC = new Vec3();
        new Vec3();
        scratchD = new Vec3();
        new Transform();
    }
}
