// Stand-in for the JSR-184 (M3G) class Group: it keeps the state that callers read back and draws nothing.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private final Vector children = new Vector();

    public void addChild(Node child) {
        // Ignores a parented child; M3G throws.
        if (child.parent == null) {
            child.parent = this;
            children.addElement(child);
        }
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    public int getChildCount() {
        return children.size();
    }
}
