/**
 * An affine transform stored row-major as a 3x4 block plus m33 (the bottom row is 0, 0, 0, m33),
 * the layout ShaderBase.setTransform copies into an M3G Transform. The 3x3 part holds rotation
 * and scale, the last column (m03, m13, m23) the translation. A new matrix is the identity.
 */
public final class Matrix4 {
    /** Scratch columns for setRotation. */
    private static final Vec3 columnX = new Vec3(), columnY = new Vec3(), columnZ = new Vec3();

    public float m00, m01, m02, m03;
    public float m10, m11, m12, m13;
    public float m20, m21, m22, m23;
    /**
     * m33 is the only non-zero entry of the bottom row; multiply uses it to scale b's translation.
     */
    public float m33;

    public Matrix4() {
        setIdentity();
    }

    public void setIdentity() {
        m00 = 1f; m01 = 0f; m02 = 0f; m03 = 0f;
        m10 = 0f; m11 = 1f; m12 = 0f; m13 = 0f;
        m20 = 0f; m21 = 0f; m22 = 1f; m23 = 0f;
        m33 = 1f;
    }

    /**
     * Sets the 3x3 part to the rotation q scaled uniformly by scale; the translation is kept.
     */
    public void setRotation(FaceBuilder q, float scale) {
        // The scratch columns are static, shared by every matrix, so calls to setRotation must not
        // overlap.
        q.setAxes(columnX, columnY, columnZ);
        columnX.scale(columnX, scale);
        columnY.scale(columnY, scale);
        columnZ.scale(columnZ, scale);
        setBasis(columnX, columnY, columnZ);
    }

    /** Sets the translation; the 3x3 part is kept. */
    public void setTranslation(Vec3 t) {
        m03 = t.x;
        m13 = t.y;
        m23 = t.z;
    }

    /** Same as setTranslation: loads the vector into the translation column. */
    public void loadVector(Vec3 t) {
        setTranslation(t);
    }

    /** Adds (x, y, z) to the translation. */
    public void translate(float x, float y, float z) {
        m03 += x;
        m13 += y;
        m23 += z;
    }

    /**
     * Turns the 3x3 part by angle radians about its local Z axis (this = this * Rz); the
     * translation is kept.
     */
    public void rotate(float angle) {
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        float a, b;
        a = m00; b = m01;
        // This mixes the X and Y columns. At angle pi/2 the new X column is the old Y, and the new
        // Y is minus the old X.
        m00 = a * c + b * s;
        m01 = b * c - a * s;
        a = m10; b = m11;
        m10 = a * c + b * s;
        m11 = b * c - a * s;
        a = m20; b = m21;
        m20 = a * c + b * s;
        m21 = b * c - a * s;
    }

    /** this = a * b (b is applied first); a or b may be this. */
    public void multiply(Matrix4 a, Matrix4 b) {
        // Every result goes to a local before any field is written, so a or b may be this.
        float r00 = a.m00 * b.m00 + a.m01 * b.m10 + a.m02 * b.m20;
        float r01 = a.m00 * b.m01 + a.m01 * b.m11 + a.m02 * b.m21;
        float r02 = a.m00 * b.m02 + a.m01 * b.m12 + a.m02 * b.m22;
        // a's 3x3 part turns b's translation, then a's own translation is added, scaled by b.m33.
        float r03 = a.m00 * b.m03 + a.m01 * b.m13 + a.m02 * b.m23 + a.m03 * b.m33;
        float r10 = a.m10 * b.m00 + a.m11 * b.m10 + a.m12 * b.m20;
        float r11 = a.m10 * b.m01 + a.m11 * b.m11 + a.m12 * b.m21;
        float r12 = a.m10 * b.m02 + a.m11 * b.m12 + a.m12 * b.m22;
        float r13 = a.m10 * b.m03 + a.m11 * b.m13 + a.m12 * b.m23 + a.m13 * b.m33;
        float r20 = a.m20 * b.m00 + a.m21 * b.m10 + a.m22 * b.m20;
        float r21 = a.m20 * b.m01 + a.m21 * b.m11 + a.m22 * b.m21;
        float r22 = a.m20 * b.m02 + a.m21 * b.m12 + a.m22 * b.m22;
        float r23 = a.m20 * b.m03 + a.m21 * b.m13 + a.m22 * b.m23 + a.m23 * b.m33;
        float r33 = a.m33 * b.m33;
        m00 = r00; m01 = r01; m02 = r02; m03 = r03;
        m10 = r10; m11 = r11; m12 = r12; m13 = r13;
        m20 = r20; m21 = r21; m22 = r22; m23 = r23;
        m33 = r33;
    }

    /**
     * Sets the 3x3 part to a rotation of angle radians about axis (normalized here; a zero axis
     * gives the identity); the translation is kept.
     */
    public void setAxisRotation(Vec3 axis, float angle) {
        float x = axis.x, y = axis.y, z = axis.z;
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        // A zero axis would divide by zero; it becomes Z with angle 0, so the formula below gives
        // the identity.
        if (len == 0f) {
            x = 0f;
            y = 0f;
            z = 1f;
            angle = 0f;
        } else {
            x /= len;
            y /= len;
            z /= len;
        }
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        // With axis Z and angle pi/2 this gives m01 = -1 and m10 = 1, the same as setRotationZ.
        float t = 1f - c;
        m00 = t * x * x + c;
        m01 = t * x * y - s * z;
        m02 = t * x * z + s * y;
        m10 = t * x * y + s * z;
        m11 = t * y * y + c;
        m12 = t * y * z - s * x;
        m20 = t * x * z - s * y;
        m21 = t * y * z + s * x;
        m22 = t * z * z + c;
    }

    /** Sets the 3x3 part to a rotation of angle radians about Z; the translation is kept. */
    public void setRotationZ(float angle) {
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        m00 = c; m01 = -s; m02 = 0f;
        m10 = s; m11 = c; m12 = 0f;
        m20 = 0f; m21 = 0f; m22 = 1f;
    }

    /** v = the 3x3 part times v (a direction: no translation). */
    public void rotateVector(Vec3 v) {
        // The inputs are copied first because each output needs all three of them.
        float x = v.x, y = v.y, z = v.z;
        v.x = m00 * x + m01 * y + m02 * z;
        v.y = m10 * x + m11 * y + m12 * z;
        v.z = m20 * x + m21 * y + m22 * z;
    }

    /**
     * Sets the columns of the 3x3 part to right, up and forward (the local X, Y and Z axes in
     * world space, as for a camera); the translation is kept.
     */
    public void setBasis(Vec3 right, Vec3 up, Vec3 forward) {
        // The vectors fill columns, not rows.
        m00 = right.x; m01 = up.x; m02 = forward.x;
        m10 = right.y; m11 = up.y; m12 = forward.y;
        m20 = right.z; m21 = up.z; m22 = forward.z;
    }
}
