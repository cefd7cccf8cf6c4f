package engine.math;

import java.util.Random;

/**
 * Fixed-point maths with 20 fraction bits: 1048576 is 1.0 and angles are radians (3294198 is pi).
 */
public final class TrigTable {
    private static final Random random = new Random();

    /**
     * A random whole number from 0 to bound, both included.
     */
    public static int random(int bound) {
        // nextInt takes an exclusive limit, hence the +1; a bound of Integer.MAX_VALUE would
        // overflow it.
        return bound > 0 ? random.nextInt(bound + 1) : 0;
    }

    public static long sin(long angle) {
        return (long) (Math.sin(angle / 1048576.0) * 1048576.0);
    }

    public static long cos(long angle) {
        return (long) (Math.cos(angle / 1048576.0) * 1048576.0);
    }

    public static long mul(long a, long b) {
        // Multiplies before shifting: 1.5 (1572864) times 2.0 gives 3145728, which is 3.0; whole
        // parts whose product reaches 2^23 overflow.
        return a * b >> 20;
    }

    /**
     * The whole square root of value, so sqrt(x << 20) is the fixed-point root of x.
     */
    public static long sqrt(long value) {
        // Example: 4.0 is 4194304; shifted 20 more, its root is 2097152, which is 2.0.
        // Non-positive input gives 0.
        return value > 0L ? (long) Math.sqrt((double) value) : 0L;
    }
}
