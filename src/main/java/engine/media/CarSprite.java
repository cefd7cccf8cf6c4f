package engine.media;

import app.media.Sprite;
import game.io.ResourceLoader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite whose .sprite data has the layout of app.media.Sprite's .bin files: clip
 * rectangles, frames made of clip parts, animations of (frame, ticks) pairs. It plays one
 * animation; paint advances it a tick and draws it. It wraps to its first frame only while
 * looping, and stays on its last frame otherwise; a sprite that is not playing stays where it is.
 * Sprite.flagOverride, when set, picks the colour variant of its image and is then used up.
 */
public final class CarSprite {
    private Image image;
    private short[] clips;
    private byte[][] frames;
    private byte[][] animations;
    private int animation;
    private int frame;
    private int tick;
    private boolean looping;
    private boolean playing = true;

    public CarSprite(String spritePath, String imagePath) {
        image = ResourceLoader.load(imagePath, Sprite.flagOverride);
        // Reset after the load so the next sprite's image is read as stored.
        Sprite.flagOverride = -1;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.readBytes(spritePath)));
            // Four unsigned bytes per clip: x, y, width, height, each 0 to 255.
            clips = new short[in.readUnsignedShort() << 2];
            for (int i = 0; i < clips.length; i++) {
                clips[i] = (short) in.readUnsignedByte();
            }
            frames = new byte[in.readUnsignedShort()][];
            for (int i = 0; i < frames.length; i++) {
                // Four bytes per part: clip index, flags, then signed x and y offsets.
                frames[i] = new byte[in.readUnsignedByte() << 2];
                in.readFully(frames[i]);
            }
            animations = new byte[in.readUnsignedShort()][];
            for (int i = 0; i < animations.length; i++) {
                // Two bytes per step: frame index, then ticks to show it.
                animations[i] = new byte[in.readUnsignedByte() << 1];
                in.readFully(animations[i]);
            }
        } catch (Exception e) {
            // A failed read is only printed; arrays not yet reached stay null.
            e.printStackTrace();
        }
    }

    public final void setAnimation(int animation) {
        // Setting the running animation again does not restart it, so it may be called every
        // frame.
        if (this.animation != animation) {
            this.animation = animation;
            frame = 0;
            tick = 0;
        }
    }

    public final int getAnimation() {
        return animation;
    }

    public final void setLooping(boolean looping) {
        this.looping = looping;
    }

    public final void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public final boolean isPlaying() {
        return playing;
    }

    public final void setFrame(int frame) {
        this.frame = frame;
        tick = 0;
    }

    public final boolean isLastFrame() {
        return frame == (animations[animation].length >> 1) - 1;
    }

    public final void paint(Graphics g, int x, int y) {
        byte[] steps = animations[animation];
        // The tick counts before the test, so a step of 1 tick, or 0, moves on every paint.
        if (playing && ++tick >= steps[(frame << 1) + 1]) {
            tick = 0;
            if (!isLastFrame()) {
                frame++;
            } else if (looping) {
                frame = 0;
            }
        }
        // Masked so frame indices read 0 to 255.
        byte[] parts = frames[steps[frame << 1] & 255];
        for (int offset = 0; offset < parts.length; offset += 4) {
            int clip = (parts[offset] & 255) << 2;
            int flags = parts[offset + 1];
            int width = clips[clip + 2];
            int height = clips[clip + 3];
            // Flag 1 mirrors the part left to right, flag 2 top to bottom; the offset is then its far edge.
            int transform = ((flags & 1) != 0 ? 2 : 0) | ((flags & 2) != 0 ? 1 : 0);
            // Offsets are signed bytes, reaching -128 to 127 pixels from x and y. Both flags give
            // transform 3, a half turn, equal to both mirrors.
            g.drawRegion(image, clips[clip], clips[clip + 1], width, height, transform,
                    x + parts[offset + 2] - ((flags & 1) != 0 ? width : 0),
                    y + parts[offset + 3] - ((flags & 2) != 0 ? height : 0), Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void release() {
        // Afterwards paint and isLastFrame throw; the sprite is done.
        image = null;
        clips = null;
        frames = null;
        animations = null;
    }
}
