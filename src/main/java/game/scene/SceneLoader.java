/*
 * Parses a binary scene description into a time-ordered list of integer events and builds a
 * TileMap for every object it names. parse reads count-prefixed tables in a fixed order, then
 * expands each "obj<id>" or "gbj<id>" entry; a group is a list of object ids with gaps between
 * them, loaded on demand from a .g2d resource into the static groups cache. Two sources feed the
 * events: fixed start times tied to entries, and per-object clocks stepped through 50-unit ticks
 * that emit only inside their timing windows. Results live in static fields, so each parse
 * replaces the previous scene's events and tables.
 */
package game.scene;

import game.io.ResourceLoader;
import game.map.GameData;
import game.map.TileMap;
import game.util.BufferPool;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public class SceneLoader {

    /**
     * Size of the group cache built at the start of each parse, so group ids must be below 64.
     */
    private static byte capacity = 64;
    // group tables indexed by group id: pairs of (object id, time offset)
    private static int[][] groups = {{1, 200, 2, 300, 1}, {1, 200, 2}, {1, 200, 2, 300, 1}, {1, 200, 2, 300, 1}};

    public static int[] positions;

    /**
     * Stored value is the read int times 2^20, widened to long so it cannot overflow; a stored 3
     * becomes 3145728.
     */
    public long duration;
    /**
     * Rebuilt on every parse; each element is an int[4] whose first slot is the time at which it
     * was emitted.
     */
    public static Vector events;

    private static int[] tileIds;
    private static int[] offsets;
    private static byte[] flags;
    
    public int[] levelIds;

    public SceneLoader() {
        new BufferPool();
        new Vector();
        new Vector();
    }

    /**
     * Reads every table first and only then builds events, because the expansion steps index
     * across several tables at once; any read failure aborts before events is touched.
     */
    public final void parse(final byte[] data) {
        SceneLoader.groups = new int[SceneLoader.capacity][];
        String[] entries = null ;
        int numFrames = 0;
        int[] objIds = null;
        int[][] timing = null;
        byte[] frameIds = null;
        int[] states = null;
        int timelineLength = 0;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

            in.skipBytes(in.readShort() << 1); // skip a short array: (array len) << 1 bytes
            
            // Each name starts with a three-letter prefix, "obj" or "gbj", followed by a decimal
            // id, for example "obj12" or "gbj3".
            entries = new String[in.readShort()];            
            for (int i = 0; i < entries.length; i++) {
                entries[i] = in.readUTF();
            }
            this.duration = in.readInt() * 1048576L;
            // This count also fixes how many objIds quadruples are consumed later, so objIds must
            // hold at least four values per timing array.
            numFrames = in.readShort();
            
            System.out.println("num "+numFrames);
            timing = new int[numFrames][];
            
            // Each array is later read as (start, end) pairs, so its length must be even.
            for (int i = 0; i < timing.length; i++) {
                timing[i] = new int[in.readShort()];
                for (int j = 0; j < timing[i].length; j++) {
                    timing[i][j] = in.readInt();
                }
            }
            // Read as groups of four: an index into entries, a clock step, and two values copied
            // into the emitted event.
            objIds = new int[in.readShort()];            
            for (int i = 0; i < objIds.length; i++) {
                objIds[i] = in.readShort();
            }
            // Read as (start time, value) pairs, one pair for each byte of frameIds.
            states = new int[in.readShort()];            
            for (int i = 0; i < states.length; i++) {
                states[i] = in.readInt();
            }
            
            // The bytes are signed, so an entry index above 127 reads back negative.
            frameIds = new byte[in.readShort()];
            in.read(frameIds);
            timelineLength = in.readInt();
            SceneLoader.offsets = new int[in.readShort()];            
            for (int i = 0; i < SceneLoader.offsets.length; i++) {
                SceneLoader.offsets[i] = in.readInt();
            }

            SceneLoader.tileIds = new int[in.readShort()];
            for (int i = 0; i < SceneLoader.tileIds.length; i++) {
                SceneLoader.tileIds[i] = in.readInt();
            }
    
        SceneLoader.flags = new byte[in.readShort()];            
            for (int i = 0; i < SceneLoader.flags.length; i++) {
                SceneLoader.flags[i] = in.readByte();
            }
            
            this.levelIds = new int[in.readShort()];            
            for (int i = 0; i < levelIds.length; i++) {
                this.levelIds[i] = in.readInt();
            }
            
            SceneLoader.positions = new int[in.readShort()];            
            for (int i = 0; i < SceneLoader.positions.length; i++) {
                SceneLoader.positions[i] = in.readInt();
            }
            
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            // The scene cannot be built from part of its data.
            throw new IllegalArgumentException(e.toString());
        }

        SceneLoader.events = new Vector();

        // Only the first three characters are compared, so a name shorter than three characters
        // throws here; a group entry builds one TileMap for each member id in its even slots.
        for (int i = 0; i < entries.length; ++i) {
            if (entries[i].substring(0, 3).equals("obj")) {
                addObject(entries[i]);
            } else if (entries[i].substring(0, 3).equals("gbj")) {
                int index = parseGroupId(entries[i]);
                // Group tables alternate ids and gaps: {1, 200, 2, 300, 1} means objects 1, 2 and
                // 1.
                for (int j = 0; j < SceneLoader.groups[index].length; j += 2) {
                    addObject("obj" + SceneLoader.groups[index][j]);
                }
            }
        }
        Vector scheduled = new Vector();
        int l = 0;
        for (int i = 0; i < states.length; i += 2) {
            int obj;
            if ((obj = parseObjectId(entries[frameIds[l]])) != -1) {
                scheduled.addElement(new int[]{states[i], states[i + 1], obj, 0});
            } else {
                // Members of a group start one after another, each pushed later by the gaps before
                // it: start 1000 with {1, 200, 2, 300, 1} yields object 1 at 1000, object 2 at
                // 1200 and object 1 at 1500.
                int group = parseGroupId(entries[frameIds[l]]);
                int ts = states[i];
                for (int j = 0; j < SceneLoader.groups[group].length; j += 2) {
                    scheduled.addElement(new int[]{ts, states[i + 1], SceneLoader.groups[group][j], 0});
                    // Stops before the last id, so a table of odd length is never read past its
                    // end.
                    if (j < SceneLoader.groups[group].length - 1) {
                        ts += SceneLoader.groups[group][j + 1]; //dur
                    }

                }

            }
            ++l;
        }
        Vector recordList = new Vector();
        Vector windowList = new Vector();
        int k = 0;
        for (int i = 0; i < timing.length; ++i) {
            // Entries with neither prefix get no record; a group makes one record per member, each
            // sharing the same timing array, which keeps records[j] and windows[j] aligned.
            if (parseObjectId(entries[objIds[k]]) != -1) {
                recordList.addElement(new int[]{parseObjectId(entries[objIds[k]]), objIds[k + 1], objIds[k + 2], objIds[k + 3]});
                windowList.addElement(timing[i]);
            } else {
                if (entries[objIds[k]].substring(0, 3).equals("gbj")) {
                    int group = parseGroupId(entries[objIds[k]]);
                    for (int j = 0; j < SceneLoader.groups[group].length; j += 2) {
                        recordList.addElement(new int[]{SceneLoader.groups[group][j], objIds[k + 1], objIds[k + 2], objIds[k + 3]});
                        windowList.addElement(timing[i]);
                    }
                }
            }
            k += 4;
        }

        int[][] records = new int[recordList.size()][4];
        int[][] windows = new int[windowList.size()][];
        for (int i = 0; i < recordList.size(); i++) {
            records[i] = (int[]) recordList.elementAt(i);
        }
        for (int i = 0; i < windowList.size(); i++) {
            windows[i] = (int[]) windowList.elementAt(i);
        }
        
        // step through the timeline in 50-unit ticks and emit the events in order
        int[] clocks = new int[records.length];
        int target = 0;
        // With timelineLength at 0 or below, no events are emitted.
        for (int i = 0; i < timelineLength; i += 50) {
            for (int j = 0; j < records.length; j++) {
                // The step is kept only once the tick has passed the advanced clock, otherwise it
                // is undone below. With step 30 and window (40, 100): tick 100 takes the clock to
                // 60, which lies within one step of 40, so it snaps back to 40 and an event at 40
                // is emitted; tick 150 gives 70 and another event; tick 200 gives 100, which is
                // outside because both bounds are exclusive.
                clocks[j] += records[j][1];
                boolean inWindow = false;
                if (i > clocks[j]) {
                    for (int k2 = 0; k2 < windows[j].length; k2 += 2) {
                        if (!(windows[j][k2] < clocks[j] && clocks[j] < windows[j][k2 + 1])) {
                            continue;
                        }
                        if (clocks[j] - windows[j][k2] < records[j][1]) {
                            clocks[j] = windows[j][k2];
                        }
                        inWindow = true;
                        break;
                    }
                  
                    if(inWindow){
                        events.addElement(new int[]{clocks[j],records[j][2],records[j][0],records[j][3]});
                    }
                } else {
                    clocks[j] -= records[j][1];
                  
                }
            }
            // Scheduled events are assumed to be sorted by start time. Removing an element
            // shifts the rest down, so the next element moves to index m, which is read again.
            for (int m = target; m < scheduled.size(); m++) {
                // A scheduled event is emitted on the first tick strictly after its start, so
                // start 120 goes out at tick 150, after that tick's clock events.
                int[] event = (int[]) scheduled.elementAt(m);
                if (i > event[0]) {
                    events.addElement(event);
                    scheduled.removeElement(event);
                    m--;
                } else {
                    break;
                }
                
            }

        }
        
        // parse reallocates the cache at its start, so group tables are reloaded from resources on
        // each parse.
        SceneLoader.groups = null;
        System.gc();

    }

    /**
     * Returns the decimal after the prefix ("obj12" gives 12) or -1; a tail that is not a number
     * throws NumberFormatException, which escapes parse.
     */
    private static int parseObjectId(String index) {
        if (index.substring(0, 3).endsWith("obj")) {
            return Integer.parseInt(index.substring(3, index.length()));
        } else {
            return -1;
        }
    }

    /**
     * Returns -1 for other prefixes; an id of 64 or more overruns the cache.
     */
    private static int parseGroupId(String idx) {
        if (idx.substring(0, 3).endsWith("gbj")) {
            int index = Integer.parseInt(idx.substring(3, idx.length()));
            if (SceneLoader.groups[index] == null) {
                // Loaded once per parse call and cached. A failed load throws.
                SceneLoader.groups[index] = loadGroup(idx);
            }
            return index;
        }
        return -1;
    }

    /**
     * The resource name is the full entry name plus ".g2d", such as "gbj3.g2d"; its layout is a
     * short count followed by that many shorts, widened to int with sign extension.
     */
    private static int[] loadGroup(String index) {
        int[] data = null;
        try {
            byte[] b = ResourceLoader.readBytes(index + ".g2d");
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
            data = new int[in.readShort()];
            for (int i = 0; i < data.length; i++) {
                data[i] = in.readShort();
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e.toString());
        }

        return data;
    }

    /**
     * Each call builds a new TileMap, which reads "/" plus the entry name plus ".m2d", such as
     * "/obj12.m2d"; a group listing object 1 twice loads it twice, and the later map stays in its
     * slot.
     */
    private static void addObject(String src) {
        int index = parseObjectId(src);
        if (index != -1) {
            // The index must fit within GameData.tileMaps. The full entry name, prefix included,
            // becomes the map resource name.
            GameData.tileMaps[index] = new TileMap(src);
        }
    }
}
