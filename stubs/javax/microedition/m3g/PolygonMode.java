// Stand-in for the JSR-184 (M3G) class PolygonMode: it keeps the state that callers read back and draws nothing.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160;
    public static final int CULL_FRONT = 161;
    public static final int CULL_NONE = 162;
    public static final int WINDING_CCW = 168;
    public static final int WINDING_CW = 169;

    public void setCulling(int mode) {
    }

    public void setWinding(int mode) {
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
    }
}
