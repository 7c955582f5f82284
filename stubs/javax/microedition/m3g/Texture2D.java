// Stand-in for the JSR-184 (M3G) class Texture2D: it keeps the state that callers read back and draws nothing.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    public static final int FUNC_MODULATE = 227;
    public static final int FUNC_REPLACE = 228;
    public static final int WRAP_CLAMP = 240;
    public static final int WRAP_REPEAT = 241;

    private final Image2D image;
    private int blending = FUNC_MODULATE;
    private int wrapS = WRAP_REPEAT;
    private int wrapT = WRAP_REPEAT;

    public Texture2D(Image2D image) {
        if (image == null) {
            throw new NullPointerException();
        }
        this.image = image;
    }

    public Image2D getImage() {
        return image;
    }

    public void setBlending(int func) {
        blending = func;
    }

    public void setWrapping(int wrapS, int wrapT) {
        if (!isWrap(wrapS) || !isWrap(wrapT)) {
            throw new IllegalArgumentException();
        }
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }

    private static boolean isWrap(int mode) {
        return mode == WRAP_CLAMP || mode == WRAP_REPEAT;
    }
}
