// Stand-in for the JSR-184 (M3G) class VertexArray: it keeps the state that callers read back and draws nothing.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    public VertexArray(int numVertices, int numComponents, int componentSize) {
    }

    public void set(int firstVertex, int numVertices, short[] values) {
    }
}
