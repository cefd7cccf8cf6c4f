/*
 * Opens the exit confirmation from the start menu, where UP wraps from item 0 to item 4. It then
 * checks that confirming clears GameScreen's static running flag, which is read by reflection.
 */
package app.canvas;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class ExitTest {

    @Test
    public void okOnTheExitConfirmationEndsTheGame() throws Exception {
        Emulator.startMenu();
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("confirmation", Emulator.waitFor(11, 5));
        Emulator.press(Emulator.LEFT_SOFT);
        Thread.sleep(300);
        Field running = GameScreen.class.getDeclaredField("running");
        running.setAccessible(true);
        assertFalse((Boolean) running.get(null));
    }
}
