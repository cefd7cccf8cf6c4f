package app.car;

/**
 * Carries the frame's key states from the race to every car.
 */
public final class Viewport {
    /**
     * One shared field read by every car, holding only this frame's keys.
     */
    public int keyState;
}
