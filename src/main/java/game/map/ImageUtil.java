/*
 * Resizes an image by sampling: each target pixel copies the source pixel at the same proportional
 * position, with no blending.
 */
package game.map;

import javax.microedition.lcdui.Image;

public final class ImageUtil {

    /**
     * The image resized to width x height (at least 1 x 1), nearest pixel, keeping its alpha.
     */
    public static Image crop(Image source, int width, int height, int mode) {
        // A zero or negative size becomes 1, so the pixel array and createRGBImage get a valid
        // size.
        width = Math.max(1, width);
        height = Math.max(1, height);
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        int[] pixels = new int[sourceWidth * sourceHeight];
        source.getRGB(pixels, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
        int[] resized = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Indices round down: shrinking 10 columns to 4 reads source columns 0, 2, 5 and
                // 7.
                resized[y * width + x] = pixels[y * sourceHeight / height * sourceWidth + x * sourceWidth / width];
            }
        }
        return Image.createRGBImage(resized, width, height, true);
    }
}
