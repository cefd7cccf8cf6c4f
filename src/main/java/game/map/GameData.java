package game.map;

import app.car.Car;
import app.media.ConfigReader;
import app.media.InputHandler;
import game.scene.SceneLoader;
import lib.game.geom.Vec3;
import lib.game.map.MapObject;
import race.RaceGame;
import race.track.Track;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The 3-D world of a race: the track, the cars and the scenery, drawn from the camera.
 */
public final class GameData {
    public static TileMap[] tileMaps;
    public static GameData current;
    public static InputHandler inputHandler;
    public static long time;
    // Pixels per world unit at a depth of one unit.
    private static final int FOCAL = 200;
    /**
     * Ten world units; nearer models are skipped and road corners are clipped to this depth.
     */
    private static final long NEAR = 10L << 20;
    /**
     * Models beyond 1500 units are skipped; the road's reach is set by VIEW_POINTS instead.
     */
    private static final long FAR = 1500L << 20;
    /**
     * Track points drawn ahead of the camera's segment, at most the track's count.
     */
    private static final int VIEW_POINTS = 60;

    public Camera camera = new Camera();
    private Track track;
    private Car player;
    private Vector objects = new Vector();
    private int skyColor;
    private int groundColor;
    private int roadColor;
    private int stripeColor;
    private int kerbColor;

    public GameData() {
    }

    private static int horizon() {
        // Example: a 320-pixel screen puts the horizon at row 120.
        return app.canvas.RaceGame.SCREEN_HEIGHT * 3 / 8;
    }

    public static int toScreenX(Vec3 point) {
        // Depth is floored at NEAR so points at or behind the camera never divide by zero or flip
        // sides. Example: x of 5 units at depth 50 lands 20 pixels right of centre.
        return app.canvas.RaceGame.SCREEN_WIDTH / 2 + (int) (point.x * FOCAL / Math.max(point.z, NEAR));
    }

    public static int toScreenY(Vec3 point) {
        // Screen y grows downward, so world height is subtracted.
        return horizon() - (int) (point.y * FOCAL / Math.max(point.z, NEAR));
    }

    /**
     * Registers a model to be drawn with the world.
     */
    public final void add(MapObject object) {
        objects.addElement(object);
    }

    /**
     * Keeps the track and the player, takes the colours from the track's cfg and stands the
     * scene's objects beside the track: each event gives the object's time on the scene's
     * timeline (a lap is the scene's duration), its offset to the left in world units and its
     * model's number.
     */
    public final void setup(Track track, Car[] cars, ConfigReader config, RaceGame race) {
        this.track = track;
        this.player = race.player;
        skyColor = config.getInt("sky");
        groundColor = config.getInt("ground");
        roadColor = config.getInt("road");
        stripeColor = config.getInt("stripe");
        kerbColor = config.getInt("kerb");
        // Whole units of the scene's duration; it must be at least 1.0 or the division below
        // fails.
        long lap = track.scene.duration >> 20;
        for (int i = 0; i < SceneLoader.events.size(); i++) {
            int[] event = (int[]) SceneLoader.events.elementAt(i);
            TileMap model = tileMaps[event[2]];
            if (model != null) {
                // Example: a time of 90 on a lap of 60 lands at 1.5 track lengths, wrapped to
                // halfway round.
                long position = track.length * event[0] / lap % track.length;
                // Offsets scale by 20 world units; the object adds itself through add, so nothing
                // is kept here.
                new MapObject(model, position, this, track.sidePoint(position, (long) event[1] * 20L << 20, 0), track);
            }
        }
    }

    public final void release() {
        objects.removeAllElements();
        track = null;
        player = null;
    }

    private long depthOf(Vec3 position) {
        Vec3 point = new Vec3();
        // A copy, since transform overwrites its argument.
        point.set(position);
        camera.transform(point);
        return point.z;
    }

    /**
     * Sky and ground, the road ahead far to near, then the models by depth with the player's car
     * among them.
     */
    public final void draw(Graphics g) {
        int width = app.canvas.RaceGame.SCREEN_WIDTH;
        int height = app.canvas.RaceGame.SCREEN_HEIGHT;
        g.setColor(skyColor);
        g.fillRect(0, 0, width, horizon());
        g.setColor(groundColor);
        g.fillRect(0, horizon(), width, height - horizon());
        drawRoad(g);

        int count = objects.size();
        MapObject[] shown = new MapObject[count];
        long[] depths = new long[count];
        int visible = 0;
        for (int i = 0; i < count; i++) {
            MapObject object = (MapObject) objects.elementAt(i);
            long depth = depthOf(object.pos);
            // Both limits exclude the bound itself.
            if (depth > NEAR && depth < FAR) {
                // Insertion keeps the list farthest first.
                int at = visible++;
                // Strict '<' places an equal depth after those already listed, keeping their added
                // order.
                while (at > 0 && depths[at - 1] < depth) {
                    depths[at] = depths[at - 1];
                    shown[at] = shown[at - 1];
                    at--;
                }
                depths[at] = depth;
                shown[at] = object;
            }
        }
        // Models at exactly the player's depth are drawn after the car, over it.
        long playerDepth = depthOf(player.curPos);
        int next = 0;
        while (next < visible && depths[next] > playerDepth) {
            shown[next++].draw(g, this);
        }
        player.draw(g, this);
        while (next < visible) {
            shown[next++].draw(g, this);
        }
    }

    private void drawRoad(Graphics g) {
        int count = track.segments.length;
        int points = Math.min(VIEW_POINTS, count);
        // Widths take the same factor of 20 as the scenery offsets in setup.
        long half = track.width / 2L * 20L;
        long kerb = half + track.margin * 20L;
        Vec3[] edges = new Vec3[4];
        Vec3[] previous = null;
        // Points from the far end back to the camera's segment.
        for (int k = points; k >= 0; k--) {
            // Indices wrap past the last segment to the start of the lap. Painting far to near
            // lets nearer strips cover farther ones.
            int i = (player.camSeg + k) % count;
            long position = track.segmentStarts[i];
            Vec3[] current = new Vec3[]{track.sidePoint(position, kerb, i), track.sidePoint(position, half, i),
                    track.sidePoint(position, -half, i), track.sidePoint(position, -kerb, i)};
            for (int e = 0; e < 4; e++) {
                camera.transform(current[e]);
            }
            // The first point only opens the strip, so points + 1 points give points strips.
            if (previous != null) {
                // Even and odd segments alternate colours, giving the kerb and lane stripes.
                g.setColor(i % 2 == 0 ? kerbColor : 0xffffff);
                // Corners go far pair first, then near pair, the order fillQuad clips by.
                fillQuad(g, previous[0], previous[1], current[1], current[0], edges);
                fillQuad(g, previous[2], previous[3], current[3], current[2], edges);
                g.setColor(i % 2 == 0 ? roadColor : stripeColor);
                fillQuad(g, previous[1], previous[2], current[2], current[1], edges);
            }
            previous = current;
        }
    }

    // Fills a quad given in camera space; a side that crosses the near plane is cut at it.
    private static void fillQuad(Graphics g, Vec3 a, Vec3 b, Vec3 c, Vec3 d, Vec3[] clipped) {
        // Wholly at or behind the near plane, the quad is not drawn.
        if (a.z <= NEAR && b.z <= NEAR && c.z <= NEAR && d.z <= NEAR) {
            return;
        }
        // a-b is the far side and c-d the near one; each near corner is pulled to the near plane.
        clipped[0] = a.z > NEAR ? a : nearPoint(d, a);
        clipped[1] = b.z > NEAR ? b : nearPoint(c, b);
        clipped[2] = c.z > NEAR ? c : nearPoint(b, c);
        clipped[3] = d.z > NEAR ? d : nearPoint(a, d);
        int[] x = new int[4];
        int[] y = new int[4];
        for (int i = 0; i < 4; i++) {
            x[i] = toScreenX(clipped[i]);
            y[i] = toScreenY(clipped[i]);
        }
        // Two triangles split the quad along its a-c diagonal.
        g.fillTriangle(x[0], y[0], x[1], y[1], x[2], y[2]);
        g.fillTriangle(x[0], y[0], x[2], y[2], x[3], y[3]);
    }

    // The point where the way from inside (in front of the near plane) to outside crosses it.
    private static Vec3 nearPoint(Vec3 inside, Vec3 outside) {
        // With both ends behind there is no crossing; the point keeps its x and y at the near
        // depth.
        if (inside.z <= NEAR) {
            return new Vec3(outside.x, outside.y, NEAR);
        }
        // Fraction of the way from inside to outside, in fixed point. Example: depths 30 and 0
        // with NEAR 10 give 2/3.
        long t = (inside.z - NEAR << 20) / (inside.z - outside.z);
        return new Vec3(inside.x + ((outside.x - inside.x) * t >> 20), inside.y + ((outside.y - inside.y) * t >> 20), NEAR);
    }
}
