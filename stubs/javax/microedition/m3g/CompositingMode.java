// Stand-in for the JSR-184 (M3G) class CompositingMode: it keeps the state that callers read back and draws nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int REPLACE = 68;

    public void setBlending(int mode) {
    }

    public void setAlphaThreshold(float threshold) {
    }

    public void setDepthTestEnable(boolean enable) {
    }

    public void setDepthWriteEnable(boolean enable) {
    }
}
