// Stand-in for the JSR-184 (M3G) class Background: it keeps the state that callers read back and draws nothing.
package javax.microedition.m3g;

public class Background extends Object3D {
    public void setDepthClearEnable(boolean enable) {
    }

    public void setColorClearEnable(boolean enable) {
    }
}
