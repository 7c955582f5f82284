// Stand-in for the JSR-184 (M3G) class VertexArray: it keeps the state that callers read back and draws nothing.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    private final int componentCount;
    private final short[] values;

    /** componentSize (1 or 2 bytes) is not kept: values are held as shorts. */
    public VertexArray(int numVertices, int numComponents, int componentSize) {
        this.componentCount = numComponents;
        this.values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        System.arraycopy(values, 0, this.values, firstVertex * componentCount, numVertices * componentCount);
    }
}
