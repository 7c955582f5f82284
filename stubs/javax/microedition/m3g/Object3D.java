// Stand-in for the JSR-184 (M3G) class Object3D: it keeps the state that callers read back and draws nothing.
package javax.microedition.m3g;

public abstract class Object3D {
    private int userID;

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    /** There are no animation tracks here, so nothing changes. */
    public final int animate(int time) {
        return 0;
    }
}
