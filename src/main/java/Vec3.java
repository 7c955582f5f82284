/**
 * A mutable float 3-vector. World units: one tile is 1, z points up. Every method that writes
 * this vector from other vectors reads its arguments first, so this may be one of them.
 */
public final class Vec3 {
    /**
     * Shared constants with public fields: writing to them changes them for every user. UP and
     * AXIS_Z are equal but separate objects.
     */
    public static final Vec3 UP = new Vec3(0f, 0f, 1f);
    public static final Vec3 AXIS_X = new Vec3(1f, 0f, 0f);
    public static final Vec3 AXIS_Y = new Vec3(0f, 1f, 0f);
    public static final Vec3 AXIS_Z = new Vec3(0f, 0f, 1f);

    public float x;
    public float y;
    public float z;

    public Vec3() {
    }

    public Vec3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Vec3 v) {
        this.x = v.x;
        this.y = v.y;
        this.z = v.z;
    }

    public void copy(Vec3 v) {
        set(v);
    }

    /** this = a + b */
    public void add(Vec3 a, Vec3 b) {
        set(a.x + b.x, a.y + b.y, a.z + b.z);
    }

    /** this = a - b */
    public void sub(Vec3 a, Vec3 b) {
        set(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    /** this = base + v * s */
    public void addScaled(Vec3 v, float s, Vec3 base) {
        set(base.x + v.x * s, base.y + v.y * s, base.z + v.z * s);
    }

    /** this = v * s */
    public void scale(Vec3 v, float s) {
        set(v.x * s, v.y * s, v.z * s);
    }

    /** this = -v */
    public void setNegated(Vec3 v) {
        set(-v.x, -v.y, -v.z);
    }

    public float dot(Vec3 v) {
        return x * v.x + y * v.y + z * v.z;
    }

    /**
     * Sets this to the unit axis that turns a towards b (a x b, normalized) and returns the angle
     * between them in radians (0..pi). When a and b are parallel (or one is zero) the axis is
     * any unit vector perpendicular to them.
     */
    public float rotationBetween(Vec3 a, Vec3 b) {
        // Copied first so this may be a or b.
        float ax = a.x, ay = a.y, az = a.z;
        float bx = b.x, by = b.y, bz = b.z;
        float cx = ay * bz - az * by;
        float cy = az * bx - ax * bz;
        float cz = ax * by - ay * bx;
        float sin = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
        float cos = ax * bx + ay * by + az * bz;
        // sin is never negative, so atan2 gives 0..pi.
        float angle = ByteUtil.atan2(sin, cos);
        float lenA = ax * ax + ay * ay + az * az;
        float lenB = bx * bx + by * by + bz * bz;
        // sin = |a||b| sin(angle); below this it is rounding noise and a, b count as parallel
        if (sin > 1e-6f * (float) Math.sqrt(lenA * lenB)) {
            set(cx / sin, cy / sin, cz / sin);
        } else {
            // A zero a borrows b, so the axis is perpendicular to b.
            if (lenA == 0f) {
                ax = bx;
                ay = by;
                az = bz;
            }
            // cross with the world axis least aligned with a
            float absX = Math.abs(ax), absY = Math.abs(ay), absZ = Math.abs(az);
            // Crossing with the least aligned axis keeps the result far from zero: a = (0,0,2)
            // gives (0,2,0), normalized to (0,1,0).
            if (absX <= absY && absX <= absZ) {
                set(0f, az, -ay);       // a x X
            } else if (absY <= absZ) {
                set(-az, 0f, ax);       // a x Y
            } else {
                set(ay, -ax, 0f);       // a x Z
            }
            // Both vectors zero leave nothing to cross, so +z is taken.
            if (x == 0f && y == 0f && z == 0f) {
                set(0f, 0f, 1f);
            } else {
                normalize();
            }
        }
        return angle;
    }

    /** this = a x b */
    public void cross(Vec3 a, Vec3 b) {
        set(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }

    private float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /** Scales this to length 1; a zero vector is left as it is. */
    public void normalize() {
        float len = length();
        if (len > 0f) {
            float inv = 1f / len;
            x *= inv;
            y *= inv;
            z *= inv;
        }
    }

    /** this = m * v, v taken as a point (rotation, scale and translation of m). */
    public void transform(Matrix4 m, Vec3 v) {
        float vx = v.x, vy = v.y, vz = v.z;
        float rx = m.m00 * vx + m.m01 * vy + m.m02 * vz + m.m03;
        float ry = m.m10 * vx + m.m11 * vy + m.m12 * vz + m.m13;
        float rz = m.m20 * vx + m.m21 * vy + m.m22 * vz + m.m23;
        // Divide by w only when it is neither 1, which changes nothing, nor 0, which would divide
        // by zero.
        if (m.m33 != 1f && m.m33 != 0f) {
            float w = 1f / m.m33;
            rx *= w;
            ry *= w;
            rz *= w;
        }
        set(rx, ry, rz);
    }

    /**
     * this = v brought into m's local frame: the translation of m is taken off, then v is
     * multiplied as a row vector by the 3x3 part (the transpose, i.e. the inverse rotation for a
     * rotation matrix).
     */
    public void transform(Vec3 v, Matrix4 m) {
        // With translation (1,0,0) and no rotation, v = (3,0,0) gives (2,0,0).
        float vx = v.x - m.m03, vy = v.y - m.m13, vz = v.z - m.m23;
        set(m.m00 * vx + m.m10 * vy + m.m20 * vz,
                m.m01 * vx + m.m11 * vy + m.m21 * vz,
                m.m02 * vx + m.m12 * vy + m.m22 * vz);
    }

    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
