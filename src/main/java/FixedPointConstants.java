/**
 * Values use 4096 as one, so a fraction f is stored as (int)(f*4096), with any fractional part
 * dropped by the cast.
 */
public interface FixedPointConstants {

    int fixedOne = computeFixedOne();
    int fixedOneAlt = computeFixedOneAlt();
    short shiftedOffset = computeShiftedOffset();

    float[] rectBoundsA = new float[] { 0.41f, 0.40f, 0.41f, 0.41f };
    float[] rectBoundsB = new float[] { 0.60f, 0.58f, 0.60f, 0.58f };
    float[] rectBoundsC = new float[] { 0.41f, 0.48f, 0.65f, 0.41f };
    float[] rectBoundsD = new float[] { 0.57f, 0.57f, 0.57f, 0.64f };
    float[] rectBoundsE = new float[] { 0.50f, 0.60f, 0.74f, 0.41f };
    float[] rectBoundsF = new float[] { 0.83f, 0.74f, 0.93f, 0.69f };

    int fixedSlope = computeFixedSlope();
    int fixedOffset = computeFixedOffset();
    int fixedSmall = computeFixedSmall();
    int fixedMid = computeFixedMid();
    int fixedLarge = computeFixedLarge();

    int derivedA = computeDerivedA();
    int derivedB = computeDerivedB();
    int derivedC = computeDerivedC();

    static int computeFixedOne() {
        float arg = 1.0f;
        return (int) (arg * 4096.0f);
    }

    static int computeFixedOneAlt() {
        float arg = 1.0f;
        return (int) (arg * 4096.0f);
    }

    /**
     * 3000*4096 >> 12 gives back 3000. The intermediate 12,288,000 fits in an int, and 3000 also
     * fits in a short.
     */
    static short computeShiftedOffset() {
        int value = 3000 * fixedOne;
        return (short) (value >> 12);
    }

    /**
     * 0.51*4096 is about 2088.96, which truncates to 2088.
     */
    static int computeFixedSlope() {
        float arg = 0.51f;
        return (int) (arg * 4096.0f);
    }

    /**
     * The cast truncates toward zero, so -0.21*4096 of about -860.16 becomes -860.
     */
    static int computeFixedOffset() {
        float arg = -0.21f;
        return (int) (arg * 4096.0f);
    }

    static int computeFixedSmall() {
        float arg = 0.20f;
        return (int) (arg * 4096.0f);
    }

    static int computeFixedMid() {
        float arg = 0.65f;
        return (int) (arg * 4096.0f);
    }

    static int computeFixedLarge() {
        float arg = 3.5f;
        return (int) (arg * 4096.0f);
    }

    /**
     * Scaling up by fixedOne and shifting back down gives the plain integer again: 1000*4096 >> 12
     * = 1000. The same pattern gives 4000 below.
     */
    static int computeDerivedA() {
        int value = 1000 * fixedOne;
        return value >> 12;
    }

    static int computeDerivedB() {
        int base = fixedOne;
        int multiplier = 4000;
        return (multiplier * base) >> 12;
    }

    static int computeDerivedC() {
        int base = fixedOne;
        int multiplier = 4000;
        return (multiplier * base) >> 12;
    }
}
