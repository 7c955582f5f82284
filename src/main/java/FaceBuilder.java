/**
 * A rotation kept as a unit quaternion (x, y, z, w); a new one is the identity. Matrix4's
 * setRotation turns it into a matrix, setAxes gives the rotated axes that quads are built
 * along.
 */
public final class FaceBuilder {
    public float x;
    public float y;
    public float z;
    public float w = 1f;

    /**
     * Sets the rotation of angle radians about axis (normalized here; a zero axis gives the
     * identity).
     */
    public void setAxisAngle(Vec3 axis, float angle) {
        float len = (float) Math.sqrt(axis.x * axis.x + axis.y * axis.y + axis.z * axis.z);
        if (len == 0f) {
            x = 0f;
            y = 0f;
            z = 0f;
            w = 1f;
            return;
        }
        // Dividing by len normalises the axis in the same step. Angle pi about (0, 0, 2) gives s =
        // 0.5, so z = 1 and w = 0.
        float s = (float) Math.sin(angle * 0.5f) / len;
        x = axis.x * s;
        y = axis.y * s;
        z = axis.z * s;
        w = (float) Math.cos(angle * 0.5f);
    }

    /**
     * Sets the rotation held in the 3x3 part of m; a uniform or per-axis scale there is divided
     * out first. The translation is ignored.
     */
    public void fromMatrix(Matrix4 m) {
        float a00 = m.m00, a01 = m.m01, a02 = m.m02;
        float a10 = m.m10, a11 = m.m11, a12 = m.m12;
        float a20 = m.m20, a21 = m.m21, a22 = m.m22;
        float s = (float) Math.sqrt(a00 * a00 + a10 * a10 + a20 * a20);
        // Columns that are already unit length or of zero length are left as they are.
        if (s > 0f && s != 1f) {
            a00 /= s; a10 /= s; a20 /= s;
        }
        s = (float) Math.sqrt(a01 * a01 + a11 * a11 + a21 * a21);
        if (s > 0f && s != 1f) {
            a01 /= s; a11 /= s; a21 /= s;
        }
        s = (float) Math.sqrt(a02 * a02 + a12 * a12 + a22 * a22);
        if (s > 0f && s != 1f) {
            a02 /= s; a12 /= s; a22 /= s;
        }
        // Shepperd: start from the largest of w, x, y, z to keep the square root well away from 0
        float trace = a00 + a11 + a22;
        if (trace > 0f) {
            float r = (float) Math.sqrt(trace + 1f);
            float f = 0.5f / r;
            w = 0.5f * r;
            x = (a21 - a12) * f;
            y = (a02 - a20) * f;
            z = (a10 - a01) * f;
        } else if (a00 >= a11 && a00 >= a22) {
            float r = (float) Math.sqrt(1f + a00 - a11 - a22);
            float f = 0.5f / r;
            x = 0.5f * r;
            y = (a01 + a10) * f;
            z = (a02 + a20) * f;
            w = (a21 - a12) * f;
        } else if (a11 >= a22) {
            float r = (float) Math.sqrt(1f + a11 - a00 - a22);
            float f = 0.5f / r;
            y = 0.5f * r;
            x = (a01 + a10) * f;
            z = (a12 + a21) * f;
            w = (a02 - a20) * f;
        } else {
            float r = (float) Math.sqrt(1f + a22 - a00 - a11);
            float f = 0.5f / r;
            z = 0.5f * r;
            x = (a02 + a20) * f;
            y = (a12 + a21) * f;
            w = (a10 - a01) * f;
        }
        // Renormalising removes float drift; a zero result falls back to the identity.
        float n = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        if (n > 0f) {
            x /= n;
            y /= n;
            z /= n;
            w /= n;
        } else {
            x = 0f;
            y = 0f;
            z = 0f;
            w = 1f;
        }
    }

    /**
     * Writes the unit X, Y and Z axes turned by this rotation into a, b and c (the columns of
     * its matrix): the edge directions of the quads built with it.
     */
    public void setAxes(Vec3 a, Vec3 b, Vec3 c) {
        float n = x * x + y * y + z * z + w * w;
        // 2 / n lets a non-unit quaternion still give unit axes. A zero quaternion gives s = 0 and
        // the identity axes.
        float s = n > 0f ? 2f / n : 0f;
        float xs = x * s, ys = y * s, zs = z * s;
        float wx = w * xs, wy = w * ys, wz = w * zs;
        float xx = x * xs, xy = x * ys, xz = x * zs;
        float yy = y * ys, yz = y * zs, zz = z * zs;
        // a is the first column: the identity rotation gives (1, 0, 0).
        a.set(1f - (yy + zz), xy + wz, xz - wy);
        b.set(xy - wz, 1f - (xx + zz), yz + wx);
        c.set(xz + wy, yz - wx, 1f - (xx + yy));
    }
}
