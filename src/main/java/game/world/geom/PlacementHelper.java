/*
 * Declares an empty final class with no fields or methods.
 */
package game.world.geom;

public final class PlacementHelper {
}
