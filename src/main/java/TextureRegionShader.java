/*
 * Draws a wrapped SpriteAnimationShader (or a Ground) showing one fixed rectangle of its texture.
 * The constructor freezes the delegate's animation so it does not overwrite the translation. init
 * sizes the inner shader to the rectangle, and apply sets the texture translation to the
 * rectangle's corner around the inner draw.
 */
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

public final class TextureRegionShader extends ShaderBase {
    private ShaderBase inner;
    private int innerWidth;
    private int innerHeight;
    private Texture2D texture;
    private short[] animationData;
    private float offsetU;
    private float offsetV;

    public TextureRegionShader(SpriteAnimationShader delegate, short[] data) {
        this.inner = delegate;
        delegate.freezeAnimation(true);
        this.animationData = data;
    }

    public final void init() {
        short[] data = this.animationData;
        int x1 = data[2];
        int x0 = data[0];
        // Bounds are inclusive pixel coordinates x0, y0, x1, y1, so x0 10 and x1 25 give a width
        // of 16.
        int rectWidth = x1 - x0 + 1;
        int y0 = data[1];
        int rectHeight = data[3] - y0 + 1;

        // The inner shader gets a region of the rectangle's size at the origin, and the texture
        // translation supplies the rectangle's position.
        if (this.inner instanceof SpriteAnimationShader) {
            ((SpriteAnimationShader) this.inner).setSourceRegion(0, 0, rectWidth, rectHeight);
        } else if (this.inner instanceof Ground) {
            ((Ground) this.inner).setTile(0, 0, rectWidth, rectHeight);
        }

        this.inner.init();

        if (this.inner instanceof SpriteAnimationShader) {
            SpriteAnimationShader shader = (SpriteAnimationShader) this.inner;
            this.innerWidth = shader.getTextureWidth();
            this.innerHeight = shader.getTextureHeight();
            this.texture = shader.getTexture();
        } else if (this.inner instanceof Ground) {
            Ground shader = (Ground) this.inner;
            this.innerWidth = shader.getTexWidth();
            this.innerHeight = shader.getTexHeight();
            this.texture = shader.getTexture();
        } else {
            new StringBuffer().append("Unsupported inner shader for AnimatedTextureShader: ")
                .append(this.inner.getClass().getName())
                .toString();
        }

        // The offset is in texture fractions; x0 32 on a 128-wide texture gives 0.25.
        this.offsetU = (float) this.animationData[0] / this.innerWidth;
        this.offsetV = (float) this.animationData[1] / this.innerHeight;
    }

    public final void apply(Scene3D scene) {
        if (this.texture == null) {
            init();
        }
        // Because the inner shader is frozen, it draws with this translation and does not reset
        // it, so the reset after drawing is done here.
        this.texture.setTranslation(this.offsetU, this.offsetV, 0.0f);
        this.inner.apply(scene);
        this.texture.setTranslation(0.0f, 0.0f, 0.0f);
    }

    static {
        new Transform();
    }
}
