/**
 * Something that runs once a frame after the layers are updated: Renderer.pushOverlay enables it,
 * runOverlays links the visible ones through next and runs each that is enabled, popOverlays
 * disables it again. PingPongTween is one; the round keeps its own in GameScene.overlay.
 */
public class Overlay {
    /** Set while the overlay sits in Renderer's overlay list. */
    public boolean enabled;

    /** Hidden overlays are left out of the frame's chain and do not run. */
    public boolean visible = true;

    /** Marks overlays that change their targets over time (PingPongTween sets it). */
    public boolean animated;

    /** Link to the next visible overlay, rebuilt by Renderer.runOverlays every frame. */
    public Overlay next;

    /**
     * One frame's work; the base class only forwards to update.
     */
    public void run() {
        update();
    }

    /**
     * Empty here; subclasses put their per-frame work in update, or override run.
     */
    public void update() {
    }

    /**
     * Brings the overlay back after a pause: visible again and out of any stale chain. It stays in
     * or out of Renderer's list as it was, so enabled is left alone.
     */
    public void reset() {
        this.visible = true;
        // Clearing next keeps it from pointing into a chain from before the pause until
        // runOverlays links it again.
        this.next = null;
    }
}
