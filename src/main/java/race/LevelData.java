package race;

import app.media.ConfigReader;

/**
 * What one race is built from, and what it leaves behind for the results screen.
 */
public final class LevelData {
    public byte[] trackBytes;           // the .level file, taken once by RaceGame.loadStage
    public ConfigReader trackConfig;    // the track's cfg
    public String[] carConfigs;         // car cfg paths: the player's first, then one per opponent
    public int[] layout;                // lap count, time limit, then one triple per opponent
    public int[][] results;             // per car: result id (0 for the player) and time
    public int lapCount;
    public int[] lapTimes;              // the player's race time at the end of each lap

    public LevelData(byte[] level, ConfigReader trackConfig, String[] carConfigs, int[] layout) {
        this.trackBytes = level;
        this.trackConfig = trackConfig;
        this.carConfigs = carConfigs;
        this.layout = layout;
        // One slot per lap from layout[0]; an empty layout throws here.
        this.lapTimes = new int[layout[0]];
    }
}
