/*
 * Answers the sound question with RIGHT_SOFT and checks that the splash follows with music
 * disabled and the volume at its lowest level, 1.
 */
package app.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.media.MusicPlayer;

import org.junit.Test;

public class SoundOffTest {

    @Test
    public void rightSoftKeyTurnsMusicOffAtLevelOne() throws Exception {
        Emulator.start();
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue("splash", Emulator.waitFor(2, 5));
        assertFalse(MusicPlayer.enabled);
        assertEquals(1, Emulator.field("volume"));
    }
}
