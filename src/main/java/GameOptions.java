import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Holds the sound, vibration and language options kept in the "OptionsHitori" record store, plus 97
 * text lines read from the "/s.txt" resource.
 */
public final class GameOptions {
    public String []lines;
    public boolean vibrateEnabled;
    public boolean soundEnabled;

    public int language;
    public int lineOffset = 0;

    public GameOptions(){
    lines = new String[97];
}

    /**
     * On first run, when no stored options exist, defaults are written so later loads find a
     * record; the result is always false.
     */
    public final boolean update() {
        // show options for first-times
        if(!(this.load())){
            this.language = 0;           
            this.soundEnabled = true;
            this.vibrateEnabled = true;

            this.save();
        };

        this.loadLines();

        return false;
    }

    /**
     * Reads "/s.txt" byte by byte up to a '^' terminator, then splits it into exactly 97 lines; a
     * missing or short resource leaves later entries as empty strings.
     */
    public final void loadLines() {
      String buffer = "";
      char ch;

      this.lineOffset = 0;

      for (int a = 0; a < 97; a++) {
          this.lines[a] = null;
      };

      System.gc();
      try {
          DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/s.txt"));

          ch = (char)dis.readUnsignedByte();
          // Bytes are widened to chars one to one, so only single-byte text reads correctly.
          while (ch != '^') {
              buffer = buffer + ch;
              ch = (char)dis.readUnsignedByte();
          };
          dis.close();

          System.gc();

      } catch (Exception e) {
          e.printStackTrace();
      };

      for (int a = 0; a < 97; a++) {
        this.lines[a] = this.readLine(buffer);
      };

      System.gc();
    };

    /**
     * Reads from lineOffset up to the next '\n' and advances lineOffset past it; running off the
     * end of the buffer returns an empty string without moving the offset.
     */
    private String readLine(String buffer) {
      String full_line = "";
      char   read_char;

      try {
          // read until new-line char
          int rd_cnt = this.lineOffset;

          while ((read_char = buffer.charAt(rd_cnt)) != '\n') {
            full_line = full_line + read_char;
            rd_cnt++;
          };

          this.lineOffset = rd_cnt + 1;

          // drop the last char before the new-line
          return full_line.substring(0, (full_line.length()-1));
      } catch (Exception e) {
          return "";
      }
    };

    // this can be used at any point to store values
    public final void save() {
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore("OptionsHitori", true);

            if (rms.getNumRecords() > 0) {
                rms.deleteRecord(rms.getNextRecordID()-1);
            };


            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            try {
                if(this.soundEnabled)
                    dos.writeInt(1);
                else
                    dos.writeInt(0);

                if(this.vibrateEnabled)
                    dos.writeInt(1);
                else
                    dos.writeInt(0);

                // Record layout is three ints in order: sound flag, vibrate flag, language; load()
                // must read them in the same order.
                dos.writeInt(this.language);


                dos.flush();
            } catch(IOException e) { }

             byte []bytes = baos.toByteArray();
             rms.addRecord(bytes, 0, bytes.length);

            // close streams; the record store closes below, on every path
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

    /**
     * Returns true whenever the store opened and its last record was read, even if the record was
     * shorter than expected and some fields kept their old values.
     */
    private boolean load() {
        boolean result = false;
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore("OptionsHitori", false);

            // get last record index
            int lastRecord = rms.getNextRecordID() - 1;

            // read the data into a byte buffer
            ByteArrayInputStream bais = new ByteArrayInputStream(rms.getRecord(lastRecord));

            // convert the bytes to option values
            DataInputStream dis = new DataInputStream(bais);

            try {
                this.soundEnabled = dis.readInt() == 1;

                this.vibrateEnabled = dis.readInt() ==1;

                this.language = dis.readInt();


            } catch(IOException e) { }

            result = true;
            dis.close();
            bais.close();
        } catch(RecordStoreNotFoundException e) {
            result = false;
        } catch(RecordStoreException e) {
        } catch(Exception e) {
        } finally {
            if (rms != null) {
                try { rms.closeRecordStore(); } catch(RecordStoreException e) { }
            };
        };

        return result;
    }
};
