/*
 * Parses a text resource of key=value lines into a string table, then converts values on request:
 * to fixed point with 20 fraction bits, to ints through NumberParser, comma lists to arrays, and
 * paths to images.
 */
package app.media;

import game.io.ResourceLoader;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads "key=value" lines. A line starting with '#' is a comment. A missing key gives -911 from
 * getLong, getInt and getValue.
 */
public final class ConfigReader {
    private Hashtable values = new Hashtable();

    public ConfigReader(String resourcePath) {
        this(ResourceLoader.readBytes(resourcePath));
    }

    public ConfigReader(byte[] data) {
        // Bytes are decoded with the platform's default encoding.
        String text = new String(data);
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            // A last line with no trailing newline runs to the end of the text.
            if (end < 0) {
                end = text.length();
            }
            // Trimming drops surrounding spaces and the carriage return of CRLF line ends.
            String line = text.substring(start, end).trim();
            int equals = line.indexOf('=');
            // The key must be non-empty and lines without '=' are skipped; a repeated key replaces
            // the earlier value.
            if (equals > 0 && !line.startsWith("#")) {
                values.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
            }
            start = end + 1;
        }
    }

    public final String getString(String key) {
        return (String) values.get(key);
    }

    /**
     * A decimal number in fixed point with 20 fraction bits: "40.0" gives 41943040.
     */
    public final long getLong(String key) {
        String value = getString(key);
        // A missing key gives -911 as a plain long, not -911 scaled to fixed point.
        return value == null ? -911L : toFixed(value);
    }

    public final int getInt(String key) {
        String value = getString(key);
        return value == null ? -911 : NumberParser.parseNumber(value, 0);
    }

    public final int getValue(String key) {
        return getInt(key);
    }

    public final long[] getLongArray(String key) {
        // With a missing key, split gets null and returns an empty array, so the result has length
        // 0.
        String[] items = split(getString(key));
        long[] result = new long[items.length];
        for (int i = 0; i < items.length; i++) {
            result[i] = toFixed(items[i]);
        }
        return result;
    }

    public final int[] getIntArray(String key) {
        String[] items = split(getString(key));
        int[] result = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            result[i] = NumberParser.parseNumber(items[i], 0);
        }
        return result;
    }

    /**
     * The image at the path the key names.
     */
    public final Image getImage(String key) {
        // A missing key passes a null path, which ResourceLoader turns into a null image; variant
        // -1 loads the image as stored.
        return ResourceLoader.load(getString(key), -1);
    }

    private static long toFixed(String value) {
        // The cast truncates toward zero: "0.5" gives 524288, and "-1.5" gives -1572864.
        return (long) (Double.parseDouble(value) * 1048576.0);
    }

    private static String[] split(String list) {
        Vector items = new Vector();
        int start = 0;
        // Using <= keeps a trailing empty item: "1,2," gives "1", "2" and "", and "" alone gives
        // one empty item.
        while (list != null && start <= list.length()) {
            int end = list.indexOf(',', start);
            if (end < 0) {
                end = list.length();
            }
            items.addElement(list.substring(start, end).trim());
            start = end + 1;
        }
        String[] result = new String[items.size()];
        items.copyInto(result);
        return result;
    }
}
