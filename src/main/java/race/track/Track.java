package race.track;

import app.media.ConfigReader;
import game.resource.ResourceManager;
import game.scene.SceneLoader;
import lib.game.data.tables.TrackData;
import lib.game.geom.Vec3;

import java.util.Vector;

/**
 * A closed loop read from a .level scene: its points are the centre line, its level ids the
 * opponents' lane offsets, its events the scenery. Positions along the loop and lateral offsets
 * are kept at 20 times world units, in fixed point; position 0, the scene's first point, is the
 * start line. World forward at the start is -z, and seen from above +x lies to the right of +z.
 */
public final class Track {
    public long startOffset;
    /**
     * Loop length in position units, 2^20 fixed point: 20 times the summed segment spans, so a
     * 10-unit segment adds 200 << 20.
     */
    public long length;
    // Half a lap: a car within it after the line counts as past the line.
    public long window;
    public long width;
    public long margin;
    public long friction;
    public long minSpeed;
    public long finishMargin;
    public int[] minimapData;
    public Vec3[] segments;
    /**
     * Ascending start positions, the first always 0; segment i runs to the next start, the last
     * one to length.
     */
    public long[] segmentStarts;
    /**
     * Opponents' lane offsets per point, in lateral units: level id 3 gives 60 << 20.
     */
    public long[] segmentOffsets;
    public SceneLoader scene;
    /**
     * Left normal per point, blended from the two segments that meet there.
     */
    private long[] leftX;
    private long[] leftZ;

    public Track() {
    }

    /**
     * Fills every table from one parsed level; the minimap data, point tables and corner list all
     * index the same points.
     */
    public final void load(byte[] level, ResourceManager sprites, ConfigReader config, boolean mirrored) {
        scene = new SceneLoader();
        scene.parse(level);
        minimapData = SceneLoader.positions;
        int count = minimapData.length / 2;
        segments = new Vec3[count];
        segmentStarts = new long[count];
        segmentOffsets = new long[count];
        long[] dirX = new long[count];
        long[] dirZ = new long[count];
        leftX = new long[count];
        leftZ = new long[count];
        for (int i = 0; i < count; i++) {
            // Scene coordinates are whole world units; the shift by 20 puts them in fixed point,
            // with y always 0.
            segments[i] = new Vec3((long) minimapData[i << 1] << 20, 0L, (long) minimapData[(i << 1) + 1] << 20);
            segmentOffsets[i] = (long) scene.levelIds[i] * 20L << 20;
        }
        length = 0L;
        for (int i = 0; i < count; i++) {
            Vec3 a = segments[i];
            Vec3 b = segments[(i + 1) % count];
            double dx = b.x - a.x;
            double dz = b.z - a.z;
            double span = Math.sqrt(dx * dx + dz * dz);
            // Unit direction scaled to 1 << 20; later fixed-point products shift right by 20 to
            // undo it.
            dirX[i] = (long) (dx * 1048576.0 / span);
            dirZ[i] = (long) (dz * 1048576.0 / span);
            // Set before the span is added, so each segment starts where the previous one ended.
            segmentStarts[i] = length;
            length += (long) (span * 20.0);
        }
        // The left normal at a point halves the turn between the segments that meet there.
        for (int i = 0; i < count; i++) {
            // Wraps so point 0 pairs with the last segment, closing the loop.
            int prev = (i + count - 1) % count;
            // Turning (x, z) into (-z, x) is a quarter turn to the left: forward along -z gives
            // +x, the left side.
            Vec3 normal = new Vec3(-(dirZ[prev] + dirZ[i]), 0L, dirX[prev] + dirX[i]);
            // sidePoint and offsetAt shift products right by 20, so the normal must come out at
            // length 1 << 20.
            normal.normalize();
            leftX[i] = normal.x;
            leftZ[i] = normal.z;
        }
        window = length / 2L;
        width = config.getLong("width");
        margin = config.getLong("margin");
        friction = config.getLong("friction");
        minSpeed = config.getLong("minSpeed");
        // Scaled by 20 into position units, like length.
        finishMargin = config.getLong("finishMargin") * 20L;
        // Null when no point turns enough.
        TrackData.corners = findCorners(dirX, dirZ);
    }

    // A point turning more than about 2 degrees belongs to a bend; a bend's entries carry its sign.
    private int[] findCorners(long[] dirX, long[] dirZ) {
        int count = dirX.length;
        Vector bends = new Vector();
        int side = 0;
        // One pass past the end, with no turn, closes a bend still open at the last point.
        for (int i = 0; i <= count; i++) {
            int turn = 0;
            if (i < count) {
                int prev = (i + count - 1) % count;
                // Sine of the turn scaled by 2^20: positive is a left turn, negative a right one.
                long cross = dirX[prev] * dirZ[i] - dirZ[prev] * dirX[i] >> 20;
                turn = cross > 36000L ? 1 : cross < -36000L ? -1 : 0;
            }
            if (turn != side) {
                // Entries are whole position units and at least 1, so a bend at the start line
                // keeps its sign; the closing pass uses one unit short of the loop's end.
                int at = (int) Math.max(1L, (i < count ? segmentStarts[i] : length - 1048576L) >> 20);
                if (side != 0) {
                    // A bend closes where the turn stops or flips, as its sign times that
                    // position.
                    bends.addElement(new Integer(side * at));
                }
                if (turn != 0 && i < count) {
                    // A flip from one side to the other closes and opens at the same position,
                    // adding two entries there.
                    bends.addElement(new Integer(turn * at));
                }
                side = turn;
            }
        }
        if (bends.isEmpty()) {
            return null;
        }
        int[] corners = new int[bends.size()];
        for (int i = 0; i < corners.length; i++) {
            corners[i] = ((Integer) bends.elementAt(i)).intValue();
        }
        return corners;
    }

    /**
     * Maps any position into [0, length), negatives too: -5 with length 100 gives 95.
     */
    private long wrap(long pos) {
        return (pos % length + length) % length;
    }

    private long segmentEnd(int seg) {
        return seg + 1 < segmentStarts.length ? segmentStarts[seg + 1] : length;
    }

    /**
     * The segment holding pos, searched forward from seg.
     */
    public final int segmentAt(long pos, int seg) {
        pos = wrap(pos);
        int count = segmentStarts.length;
        int start = seg >= 0 && seg < count ? seg : 0;
        for (int k = 0; k < count; k++) {
            int i = (start + k) % count;
            if (segmentStarts[i] <= pos && pos < segmentEnd(i)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The point offset to the left of the centre line at pos (lateral units, negative to the right).
     */
    public final Vec3 sidePoint(long pos, long lateral, int seg) {
        pos = wrap(pos);
        int i = segmentAt(pos, seg);
        int j = (i + 1) % segments.length;
        // Fraction along the segment in 2^20 fixed point; the shift fits a long while the segment
        // is under 2^23 position units.
        long t = (pos - segmentStarts[i] << 20) / (segmentEnd(i) - segmentStarts[i]);
        // Lateral units are 20 times world units: 20 << 20 gives a side of one world unit.
        long side = lateral / 20L;
        // The normal turns linearly from this point's to the next one's, so offsets bend smoothly
        // through a corner.
        long nx = leftX[i] + ((leftX[j] - leftX[i]) * t >> 20);
        long nz = leftZ[i] + ((leftZ[j] - leftZ[i]) * t >> 20);
        return new Vec3(segments[i].x + ((segments[j].x - segments[i].x) * t >> 20) + (nx * side >> 20), 0L,
                segments[i].z + ((segments[j].z - segments[i].z) * t >> 20) + (nz * side >> 20));
    }

    /**
     * The direction of the centre line at pos, turning smoothly through a bend: the right-hand
     * turn of the way one world unit to the left.
     */
    public final Vec3 pointAt(long pos, int seg) {
        // The result has a length of about one world unit, 1 << 20.
        Vec3 left = sidePoint(pos, 20L << 20, seg);
        left.sub(sidePoint(pos, 0L, seg));
        return new Vec3(left.z, 0L, -left.x);
    }

    /**
     * The way from the centre line at pos to the centre line dist further on.
     */
    public final Vec3 pointAhead(long pos, int seg, long dist) {
        // pos + dist may run past the line; sidePoint wraps it.
        Vec3 ahead = sidePoint(pos + dist, 0L, seg);
        ahead.sub(sidePoint(pos, 0L, seg));
        return ahead;
    }

    /**
     * The position of the centre-line point nearest to (x, z).
     */
    public final long locate(long x, long z, int seg) {
        long best = 0L;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < segments.length; i++) {
            Vec3 a = segments[i];
            Vec3 b = segments[(i + 1) % segments.length];
            double dx = b.x - a.x;
            double dz = b.z - a.z;
            // Projection onto the segment as a fraction, clamped so the nearest point stays within
            // it.
            double t = ((x - a.x) * dx + (z - a.z) * dz) / (dx * dx + dz * dz);
            t = Math.max(0.0, Math.min(1.0, t));
            double ex = a.x + dx * t - x;
            double ez = a.z + dz * t - z;
            double distance = ex * ex + ez * ez;
            // The strict comparison keeps the earlier segment on a tie.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = segmentStarts[i] + (long) ((segmentEnd(i) - segmentStarts[i]) * t);
            }
        }
        // A t of 1 on the last segment gives length, which wraps to 0.
        return wrap(best);
    }

    /**
     * The lateral offset of (x, z) from the line through a and b: 20 times its distance, positive
     * to the right of the way from a to b.
     */
    public static long interpolate(long x, long z, long ax, long az, long bx, long bz) {
        double dx = bx - ax;
        double dz = bz - az;
        // The cross product over the segment length is the signed distance; a and b must differ.
        return (long) (((x - ax) * dz - (z - az) * dx) / Math.sqrt(dx * dx + dz * dz) * 20.0);
    }

    /**
     * i wraps modulo the point count, so i equal to the count gives point 0 again; i must not be
     * negative.
     */
    public final long sampleX(int i) {
        return segments[i % segments.length].x;
    }

    public final long sampleZ(int i) {
        return segments[i % segments.length].z;
    }

    /**
     * The way from the centre line to the opponents' lane line at point i.
     */
    public final Vec3 offsetAt(int i) {
        // Level-id offsets count positive to the right, the left normal the other way, hence the
        // minus: level id 3 puts the lane 3 world units right.
        long side = -segmentOffsets[i] / 20L;
        return new Vec3(leftX[i] * side >> 20, 0L, leftZ[i] * side >> 20);
    }
}
