package race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.car.Car;

import org.junit.Test;

public class RaceRulesTest {
    private static final int LEFT = 0x4000;
    private static final int RIGHT = 0x8000;
    private static final int NITRO = 0x10000;

    // Puts a car at a track position and lateral offset (world units) as if it had been there.
    private static void put(Car car, RaceFixture fixture, long position, long lateral) {
        // Position is in track positions and wraps modulo the lap. Lateral is in world units,
        // scaled by 20: a lateral of 5 gives 100 << 20.
        car.position = (position << 20) % fixture.track.length;
        // Matched to position so the next frame starts from here, not from the car's old spot.
        car.lastPosition = car.position;
        car.lateral = lateral * 20L << 20;
        car.speed = 0L;
    }

    // Spreads the cars a quarter of a lap apart, standing in the middle of the road.
    private static void spread(RaceFixture fixture) {
        // With a length near 106560 the quarter is 26640, so the cars sit at 13320, 39960, 66600
        // and 93240.
        long quarter = (fixture.track.length >> 20) / 4;
        for (int i = 0; i < 4; i++) {
            put(fixture.race.cars[i], fixture, quarter * i + quarter / 2, 0);
        }
    }

    @Test
    public void lapsCountAtTheLineButNotAfterGoingBackOverIt() throws Exception {
        RaceFixture fixture = new RaceFixture(1, 5, 3);
        fixture.startRace();
        spread(fixture);
        Car player = fixture.race.player;
        long length = fixture.track.length >> 20;
        // Two positions before the line at 40 a frame, so the five frames carry the player across
        // it.
        put(player, fixture, length - 2, 0);
        player.speed = 40L << 20;
        for (int i = 0; i < 5; i++) {
            fixture.frame(0);
        }
        assertEquals("one lap done", 2, player.lap);
        assertTrue(fixture.level.lapTimes[0] > 0);

        // A car ahead pushes the player back over the line...
        Car other = fixture.race.cars[1];
        put(player, fixture, 30, 0);
        // The other car is placed 50 positions ahead of the player.
        put(other, fixture, 80, 0);
        player.speed = 40L << 20;
        fixture.frame(0);
        assertFalse("went back over the line", player.lapDone);
        // ... so crossing it forwards again starts the lap over instead of counting one.
        put(other, fixture, length / 2, 0);
        put(player, fixture, length - 2, 0);
        player.speed = 40L << 20;
        for (int i = 0; i < 5; i++) {
            fixture.frame(0);
        }
        assertEquals(2, player.lap);
        assertTrue(player.lapDone);
    }

    @Test
    public void theFinishSortsTheResultsAndRanksThePlayer() throws Exception {
        RaceFixture fixture = new RaceFixture(1, 5, 3);
        fixture.startRace();
        spread(fixture);
        long length = fixture.track.length >> 20;
        Car first = fixture.race.cars[3];
        put(first, fixture, length - 2, 0);
        // Set to lap 2 so that crossing the line finishes the car, as the assertion below expects.
        first.lap = 2;
        first.speed = 60L << 20;
        for (int i = 0; i < 5; i++) {
            fixture.frame(0);
        }
        assertTrue(first.finished);
        // Cleared off the line so it does not stand in the player's way.
        put(first, fixture, length / 2, 0);
        Car player = fixture.race.player;
        put(player, fixture, length - 2, 0);
        player.lap = 2;
        player.speed = 60L << 20;
        for (int i = 0; i < 5; i++) {
            fixture.frame(0);
        }
        assertTrue(player.finished);
        int[][] results = fixture.level.results;
        for (int i = 1; i < results.length; i++) {
            // Each row holds the car index at [0] and its time at [1], and the rows run in
            // ascending time.
            assertTrue("by time", results[i - 1][1] <= results[i][1]);
        }
        assertEquals("the car that finished first", 3, results[0][0]);
        assertEquals("the player second", 0, results[1][0]);
        // The finished cars brake to a stop and the race ends.
        for (int i = 0; i < 300 && !fixture.race.gameOver; i++) {
            fixture.frame(0);
        }
        assertTrue(fixture.race.gameOver);
    }

    @Test
    public void carsSideBySidePushApart() throws Exception {
        RaceFixture fixture = new RaceFixture(1, 5, 3);
        // The race is not started here, so the cars do not drive: position stays where it was put
        // and only the sideways push moves them.
        spread(fixture);
        Car a = fixture.race.cars[2];
        Car b = fixture.race.cars[3];
        put(a, fixture, 1000, -5);
        put(b, fixture, 1000, 5);
        fixture.frame(0);
        // The cars start 10 world units apart (10 * 20 << 20) and must end further apart than
        // that.
        assertTrue(b.lateral - a.lateral > 10L * 20L << 20);
        assertEquals("side by side, not along the track", 1000L << 20, a.position);
    }

    @Test
    public void steeringStopsAtTheWall() throws Exception {
        RaceFixture fixture = new RaceFixture(1, 5, 3);
        fixture.startRace();
        Car player = fixture.race.player;
        player.speed = 60L << 20;
        // Lateral scale is 20 per unit: a width of 160 units gives 80 * 20 = 1600 units, plus
        // margin * 20.
        long wall = fixture.track.width / 2L * 20L + fixture.track.margin * 20L;
        for (int i = 0; i < 600; i++) {
            fixture.frame(RIGHT);
        }
        assertEquals(wall, player.lateral);
        // More frames than before, because the car has to cross the whole road to the other wall.
        for (int i = 0; i < 800; i++) {
            fixture.frame(LEFT);
        }
        assertEquals(-wall, player.lateral);
    }

    @Test
    public void steeringHeldAtSpeedReachesTheTopTractionLevelAndDrifts() throws Exception {
        RaceFixture fixture = new RaceFixture(1, 5, 3);
        fixture.startRace();
        Car player = fixture.race.player;
        int top = 0;
        for (int i = 0; i < 60; i++) {
            // Speed is reset every frame so the steering is always tested at 60.
            player.speed = 60L << 20;
            fixture.frame(RIGHT);
            top = Math.max(top, Math.abs(player.turnLevel));
        }
        assertEquals(6, top);
    }

    @Test
    public void nitroNeedsAFullHeatBarAndBurnsIt() throws Exception {
        RaceFixture fixture = new RaceFixture(1, 5, 3);
        fixture.startRace();
        Car player = fixture.race.player;
        player.heat = Car.maxHeat - 100;
        fixture.frame(NITRO);
        assertFalse(player.nitro);
        player.heat = Car.maxHeat;
        fixture.frame(NITRO);
        assertTrue(player.nitro);
        int frames = 0;
        while (player.nitro && frames < 100) {
            fixture.frame(0);
            frames++;
        }
        assertEquals(0, player.heat);
        // The loop stops at 100 frames, so this only holds while maxHeat / 20 is at most 100.
        assertEquals("20 heat a frame", Car.maxHeat / 20, frames);
    }

    @Test
    public void anOpponentSwervesRoundTheCarItIsCatchingUp() throws Exception {
        RaceFixture fixture = new RaceFixture(1, 10, 3);
        fixture.startRace();
        spread(fixture);
        Car behind = fixture.race.cars[2];
        Car ahead = fixture.race.cars[3];
        // The car ahead is 60 positions in front and stands still with speed percent 0, so the car
        // behind closes on it within two frames.
        put(ahead, fixture, 560, 0);
        put(behind, fixture, 500, 0);
        behind.speed = 60L << 20;
        ahead.speed = 0L;
        ahead.setSpeedPercent(0);
        fixture.frame(0);
        fixture.frame(0);
        assertTrue("off its lane", Math.abs(behind.lateral) > 0L);
    }
}
