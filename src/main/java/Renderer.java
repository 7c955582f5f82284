/*
 * Collects Scene3D items into numbered layers and Overlay objects into a list, and draws the
 * layers each frame through an M3G Graphics3D bound to the MIDlet's Graphics. beginFrame must run
 * first: it fetches graphics3D and sets the clip and viewport. setPerspective reads that viewport.
 * renderScene binds the target, sets the camera, clears depth, draws layers 0 to 12 in order and
 * then releases the target. lookAt rebuilds the camera basis that isSphereVisible uses for cone
 * culling, and it also pushes the camera to Graphics3D at once while a target is bound.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

/**
 * A singleton that holds 13 draw layers indexed by Scene3D.layer, plus an overlay list, and owns
 * the M3G camera and target binding for each frame.
 */
public final class Renderer {
    /**
     * These scratch objects are shared by every call: lookAt writes tmpMatrix and isSphereVisible
     * writes tmpVecA and tmpVecB, so their contents do not survive from one call to the next.
     */
    private static final Matrix4 tmpMatrix = new Matrix4();
    private static final Vec3 tmpVecA = new Vec3();
    private static final Vec3 tmpVecB = new Vec3();

    public static final Renderer instance = new Renderer();
    public static int frameCounter = 0;

    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int viewportX;
    private static int viewportY;
    private static int viewportWidth;
    private static int viewportHeight;

    /**
     * layerCounts[i] is the number of live entries at the front of layers[i], and each array may
     * be longer than that.
     */
    private int[] layerCounts;
    private Object[][] layers;

    private int overlayCount;
    private Object[] overlays = new Object[8];

    private Vec3 cameraRight = new Vec3();
    private Vec3 cameraUp = new Vec3();

    private Vec3 cameraForward = new Vec3();
    private Vec3 cameraPosition = new Vec3();
    private boolean targetBound;

    /**
     * The half-angle of a cone that encloses the view frustum, with its sine and cosine cached for
     * isSphereVisible; setPerspective must run before culling, because sinBound starts at 0 and is
     * used as a divisor.
     */
    private float boundAngle;
    private float cosBound;
    private float sinBound;

    public static Graphics3D graphics3D;

    private Background background = new Background();
    private Camera camera = new Camera();
    private Transform cameraTransform = new Transform();

    private Camera orthoCamera = new Camera();
    private Transform orthoTransform = new Transform();

    public static void beginFrame(int width, int height) {
        Renderer self = instance;

        graphics3D = Graphics3D.getInstance();

        // After invert, orthoTransform is a translation by +0.5 on x and y, so this parallel view
        // of height 1 and aspect 1 spans 0 to 1 on both axes.
        self.orthoCamera.setParallel(1.0F, 1.0F, -1.0F, 1.0F);

        self.orthoTransform.setIdentity();
        self.orthoTransform.postTranslate(-0.5F, -0.5F, 0.0F);
        self.orthoTransform.invert();

        // Each frame clears depth but not colour, so whatever was already drawn to the Graphics
        // stays behind the 3D scene.
        self.background.setDepthClearEnable(true);
        self.background.setColorClearEnable(false);

        // Both region setters ignore x and y and always use the origin.
        setClipRegion(0, 0, width, height);
        setViewportRegion(0, 0, width, height);
    }

    private Renderer() {
        new Vec3();
        new Vec3();
        layerCounts = new int[13];
        layers = new Object[13][];

        for (int i = 0; i < layers.length; i++) {
            layers[i] = new Object[8];
        }
    }

    /**
     * item.layer must lie in 0..12. The count is post-incremented, so the item goes in slot count
     * and the array is grown by addElement.
     */
    public final void pushLayerItem(Scene3D item) {
        int layer = item.layer;
        layers[layer] = ByteUtil.addElement(layers[layer], layerCounts[layer]++, item);
        item.locked = true;
    }

    public final void popLayerItem(Scene3D item) {
        int layer = item.layer;
        // The count passed is the value before the decrement, which matches the post-increment in
        // pushLayerItem.
        layers[layer] = ByteUtil.removeElement(layers[layer], layerCounts[layer]--, item);
        item.locked = false;
    }

    public final void popAllLayers() {
        for (int layer = 0; layer < 13; layer++) {
            int count = layerCounts[layer];
            Object[] array = layers[layer];

            // The loop walks from the last live item down, so each popLayerItem call lowers the
            // count in step with i until it reaches 0.
            for (int i = count - 1; i >= 0; i--) {
                popLayerItem((Scene3D) array[i]);
            }
        }
    }
    public final void pushOverlay(Overlay overlay) {
        overlays = ByteUtil.addElement(overlays, overlayCount++, overlay);
        overlay.enabled = true;
    }

    public final void popOverlays() {
        Overlay overlay;
        for (int i = overlayCount - 1; i >= 0; i--) {
            overlay = (Overlay) overlays[i];
            overlays = ByteUtil.removeElement(overlays, overlayCount--, overlay);
            overlay.enabled = false;
        }
    }

    public final void runOverlays() {
        // Walking backward and prepending builds a linked list through Overlay.next of only the
        // visible overlays, in array order; with visible overlays at 0 and 2, head is overlay 0
        // and its next is overlay 2.
        Overlay head = null;
        for (int i = overlayCount - 1; i >= 0; i--) {
            Overlay item = (Overlay) overlays[i];
            if (item.visible) {
                item.next = head;
                head = item;
            }
        }

        try {
            while (head != null) {
                // Both flags are checked again when each overlay's turn comes, so a change made by
                // an earlier run() in the same pass takes effect.
                if (head.enabled && head.visible) {
                    head.run();
                }
                head = head.next;
            }
        } catch (Exception e) {
            // an overlay failure stops the remaining overlays for this frame
        }
    }

    public static void setClipRegion(int x, int y, int width, int height) {
        clipX = 0;
        clipY = 0;
        clipWidth = width;
        clipHeight = height;
    }

    public static void setViewportRegion(int x, int y, int width, int height) {
        viewportX = 0;
        viewportY = 0;
        viewportWidth = width;
        viewportHeight = height;
    }

    public final Vec3 getCameraRight() {
        return cameraRight;
    }

    public final Vec3 getCameraUp() {
        return cameraUp;
    }

    public final Vec3 getCameraForward() {
        return cameraForward;
    }

    public final Vec3 getCameraPosition() {
        return cameraPosition;
    }

    public static void resetLights() {
        graphics3D.resetLights();
    }

    private void releaseRenderTarget() {
        graphics3D.releaseTarget();
        targetBound = false;
    }

    public final void renderScene() {
        try {
            Graphics g = GMIDlet.graphics;
            try {
                // Resetting the translation to the origin makes the clip coordinates below
                // absolute.
                g.translate(-g.getTranslateX(), -g.getTranslateY());

                g.setClip(clipX, clipY, clipWidth, clipHeight);
                g.clipRect(clipX, clipY, clipWidth, clipHeight);

                // The target is bound with a depth buffer, and targetBound lets lookAt apply
                // camera changes immediately while the layers draw.
                graphics3D.bindTarget(g, true, 0);
                this.targetBound = true;

                graphics3D.setViewport(viewportX, viewportY, viewportWidth, viewportHeight);

                graphics3D.setCamera(this.camera, this.cameraTransform);
                graphics3D.clear(this.background);
            } catch (Exception e) {
                // setup failures are ignored; the layers are still drawn
            }

            for (int layer = 0; layer < 13; layer++) {
                int count = layerCounts[layer];
                Object[] array = layers[layer];

                // Only layers 1 to 9 are bracketed by DebugLayers; layers 0, 10, 11 and 12 are
                // drawn without it.
                if (layer >= 1 && layer <= 9) {
                    DebugLayers.beginLayer(layer);
                }

                // Null slots and items that are not visible are skipped.
                for (int i = 0; i < count; i++) {
                    Scene3D item = (Scene3D) array[i];
                    if (item != null && item.visible) {
                        item.render();
                    }
                }

                if (layer >= 1 && layer <= 9) {
                    DebugLayers.endLayer(layer);
                }
            }
        } catch (Exception e) {
        } finally {
            // An exception while drawing ends the remaining layers for this frame, and the target
            // is still released here, so each bind is matched by a release.
            releaseRenderTarget();
        }
    }

    public final void setPerspective(float fov, float near, float far) {
        float bound;
        float halfHeight;
        // The aspect comes from the viewport set by beginFrame; a zero viewport height gives a
        // non-finite aspect.
        float aspect = (float) viewportWidth / (float) viewportHeight;
        this.camera.setPerspective(ByteUtil.clampAngle(fov), aspect, near, far);

        // Math.tan takes radians, so the cone math uses fov as radians, while the camera gets fov
        // through ByteUtil.clampAngle.
        halfHeight = near * (float) Math.tan(fov * 0.5F);
        float halfWidth = aspect * halfHeight;
        // The arguments are the half-diagonal of the near-plane rectangle and the near distance;
        // for example, tan(fov/2) = 1, near 1 and aspect 1.5 give a half-height of 1, a half-width
        // of 1.5 and a half-diagonal of about 1.803.
        bound = ByteUtil.atan2((float) Math.sqrt(halfHeight * halfHeight + halfWidth * halfWidth), near);
        this.boundAngle = bound;
        this.sinBound = (float) Math.sin(bound);
        this.cosBound = (float) Math.cos(bound);
    }

    public final boolean isSphereVisible(Vec3 center, float radius) {
        Vec3 viewDir = tmpVecA;
        // lookAt stores cameraForward as eye minus target, so its negation points from the eye
        // toward the target.
        viewDir.setNegated(this.cameraForward);

        Vec3 offset = tmpVecB;
        offset.sub(center, this.cameraPosition);
        // This moves the cone apex back along the view direction by radius / sinBound, so a sphere
        // that touches the cone's side still tests as inside.
        offset.addScaled(viewDir, radius / this.sinBound, offset);

        float dot = viewDir.dot(offset);
        // A negative dot product means the sphere lies behind the shifted apex.
        if (dot < 0.0F) {
            return false;
        }

        // Comparing squares avoids a square root: the test rejects when the cosine of the angle
        // between the view direction and offset is below cosBound. This is only valid after the
        // sign check above, because squaring drops the sign.
        if (dot * dot < this.cosBound * this.cosBound * offset.dot(offset)) {
            return false;
        }
        return true;
    }

    public final void lookAt(Vec3 eye, Vec3 target, Vec3 up) {
        this.cameraPosition.set(eye);

        Vec3 right = this.cameraRight;
        Vec3 actualUp = this.cameraUp;
        Vec3 forward = this.cameraForward;

        // The basis forward points from the target to the eye, and right = up x forward followed
        // by up = forward x right makes the three axes orthogonal. The up argument must not be
        // parallel to eye minus target, or right has no direction.
        forward.sub(eye, target);
        forward.normalize();

        right.cross(up, forward);
        right.normalize();

        actualUp.cross(forward, right);
        actualUp.normalize();

        Matrix4 m = tmpMatrix;
        m.loadVector(eye);
        m.setBasis(right, actualUp, forward);

        ShaderBase.setTransform(cameraTransform, m);

        // While no target is bound, the new cameraTransform is picked up by the next setCamera
        // call in renderScene.
        if (this.targetBound) {
            graphics3D.setCamera(this.camera, this.cameraTransform);
        }
    }

    public final void updateLayers() {
        for (int layer = 0; layer < 13; layer++) {
            int count = layerCounts[layer];
            Object[] array = layers[layer];

            for (int i = 0; i < count; i++) {
                Scene3D item = (Scene3D) array[i];
                if (item != null) {
                    // Unlike renderScene, this updates every non-null item, including items that
                    // are not visible.
                    item.root.update();
                }
            }
        }
    }

    static {
        new Transform();
    }
}
