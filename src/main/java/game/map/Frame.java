package game.map;

import game.io.ResourceLoader;
import lib.game.map.ModelConfig;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * An image named in a .m2d file, kept as ARGB pixels; TileMap builds its sized copies.
 */
public final class Frame {
    // Frames by path, shared by every map that names the same path.
    public static Hashtable cache = new Hashtable();
    public int[] pixels;
    public int width;
    public int height;
    /**
     * Null until sized copies are made; MapObject.sizedImage then draws nothing.
     */
    public Image[] images;

    public Frame(String path) {
        // An unreadable image gives null and throws at getWidth.
        Image image = ResourceLoader.load(path, ModelConfig.variant);
        width = image.getWidth();
        height = image.getHeight();
        pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
    }

    public static void resetFrames() {
        // Frames still held by loaded maps stay usable; only reuse by path ends.
        cache.clear();
    }
}
