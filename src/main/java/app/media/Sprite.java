/*
 * Draws animated sprites from a PNG sheet plus a binary table file, both loaded through
 * ResourceLoader. The table lists clip rectangles in the sheet, frames built from several clips
 * with offsets and flips, and animations as lists of frame-id and duration pairs. setAnimation
 * picks an animation, and nextFrameAndDraw, called once per tick, advances its timer and draws the
 * current frame through drawFrame. The copy constructor shares the sheet and tables with another
 * sprite but keeps its own playback state.
 */
package app.media;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.io.ResourceLoader;

public final class Sprite {
   private Image image;
   public byte animation;
   /**
    * One-shot value passed to ResourceLoader.load by the next constructor, which then resets it to
    * -1; when unset, -1 is passed.
    */
   public static int flagOverride = -1;
   public boolean forceFinished;
   /**
    * True for the call in which the animation wraps back to its first frame, and on every call
    * while forceFinished is set.
    */
   public boolean finished;
   private byte tick = 0;
   private byte frameIndex = 0;
   private short frameId = 0;
   private short[] clips;
   private byte[][] animFrames;
   private byte currentAnimation;
   private byte[][] frames;
   private byte[] frameCounts;

   public final void setAnimation(int newAnimation) {
      // currentAnimation starts at -1, so the first call always resets; asking for the current
      // animation again keeps its timer running.
      if (this.currentAnimation != newAnimation) {
         this.animation = (byte)newAnimation;
         this.tick = this.frameIndex = 0;
         this.frameId = (short)this.getFrameId(newAnimation, 0);
         this.currentAnimation = (byte)newAnimation;
         this.finished = false;
      }

   }

   public final void nextFrameAndDraw(Graphics graphics, int x, int y) {
      // A caller's forceFinished holds for this call; otherwise finished shows a wrap only.
      this.finished = false;
      if (this.forceFinished) {
         this.finished = true;
      }

      byte anim = this.animation;
      ++this.tick;
      // each frame entry holds a frame id followed by its duration in ticks
      if (this.tick >= this.animFrames[anim][(this.frameIndex << 1) + 1]) {
         ++this.frameIndex;
         // Example: with entries (frame 3, 2 ticks) and (frame 5, 1 tick), the second call reaches
         // tick 2, moves to frame 5 and draws it; the next call reaches tick 1, wraps to index 0,
         // sets finished and draws frame 3.
         if(this.frameIndex > this.frameCounts[anim] - 1) {
            this.frameIndex = 0;
            this.finished = true;
         }

         this.frameId = (short)this.getFrameId(anim, this.frameIndex);
         this.tick = 0;
      }

      this.drawFrame(graphics, x, y, this.frameId);
   }

   public Sprite(String name) {
      this.currentAnimation = -1;

      // Any loading failure is dropped, leaving the image or tables null, so later calls may
      // throw.
      try {
         if (flagOverride != -1) {
            this.image = ResourceLoader.load(name + ".png", flagOverride);
            flagOverride = -1;
         } else {
            this.image = ResourceLoader.load(name + ".png", -1);
         }

         // Uses the same base name as the image, read fully into memory; readData fills the tables
         // from it.
         DataInputStream in = new DataInputStream(
            new ByteArrayInputStream(ResourceLoader.readBytes("/" + name + ".bin"))
         );
         this.readData(in);
      } catch (Exception e) {
      }
   }

   private void readData(DataInputStream in) {
      try {
         // Layout: an unsigned-short clip count, then four bytes per clip (x, y, width, height);
         // an unsigned-short frame count, then for each frame a byte part count and four bytes per
         // part; an unsigned-short animation count, then for each animation a byte frame count and
         // two bytes per entry.
         int count = in.readUnsignedShort();
         this.clips = new short[count << 2];

         int index;
         for (index = 0; index < count; ++index) {
            // Masking with 255 keeps clip values in 0 to 255, so sheet coordinates and sizes
            // cannot exceed 255.
            this.clips[index << 2] = (short)(in.readByte() & 255);
            this.clips[(index << 2) + 1] = (short)(in.readByte() & 255);
            this.clips[(index << 2) + 2] = (short)(in.readByte() & 255);
            this.clips[(index << 2) + 3] = (short)(in.readByte() & 255);
         }

         count = in.readUnsignedShort();
         this.frames = new byte[count][];
         this.animFrames = new byte[count][];

         for (index = 0; index < count; ++index) {
            int partCount = in.readUnsignedByte();
            this.frames[index] = new byte[partCount << 2];
            in.read(this.frames[index], 0, partCount << 2);
         }

         count = in.readUnsignedShort();
         this.frameCounts = new byte[count];
         this.animFrames = new byte[count][];

         for (index = 0; index < count; ++index) {
            int frameCount = in.readUnsignedByte();
            this.frameCounts[index] = (byte)frameCount;
            this.animFrames[index] = new byte[frameCount << 1];
            in.read(this.animFrames[index], 0, frameCount << 1);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Returns -1 outside the tables; drawFrame then throws on frames[-1] and catches it, so nothing
    * is drawn.
    */
   private int getFrameId(int anim, int index) {
      if (anim < 0 || anim >= this.frameCounts.length) {
         return -1;
      } else {
         return index >= 0 && index < this.frameCounts[anim] ? this.animFrames[anim][index << 1] & 255 : -1;
      }
   }

   public final void drawFrame(Graphics graphics, int x, int y, int frame) {
      try {
         byte[] parts = this.frames[frame];
         int offset = 0;

         // each part: clip index, flip flags, x offset, y offset
         while (offset < parts.length) {
            int clip = (parts[offset] & 255) << 2;
            int flags = parts[offset + 1] & 255;
            short clipX = this.clips[clip];
            short clipY = this.clips[clip + 1];
            short clipWidth = this.clips[clip + 2];
            short clipHeight = this.clips[clip + 3];
            boolean flipX = (flags & 1) != 0;
            // Keeps only bit 2, the vertical flip, since bit 1 was already read into flipX.
            flags &= 2;
            int savedX = x;
            int savedY = y;
            // Part bytes 2 and 3 are signed, so offsets range from -128 to 127 around x and y.
            x += parts[offset + 2];
            y += parts[offset + 3];
            // A mirrored clip is shifted left by its width so its right edge sits at the offset,
            // and a vertical flip shifts it up likewise: width 20 with offset 5 at x 100 draws
            // from x 85.
            x -= flipX ? clipWidth : 0;
            y -= flags != 0 ? clipHeight : 0;
            // TRANS_ROT180 flips both ways.
            int transform = flipX
                  ? flags != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_ROT180 : javax.microedition.lcdui.game.Sprite.TRANS_MIRROR
                  : flags != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180 : javax.microedition.lcdui.game.Sprite.TRANS_NONE;
            graphics.drawRegion(this.image, clipX, clipY, clipWidth, clipHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
            // Restoring x and y makes every part offset from the same origin, not from the
            // previous part.
            x = savedX;
            y = savedY;
            offset += 4;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Shares the tables and image by reference; the timer and flags start fresh, and
    * currentAnimation -1 makes the first setAnimation reset.
    */
   public Sprite(Sprite other) {
      this.animFrames = other.animFrames;
      this.frameCounts = other.frameCounts;
      this.frames = other.frames;
      this.clips = other.clips;
      this.image = other.image;
      this.currentAnimation = -1;
   }
}
