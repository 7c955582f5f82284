/**
 * Keeps one node's scale, rotation and translation and rewrites the pose matrix from them in each
 * transform setter. setMode stores its argument as the aim axis code and sets mode to 1 for any
 * non-zero code, 0 otherwise; update(target) returns while mode is 0 and otherwise rebuilds the
 * rotation from rotationBetween of +Z and the direction applyAxis derives (1 normalizes the
 * target, 2 to 4 are fixed axes, 5 to 8 use camera vectors, other codes throw). render passes this
 * scene to the root shader, such as Ground, which reads scale, translation and pose. Scratch
 * vectors and matrices are static and shared by all instances.
 */
public final class Scene3D {
    private static final Vec3 scratchVecA = new Vec3();
    private static final Vec3 scratchVecB = new Vec3();
    private static final Vec3 scratchVecC = new Vec3();
    private static final Vec3 scratchVecD = new Vec3();
    private static final Matrix4 aimScratch = new Matrix4();
    private static final Matrix4 chainScratch = new Matrix4();
    private static final Matrix4 rotationScratch = new Matrix4();
    boolean locked;
    byte layer;
    ShaderBase root;
    float scale = 1.0f;
    FaceBuilder rotation = new FaceBuilder();
    boolean visible = true;
    Vec3 translation = new Vec3();
    private byte mode;
    private byte aimAxis;
    Matrix4 pose = new Matrix4();

    static {
        new Scene3D();
        new Vec3();
        new Vec3();
    }

    /**
     * Sets the Renderer draw layer. The layer is truncated to a byte, so only the low eight bits of
     * the argument are kept; calling this while locked throws.
     */
    public void setLayer(int layer) {
        if (this.locked) {
            throw new IllegalStateException();
        }
        this.layer = (byte) layer;
    }

    public ShaderBase getRoot() {
        return this.root;
    }

    public void setRoot(ShaderBase root) {
        this.root = root;
    }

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

    public void setMode(int mode) {
        this.aimAxis = (byte) mode;
        // the lowest bit of the mode flags tells whether an axis mode is set
        this.mode = (byte) ((this.mode & (-2)) | (mode != 0 ? 1 : 0));
    }

    public void update(Vec3 target) {
        if (this.mode == 0) {
            return;
        }
        Matrix4 rotationMatrix = rotationScratch;
        switch (this.mode) {
            case 0:
                rotationMatrix.setIdentity();
                this.rotation.fromMatrix(rotationMatrix);
                this.pose.setRotation(this.rotation, this.scale);
                return;
            case 1:
                aimBone(rotationMatrix, target);
                this.rotation.fromMatrix(rotationMatrix);
                this.pose.setRotation(this.rotation, this.scale);
                return;
            case 2:
                solveChain(rotationMatrix, null, target);
                this.rotation.fromMatrix(rotationMatrix);
                this.pose.setRotation(this.rotation, this.scale);
                return;
            case 3:
                Matrix4 aimMatrix = aimScratch;
                Matrix4 chainMatrix = chainScratch;
                aimBone(aimMatrix, target);
                solveChain(chainMatrix, aimMatrix, target);
                rotationMatrix.multiply(chainMatrix, aimMatrix);
                this.rotation.fromMatrix(rotationMatrix);
                this.pose.setRotation(this.rotation, this.scale);
                return;
            // Unknown modes reuse whatever rotationScratch last held.
            default:
                this.rotation.fromMatrix(rotationMatrix);
                this.pose.setRotation(this.rotation, this.scale);
                return;
        }
    }

    private void aimBone(Matrix4 bone, Vec3 target) {
        Vec3 direction = scratchVecA;
        Vec3 axis = scratchVecB;
        applyAxis(direction, target, this.aimAxis);
        bone.setAxisRotation(axis, axis.rotationBetween(Vec3.AXIS_Z, direction));
    }

    private void solveChain(Matrix4 bone, Matrix4 parent, Vec3 target) {
        Vec3 transformed = scratchVecD;
        Vec3 world = scratchVecC;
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

    private static void applyAxis(Vec3 result, Vec3 source, int axis) {
        Renderer renderer = Renderer.instance;
        switch (axis) {
            case 1:
                result.copy(source);
                result.normalize();
                return;
            case 2:
                result.set(1.0f, 0.0f, 0.0f);
                return;
            case 3:
                result.set(0.0f, 1.0f, 0.0f);
                return;
            case 4:
                result.set(0.0f, 0.0f, 1.0f);
                return;
            case 5:
                result.cross(renderer.getCameraPosition(), source);
                result.normalize();
                return;
            case 6:
                result.set(renderer.getCameraRight());
                return;
            case 7:
                result.set(renderer.getCameraUp());
                return;
            case 8:
                result.set(renderer.getCameraForward());
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void render() {
        this.root.apply(this);
    }
}
