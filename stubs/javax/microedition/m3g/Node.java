// Stand-in for the JSR-184 (M3G) class Node: it keeps the state that callers read back and draws nothing.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Group parent;

    public void setRenderingEnable(boolean enable) {
    }
}
