package race.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.canvas.Emulator;
import app.media.ConfigReader;
import game.io.ResourceLoader;
import game.map.GameData;
import game.map.TileMap;
import game.scene.SceneLoader;
import lib.game.data.tables.TrackData;
import lib.game.geom.Vec3;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class TrackTest {
    /**
     * The fixed-point one: 1 << 20 = 1048576.
     */
    private static final long UNIT = 1L << 20;
    private static Track oval;

    @BeforeClass
    public static void loadTrack() throws Exception {
        Emulator.start();
        oval = load(1);
    }

    private static Track load(int number) {
        // A fresh table for each load, so no maps are left over from the previous track.
        GameData.tileMaps = new TileMap[255];
        Track track = new Track();
        track.load(ResourceLoader.readBytes("/s" + number + ".level"), null,
                new ConfigReader(ResourceLoader.readBytes("/s" + number + ".cfg")), false);
        return track;
    }

    private static void assertNear(long expected, long actual, long tolerance) {
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) <= tolerance);
    }

    @Test
    public void theLoopStartsAtItsFirstPointAndRunsAlongIt() {
        Vec3 start = oval.sidePoint(0L, 0L, 0);
        assertEquals(0L, start.x);
        assertEquals(0L, start.z);
        // Positions are 20 per world unit: 100 units on, down the first straight.
        Vec3 ahead = oval.sidePoint(2000L * UNIT, 0L, 0);
        assertNear(0L, ahead.x, UNIT / 100);
        assertNear(-100L * UNIT, ahead.z, UNIT / 100);
        Vec3 way = oval.pointAt(0L, 0);
        assertTrue(way.z < 0L && way.x == 0L);
        // About 106560 positions, which is roughly 5328 world units.
        assertEquals(106560L, oval.length >> 20, 100L);
        assertEquals(oval.length / 2L, oval.window);
        assertEquals(160L * UNIT, oval.width);
    }

    @Test
    public void aPointBesideTheLoopIsLeftForAPositiveOffsetAndProjectsBack() {
        for (long position = 0L; position < oval.length; position += oval.length / 7L) {
            int segment = oval.segmentAt(position, 0);
            Vec3 left = oval.sidePoint(position, 30L * 20L * UNIT, segment);
            long lateral = Track.interpolate(left.x, left.z, oval.sampleX(segment), oval.sampleZ(segment),
                    oval.sampleX(segment + 1), oval.sampleZ(segment + 1));
            // An offset of +30 units (600 positions) comes back as -600 from interpolate. The
            // tolerance is one world unit.
            assertNear(-30L * 20L * UNIT, lateral, 20L * UNIT);
            // Within 100 positions, which is 5 world units.
            assertNear(position, oval.locate(left.x, left.z, segment), 100L * UNIT);
        }
    }

    @Test
    public void segmentsAreFoundFromAnyHintAndWrapAtTheStartLine() {
        int last = oval.segments.length - 1;
        for (int i = 0; i <= last; i++) {
            // Each hint is last - i, far from the segment being looked for.
            assertEquals(i, oval.segmentAt(oval.segmentStarts[i], last - i));
        }
        assertEquals(last, oval.segmentAt(oval.length - UNIT, 0));
        assertEquals(last, oval.segmentAt(-UNIT, 0));
        assertEquals(0, oval.segmentAt(oval.length, 3));
        Vec3 past = oval.sidePoint(oval.length + 500L * UNIT, 0L, 0);
        Vec3 same = oval.sidePoint(500L * UNIT, 0L, 0);
        assertEquals(same.x, past.x);
        assertEquals(same.z, past.z);
    }

    @Test
    public void theCornerTableHoldsEachBendSignedByItsWay() {
        // corners is static and replaced by every load, so the first table is kept before load(2)
        // runs.
        int[] left = TrackData.corners;
        load(2);
        int[] right = TrackData.corners;
        assertEquals("four bends, a start and an end each", 8, left.length);
        assertEquals(8, right.length);
        for (int i = 0; i < 8; i++) {
            assertTrue(left[i] > 0);
            assertTrue(right[i] < 0);
            // Absolute values rise strictly, so the bends are listed in track order.
            assertTrue(i == 0 || Math.abs(left[i]) > Math.abs(left[i - 1]));
        }
        // The first bend starts where the first straight (1050 - 390 units) ends.
        assertEquals(660 * 20, left[0], 25 * 20);
        // Reloads the oval because load(2) replaced the static data that the other tests read.
        oval = load(1);
    }

    @Test
    public void levelAndConfigReadThroughTheProjectsReaders() {
        // Positions are stored as pairs, so 144 values make 72 points.
        assertEquals(72, SceneLoader.positions.length / 2);
        assertEquals(1000L * UNIT, oval.scene.duration);
        assertEquals(72, oval.scene.levelIds.length);
        assertEquals(25, SceneLoader.events.size());
        int[] first = (int[]) SceneLoader.events.elementAt(0);
        assertEquals(5, first[0]);
        assertEquals(125, first[1]);
        assertEquals(1, first[2]);
        assertTrue(GameData.tileMaps[1] != null && GameData.tileMaps[3] != null);

        ConfigReader car = new ConfigReader("/c1.cfg");
        assertEquals(300L * UNIT, car.getLong("mv"));
        assertEquals(300, car.getInt("mv"));
        // Both getters return -911 for a key that is not present.
        assertEquals(-911L, car.getLong("missing"));
        assertEquals(-911, car.getInt("missing"));
        assertEquals(7, car.getLongArray("tdc").length);
        // 2.5 in fixed point is 2621440.
        assertEquals(5 * UNIT / 2, car.getLong("acc"));
        assertEquals(-4, car.getInt("effect_nitro_offset"));
        assertEquals(4, car.getIntArray("Effect_display_back_side")[1]);
        assertEquals("car0.sprite", car.getString("CarSprite"));
        ConfigReader track = new ConfigReader(ResourceLoader.readBytes("/s1.cfg"));
        assertEquals(0x80c0ff, track.getInt("sky"));
        assertEquals(48, track.getImage("trackViewImage").getWidth());
        assertEquals(25, new ConfigReader(ResourceLoader.readBytes("/driver.cfg")).getValue("basic.fps"));
    }

    @Test
    public void sceneEventsDueInTheSameTickAreAllEmittedInOrder() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeShort(1);
        out.writeUTF("obj1");
        out.writeInt(1000);
        out.writeShort(0);
        out.writeShort(0);
        // Three objects at times 10, 20 and 30, all due in the tick at 50.
        int[] states = {10, 5, 20, 6, 30, 7};
        out.writeShort(states.length);
        for (int i = 0; i < states.length; i++) {
            out.writeInt(states[i]);
        }
        out.writeShort(3);
        out.write(new byte[3]);
        out.writeInt(100);
        for (int i = 0; i < 5; i++) {
            out.writeShort(0);
        }
        new SceneLoader().parse(bytes.toByteArray());
        // Captured before the reload, because load(1) refills SceneLoader.events for the other
        // tests.
        Vector events = SceneLoader.events;
        oval = load(1);
        assertEquals(3, events.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(10 * (i + 1), ((int[]) events.elementAt(i))[0]);
        }
    }
}
