/*
 * Starts the race the first time startApp runs: it builds the RaceGame, makes it the current
 * screen and runs it on its own thread, while destroyApp calls GameScreen.stop.
 */
package app;

import app.canvas.GameScreen;
import app.canvas.RaceGame;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game's canvas and runs its frame loop.
 */
public final class GameMIDlet extends MIDlet {
    private RaceGame game;

    protected void startApp() {
        // The null check keeps a later startApp, such as one after a pause, from building a second
        // game and thread.
        if (game == null) {
            game = new RaceGame(this);
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.stop();
    }
}
