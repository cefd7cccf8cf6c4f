/*
 * Plays whole races on the emulator from the car choice, with the game brought to its start menu
 * once for the class. race() picks the first car and track 1 and waits until the race runs;
 * drive() then steers by holding keys. The tests check a winning drive and the screens after it,
 * the pause menu and its items, and that the key that leaves the pause menu does not act again on
 * the screens after the race. RaceGame here is race.RaceGame, the race itself, while game is the
 * canvas of the same name in app.canvas.
 */
package race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.canvas.Emulator;
import app.car.Car;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import race.track.Track;

public class RaceDriveTest {
    private static app.canvas.RaceGame game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = Emulator.startMenu();
    }

    // From the car choice into a race on track 1 that has started.
    private static RaceGame race() throws Exception {
        Emulator.open(19);
        // The pause lets the car choice's animation play before LEFT_SOFT picks the car shown, and
        // the next LEFT_SOFT picks the track shown.
        Thread.sleep(800);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("track choice", Emulator.waitFor(12, 5));
        Emulator.press(Emulator.LEFT_SOFT);
        // Polls every 20 ms for at most about 6 s until progress reaches 110 and Car.running is
        // set.
        for (int i = 0; i < 300 && !(game.progress == 110 && Car.running); i++) {
            Thread.sleep(20);
        }
        assertTrue("race running", Car.running);
        return game.race;
    }

    // Keeps the player in a lane 50 units left of the opponents' centre line, deciding every
    // 100 ms as a thumb on the keypad would, and fires the nitro whenever its bar is full.
    private static void drive(Car player) throws Exception {
        // Lateral offsets are 20 times world units in 20-bit fixed point, so lane is 50 units
        // (−1000 << 20) and slack is 10 units; the player is kept between −1200 << 20 and −800 <<
        // 20.
        long lane = -50L * 20L << 20;
        long slack = 10L * 20L << 20;
        int held = 0;
        // At most 3000 rounds of at least 100 ms each, stopping once the player finishes.
        for (int i = 0; i < 3000 && !player.finished; i++) {
            // Above the band holds LEFT, below it holds RIGHT, and inside it no key is held; the
            // held key changes only when this choice changes.
            int key = player.lateral > lane + slack ? Emulator.LEFT
                    : player.lateral < lane - slack ? Emulator.RIGHT : 0;
            if (key != held) {
                if (held != 0) {
                    Emulator.release(held);
                }
                if (key != 0) {
                    Emulator.hold(key);
                }
                held = key;
            }
            // Once heat reaches Car.maxHeat, FIVE fires the nitro; each press adds 300 ms to this
            // round.
            if (player.heat >= Car.maxHeat) {
                Emulator.press(Emulator.FIVE);
            }
            Thread.sleep(100);
        }
        // Releases a key still held, so the test leaves no key down.
        if (held != 0) {
            Emulator.release(held);
        }
    }

    @Test
    public void aRaceDrivenWellWinsTrackOneWithTheFirstCar() throws Exception {
        RaceGame race = race();
        LevelData level = game.raceSetup;
        Car player = race.player;
        // Holding LEFT for half a second, with no other key, must both move the car forward and
        // steer it more than 40 units left, since −800 << 20 is 40 units at 20 lateral units each.
        long start = player.position;
        Emulator.hold(Emulator.LEFT);
        Thread.sleep(500);
        Emulator.release(Emulator.LEFT);
        assertTrue("drives by itself", player.position != start && player.speed > 0L);
        assertTrue("steered left", player.lateral < -800L << 20);
        drive(player);
        assertTrue("finished", player.finished);
        assertTrue("results", Emulator.waitFor(4, 20));
        // The first results row holds car 0 with the player's time; the canvas's rank is 1, and
        // its best time equals that same timer.
        assertEquals("first of four", 0, level.results[0][0]);
        assertEquals(1, Emulator.field("rank"));
        assertEquals(player.timer, level.results[0][1]);
        assertEquals(player.timer, Emulator.field("bestTime"));
        // The results screen marks the cup as it draws the rank.
        boolean[] won = (boolean[]) Emulator.field("trackWon");
        // The cup flag is set while the results screen draws, so it is polled for up to 2 s.
        for (int i = 0; i < 20 && !won[0]; i++) {
            Thread.sleep(100);
        }
        assertTrue("track 1's cup", won[0]);
        // The trial version offers the upgrade, which the stand-in answers unpaid.
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("upgrade offer", Emulator.waitFor(104, 5));
        // Confirming the offer leads to the splash, and fullFlag stays false.
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("splash", Emulator.waitFor(2, 5));
        assertTrue(!app.canvas.RaceGame.fullFlag);
    }

    @Test
    public void thePauseMenuStopsTheRaceAndItsItemsWork() throws Exception {
        RaceGame race = race();
        // LEFT_SOFT during the race opens the pause menu, screen 13, and the player's position
        // must stay put for 300 ms while it shows.
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("pause menu", Emulator.waitFor(13, 5));
        long position = race.player.position;
        Thread.sleep(300);
        assertEquals("paused", position, race.player.position);
        // RIGHT_SOFT returns to the race, state 2, where the car moves again.
        Emulator.press(Emulator.RIGHT_SOFT);
        Thread.sleep(300);
        assertEquals("back resumes", 2, game.state);
        assertTrue(race.player.position != position);

        // Item 1 of the pause menu opens volume and item 2 opens help. Each back key returns to
        // the pause menu with its selection at 0 again, so the DOWN presses count from the top.
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("pause menu", Emulator.waitFor(13, 5));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("volume", Emulator.waitFor(6, 5));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue("back to the pause menu", Emulator.waitFor(13, 5));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("help", Emulator.waitFor(9, 5));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue("back to the pause menu", Emulator.waitFor(13, 5));
        assertEquals(0, game.selected);
        // Item 0 resumes the race.
        Emulator.press(Emulator.LEFT_SOFT);
        Thread.sleep(300);
        assertEquals("resume", 2, game.state);
        position = race.player.position;
        Thread.sleep(300);
        assertTrue(race.player.position != position);

        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("pause menu", Emulator.waitFor(13, 5));
        // UP wraps from item 0 to the last item, which leaves the race through the loading dial,
        // screen 14, to the start menu and clears game.race.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("loading dial", Emulator.waitFor(14, 5));
        assertTrue("start menu", Emulator.waitFor(3, 10));
        assertEquals(null, game.race);
    }

    @Test
    public void backFromThePauseMenuLeavesNoPressForTheMenusAfterTheRace() throws Exception {
        RaceGame race = race();
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("pause menu", Emulator.waitFor(13, 5));
        // While paused, the player is put just short of the line on the last lap.
        Field field = RaceGame.class.getDeclaredField("track");
        field.setAccessible(true);
        Car player = race.player;
        player.position = ((Track) field.get(race)).length - (2L << 20);
        // lastPosition moves with position, lap is set to the last lap, and a speed of 60 << 20
        // carries the car over the line once the race resumes, which must bring up the results.
        player.lastPosition = player.position;
        player.lap = race.lapCount;
        player.speed = 60L << 20;
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue("results", Emulator.waitFor(4, 20));
        // From the results, the upgrade offer, the splash and the start menu follow as after a
        // full race, and LEFT_SOFT on item 0 opens the car choice.
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("upgrade offer", Emulator.waitFor(104, 5));
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("splash", Emulator.waitFor(2, 5));
        Emulator.press(Emulator.FIVE);
        assertTrue("start menu", Emulator.waitFor(3, 5));
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("car choice", Emulator.waitFor(19, 5));
        // Half a second later the car choice must still show, since a left-over RIGHT_SOFT would
        // step it back to the start menu.
        Thread.sleep(500);
        assertEquals("the car choice stays", 19, Emulator.screen());
    }
}
