package race.track;

import app.car.Car;
import race.RaceGame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The HUD map: the track outline fitted into its box, over the track's view image, with a dot per
 * car. Up on the map is world +z, so bends turn the same way on the map as on the road.
 */
public final class TrackMinimap {
    private int[] points;
    private RaceGame race;
    private int x;
    private int y;
    private int width;
    private int height;
    private boolean showCars;
    private Image image;
    private long minX = Long.MAX_VALUE;
    private long minZ = Long.MAX_VALUE;
    private long scale;

    /**
     * Outline holds x, z pairs in whole world units; the map is drawn in the mapWidth by mapHeight
     * box at (x, y).
     */
    public TrackMinimap(Object outline, RaceGame race, int width, int height, int x, int y, int mapWidth,
            int mapHeight, int rotation, boolean showCars, int screenWidth, int referenceWidth) {
        this.points = (int[]) outline;
        this.race = race;
        this.x = x;
        this.y = y;
        this.width = mapWidth;
        this.height = mapHeight;
        this.showCars = showCars;
        long maxX = Long.MIN_VALUE;
        long maxZ = Long.MIN_VALUE;
        for (int i = 0; i < points.length; i += 2) {
            minX = Math.min(minX, points[i]);
            maxX = Math.max(maxX, points[i]);
            minZ = Math.min(minZ, points[i + 1]);
            maxZ = Math.max(maxZ, points[i + 1]);
        }
        // One scale for both axes keeps the shape; a 2-pixel border stays free.
        scale = Math.max(((maxX - minX) << 20) / (mapWidth - 4), ((maxZ - minZ) << 20) / (mapHeight - 4)) + 1L;
    }

    public final void setImage(Image image) {
        this.image = image;
    }

    private int mapX(long worldX) {
        return x + 2 + (int) ((worldX - minX << 20) / scale);
    }

    private int mapY(long worldZ) {
        // Screen y grows downward, so z counts up from the bottom edge less the border.
        return y + height - 2 - (int) ((worldZ - minZ << 20) / scale);
    }

    public final void draw(Graphics g) {
        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0xffffff);
        int count = points.length;
        for (int i = 0; i < count; i += 2) {
            // Wrapping j to 0 draws the closing edge from the last point to the first.
            int j = (i + 2) % count;
            g.drawLine(mapX(points[i]), mapY(points[i + 1]), mapX(points[j]), mapY(points[j + 1]));
        }
        if (showCars && race.cars != null) {
            for (int i = 0; i < race.cars.length; i++) {
                Car car = race.cars[i];
                g.setColor(car == race.player ? 0xff0000 : 0xffff00);
                // Car positions are fixed point; the shift by 20 brings them to the outline's
                // whole units, and the 3 by 3 dot centres on the car.
                g.fillRect(mapX(car.curPos.x >> 20) - 1, mapY(car.curPos.z >> 20) - 1, 3, 3);
            }
        }
    }

    /**
     * draw must not be called after this.
     */
    public final void release() {
        points = null;
        race = null;
        image = null;
    }
}
