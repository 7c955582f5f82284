// Stand-in for the JSR-184 (M3G) class IndexBuffer: it keeps the state that callers read back and draws nothing.
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
}
