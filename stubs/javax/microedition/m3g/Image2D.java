// Stand-in for the JSR-184 (M3G) class Image2D: it keeps the state that callers read back and draws nothing.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    private final int width;
    private final int height;

    /** image must be an lcdui Image; its size becomes this image's size. */
    public Image2D(int format, Object image) {
        if (image == null) {
            throw new NullPointerException();
        }
        // Formats 96 (ALPHA) to 100 (RGBA) are the specification's.
        if (!(image instanceof Image) || format < 96 || format > RGBA) {
            throw new IllegalArgumentException();
        }
        this.format = format;
        this.width = ((Image) image).getWidth();
        this.height = ((Image) image).getHeight();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
