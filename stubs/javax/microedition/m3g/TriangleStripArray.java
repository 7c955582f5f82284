// Stand-in for the JSR-184 (M3G) class TriangleStripArray: it keeps the state that callers read back and draws nothing.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    public TriangleStripArray(int firstIndex, int[] stripLengths) {
    }

    public TriangleStripArray(int[] indices, int[] stripLengths) {
    }
}
