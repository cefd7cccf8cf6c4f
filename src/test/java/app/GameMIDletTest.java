/*
 * Launches the MIDlet headless and checks that it shows the logo, screen 8, and then the sound
 * question, screen 1, with the canvas in menu state 1.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.canvas.Emulator;
import app.canvas.RaceGame;

import org.junit.Test;

public class GameMIDletTest {

    @Test
    public void startShowsTheLogoThenTheSoundQuestion() throws Exception {
        RaceGame game = Emulator.launch();
        assertTrue("logo", Emulator.waitFor(8, 5));
        assertTrue("sound question", Emulator.waitFor(1, 10));
        assertEquals(1, game.state);
    }
}
