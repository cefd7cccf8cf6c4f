package app.canvas;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Test helper: runs the game through its own start class on MicroEmulator's headless device
 * (once per JVM) and presses its keys.
 */
public final class Emulator {
    /**
     * Soft keys as MIDP phones commonly report them; the others are the KEY_NUM codes of keypad 2,
     * 8, 4, 6 and 5.
     */
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int UP = 50;
    public static final int DOWN = 56;
    public static final int LEFT = 52;
    public static final int RIGHT = 54;
    public static final int FIVE = 53;
    private static RaceGame game;

    /**
     * Starts the MIDlet and returns its canvas as soon as it exists.
     */
    public static RaceGame launch() throws Exception {
        // Later calls return the same canvas; the headless device runs once per JVM.
        if (game == null) {
            Headless.main(new String[]{"--appclassloader", "system", "app.GameMIDlet"});
            // Polls up to five seconds; if the canvas never appears, game stays null and later
            // calls fail.
            for (int i = 0; i < 100 && GameScreen.instance == null; i++) {
                Thread.sleep(50);
            }
            game = (RaceGame) GameScreen.instance;
        }
        return game;
    }

    /**
     * Starts the MIDlet and waits for the sound question.
     */
    public static RaceGame start() throws Exception {
        launch();
        if (!waitFor(1, 10)) {
            throw new IllegalStateException("no sound question, screen " + screen());
        }
        return game;
    }

    /**
     * The menu screen shown (the canvas's nextState); only meaningful while state is 1.
     */
    public static int screen() throws Exception {
        return ((Byte) field("nextState")).intValue();
    }

    public static boolean waitFor(int screen, int seconds) throws Exception {
        // Polls every 50 ms, so seconds * 20 tries cover the wait.
        for (int i = 0; i < seconds * 20; i++) {
            if (game.state == 1 && screen() == screen) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Starts the MIDlet, answers the sound question with music on and leaves the splash.
     */
    public static RaceGame startMenu() throws Exception {
        start();
        press(LEFT_SOFT);
        // Any key leaves the splash, so FIVE is pressed whether or not the wait saw it.
        waitFor(2, 5);
        press(FIVE);
        if (!waitFor(3, 5)) {
            throw new IllegalStateException("no start menu, screen " + screen());
        }
        return game;
    }

    /**
     * Opens a screen through the canvas's own setState and waits until it shows.
     */
    public static void open(int screen) throws Exception {
        game.setState((byte) screen);
        if (!waitFor(screen, 5)) {
            throw new IllegalStateException("screen " + screen + " not shown");
        }
        // A pause so the screen's first frames are drawn before a test presses keys.
        Thread.sleep(200);
    }

    public static void press(int keyCode) throws Exception {
        game.keyPressed(keyCode);
        // Each half lasts 150 ms so the game's loop sees both the press and the release.
        Thread.sleep(150);
        game.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /**
     * The key stays down until release, as for steering.
     */
    public static void hold(int keyCode) {
        game.keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        game.keyReleased(keyCode);
    }

    public static void hide() {
        game.hideNotify();
    }

    public static Object field(String name) throws Exception {
        // Only fields declared on RaceGame itself are found, not inherited ones.
        Field field = RaceGame.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(game);
    }

    public static void setField(String name, Object value) throws Exception {
        Field field = RaceGame.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(game, value);
    }
}
