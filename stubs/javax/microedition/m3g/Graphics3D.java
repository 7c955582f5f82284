// Stand-in for the JSR-184 (M3G) class Graphics3D: it keeps the state that callers read back and draws
// no picture. In place of the picture, clear() paints the viewport of the bound target black once a frame.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private static Graphics3D instance;

    private Object target;
    private int viewportX;
    private int viewportY;
    private int viewportWidth;
    private int viewportHeight;

    private Graphics3D() {
    }

    public static synchronized Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /** Remembers the target (an lcdui Graphics). */
    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        // M3G throws if a target is already bound; this one just replaces it.
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public void resetLights() {
    }

    /** Paints the viewport black, whatever the background's colour-clear flag. */
    public void clear(Background background) {
        if (target instanceof Graphics) {
            Graphics g = (Graphics) target;
            int color = g.getColor();
            g.setColor(0);
            g.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
            g.setColor(color);
        }
    }

    /** Draws nothing. */
    public void render(Node node, Transform transform) {
    }

    /** Draws nothing. */
    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
    }
}
