/**
 * Holds shared constants: mostly fixed-point integers with 12 fraction bits, where 4096 stands for
 * 1.0, plus six four-element float arrays. Static helpers build the integers from float literals
 * while the fields are initialized in declaration order, and the helpers that scale by fixedOne
 * need it to be set first.
 */
public interface FixedPointConstants {

    /**
     * This must stay above shiftedOffset and the derived fields, because a helper that reads it
     * before its own initializer has run sees 0.
     */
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
        return (int) (1.0f * 4096.0f);
    }

    static int computeFixedOneAlt() {
        return (int) (1.0f * 4096.0f);
    }

    static short computeShiftedOffset() {
        // Multiplying by 4096 and shifting right by 12 cancel out, so 3000 comes back as 3000,
        // which fits in a short.
        return (short) ((3000 * fixedOne) >> 12);
    }

    static int computeFixedSlope() {
        return (int) (0.51f * 4096.0f);
    }

    static int computeFixedOffset() {
        // The cast truncates toward zero, so -0.21 * 4096 (about -860.16) becomes -860.
        return (int) (-0.21f * 4096.0f);
    }

    static int computeFixedSmall() {
        return (int) (0.20f * 4096.0f);
    }

    static int computeFixedMid() {
        return (int) (0.65f * 4096.0f);
    }

    static int computeFixedLarge() {
        return (int) (3.5f * 4096.0f);
    }

    static int computeDerivedA() {
        return (1000 * fixedOne) >> 12;
    }

    static int computeDerivedB() {
        return (4000 * fixedOne) >> 12;
    }

    static int computeDerivedC() {
        return (4000 * fixedOne) >> 12;
    }
}
