package lib.game.map;

import game.map.Frame;
import game.map.GameData;
import game.map.TileMap;
import lib.game.geom.Vec3;
import race.track.Track;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A TileMap model standing at a point of the world; an opponent's model shares its car's position.
 * The model's points are world units from that point. Its script draws, by opcode: 1 a line
 * (point, point, colour), 2 a triangle (three points, colour), 3 a quad (four points, colour),
 * 6 a frame image standing on the first point and reaching up to the second (point, point,
 * frame), 7 the same image mirrored. Colours are indices into the model's values.
 */
public final class MapObject {
    public TileMap model;
    public Vec3 pos;

    /**
     * position and track are not kept; the add call alone makes the object drawn.
     */
    public MapObject(TileMap model, long position, GameData world, Vec3 pos, Track track) {
        this.model = model;
        // Held, not copied, so moving that vector moves the model.
        this.pos = pos;
        world.add(this);
    }

    public final void draw(Graphics g, GameData world) {
        short[] points = model.points;
        // Three shorts per point: whole world units from pos, shifted to fixed point below.
        int count = points.length / 3;
        int[] x = new int[count];
        int[] y = new int[count];
        boolean[] inFront = new boolean[count];
        Vec3 point = new Vec3();
        for (int i = 0; i < count; i++) {
            point.set(pos.x + ((long) points[i * 3] << 20), pos.y + ((long) points[i * 3 + 1] << 20),
                    pos.z + ((long) points[i * 3 + 2] << 20));
            world.camera.transform(point);
            // A point must be more than one unit ahead; a shape with any corner closer is skipped,
            // not clipped.
            inFront[i] = point.z > 1048576L;
            x[i] = GameData.toScreenX(point);
            y[i] = GameData.toScreenY(point);
        }
        int offset = 0;
        int[] op;
        while ((op = model.decodeCommand(offset)) != null) {
            // Advanced first so the continue below still moves on.
            offset += TileMap.stride;
            // Opcodes 1, 2 and 3 have 2, 3 and 4 corners; others have none.
            int corners = op[0] == 1 ? 2 : op[0] == 2 ? 3 : op[0] == 3 ? 4 : 0;
            if (corners > 0) {
                boolean shown = true;
                for (int c = 1; c <= corners; c++) {
                    shown &= inFront[op[c]];
                }
                if (!shown) {
                    continue;
                }
                // The colour index follows the last corner.
                g.setColor(model.values[op[corners + 1]]);
                if (corners == 2) {
                    g.drawLine(x[op[1]], y[op[1]], x[op[2]], y[op[2]]);
                } else {
                    g.fillTriangle(x[op[1]], y[op[1]], x[op[2]], y[op[2]], x[op[3]], y[op[3]]);
                    if (corners == 4) {
                        // The quad's second half shares the 1-3 diagonal.
                        g.fillTriangle(x[op[1]], y[op[1]], x[op[3]], y[op[3]], x[op[4]], y[op[4]]);
                    }
                }
            } else if ((op[0] == 6 || op[0] == 7) && inFront[op[1]] && inFront[op[2]]) {
                // Sized to the on-screen height between its two points.
                Image image = sizedImage(model.frames[op[3]], Math.abs(y[op[1]] - y[op[2]]));
                if (image != null) {
                    g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), op[0] == 7 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                            x[op[1]], y[op[1]], Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Of the frame's eight sizes (heights 8 down to 1 sixths of its own), the one nearest to the
     * height wanted on screen.
     */
    static Image sizedImage(Frame frame, int height) {
        if (frame.images == null) {
            return null;
        }
        // At least 1 so frames under six pixels high do not divide by zero. Example: height 60
        // gives step 10; a wanted 35 rounds to 4 sixths, index 4.
        int step = Math.max(1, frame.height / 6);
        int index = 8 - (height + step / 2) / step;
        // Over 8 sixths clamps to the largest size, under half a sixth to the smallest.
        return frame.images[Math.max(0, Math.min(7, index))];
    }
}
