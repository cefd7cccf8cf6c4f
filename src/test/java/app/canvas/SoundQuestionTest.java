/*
 * Answers the sound question with LEFT_SOFT and checks that the splash follows with music enabled
 * at volume 3. It then checks that a key, here UP, leaves the splash for the start menu.
 */
package app.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.media.MusicPlayer;

import org.junit.Test;

public class SoundQuestionTest {

    @Test
    public void okTurnsMusicOnAndTheSplashLeadsToTheStartMenu() throws Exception {
        Emulator.start();
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("splash", Emulator.waitFor(2, 5));
        assertTrue(MusicPlayer.enabled);
        assertEquals(3, Emulator.field("volume"));
        Emulator.press(Emulator.UP);
        assertTrue("start menu", Emulator.waitFor(3, 5));
    }
}
