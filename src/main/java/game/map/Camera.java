package game.map;

import app.car.Car;
import lib.game.geom.Vec3;

/**
 * The race camera: it stands at Car.worldOrigin and looks along Car.camDirection, both set by
 * Car.updateCamera each frame.
 */
public final class Camera {

    /**
     * Turns a world point into camera space: x to the right, y up, z the depth ahead.
     */
    public final void transform(Vec3 point) {
        long dx = point.x - Car.worldOrigin.x;
        long dz = point.z - Car.worldOrigin.z;
        long fx = Car.camDirection.x;
        // The direction's y is used as its world z.
        long fz = Car.camDirection.y;
        // Depth is the dot product with the direction and x the cross product; a non-unit
        // direction scales both.
        point.set(dx * fz - dz * fx >> 20, point.y - Car.worldOrigin.y, dx * fx + dz * fz >> 20);
    }
}
