// Stand-in for the JSR-184 (M3G) class Texture2D: it keeps the state that callers read back and draws nothing.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    public static final int FUNC_MODULATE = 227;
    public static final int WRAP_REPEAT = 241;

    private final Image2D image;

    public Texture2D(Image2D image) {
        // M3G rejects sizes that are not powers of two; not here.
        this.image = image;
    }

    public Image2D getImage() {
        return image;
    }

    public void setBlending(int func) {
    }

    public void setWrapping(int wrapS, int wrapT) {
    }
}
