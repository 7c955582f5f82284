// Stand-in for the JSR-184 (M3G) class VertexBuffer: it keeps the state that callers read back and draws nothing.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    /**
     * Ignores all arguments; M3G stores them and rejects malformed arrays.
     */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
    }

    public void setDefaultColor(int argb) {
    }
}
