/*
 * Drives the car choice (screen 19), the track choice (screen 12) and the purchase screens by key
 * presses on a game brought to its start menu once for the whole class. Each test opens its first
 * screen directly through Emulator.open rather than relying on where the test before it left off.
 * The pauses after presses let the car choice's slide play out before the next step. In the trial
 * version, confirming a locked car or track must leave its choice screen showing.
 */
package app.canvas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import sms.SmsPayment;

public class ChoiceTest {
    private static RaceGame game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = Emulator.startMenu();
    }

    @After
    public void unpaid() {
        // Runs after every test, so each test starts with purchases answered unpaid.
        SmsPayment.answerPaid(false);
    }

    private static boolean[] flags(String name) throws Exception {
        // Reads a private boolean array of the canvas by reflection, such as carUnlocked or
        // trackUnlocked.
        return (boolean[]) Emulator.field(name);
    }

    // Car choice after its animation has played.
    private static void openCarChoice() throws Exception {
        Emulator.open(19);
        Thread.sleep(1000);
    }

    @Test
    public void carChoiceSlidesRoundThreeCarsAndOnlyAnUnlockedOneGoesOn() throws Exception {
        openCarChoice();
        // LEFT from car 0 wraps to car 2, and two RIGHT presses go round through 0 to 1, so the
        // choice holds three cars.
        Emulator.press(Emulator.LEFT);
        assertEquals(2, Emulator.field("carIndex"));
        Thread.sleep(1000);
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, Emulator.field("carIndex"));
        Thread.sleep(1000);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.field("carIndex"));
        // Car 1 is locked in the trial version, so LEFT_SOFT leaves the car choice on screen.
        Emulator.press(Emulator.LEFT_SOFT);
        Thread.sleep(200);
        assertEquals("locked car, trial version", 19, Emulator.screen());
        Thread.sleep(1000);
        // Back on car 0, which is open, LEFT_SOFT goes on to the track choice and sets playerCar
        // to 0; each RIGHT_SOFT then steps back one screen.
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("track choice", Emulator.waitFor(12, 5));
        assertEquals(0, RaceGame.playerCar);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue("back to the cars", Emulator.waitFor(19, 5));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue("back to the start menu", Emulator.waitFor(3, 5));
    }

    @Test
    public void trackChoiceGoesRoundSixTracksAndALockedOneStaysShut() throws Exception {
        Emulator.open(12);
        // LEFT from track 0 wraps to 5, so there are six tracks; two RIGHT presses go round
        // through 0 to 1.
        Emulator.press(Emulator.LEFT);
        assertEquals(5, game.selected);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, game.selected);
        // Track 1 is locked, so confirming it leaves the canvas in menu state 1 on the track
        // choice instead of starting a race.
        Emulator.press(Emulator.LEFT_SOFT);
        Thread.sleep(200);
        assertEquals(1, game.state);
        assertEquals(12, Emulator.screen());
    }

    @Test
    public void purchasesAnsweredUnpaidUnlockNothing() throws Exception {
        // The car purchase, screen 101, is opened on top of the car choice; confirming it returns
        // there with only the first car unlocked.
        Emulator.open(19);
        Emulator.open(101);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("car choice", Emulator.waitFor(19, 5));
        assertArrayEquals(new boolean[]{true, false, false}, flags("carUnlocked"));
        // pay_upgrade is set before the upgrade offer, screen 104, opens; confirming it returns to
        // the start menu with the full version off and track 1 still locked.
        RaceGame.pay_upgrade = 3;
        Emulator.open(104);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("start menu", Emulator.waitFor(3, 5));
        assertFalse(RaceGame.fullFlag);
        assertFalse(flags("trackUnlocked")[1]);
    }

    @Test
    public void hidingWhileAMessageIsSentShowsTheSendingScreenUntilItIsSent() throws Exception {
        Emulator.open(19);
        // Marking a message as being sent before hideNotify puts the canvas in state 99; clearing
        // the flag brings it back to state 1 on the car choice it left.
        SmsPayment.sending = true;
        Emulator.hide();
        Thread.sleep(200);
        assertEquals(99, game.state);
        SmsPayment.sending = false;
        Thread.sleep(200);
        assertEquals("back where it was", 1, game.state);
        assertEquals(19, Emulator.screen());
    }
}
