/*
 * Runs a fixed-rate game loop on a full-screen MIDP canvas and turns key events into three static
 * bitmasks that subclasses read. The constructor publishes the screen in instance and sets
 * running. When run executes on a thread, each pass repaints (paint hands drawing to the
 * overridable render) and then performs an end-of-frame key update. keyPressed and keyReleased
 * feed updateKeys, which sets bits as keys go down and clears them by its own rules. stop clears
 * running, which ends the loop, and then the MIDlet is destroyed.
 */
package app.canvas;

import app.media.MusicPlayer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen extends GameCanvas implements Runnable {
   /**
    * Latched press bits: a bit stays set from the press until the end of the frame in which its
    * key is released, even when press and release fall in one frame.
    */
   private static int pressedKeys = 0;
   /**
    * Release bits collected during a frame; the end-of-frame update removes them from pressedKeys
    * and then empties this mask.
    */
   private static int releasedKeys = 0;
   /**
    * Bits of keys held down right now: set on press and cleared at once on release; a digit key
    * may use a direction bit here.
    */
   private static int keyStates = 0;
   /**
    * Fixed sizes returned by getWidth and getHeight, whatever the real canvas size is.
    */
   private static int width = 240;
   private static int height = 320;
   /**
    * Loop flag shared by all instances; stop clears it to end run.
    */
   private static boolean running = false;
   private static MIDlet midlet;
   public static GameScreen instance;
   int front = 0;
   private static boolean vibrationEnabled = true;

   protected void showNotify() {
   }

   protected void hideNotify() {
   }

   public GameScreen(MIDlet owner) {
      // Passing false keeps ordinary key events flowing to keyPressed and keyReleased.
      super(false);
      this.setFullScreenMode(true);
      width = 240;
      height = 320;
      running = true;
      midlet = owner;
      // The most recently constructed screen replaces any earlier one here.
      instance = this;
      Display.getDisplay(owner);
   }

   public void run() {
      long elapsed = 0L;
      long start = 0L;

      while (running) {
         start = System.currentTimeMillis();

         // Exceptions from painting, sleeping or the key update are dropped so the loop keeps
         // running.
         try {
            this.repaint();
            this.serviceRepaints();
            Thread.yield();
            Thread.sleep(20L);
            // Runs after painting, so render still sees a key that was tapped and released within
            // this frame before its press bit is cleared.
            updateKeys(0, 0, 3);
         } catch (Exception e) {
         }

         // Each pass lasts at least 33 ms: if the work above took 25 ms, the pass sleeps 8 ms
         // more, while a pass at or over 33 ms only yields.
         if ((elapsed = System.currentTimeMillis() - start) < 33L) {
            try {
               Thread.sleep(33L - elapsed);
            } catch (Exception e) {
            }
         } else {
            Thread.yield();
         }
      }

      // Reached once stop has cleared running, so the MIDlet is then told to end.
      if (!running) {
         midlet.notifyDestroyed();
      }

   }

   protected void keyPressed(int keyCode) {
      int gameAction = 0;

      try {
         // getGameAction throws for invalid key codes; gameAction then stays 0 and only the
         // key-code mapping applies.
         gameAction = this.getGameAction(keyCode);
      } catch (Exception e) {
      }

      updateKeys(keyCode, gameAction, 1);
   }

   protected void keyReleased(int keyCode) {
      int gameAction = 0;

      try {
         gameAction = this.getGameAction(keyCode);
      } catch (Exception e) {
      }

      updateKeys(keyCode, gameAction, 2);
   }

   public final int getKeyStates() {
      return keyStates;
   }

   /**
    * Removes the given bits from keyStates, empties pressedKeys and replaces releasedKeys with the
    * given bits, so a held key reads as up until it is pressed again.
    */
   public static void releaseKeys(int keys) {
      keyStates &= ~keys;
      pressedKeys = 0;
      releasedKeys = keys;
   }

   public static void resetKeys() {
      keyStates = 0;
      pressedKeys = 0;
      releasedKeys = 0;
   }

   // event: 1 = pressed, 2 = released, 3 = end of frame
   private static void updateKeys(int keyCode, int gameAction, int event) {
      int keyBit = 0;
      int stateBit = 0;
      // Digit keys use one bit in pressedKeys but may map to a direction bit in keyStates, for
      // example KEY_NUM2 sets bit 12 like the UP game action.
      switch (keyCode) {
         case KEY_POUND:
            keyBit = 1 << 11;
            stateBit = 1 << 11;
            break;
         case KEY_STAR:
            keyBit = 1 << 10;
            stateBit = 1 << 10;
            break;
         case KEY_NUM0:
            keyBit = 1 << 0;
            stateBit = 1 << 0;
            break;
         case KEY_NUM1:
            keyBit = 1 << 1;
            stateBit = 1 << 1;
            break;
         case KEY_NUM2:
            keyBit = 1 << 2;
            stateBit = 1 << 12;
            break;
         case KEY_NUM3:
            keyBit = 1 << 3;
            stateBit = 1 << 3;
            break;
         case KEY_NUM4:
            keyBit = 1 << 4;
            stateBit = 1 << 14;
            break;
         case KEY_NUM5:
            keyBit = 1 << 5;
            stateBit = 1 << 16;
            break;
         case KEY_NUM6:
            keyBit = 1 << 6;
            stateBit = 1 << 15;
            break;
         case KEY_NUM7:
            keyBit = 1 << 7;
            stateBit = 1 << 7;
            break;
         case KEY_NUM8:
            keyBit = 1 << 8;
            stateBit = 1 << 13;
            break;
         case KEY_NUM9:
            keyBit = 1 << 9;
            stateBit = 1 << 9;
            break;
         // These three negative codes get bits 22 to 24 in both masks.
         case -8:
            keyBit = 1 << 24;
            stateBit = 1 << 24;
            break;
         case -7:
            keyBit = 1 << 23;
            stateBit = 1 << 23;
            break;
         case -6:
            keyBit = 1 << 22;
            stateBit = 1 << 22;
      }

      // The game action is used only when the key code matched no case above, so a digit keeps its
      // own press bit: KEY_NUM4 sets bit 4 (16) in pressedKeys and bit 14 (16384) in keyStates,
      // while a key mapped only to LEFT sets bit 14 in both.
      if (keyBit == 0 && gameAction != 0) {
         switch (gameAction) {
            case UP:
               keyBit = 1 << 12;
               stateBit = 1 << 12;
               break;
            case LEFT:
               keyBit = 1 << 14;
               stateBit = 1 << 14;
               break;
            case RIGHT:
               keyBit = 1 << 15;
               stateBit = 1 << 15;
               break;
            case DOWN:
               keyBit = 1 << 13;
               stateBit = 1 << 13;
               break;
            case FIRE:
               keyBit = 1 << 16;
               stateBit = 1 << 16;
               break;
            case GAME_A:
               keyBit = 1 << 17;
               stateBit = 1 << 17;
               break;
            case GAME_B:
               keyBit = 1 << 18;
               stateBit = 1 << 18;
               break;
            case GAME_C:
               keyBit = 1 << 19;
               stateBit = 1 << 19;
               break;
            case GAME_D:
               keyBit = 1 << 20;
               stateBit = 1 << 20;
         }
      }

      // A code matching nothing leaves both bits 0, so its press or release changes nothing; the
      // end-of-frame case ignores the key arguments.
      switch (event) {
         case 1:
            pressedKeys |= keyBit;
            if (stateBit != 0) {
               keyStates |= stateBit;
            }
            break;
         case 2:
            releasedKeys |= keyBit;
            if (stateBit != 0) {
               keyStates &= ~stateBit;
            }
            break;
         case 3:
            // Clears only the bits released this frame, so keys still held stay latched.
            pressedKeys &= ~releasedKeys;
            releasedKeys = 0;
      }

   }

   public final int getWidth() {
      return width;
   }

   public final int getHeight() {
      return height;
   }

   public void paint(Graphics graphics) {
      this.render(graphics);
   }

   /**
    * The music pauses at once, but the loop ends only after its current pass and then destroys the
    * MIDlet.
    */
   public static void stop() {
      running = false;
      MusicPlayer.pauseMusic();
   }

   protected void render(Graphics graphics) {
   }

   public static void vibrate(int duration) {
      // Vibrates only when vibrationEnabled is set, and needs the constructor to have stored
      // midlet first.
      if (vibrationEnabled) {
         Display.getDisplay(midlet).vibrate(100);
      }

   }
}
