package lib.game.geom;

/**
 * A 2-D vector in 20.20 fixed point; on the ground plane x is world x and y is world z.
 */
public final class Vec2 {
    public long x;
    public long y;

    public Vec2() {
    }

    public Vec2(long x, long y) {
        this.x = x;
        this.y = y;
    }

    public final void set(long x, long y) {
        this.x = x;
        this.y = y;
    }

    public final void set(Vec2 v) {
        x = v.x;
        y = v.y;
    }

    public final void add(Vec2 v) {
        x += v.x;
        y += v.y;
    }

    public final void sub(Vec2 v) {
        x -= v.x;
        y -= v.y;
    }

    public final void scale(long factor) {
        // The factor is fixed point: 524288, half of 1.0, halves the vector.
        x = x * factor >> 20;
        y = y * factor >> 20;
    }

    // A zero vector is left as it is.
    public final void normalize() {
        // Squared in double, since a long square overflows beyond about 2896 world units.
        double length = Math.sqrt((double) x * x + (double) y * y);
        if (length > 0.0) {
            // Truncation can leave the length a few 1/1048576 short of 1.0.
            x = (long) (x * 1048576.0 / length);
            y = (long) (y * 1048576.0 / length);
        }
    }

    /**
     * The z of the 3-D cross product: positive when v turns left of this vector.
     */
    public final long cross(Vec2 v) {
        return x * v.y - y * v.x >> 20;
    }
}
