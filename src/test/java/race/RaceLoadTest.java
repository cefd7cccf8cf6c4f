package race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.canvas.Emulator;
import app.car.Car;

import org.junit.Test;

public class RaceLoadTest {

    @Test
    public void eachTrackLoadsIntoARaceWithFourCarsOnTheGrid() throws Exception {
        app.canvas.RaceGame game = Emulator.startMenu();
        Emulator.setField("trackUnlocked", new boolean[]{true, true, true, true, true, true});
        for (int track = 0; track < 6; track++) {
            // Pressing RIGHT once per track index selects that track before LEFT_SOFT confirms it.
            Emulator.open(12);
            for (int i = 0; i < track; i++) {
                Emulator.press(Emulator.RIGHT);
            }
            Emulator.press(Emulator.LEFT_SOFT);
            boolean dialShown = false;
            // Polls for up to 200 times 20 ms, about 4 s. The dial only counts while state is 2
            // and progress lies strictly between 0 and 110.
            for (int i = 0; i < 200 && game.progress < 110; i++) {
                dialShown |= game.state == 2 && game.progress > 0 && game.progress < 110;
                Thread.sleep(20);
            }
            assertTrue("loading dial", dialShown);
            assertEquals(110, game.progress);
            RaceGame race = game.race;
            assertNotNull(race);
            assertEquals(4, race.cars.length);
            // The player on the line, the others 1, 3 and 6 grid steps ahead, left and right in turn.
            long[] steps = {0L, 1L, 3L, 6L};
            for (int i = 0; i < 4; i++) {
                Car car = race.cars[i];
                // One grid step is 2400 << 20 = 2516582400, which is 120 world units at 20 per
                // unit. The tolerance is 200 positions.
                assertTrue("car " + i + " of track " + track, Math.abs(car.position - steps[i] * 2516582400L) < 200L << 20);
                // ±800 << 20 is 40 world units: even cars sit on the negative side, odd cars on
                // the positive side.
                assertEquals(i % 2 == 0 ? -800L << 20 : 800L << 20, car.lateral, 20L << 20);
            }
            // Quit through the pause menu.
            Emulator.press(Emulator.LEFT_SOFT);
            assertTrue("pause menu", Emulator.waitFor(13, 5));
            Emulator.press(Emulator.UP);
            Emulator.press(Emulator.LEFT_SOFT);
            assertTrue("start menu", Emulator.waitFor(3, 10));
        }
    }
}
