package lib.game.map;

/**
 * Static, so a set variant stays in force for every later frame load until reset.
 */
public final class ModelConfig {
    /**
     * Colour variant for the frame images of the next model loaded; -1 loads them as stored.
     */
    public static int variant = -1;
}
