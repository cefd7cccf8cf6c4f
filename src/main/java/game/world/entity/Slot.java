package game.world.entity;

import lib.game.geom.Vec3;

/**
 * Something the race updates every frame from its slot table; slotIndex is -1 while unregistered.
 */
public abstract class Slot {
    public int slotIndex = -1;
    public Vec3 curPos = new Vec3();
    // The unit direction of travel; world forward at the start is -z.
    public Vec3 heading = new Vec3(0L, 0L, -1048576L);
    public boolean finished = false;
    public int timer;

    public final void place(long x, long y, long z) {
        // Sets in place, so anyone sharing curPos, such as an opponent's model, moves with it.
        curPos.set(x, y, z);
    }

    public abstract void update(long dt);
}
