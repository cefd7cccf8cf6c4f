/*
 * Wraps one shared MidiPlayer in static calls that catch and print failures, except playSound,
 * which drops them silently. startMenuMusic must run first: it creates the player and loads
 * /menu.mid into slot 0. Until then every call hits a null player, and the resulting exception is
 * caught.
 */
package app.media;

import audio.MidiPlayer;

public final class MusicPlayer {
   private static MidiPlayer player;
   public static boolean enabled = false;

   static {
      String[] trackNames = new String[]{"menu.mid", "splash.mid", "p.mid", "d.mid", "c.mid"};
      String[] trackTypes = new String[]{"audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi"};
   }

   public static void startMenuMusic() {
      // Each call replaces the player, so the earlier one is no longer referenced here.
      player = new MidiPlayer(1);

      try {
         player.load(0, "/menu.mid");
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static void stopMusic() {
      try {
         player.play(0, -1);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static void toggleMusic() {
      // When enabled is false the player is stopped; otherwise stopMusic is called.
      if (!enabled) {
         pauseMusic();
      } else {
         stopMusic();
      }

   }

   public static void pauseMusic() {
      try {
         player.stop();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static void resumeMusic() {
      try {
         // Starts the player again from where pauseMusic stopped it.
         player.resume(0);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static void setVolume(int level) {
      try {
         player.setVolume(level);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static void playMusic() {
      try {
         player.play(0, -1);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static void playSound(int sound) {
      try {
         player.playSound(sound);
      } catch (Exception e) {
      }
   }
}
