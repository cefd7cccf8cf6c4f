package lib.game.data.tables;

/**
 * A single static field: only one track's corners are held at a time.
 */
public final class TrackData {
    /**
     * The loaded track's bends as pairs of start and end positions (position >> 20), signed by
     * the bend: positive for a left bend, negative for a right one. Null when the track has none.
     */
    public static int[] corners;
}
