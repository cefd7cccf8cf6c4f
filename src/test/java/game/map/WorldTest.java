/*
 * Renders into a 240 by 320 image with the race world loaded once by RaceFixture. It checks the
 * camera's projection, how map objects built from the models obj1 and obj2 are drawn, the minimap,
 * and the start of the race. Each test starts from a blank image and a camera reset by
 * cameraAtTheOrigin, then counts pixels of a colour to measure what was drawn. The expected rows
 * follow row 120 plus the camera's height above the point times 200 over its depth, all in world
 * units.
 */
package game.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.car.Car;
import game.resource.ResourceManager;
import game.scene.SceneLoader;
import lib.game.geom.Vec3;
import lib.game.map.MapObject;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import race.RaceFixture;
import race.track.TrackMinimap;

public class WorldTest {
    /**
     * One world unit in the 20-bit fixed point that positions and the camera use.
     */
    private static final long UNIT = 1L << 20;
    private static RaceFixture fixture;
    private Image image;
    private Graphics g;

    @BeforeClass
    public static void loadRace() throws Exception {
        fixture = new RaceFixture(1, 5, 3);
    }

    // A blank screen and the camera at the origin, 40 units up, looking along -z.
    @Before
    public void cameraAtTheOrigin() {
        image = Image.createImage(240, 320);
        g = image.getGraphics();
        Car.worldOrigin.set(0L, 40L * UNIT, 0L);
        Car.camDirection.set(0L, -UNIT);
    }

    private int countInColumn(int x, int colour) {
        // Reads one pixel column over all 320 rows and counts the pixels whose colour, ignoring
        // alpha, equals colour.
        int[] column = new int[320];
        image.getRGB(column, 0, 1, x, 0, 1, 320);
        int count = 0;
        for (int i = 0; i < column.length; i++) {
            count += (column[i] & 0xffffff) == colour ? 1 : 0;
        }
        return count;
    }

    /**
     * Builds a map object for the model standing on the ground at x 0, depth units in front of the
     * camera; a negative depth puts it behind.
     */
    private static MapObject standing(String model, long depth) {
        return new MapObject(new TileMap(model), 0L, new GameData(), new Vec3(0L, 0L, -depth * UNIT), null);
    }

    @Test
    public void aPointAheadLandsOnScreenAndOneBehindDoesNot() {
        GameData world = ResourceManager.world;
        Vec3 ahead = new Vec3(0L, 0L, -100L * UNIT);
        // After the camera transform, depth is positive z. A ground point 100 units ahead gives z
        // 100, column 120, and row 120 + 40 × 200 / 100 = 200 when seen from 40 units up.
        world.camera.transform(ahead);
        assertEquals(100L * UNIT, ahead.z);
        assertEquals(120, GameData.toScreenX(ahead));
        assertEquals(120 + 40 * 200 / 100, GameData.toScreenY(ahead));
        // +x is on the driver's left when the road runs along -z, as Track.sidePoint has it.
        Vec3 left = new Vec3(10L * UNIT, 0L, -100L * UNIT);
        world.camera.transform(left);
        assertTrue(GameData.toScreenX(left) < 120);
        // A point behind the camera transforms to negative z, and an object placed there must
        // leave column 120 without its colour.
        Vec3 behind = new Vec3(0L, 0L, 100L * UNIT);
        world.camera.transform(behind);
        assertTrue(behind.z < 0L);
        standing("obj2", -100L).draw(g, world);
        assertEquals("nothing drawn from behind", 0, countInColumn(120, 0xe0c020));
    }

    @Test
    public void aModelsScriptDrawsItsQuadInItsColourWhereItStands() {
        standing("obj2", 100L).draw(g, ResourceManager.world);
        // The board spans 30 to 60 units up: rows 80 to 140 at a depth of 100.
        assertEquals(60, countInColumn(120, 0xe0c020), 2);
        // A single pixel at row 110, which is 120 + (40 − 45) × 2 at depth 100 and so the board's
        // middle 45 units up, must have the board's exact colour.
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 120, 110, 1, 1);
        assertEquals(0xe0c020, pixel[0] & 0xffffff);
    }

    @Test
    public void aFrameImageIsDrawnAtTheSizeNearestItsDistance() {
        // 70 units at depth 100 would need 70 × 200 / 100 = 140 rows, but only 80 are drawn; at
        // depth 300 the need is about 47 rows, and 50 are drawn.
        standing("obj1", 100L).draw(g, ResourceManager.world);
        assertEquals("70 units at 100 want 140 rows: the largest size", 80, countInColumn(120, 0x207020));
        // Called again to clear the image and reset the camera before the second draw.
        cameraAtTheOrigin();
        standing("obj1", 300L).draw(g, ResourceManager.world);
        assertEquals("70 units at 300 want 47 rows", 50, countInColumn(120, 0x207020));
    }

    @Test
    public void theMinimapFitsTheTrackInItsBoxWithADotPerCar() {
        // The box is 48 by 53 pixels at (3, 25), so every white outline pixel must fall in columns
        // 3 to 50 and rows 25 to 77. No view image is set, so only the outline and the car dots
        // land on the black fill.
        TrackMinimap map = new TrackMinimap(fixture.track.minimapData, fixture.race, 48, 53, 3, 25, 48, 53, 0, true, 240, 240);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        map.draw(g);
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        int top = 320;
        int bottom = 0;
        int red = 0;
        for (int i = 0; i < pixels.length; i++) {
            int x = i % 240;
            int y = i / 240;
            if ((pixels[i] & 0xffffff) == 0xffffff) {
                assertTrue("outline inside the box at " + x + "," + y, x >= 3 && x < 51 && y >= 25 && y < 78);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
            }
            // The player's dot is red and the other cars' dots are yellow, so this count sees only
            // the player.
            red += (pixels[i] & 0xffffff) == 0xff0000 ? 1 : 0;
        }
        // The oval is taller than wide, so its height fills the box but for the border.
        assertTrue(bottom - top >= 45);
        // The dot is a 3 by 3 square, which gives 9 red pixels.
        assertEquals("the player's dot", 9, red);
    }

    @Test
    public void theWorldHoldsTheSceneryAndTheOpponentsAndTheStartBannerStartsTheRace() throws Exception {
        Field objects = GameData.class.getDeclaredField("objects");
        objects.setAccessible(true);
        // GameData's private list holds one object per scene event plus three more for the
        // opponents.
        assertEquals(SceneLoader.events.size() + 3, ((Vector) objects.get(ResourceManager.world)).size());
        assertFalse(Car.running);
        int frames = 0;
        // Runs frames, at most 400, until the start banner sets Car.running.
        while (!Car.running && frames < 400) {
            fixture.frame(0);
            frames++;
        }
        assertTrue(Car.running);
        assertTrue("the banner plays three steps of 25 ticks", frames >= 75);
    }
}
