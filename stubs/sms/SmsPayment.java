/*
 * Stand-in for the SMS billing service, which is not rebuilt here: no message is sent and every
 * payment is answered unpaid, so nothing unlocks and the trial stays a trial. Only a test's own
 * call to answerPaid(true) makes it answer paid; then each pay method does what a paid answer
 * does in the game.
 */
package sms;

import app.canvas.RaceGame;

public final class SmsPayment {
    public static String channel;
    public static boolean sending = false;
    private static boolean paid = false;
    private final RaceGame game;

    public SmsPayment(RaceGame game) {
        this.game = game;
    }

    /**
     * For tests only.
     */
    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    public final void payCar() {
        if (send()) {
            game.unlockCar();
        }
    }

    public final void payTrack() {
        if (send()) {
            game.unlockTrack();
        }
    }

    public final void payFuel() {
        if (send()) {
            RaceGame.isPaied = true;
        }
    }

    public final void payFull() {
        if (send()) {
            game.unlockFull();
        }
    }

    private static boolean send() {
        sending = true;
        boolean answer = paid;
        sending = false;
        return answer;
    }
}
