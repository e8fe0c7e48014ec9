/*
 * Keeps five scores, each with its name, in two parallel arrays. The constructor reads them from
 * record 1 of a named record store, and addScore ranks the table and rewrites that record whole.
 * The record holds five int and UTF pairs in rank order.
 */
package common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The table of the five best scores, each with the name entered with it, kept in a record store.
 */
public class ScoreStore {
    /**
     * Index i of scoreValues and index i of scoreDetails belong together. An empty store leaves
     * every score at 0 and every name at "".
     */
    public int[] scoreValues = new int[5];
    public String[] scoreDetails = {"", "", "", "", ""};
    private String name;

    public ScoreStore(String name) {
        this.name = name;
        try {
            // Opens the store, creating it if it does not exist; record 1 is the single record
            // that addScore writes.
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < 5; i++) {
                    scoreValues[i] = input.readInt();
                    scoreDetails[i] = input.readUTF();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Orders the table highest first, each name moving with its score. */
    public void computeRanks() {
        // Insertion sort from high to low. The strict > leaves equal scores in their existing
        // order. For example, 30, 50, 10 becomes 50, 30, 10.
        for (int i = 1; i < 5; i++) {
            for (int j = i; (j > 0) && (scoreValues[j] > scoreValues[j - 1]); j--) {
                int value = scoreValues[j];
                scoreValues[j] = scoreValues[j - 1];
                scoreValues[j - 1] = value;
                String detail = scoreDetails[j];
                scoreDetails[j] = scoreDetails[j - 1];
                scoreDetails[j - 1] = detail;
            }
        }
    }

    public int lowestScore() {
        // Scans all five entries, so the table does not need to be ranked first.
        int lowest = scoreValues[0];
        for (int i = 1; i < 5; i++) {
            lowest = Math.min(lowest, scoreValues[i]);
        }
        return lowest;
    }

    /** Puts the score and name in place of the lowest, ranks the table and writes it to the record store. */
    public void addScore(int score, String detail) {
        // Ranking first puts the lowest entry in slot 4, which is then overwritten. With 50, 40,
        // 30, 20, 10, adding 35 replaces 10, and ranking again gives 50, 40, 35, 30, 20. The score
        // is not compared with the lowest one here.
        computeRanks();
        scoreValues[4] = score;
        scoreDetails[4] = detail;
        computeRanks();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            for (int i = 0; i < 5; i++) {
                output.writeInt(scoreValues[i]);
                output.writeUTF(scoreDetails[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first write adds the record, which becomes id 1 in a new store; later writes
            // replace that record.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
