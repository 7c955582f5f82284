// Stand-in for the JSR-184 (M3G) class Transform: it keeps the state that callers read back and draws nothing.
// The matrix is a 4x4 float matrix in row-major order, as M3G's set(float[]) and get(float[]) use it.
package javax.microedition.m3g;

public class Transform {
    private final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    public void set(float[] matrix) {
        // A short array throws ArrayIndexOutOfBoundsException here; M3G throws
        // IllegalArgumentException.
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    /** this = this * T(tx, ty, tz) */
    public void postTranslate(float tx, float ty, float tz) {
        for (int row = 0; row < 4; row++) {
            int r = row * 4;
            m[r + 3] += m[r] * tx + m[r + 1] * ty + m[r + 2] * tz;
        }
    }

    /** this = this * S(sx, sy, sz) */
    public void postScale(float sx, float sy, float sz) {
        for (int row = 0; row < 4; row++) {
            int r = row * 4;
            m[r] *= sx;
            m[r + 1] *= sy;
            m[r + 2] *= sz;
        }
    }

    /** Inverts the matrix (Gauss-Jordan with partial pivoting); a singular matrix throws ArithmeticException. */
    public void invert() {
        float[] a = new float[16];
        System.arraycopy(m, 0, a, 0, 16);
        float[] inv = new float[16];
        for (int i = 0; i < 16; i++) {
            inv[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int row = col + 1; row < 4; row++) {
                if (Math.abs(a[row * 4 + col]) > Math.abs(a[pivot * 4 + col])) {
                    pivot = row;
                }
            }
            if (a[pivot * 4 + col] == 0.0f) {
                throw new ArithmeticException("singular matrix");
            }
            if (pivot != col) {
                swapRows(a, pivot, col);
                swapRows(inv, pivot, col);
            }
            float d = a[col * 4 + col];
            for (int k = 0; k < 4; k++) {
                a[col * 4 + k] /= d;
                inv[col * 4 + k] /= d;
            }
            for (int row = 0; row < 4; row++) {
                float f = a[row * 4 + col];
                if (row != col && f != 0.0f) {
                    for (int k = 0; k < 4; k++) {
                        a[row * 4 + k] -= f * a[col * 4 + k];
                        inv[row * 4 + k] -= f * inv[col * 4 + k];
                    }
                }
            }
        }
        System.arraycopy(inv, 0, m, 0, 16);
    }

    private static void swapRows(float[] a, int r1, int r2) {
        for (int k = 0; k < 4; k++) {
            float t = a[r1 * 4 + k];
            a[r1 * 4 + k] = a[r2 * 4 + k];
            a[r2 * 4 + k] = t;
        }
    }
}
