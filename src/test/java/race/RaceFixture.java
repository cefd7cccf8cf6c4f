package race;

import app.canvas.Emulator;
import app.media.ConfigReader;
import game.io.ResourceLoader;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import race.track.Track;

/**
 * Test helper: builds a race the way app.canvas.RaceGame.startRace and LoadingTask do, on the
 * running game's canvas, and runs its frame loop into an off-screen image.
 */
public final class RaceFixture {
    public final RaceGame race;
    public final LevelData level;
    public final Track track;
    public final Graphics graphics;

    /**
     * Track number 1 to 6; the player drives car c1 against three c2 cars with the given
     * speed and steer levels.
     */
    public RaceFixture(int trackNumber, int speedLevel, int steerLevel) throws Exception {
        // Off-screen target of the same 240 by 320 size that every loadStage call is given.
        app.canvas.RaceGame canvas = Emulator.start();
        graphics = Image.createImage(240, 320).getGraphics();
        byte[] levelBytes = ResourceLoader.readBytes("/s" + trackNumber + ".level");
        ConfigReader config = new ConfigReader(ResourceLoader.readBytes("/s" + trackNumber + ".cfg"));
        // After the leading 2 and 0, each opponent appears as its car index 1 to 3, followed by
        // its speed and steer level.
        level = new LevelData(levelBytes, config, new String[]{"/c1.cfg", "/c2.cfg", "/c2.cfg", "/c2.cfg"},
                new int[]{2, 0, 1, speedLevel, steerLevel, 2, speedLevel, steerLevel, 3, speedLevel, steerLevel});
        race = new RaceGame(canvas);
        // Loads every stage from 10 to 100 in turn, stepping by ten as the loading progress does.
        for (int stage = 10; stage <= 100; stage += 10) {
            race.loadStage(level, stage, 240, 320, 0);
        }
        // Read by reflection so the tests get the race's own Track instance.
        Field field = RaceGame.class.getDeclaredField("track");
        field.setAccessible(true);
        track = (Track) field.get(race);
    }

    public void frame(int keys) {
        race.paint(graphics, keys);
    }

    /**
     * Runs frames until the start banner has ended and the cars may drive.
     */
    public void startRace() {
        // Capped at 400 frames, so a race that never starts ends the loop instead of hanging;
        // callers check the state themselves.
        for (int i = 0; i < 400 && !app.car.Car.running; i++) {
            frame(0);
        }
    }
}
