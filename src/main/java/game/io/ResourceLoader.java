package game.io;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads resources from the class path; a name without a leading '/' is taken from the root too.
 */
public final class ResourceLoader {

    /**
     * The whole resource, or null when it cannot be read.
     */
    public static byte[] readBytes(String path) {
        try {
            // A missing resource gives a null stream; the read below then throws into the catch.
            InputStream in = ResourceLoader.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            System.out.println("cannot read " + path);
            return null;
        }
    }

    /**
     * The image, or null when it cannot be read. A variant of 0 or more gives the image with its
     * colour channels rotated variant times, -1 the image as stored.
     */
    public static Image load(String name, int variant) {
        byte[] data = readBytes(name);
        if (data == null) {
            return null;
        }
        Image image = Image.createImage(data, 0, data.length);
        // Three rotations restore the colours, so multiples of 3 and every non-positive variant
        // return the image unchanged; 4 acts as 1.
        if (variant <= 0 || variant % 3 == 0) {
            return image;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            for (int n = variant % 3; n > 0; n--) {
                // One pass moves green to red, blue to green and red to blue, keeping alpha:
                // 0xFF112233 becomes 0xFF223311.
                p = p & 0xff000000 | (p & 0xffff) << 8 | (p >> 16 & 0xff);
            }
            pixels[i] = p;
        }
        // Alpha is processed, so transparent pixels stay transparent.
        return Image.createRGBImage(pixels, width, height, true);
    }
}
