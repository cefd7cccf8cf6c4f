/*
 * With the payment answered as paid, buys the full version, a car and a track through their
 * screens. It checks the unlock flags and the GAMESTATUS record they are saved to. Then it
 * restarts the canvas and checks that the flags come back from that record. The steps share one
 * test because the car and track purchases open only once the full version has been bought.
 */
package app.canvas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import race.save.SaveStore;
import sms.SmsPayment;

public class PaidPurchaseTest {

    private static boolean[] flags(String name) throws Exception {
        return (boolean[]) Emulator.field(name);
    }

    @Test
    public void paidPurchasesUnlockAndTheNextStartLoadsThem() throws Exception {
        RaceGame game = Emulator.startMenu();
        SmsPayment.answerPaid(true);
        RaceGame.pay_upgrade = 3;
        Emulator.open(104);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("start menu", Emulator.waitFor(3, 5));
        assertTrue(RaceGame.fullFlag);
        // The full version opens the purchase of a locked car from the car choice.
        Emulator.open(19);
        Thread.sleep(1000);
        // RIGHT moves to car 1, which is locked; with the full version, LEFT_SOFT leads to the car
        // purchase, 101, instead of staying on the car choice.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("car purchase", Emulator.waitFor(101, 5));
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("car choice", Emulator.waitFor(19, 5));
        assertTrue(flags("carUnlocked")[1]);
        // ... and of a locked track from the track choice.
        Emulator.open(12);
        // LEFT wraps from track 0 to 5; its purchase, 102, returns to the track choice with track
        // 5 still selected and now unlocked.
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("track purchase", Emulator.waitFor(102, 5));
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("track choice", Emulator.waitFor(12, 5));
        assertEquals(5, game.selected);
        assertArrayEquals(new boolean[]{true, true, true, false, false, true}, flags("trackUnlocked"));

        // The unlocks are written to record 1 of the GAMESTATUS store, which must equal these ten
        // bytes exactly.
        RecordStore store = RecordStore.openRecordStore("GAMESTATUS", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertArrayEquals(new byte[]{0, 1, 0, 0, 1, 1, 0, 0, 1, 1}, record);

        // A new start reads the record back; the first car and track are open whatever it says.
        SaveStore.carUnlocked = new boolean[3];
        SaveStore.trackUnlocked = new boolean[6];
        SaveStore.fullVersion = false;
        RaceGame.fullFlag = false;
        // The canvas's own carUnlocked is blanked too, so the checks below pass only if the
        // start-up reads the record again; setting state 0 makes the canvas run its start-up to
        // the sound question.
        Emulator.setField("carUnlocked", new boolean[3]);
        game.state = 0;
        assertTrue("sound question", Emulator.waitFor(1, 10));
        assertTrue(RaceGame.fullFlag);
        assertArrayEquals(new boolean[]{true, true, false}, flags("carUnlocked"));
        assertArrayEquals(new boolean[]{true, true, true, false, false, true}, flags("trackUnlocked"));
    }
}
