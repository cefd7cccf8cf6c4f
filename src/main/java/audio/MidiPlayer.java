package audio;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * MIDI players in numbered slots, over javax.microedition.media.
 */
public final class MidiPlayer {
    private Player[] players;
    private int volume = 100;

    public MidiPlayer(int slots) {
        players = new Player[slots];
    }

    public final void load(int slot, String path) throws MediaException, java.io.IOException {
        // Class.getResourceAsStream resolves a path without a leading '/' against this class's
        // package.
        Player player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
        player.realize();
        // Fetched now so the first play need not wait for loading.
        player.prefetch();
        players[slot] = player;
        // Applies the remembered volume; must follow the slot assignment so the new player is
        // reached.
        setVolume(volume);
    }

    /**
     * Starts the slot from its beginning; loops -1 plays it until stopped. An empty slot stays silent.
     */
    public final void play(int slot, int loops) throws MediaException {
        Player player = players[slot];
        if (player == null) {
            return;
        }
        // The player must be stopped first, since MMAPI refuses setLoopCount on a started player.
        player.stop();
        player.setMediaTime(0L);
        player.setLoopCount(loops);
        player.start();
    }

    public final void stop() throws MediaException {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].stop();
            }
        }
    }

    /**
     * Starts the slot again from where stop left it. An empty slot stays silent.
     */
    public final void resume(int slot) throws MediaException {
        if (players[slot] != null) {
            players[slot].start();
        }
    }

    public final void playSound(int slot) throws MediaException {
        // Plays the slot once.
        play(slot, 1);
    }

    /**
     * Volume 0 to 100 for every slot.
     */
    public final void setVolume(int level) {
        // Remembered for slots loaded later; VolumeControl clamps levels outside 0 to 100.
        volume = level;
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                // Not every player offers volume control.
                VolumeControl control = (VolumeControl) players[i].getControl("VolumeControl");
                if (control != null) {
                    control.setLevel(level);
                }
            }
        }
    }
}
