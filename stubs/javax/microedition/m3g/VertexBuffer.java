// Stand-in for the JSR-184 (M3G) class VertexBuffer: it keeps the state that callers read back and draws nothing.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    private VertexArray positions;
    private float positionScale;
    private float[] positionBias;
    private final VertexArray[] texCoords = new VertexArray[2];
    private int defaultColor = 0xFFFFFFFF;

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        this.positionScale = scale;
        this.positionBias = bias == null ? null : new float[] {bias[0], bias[1], bias[2]};
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
    }

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }
}
