// Stand-in for the ad-service wrapper that the MIDlet calls at start and at exit. No ad is shown:
// the start goes straight to the MIDlet's own start, and the end ends the MIDlet.
public class VSERV_BCI_CLASS_000 {
    private final GMIDlet midlet;

    public VSERV_BCI_CLASS_000(GMIDlet midlet) {
        this.midlet = midlet;
    }

    public void showAtStart() {
        midlet.VSERV_BCI_orgApp_Start_001();
    }

    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
