// Stand-in for the JSR-184 (M3G) class Transformable: it keeps the state that callers read back and draws nothing.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    private final float[] translation = new float[3];

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }
}
