/**
 * Per-scene transform state: scale, rotation and translation are kept separately and folded into
 * pose whenever one of them changes, so pose always reflects the latest values.
 */
public final class Scene3D {
    /**
     * Shared scratch vectors and matrices are static, so update and its helpers are not reentrant
     * and must not run on two scenes at once from different threads.
     */
    private static final Vec3 scratchVecA = new Vec3();
    private static final Vec3 scratchVecB = new Vec3();
    private static final Vec3 scratchVecC = new Vec3();
    private static final Vec3 scratchVecD = new Vec3();
    private static final Matrix4 boneA = new Matrix4();
    private static final Matrix4 boneB = new Matrix4();
    private static final Matrix4 boneC = new Matrix4();
    boolean locked;
    byte alpha;
    ShaderBase root;
    float scale = 1.0f;
    FaceBuilder rotation = new FaceBuilder();
    boolean visible = true;
    Vec3 translation = new Vec3();
    private byte mode;
    private byte index;
    Matrix4 pose = new Matrix4();

    static {
        new Scene3D();
        new Vec3();
        new Vec3();
    }

    /**
     * Opacity is truncated to a byte, so only the low eight bits of the argument are kept; calling
     * this while locked throws.
     */
    public void setAlpha(int opacity) {
        if (this.locked) {
            throw new IllegalStateException();
        }
        this.alpha = (byte) opacity;
    }

    public ShaderBase getRoot() {
        return this.root;
    }

    public void setRoot(ShaderBase shaderBase) {
        this.root = shaderBase;
    }

    /**
     * Pose rotation is rebuilt with the new scale; translation in pose is left as it was.
     */
    public void setScale(float scale) {
        this.scale = scale;
        this.pose.setRotation(this.rotation, scale);
    }

    public void applyRotation(Vec3 axis, float angle) {
        this.rotation.setAxisAngle(axis, angle);
        this.pose.setRotation(this.rotation, this.scale);
    }

    public Vec3 getTranslation() {
        return this.translation;
    }

    /**
     * Translation is copied into the stored vector before pose is updated, so later translate
     * calls accumulate from these values.
     */
    public void setTranslation(float x, float y, float z) {
        this.translation.set(x, y, z);
        this.pose.setTranslation(this.translation);
    }

    public void translate(float dx, float dy, float dz) {
        this.translation.x += dx;
        this.translation.y += dy;
        this.translation.z += dz;
        this.pose.setTranslation(this.translation);
    }

    /**
     * Any nonzero mode sets only bit 0, so update can reach case 1 through setMode alone; modes 2
     * and 3 need the other bits set elsewhere. The raw value is kept as the axis selector for
     * aimBone.
     */
    public void setMode(int mode) {
        this.index = (byte) mode;
        // the lowest bit of the mode flags tells whether an axis mode is set
        this.mode = (byte) ((this.mode & (-2)) | (mode != 0 ? 1 : 0));
    }

    /**
     * Mode 0 returns early, so case 0 below is never reached.
     */
    public void update(Vec3 target) {
        if (this.mode == 0) {
            return;
        }
        Matrix4 matrix4 = boneC;
        Vec3 vec3 = target;
        Scene3D scene3D = this;
        switch (this.mode) {
            case 0:
                matrix4.setIdentity();
                scene3D.rotation.fromMatrix(matrix4);
                scene3D.pose.setRotation(scene3D.rotation, scene3D.scale);
                return;
            case 1:
                scene3D.aimBone(matrix4, vec3);
                scene3D.rotation.fromMatrix(matrix4);
                scene3D.pose.setRotation(scene3D.rotation, scene3D.scale);
                return;
            case 2:
                scene3D.solveChain(matrix4, null, vec3);
                scene3D.rotation.fromMatrix(matrix4);
                scene3D.pose.setRotation(scene3D.rotation, scene3D.scale);
                return;
            // Aim is solved first so the chain solve can work in the aimed frame; the result is
            // chain times aim.
            case 3:
                Matrix4 aimMatrix = boneA;
                Matrix4 chainMatrix = boneB;
                scene3D.aimBone(aimMatrix, vec3);
                scene3D.solveChain(chainMatrix, aimMatrix, vec3);
                matrix4.multiply(chainMatrix, aimMatrix);
                scene3D.rotation.fromMatrix(matrix4);
                scene3D.pose.setRotation(scene3D.rotation, scene3D.scale);
                return;
            // Unknown modes reuse whatever boneC last held.
            default:
                scene3D.rotation.fromMatrix(matrix4);
                scene3D.pose.setRotation(scene3D.rotation, scene3D.scale);
                return;
        }
    }

    private void aimBone(Matrix4 bone, Vec3 target) {
        Vec3 transformedAxis = scratchVecA;
        Vec3 crossed = scratchVecB;
        applyAxis(transformedAxis, target, this.index);
        bone.setAxisRotation(crossed, crossed.dot(Vec3.AXIS_Z, transformedAxis));
    }

    /**
     * With no parent only a Z rotation is produced; with a parent the angle is applied about the
     * parent-rotated world vector.
     */
    private void solveChain(Matrix4 bone, Matrix4 parent, Vec3 target) {
        Vec3 transformed = scratchVecD;
        Vec3 world = scratchVecC;
        // Axis 0 is not a case in applyAxis, so this call throws IllegalArgumentException.
        applyAxis(transformed, target, 0);
        if (parent != null) {
            transformed.transform(transformed, parent);
        }
        float angle = ByteUtil.atan2(-transformed.x, transformed.y);
        if (parent == null) {
            bone.setRotationZ(angle);
            return;
        }
        parent.rotateVector(world);
        bone.setAxisRotation(world, angle);
    }

    /**
     * Axis 1 and 5 give normalized vectors; 2 to 4 give unit world axes; any value outside 1 to 8
     * throws.
     */
    private static void applyAxis(Vec3 target, Vec3 source, int axis) {
        Renderer renderer = Renderer.instance;
        switch (axis) {
            case 1:
                target.copy(source);
                target.normalize();
                return;
            case 2:
                target.set(1.0f, 0.0f, 0.0f);
                return;
            case 3:
                target.set(0.0f, 1.0f, 0.0f);
                return;
            case 4:
                target.set(0.0f, 0.0f, 1.0f);
                return;
            case 5:
                target.cross(renderer.getModelMatrix(), source);
                target.normalize();
                return;
            case 6:
                target.set(renderer.getOpaqueQueue());
                return;
            case 7:
                target.set(renderer.getTransparentQueue());
                return;
            case 8:
                target.set(renderer.getTempMatrix());
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void render() {
        this.root.apply(this);
    }
}
