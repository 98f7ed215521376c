import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Best times of the 60 puzzles, 20 a stage, in tenths of a second (0 = not solved yet), kept in
 * the "TimesHitori" record store, and each stage's percent solved. Also holds the three puzzle
 * tables that BaseScreen.initStage reads.
 */
public final class BestTimes {
    public static byte[] easyValues;
    public static byte[] mediumValues;
    public static byte[] hardValues;

    public int[] times = new int[60];
    public int[] percents = new int[3];

    /**
     * With no stored times every time and percent stays 0.
     */
    public final void load() {
        RecordStore rms = null;
        try {
            // Without a store this open throws, so a fresh object keeps all 60 times at 0.
            rms = RecordStore.openRecordStore("TimesHitori", false);

            // read the last record
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rms.getRecord(rms.getNextRecordID() - 1)));

            // A record shorter than 240 bytes (60 ints) fills only the leading times.
            try {
                for (int a = 0; a < 60; a++) {
                    this.times[a] = dis.readInt();
                };
            } catch(IOException e) { }

            dis.close();
        } catch(RecordStoreException e) {
        } catch(Exception e) {
        } finally {
            if (rms != null) {
                try { rms.closeRecordStore(); } catch(RecordStoreException e) { }
            };
        };

        // Runs even when reading failed, so percents always match times.
        this.countPercents();
    };

    /**
     * Keeps the board's time when the puzzle had none or a longer one, then stores all times.
     */
    public final void recordTime(PuzzleBoard board) {
        // 20 puzzles a stage: difficulty 2, puzzle 19 gives index 59.
        int indx = board.puzzleIndex + board.difficulty * 20;

        if (this.times[indx] == 0 || board.playTime < this.times[indx]) {
            this.times[indx] = board.playTime;
        };
        // Memory is updated before storing, so a failed store still counts the time for this
        // session.
        this.countPercents();

        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore("TimesHitori", true);

            // Only one record is kept: the last is deleted before the new one is added, so load
            // finds it at the next ID minus one.
            if (rms.getNumRecords() > 0) {
                rms.deleteRecord(rms.getNextRecordID()-1);
            };

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            try {
                for (int a = 0; a < 60; a++) {
                    dos.writeInt(this.times[a]);
                };
                dos.flush();
            } catch(IOException e) { }

            byte []bytes = baos.toByteArray();
            rms.addRecord(bytes, 0, bytes.length);

            dos.close();
            baos.close();
        } catch(RecordStoreException e) { }
        catch(Exception e) { }
        finally {
            if (rms != null) {
                try { rms.closeRecordStore(); } catch(RecordStoreException e) { }
            };
        };
    };

    // each solved puzzle of a stage is 5 percent
    private void countPercents() {
        for (int stage = 0; stage < 3; stage++) {
            this.percents[stage] = 0;
            for (int a = 0; a < 20; a++) {
                // 20 puzzles at 5 each make 100.
                if (this.times[a + stage * 20] != 0) {
                    this.percents[stage] += 5;
                };
            };
        };
    };
};
