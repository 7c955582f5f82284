// Stand-in for the JSR-184 (M3G) class Camera: it keeps the state that callers read back and draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {
    /** Nothing reads the projection back, so it is not kept. */
    public void setParallel(float fovy, float aspectRatio, float near, float far) {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }
}
