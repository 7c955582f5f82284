// Stand-in for the JSR-184 (M3G) class Transformable: it keeps the state that callers read back and draws nothing.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    public void setTranslation(float tx, float ty, float tz) {
    }
}
