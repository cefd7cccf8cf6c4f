/*
 * A mutable vector whose methods all change it in place; scale shifts the product right by 20 to
 * stay in fixed point.
 */
package lib.game.geom;

/**
 * A 3-D vector in 20.20 fixed point (1048576 is 1.0).
 */
public final class Vec3 {
    public long x;
    public long y;
    public long z;

    public Vec3() {
    }

    public Vec3(long x, long y, long z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Copies the components, so later changes to v leave this vector as it is.
     */
    public final void set(Vec3 v) {
        x = v.x;
        y = v.y;
        z = v.z;
    }

    public final void set(long x, long y, long z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void add(Vec3 v) {
        x += v.x;
        y += v.y;
        z += v.z;
    }

    public final void sub(Vec3 v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
    }

    public final void scale(long factor) {
        // Example: factor 524288 (0.5) turns x = 3145728 (3.0) into 1572864 (1.5).
        x = x * factor >> 20;
        y = y * factor >> 20;
        z = z * factor >> 20;
    }

    // A zero vector is left as it is.
    public final void normalize() {
        // The length is taken in double, so squaring large fixed-point values cannot overflow a
        // long.
        double length = Math.sqrt((double) x * x + (double) y * y + (double) z * z);
        if (length > 0.0) {
            // Each component is divided by the length and rescaled, giving a length of about
            // 1048576; the casts truncate toward zero.
            x = (long) (x * 1048576.0 / length);
            y = (long) (y * 1048576.0 / length);
            z = (long) (z * 1048576.0 / length);
        }
    }
}
