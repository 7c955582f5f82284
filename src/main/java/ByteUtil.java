/**
 * Static helpers: big-endian readers on byte arrays, position quantization for short vertex
 * arrays, growable Object arrays, PNG format sniffing and the angle math that CLDC 1.1's Math
 * lacks (it has no atan2).
 */
public final class ByteUtil {
    /** Largest quantized magnitude: [min, max] maps onto -32767..32767. */
    private static final float QUANT_STEPS = 65534f;

    private static final double HALF_PI = Math.PI / 2;
    private static final double QUARTER_PI = Math.PI / 4;
    /** tan(pi / 8): above it atan's argument is folded towards 0 around pi / 4. */
    private static final double TAN_PI_8 = 0.41421356237309503;

    private ByteUtil() {
    }

    // ------------------------------------------------------------------ readers (big-endian)

    public static byte readByte(byte[] data, int offset) {
        return data[offset];
    }

    public static int readUnsignedByte(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    public static short readShort(byte[] data, int offset) {
        // The cast sign-extends, so bytes 0xFF 0xFE give -2.
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    public static int readUnsignedShort(byte[] data, int offset) {
        // The same bytes as readShort, left unsigned: 0xFF 0xFE give 65534.
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    public static int readInt(byte[] data, int offset) {
        // The top byte lands in the sign bit itself, so a first byte of 0x80 or more gives a
        // negative int.
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    public static float readFloat(byte[] data, int offset) {
        return Float.intBitsToFloat(readInt(data, offset));
    }

    /**
     * An unsigned 16-bit count, then that many floats; the record takes 2 + 4 * count bytes.
     */
    public static float[] readFloatArray(byte[] data, int offset) {
        // The count can be up to 65535; data shorter than 2 + 4 * count bytes throws
        // ArrayIndexOutOfBoundsException.
        int count = readUnsignedShort(data, offset);
        float[] result = new float[count];
        offset += 2;
        for (int i = 0; i < count; i++) {
            result[i] = readFloat(data, offset);
            offset += 4;
        }
        return result;
    }

    /**
     * An unsigned 16-bit count, then that many signed shorts; the record takes 2 + 2 * count
     * bytes.
     */
    public static short[] readShortArray(byte[] data, int offset) {
        int count = readUnsignedShort(data, offset);
        short[] result = new short[count];
        offset += 2;
        for (int i = 0; i < count; i++) {
            result[i] = readShort(data, offset);
            offset += 2;
        }
        return result;
    }

    // ------------------------------------------------------------------ numbers

    public static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Picks the scale (v.x) and bias (v.y) that ShaderBase.setPositions applies, so that
     * quantize maps min onto -32767 and max onto 32767: position = stored * scale + bias. A
     * range of zero width gets scale 1. v.z is set to 0.
     */
    public static void setRange(Vec3 v, float min, float max) {
        if (max < min) {
            float t = min;
            min = max;
            max = t;
        }
        // For example min -0.5 and max 0.5 give scale 1 / 65534 and bias 0, so 0.5 is stored as
        // 32767.
        float scale = (max - min) / QUANT_STEPS;
        // The negated test also catches a NaN width, not just zero.
        if (!(scale > 0f)) {
            scale = 1f;
        }
        v.x = scale;
        v.y = (max + min) * 0.5f;
        v.z = 0f;
    }

    /**
     * The short that stores f under the scale (v.x) and bias (v.y) of setRange, rounded to the
     * nearest step and clamped to the short range.
     */
    public static int quantize(float f, Vec3 v) {
        // Adding 0.5 before floor rounds halves upward: -0.5 steps become 0 and 1.5 become 2.
        // setRange never leaves v.x at 0.
        double q = Math.floor((f - v.y) / v.x + 0.5);
        if (q > 32767.0) {
            return 32767;
        }
        // The lower clamp is -32768, one below what setRange's range uses, so out-of-range values
        // still fit a short.
        if (q < -32768.0) {
            return -32768;
        }
        return (int) q;
    }

    /**
     * The angle of the point (x, y) in radians, -pi..pi, as Math.atan2 (which CLDC lacks).
     */
    public static float atan2(float y, float x) {
        return (float) atan2(y, (double) x);
    }

    private static double atan2(double y, double x) {
        if (x > 0) {
            return atan(y / x);
        }
        if (x < 0) {
            // atan of y / x stays within -pi/2..pi/2, so the left half-plane is shifted by pi
            // toward y's side. A y of 0 gives +pi.
            return y >= 0 ? atan(y / x) + Math.PI : atan(y / x) - Math.PI;
        }
        if (y > 0) {
            return HALF_PI;
        }
        if (y < 0) {
            return -HALF_PI;
        }
        // The origin has no angle and returns 0.
        return 0.0;
    }

    private static double atan(double t) {
        boolean negative = t < 0;
        if (negative) {
            t = -t;
        }
        double offset = 0.0;
        // For t > 1, atan(t) = pi/2 - atan(1/t). This keeps t within 0..1 before the pi/8 fold.
        boolean inverted = t > 1.0;
        if (inverted) {
            t = 1.0 / t;
        }
        if (t > TAN_PI_8) {
            // atan(t) = pi/4 + atan((t - 1) / (t + 1)), leaving |t| <= tan(pi/8)
            offset = QUARTER_PI;
            t = (t - 1.0) / (t + 1.0);
        }
        // Taylor series; with |t| <= 0.4143 the 12 terms leave an error far below float precision.
        double t2 = t * t;
        double sum = 0.0;
        // Horner form of t - t^3/3 + t^5/5 - ... + t^23/23 (written as t * sum). It starts from
        // the highest term so each step nests the previous.
        for (int k = 23; k >= 1; k -= 2) {
            sum = 1.0 / k - t2 * sum;
        }
        double result = offset + t * sum;
        if (inverted) {
            result = HALF_PI - result;
        }
        return negative ? -result : result;
    }

    /**
     * Radians to the degrees Camera.setPerspective takes, kept inside its open range 0..180
     * (1..179 degrees).
     */
    public static float clampAngle(float radians) {
        // For example pi / 3 gives 60 degrees, which passes unclamped.
        float degrees = (float) (radians * 180.0 / Math.PI);
        if (degrees < 1f) {
            return 1f;
        }
        if (degrees > 179f) {
            return 179f;
        }
        return degrees;
    }

    // ------------------------------------------------------------------ arrays

    /**
     * Stores item at index count and returns the array, a larger copy when a is full (or null).
     */
    public static Object[] addElement(Object[] a, int count, Object item) {
        if (a == null) {
            // A null array gets at least 8 slots, or count + 1 when count is larger, so index
            // count always fits.
            a = new Object[Math.max(8, count + 1)];
        } else if (count >= a.length) {
            // Doubling keeps repeated appends cheap. count + 1 covers a count far beyond the old
            // length.
            Object[] grown = new Object[Math.max(count + 1, a.length * 2)];
            System.arraycopy(a, 0, grown, 0, a.length);
            a = grown;
        }
        a[count] = item;
        return a;
    }

    /**
     * Removes the first entry among the first count that is item, shifts the rest down and
     * clears the freed slot; returns the array (unchanged when item is not there).
     */
    public static Object[] removeElement(Object[] a, int count, Object item) {
        if (a == null) {
            return null;
        }
        // A count larger than the array is cut back so the scan stays inside it.
        if (count > a.length) {
            count = a.length;
        }
        for (int i = 0; i < count; i++) {
            Object o = a[i];
            // The identity test lets a null item match a null slot; otherwise equals decides.
            if (o == item || (item != null && item.equals(o))) {
                System.arraycopy(a, i + 1, a, i, count - i - 1);
                // The freed last slot is cleared so the array no longer references the removed
                // item. The caller still has to lower its own count, and the return value does not
                // tell whether anything was removed.
                a[count - 1] = null;
                break;
            }
        }
        return a;
    }

    // ------------------------------------------------------------------ images

    /**
     * Texture format of the PNG in png[offset .. offset + len): 1 (RGBA) when its IHDR colour
     * type carries alpha (4 grey + alpha, 6 RGB + alpha) or it has a tRNS chunk, else 0 (RGB).
     * Data that is not a PNG gives 0.
     */
    public static int readFormat(byte[] png, int offset, int len) {
        // A len running past the array is cut to its end.
        int end = Math.min(png.length, offset + len);
        // signature (8) + IHDR length (4) + "IHDR" (4) + width, height (8) + depth (1) + colour
        if (offset + 26 > end || (png[offset] & 0xFF) != 0x89 || png[offset + 1] != 'P'
                || png[offset + 2] != 'N' || png[offset + 3] != 'G') {
            return 0;
        }
        // Byte 25 is 8 signature + 4 length + 4 type + 8 width and height + 1 bit depth.
        int colourType = png[offset + 25] & 0xFF;
        if (colourType == 4 || colourType == 6) {
            return 1;
        }
        // The chunk walk starts at IHDR, right after the 8-byte signature.
        int pos = offset + 8;
        while (pos + 8 <= end) {
            int length = readInt(png, pos);
            int type = readInt(png, pos + 4);
            if (type == 0x74524E53) { // "tRNS"
                return 1;
            }
            // PNG puts tRNS before the first IDAT, so the scan can stop there. A negative length
            // would move pos backwards.
            if (type == 0x49444154 || type == 0x49454E44 || length < 0) { // "IDAT", "IEND"
                break;
            }
            // 12 bytes of length, type and CRC, plus the data.
            pos += 12 + length; // length, type, data, CRC
        }
        return 0;
    }
}
