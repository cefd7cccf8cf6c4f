/*
 * Walks the start menu's five items with the keypad and checks where each one leads and where its
 * back key returns: volume, help, credits, the exit confirmation, and the screen shown after
 * hiding. The game is brought to the start menu once for the class. @Before reopens screen 3
 * before each test, so the selection starts again at 0; choose relies on this when it counts DOWN
 * presses.
 */
package app.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.media.MusicPlayer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    private static RaceGame game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = Emulator.startMenu();
    }

    @Before
    public void backToStartMenu() throws Exception {
        Emulator.open(3);
    }

    // Opens item `item` of the start menu with the keys.
    private static void choose(int item) throws Exception {
        // Each DOWN moves one item; the assertion catches a selection that did not start at 0.
        for (int i = 0; i < item; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(item, game.selected);
        Emulator.press(Emulator.LEFT_SOFT);
    }

    @Test
    public void upAndDownGoRoundTheFiveItems() throws Exception {
        // UP from item 0 wraps to the last item, 4, and DOWN from there wraps back to 0.
        Emulator.press(Emulator.UP);
        assertEquals(4, game.selected);
        Emulator.press(Emulator.DOWN);
        assertEquals(0, game.selected);
    }

    @Test
    public void volumeStaysWithinOneToFiveMutesAtOneAndGoesBack() throws Exception {
        choose(1);
        assertTrue("volume", Emulator.waitFor(6, 5));
        // From the volume the sound question set, six presses overrun either end, so the volume
        // must clamp at 5 going up and at 1 going down.
        for (int i = 0; i < 6; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        assertEquals(5, Emulator.field("volume"));
        Thread.sleep(200);
        assertTrue(MusicPlayer.enabled);
        for (int i = 0; i < 6; i++) {
            Emulator.press(Emulator.LEFT);
        }
        // Level 1 turns the music off, and one step up to level 2 turns it on again.
        assertEquals(1, Emulator.field("volume"));
        Thread.sleep(200);
        assertFalse("level 1 is silent", MusicPlayer.enabled);
        Emulator.press(Emulator.RIGHT);
        Thread.sleep(200);
        assertTrue(MusicPlayer.enabled);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue("back to the start menu", Emulator.waitFor(3, 5));
    }

    @Test
    public void helpGoesBackToTheScreenItCameFrom() throws Exception {
        choose(2);
        assertTrue("help", Emulator.waitFor(9, 5));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue("start menu", Emulator.waitFor(3, 5));
        // Help opened from the volume screen returns there and not to the start menu, so help
        // keeps the screen it came from.
        Emulator.open(6);
        Emulator.open(9);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue("volume", Emulator.waitFor(6, 5));
    }

    @Test
    public void creditsGoBackToTheStartMenu() throws Exception {
        choose(3);
        assertTrue("credits", Emulator.waitFor(10, 5));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue("start menu", Emulator.waitFor(3, 5));
    }

    @Test
    public void exitConfirmationBackReturnsToTheStartMenu() throws Exception {
        choose(4);
        assertTrue("confirmation", Emulator.waitFor(11, 5));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue("start menu", Emulator.waitFor(3, 5));
    }

    @Test
    public void hidingShowsPressAnyKeyAndAKeyReturns() throws Exception {
        // hideNotify switches the canvas to state 96, and a key, here FIVE, returns to the start
        // menu that was showing.
        Emulator.hide();
        Thread.sleep(200);
        assertEquals(96, game.state);
        Emulator.press(Emulator.FIVE);
        assertTrue("start menu again", Emulator.waitFor(3, 5));
    }
}
