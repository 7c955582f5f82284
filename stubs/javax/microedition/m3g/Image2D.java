// Stand-in for the JSR-184 (M3G) class Image2D: it keeps the state that callers read back and draws nothing.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    private final int width;
    private final int height;

    /** image must be an lcdui Image; its size becomes this image's size. */
    public Image2D(int format, Object image) {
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
