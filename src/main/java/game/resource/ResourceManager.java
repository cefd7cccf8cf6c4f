/*
 * Keeps one GameData instance in a static field, so every caller shares the same world database,
 * created when the class is first initialized; two private counters start at 0 and 1.
 */
package game.resource;

import game.map.GameData;

import java.util.Vector;

// ============================================================================
//  ResourceManager — holds the world database (GameData) and global counters
// ============================================================================
public final class ResourceManager {

    // -- World data ----------------------------------------------------
    public static GameData world = new GameData();

    // -- Global counters -----------------------------------------------
    private static int baseIndex = 0;
    private static int stepIndex = 1;

    // -- Constructor ---------------------------------------------------
    public ResourceManager() {
        new Vector();
        new Vector();
    }

}
