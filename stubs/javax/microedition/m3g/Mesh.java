// Stand-in for the JSR-184 (M3G) class Mesh: it keeps the state that callers read back and draws nothing.
package javax.microedition.m3g;

public class Mesh extends Node {
    private final VertexBuffer vertices;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this.vertices = vertices;
    }

    public void setAppearance(int index, Appearance appearance) {
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }
}
