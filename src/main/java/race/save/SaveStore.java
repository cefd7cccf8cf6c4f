/*
 * Writes the unlock flags as one record of ten bytes: three car flags, six track flags and the
 * full-version flag, one byte each.
 */
package race.save;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Saved progress: record 1 of RecordStore "GAMESTATUS" holds the car flags, the track flags and
 * the full-version flag, in the order RaceGame.loadSaveData reads them.
 */
public final class SaveStore {
    public static boolean[] carUnlocked = new boolean[3];
    public static boolean[] trackUnlocked = new boolean[6];
    public static boolean fullVersion = false;

    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The write order and array lengths must match what the reading side expects, or the
            // flags load shifted.
            for (int i = 0; i < carUnlocked.length; i++) {
                out.writeBoolean(carUnlocked[i]);
            }
            for (int i = 0; i < trackUnlocked.length; i++) {
                out.writeBoolean(trackUnlocked[i]);
            }
            out.writeBoolean(fullVersion);
            byte[] record = bytes.toByteArray();
            // The true argument creates the store when it does not exist yet.
            RecordStore store = RecordStore.openRecordStore("GAMESTATUS", true);
            // The first save adds the record, which an empty store numbers 1; later saves
            // overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
