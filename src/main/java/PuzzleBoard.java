/*
 * Holds one Hitori board: its numbers, the player's marks (0 free, 1 black, 2 unknown) and a
 * scratch grid for the connectivity check, all indexed [col][row]. setPuzzle sizes the board and
 * copies one puzzle out of the BestTimes value arrays. paint draws the board with images and
 * cursor state taken from a GameScreen. validate checks the rules and leaves errorCode and the
 * error cell for paintError. save and restore keep a single record in the "SingleHitori" store,
 * and restore rebuilds the board through setPuzzle after the marks have been read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class PuzzleBoard {
      /**
       * Side of one cell in pixels; every drawing offset in paint and paintError is a multiple of
       * it.
       */
      public int cellSize = 8;

      public byte[][] numbers;
      public byte[][] marks;

      /**
       * Scratch grid for validate's flood: 0 means not reached, otherwise the step count from the
       * start cell plus one.
       */
      public byte[][] visited;

      public int errorCol;
      public int errorRow;

      public int cols;
      public int rows;

      /**
       * Set only by validate on failure, together with errorCol and errorRow; paintError outlines
       * that cell.
       */
      public int errorCode;
      public int puzzleIndex;
      public int difficulty;
      /**
       * Reset only when setPuzzle builds fresh marks; it is saved and restored along with the
       * marks.
       */
      public int playTime = 0;

      /**
       * Cycles 0 to 6, advanced once per paint while the puzzle is unsolved.
       */
      public int blinkPhase = 0;

    public PuzzleBoard()  { };

    /**
     * Sizes the board from difficulty (5, 7 or 9 cells) and grows it by one for puzzle indices
     * above 9. When keepMarks is true the marks and play time are kept, so the marks must already
     * match the new size.
     */
    public final void setPuzzle(int puzzle, int diff, boolean keepMarks) {
        this.puzzleIndex = puzzle;
        this.difficulty = diff;

        int size_offset = 0;
        int puz_in_size = this.puzzleIndex;

        // Any difficulty other than 0 or 1 falls through to the 9-cell board.
        if (diff == 0) {
            this.rows = 5;
        } else if (diff == 1) {
            this.rows = 7;
        } else {
            this.rows = 9;
        };

        // Example: diff 1, puzzle 12 gives rows 8, size_offset 7*7*10 = 490 and puz_in_size 2, so
        // the values array is read from 490 + 64*2 = 618. The offset assumes each array holds ten
        // puzzles of the base size, followed by puzzles one cell larger.
        if (this.puzzleIndex > 9) {
            this.rows = this.rows + 1;
            size_offset = (this.rows-1) * (this.rows-1) * 10;
            puz_in_size = this.puzzleIndex - 10;
        };

        this.cols = this.rows;

        // delete old board parts
        this.numbers = null;
        this.visited = null;

        // With keepMarks the existing marks array is reused unchanged, so its size must already
        // equal the new cols and rows.
        if (!keepMarks) {
            this.marks = null;
        };
        System.gc();

        // create board matrixes
        this.numbers = new byte[this.cols][this.rows];
        this.visited = new byte[this.cols][this.rows];
        if (!keepMarks) {
            this.marks = new byte[this.cols][this.rows];
            this.playTime = 0;

            // Must run after the arrays are allocated, because it writes both numbers and marks;
            // the numbers are then overwritten by the loop below.
            this.clearMarks(true);
        };

        // Each puzzle occupies cols*cols consecutive values, so puz_in_size selects which square
        // block to read inside its size group.
        int    offset = size_offset + ((this.cols * this.cols) * puz_in_size);
        int    indx = 0;

        for (int a = 0; a < this.rows; a++) {
            for (int n = 0; n < this.cols; n++) {
                // assign values and bullets
                if (diff == 0) {
                    // Cell (n, a) reads value offset + a*cols + n, so the stored puzzles are
                    // row-major.
                    this.numbers[n][a] = BestTimes.easyValues[offset + indx];
                } else if (diff == 1) {
                    this.numbers[n][a] = BestTimes.mediumValues[offset + indx];
                } else {
                    this.numbers[n][a] = BestTimes.hardValues[offset + indx];
                };

                indx++;
            };
        };
    };


    /**
     * Resets every mark to 0, and with clearNumbers also every number.
     */
    public final void clearMarks(boolean clearNumbers) {
        // Requires numbers and marks to be at least cols by rows; setPuzzle calls this only after
        // allocating them.
        for (int a = 0; a < this.rows; a++) {
            for (int n = 0; n < this.cols; n++) {
                if (clearNumbers) {
                    this.numbers[n][a] = (byte)0;
                };
                this.marks[n][a] = (byte)0;
            };
        };
    };

    /**
     * Draws cell backgrounds and mark fills, then the white grid, then the digits, then the
     * blinking cursor; each later layer is drawn over the earlier ones.
     */
    public final void paint(Graphics g, int dx, int dy, GameScreen owner) {
        // draw cells background
        for (int a = 0; a < this.rows; a++) {
            for (int n = 0; n < this.cols; n++) {
                g.drawImage(owner.cellImage, (dx + (n * this.cellSize)), (dy + (a * this.cellSize)), (Graphics.LEFT | Graphics.TOP));
                if (this.marks[n][a] == (byte)2) {
                    // unknown
                    g.setColor(0x888888);
                    g.fillRect((dx + (n * this.cellSize)), (dy + (a * this.cellSize)),
                                this.cellSize, this.cellSize);
                } else if (this.marks[n][a] == (byte)1) {
                    // black
                    g.setColor(0x000000);
                    g.fillRect((dx + (n * this.cellSize)), (dy + (a * this.cellSize)),
                                this.cellSize, this.cellSize);
                };
            };
        };

        // lines
        g.setColor(0xffffff);
        // Draws rows+1 horizontal and cols+1 vertical lines, so the outer border is included.
        for (int a = 0; a < (this.rows+1); a++) {
            g.drawLine(dx, (dy + (a * this.cellSize)), (dx + (this.cellSize * this.cols)),
                       (dy + (a * this.cellSize)));
        };
        for (int a = 0; a < (this.cols+1); a++) {
            g.drawLine((dx + (a * this.cellSize)), dy, (dx + (a * cellSize)),
                       (dy + (this.rows * cellSize)));
        };

        // numbers
        for (int a = 0; a < this.rows; a++) {
            for (int n = 0; n < this.cols; n++) {
                int curnum = this.numbers[n][a];
                int num_dx = dx + 3 + (n * this.cellSize);
                int num_dy = dy + 2 + (a * this.cellSize);

                // The numbers image is a strip of 4-pixel glyphs. For values above 9, a 3-pixel
                // clip shows the glyph at strip index 1 as the tens digit, and curnum drops by 10.
                // Example: 10 draws the tens glyph, then glyph 0 one pixel further right. Only
                // values 10 to 19 come out right this way.
                if (curnum > 9) {
                    // draw two digits for this number
                    num_dx += 1;
                    g.setClip(num_dx - 3, num_dy, 3, 6);
                    g.drawImage(owner.numbersImage, num_dx - 7, num_dy, (Graphics.LEFT | Graphics.TOP));
                    curnum -= 10;
                };
                g.setClip(num_dx, num_dy, 4, 6);
                // Shifting the strip left by 4*curnum puts glyph curnum under the 4-by-6 clip.
                g.drawImage(owner.numbersImage, num_dx - (4 * curnum), num_dy, (Graphics.LEFT | Graphics.TOP));
            };
        };

        // The pointer image is a vertical stack of frames, each cellSize+1 tall. blinkPhase >> 1
        // maps phases 0 to 6 onto frames 0,0,1,1,2,2,3, and the clip shows only the current frame.
        // The clip is then widened to the full screen again.
        if (!owner.solved) {
            // draw blinking cursor
            g.setClip((dx+(owner.cursorX*this.cellSize)), (dy+(owner.cursorY*this.cellSize)),
                       this.cellSize+1, this.cellSize+1);
            g.drawImage(owner.pointerImage, (dx+(owner.cursorX*this.cellSize)),
                        (dy+(owner.cursorY*this.cellSize))-((this.cellSize+1)*(this.blinkPhase >> 1)), (Graphics.LEFT | Graphics.TOP));
            g.setClip(0, 0, owner.screenWidth, owner.screenHeight);

            this.blinkPhase++;
            if (this.blinkPhase > 6) {
                this.blinkPhase = 0;
            };
      };
    };

    /**
     * Checks the Hitori rules in order: no repeated value among non-black cells in a row (22) or a
     * column (23), no two black cells side by side (24), and all non-black cells connected (25).
     * The first failure sets errorCode and the error cell and returns false.
     */
    public final boolean validate() {
        // check for duplicates in rows
        for (int row = 0;  row < this.rows; row++) {
            // Every ordered pair of columns is compared, so each pair is checked twice. The
            // reported cell is the first column of the first pair found. Example: row 3,1,3 with
            // no black cells fails at column 0.
            for (int col = 0; col < this.cols; col++) {
                for (int scol = 0; scol < this.cols; scol++) {
                    if ((scol != col) && (this.numbers[col][row] == this.numbers[scol][row])) {
                        // duplicates count only when neither cell is black
                        if ((this.marks[col][row] != (byte)1) && (this.marks[scol][row] != (byte)1)) {
                            this.errorCode = 22;
                            this.errorCol = col;
                            this.errorRow = row;
                            return false;
                        };
                    };
                };
            };
        };

        // check for duplicates in cols
        for (int col = 0;  col < this.cols; col++) {
            // Same pair test down each column, scanning columns first, so the first offending
            // column and its earlier row are reported.
            for (int row = 0; row < this.rows; row++) {
                for (int srow = 0; srow < this.rows; srow++) {
                    if ((srow != row) && (this.numbers[col][row] == this.numbers[col][srow])) {
                        // duplicates count only when neither cell is black
                        if ((this.marks[col][row] != (byte)1) && (this.marks[col][srow] != (byte)1)) {
                            this.errorCode = 23;
                            this.errorCol = col;
                            this.errorRow = row;
                            return false;
                        };
                    };
                };
            };
        };

        // check that no two black cells adjoin
        for (int col = 0; col < this.cols; col++) {
            for (int row = 0; row < this.rows; row++) {
                // Cells are scanned column by column, so the error cell is the first black cell in
                // that order that has any black neighbour.
                if (this.marks[col][row] == (byte)1) {
                    // check black neighbors
                    boolean black = false;

                    if (col > 0 && this.marks[col-1][row] == (byte)1) {
                        black = true;
                    } else if (col < (this.cols-1) && this.marks[col+1][row] == (byte)1) {
                        black = true;
                    } else if (row > 0 && this.marks[col][row-1] == (byte)1) {
                        black = true;
                    } else if (row < (this.rows-1) && this.marks[col][row+1] == (byte)1) {
                        black = true;
                    };

                    if (black) {
                      this.errorCode = 24;
                      this.errorCol = col;
                      this.errorRow = row;
                      return false;
                    };
                };
            }
        }

        // check all non-black cells connect in one area
        // first clear board
        for (int col = 0; col < this.cols; col++) {
            // Clears old flood distances from an earlier call, because 0 is what marks a cell as
            // unreached.
            for (int row = 0; row < this.rows; row++) {
                this.visited[col][row] = (byte)0;
            };
        };

        // find first non-black cell to start search
        boolean found = false;
        // The first free cell in column-major order seeds the flood with distance 1. If every cell
        // is black, none is seeded, and the final scan finds no free cell to report.
        for (int col = 0, row; col < this.cols; col++) {
            for (row = 0; row < this.rows; row++) {
                if (isFreeCell(this.marks[col][row])) {
                    this.visited[col][row] = (byte)1;
                    found = true;
                    break;
                }
            }

            if (found)
                break;
        }

        // On a board of at most 10 by 10, distances stay below 101, so the byte never overflows.
        byte  distance = (byte)1;
        boolean done = false;

        // spread a flood until no new cells found
        while (!done) {
            // some cell is done in current phase
            boolean phase_end = true;

            for (int col = 0; col < this.cols; col++) {
                for (int row = 0; row < this.rows; row++) {
                    // Only cells at exactly the current distance expand. A cell given distance+1
                    // earlier in the same pass is skipped until the next pass, so the values stay
                    // true step counts.
                    if (this.visited[col][row] == distance) {
                        // mark all unmarked free neighbors with next distance
                        // left
                        if (col > 0) {
                            if (this.visited[col-1][row] == (byte)0) {
                                if (isFreeCell(this.marks[col-1][row])) {
                                    this.visited[col-1][row] = (byte)(distance + 1);
                                    phase_end = false;
                                }
                            }
                        }

                        // right
                        if (col < (this.cols-1)) {
                            if (this.visited[col+1][row] == (byte)0) {
                                if (isFreeCell(this.marks[col+1][row])) {
                                    this.visited[col+1][row] = (byte)(distance + 1);
                                    phase_end = false;
                                }
                            }
                        }

                        // top
                        if (row > 0) {
                            if (this.visited[col][row-1] == (byte)0) {
                                if (isFreeCell(this.marks[col][row-1])) {
                                    this.visited[col][row-1] = (byte)(distance + 1);
                                    phase_end = false;
                                }
                            }
                        }

                        // bottom
                        if (row < (this.rows-1)) {
                            if (this.visited[col][row+1] == (byte)0) {
                                if (isFreeCell(this.marks[col][row+1])) {
                                    this.visited[col][row+1] = (byte)(distance + 1);
                                    phase_end = false;
                                }
                            }
                        }
                    }
                }
            }

            distance++;
            // The loop stops after a pass that reaches no new cell; distance is raised first, but
            // it is not read after the loop.
            if (phase_end) {
                done = true;
            }
        }

        // Any free cell still at 0 was never reached from the seed, so the free cells form more
        // than one area.
        for (int mcol = 0; mcol < this.cols; mcol++) {
            for (int mrow = 0; mrow < this.rows; mrow++) {
                if (this.visited[mcol][mrow] == (byte)0) {
                    if (isFreeCell(this.marks[mcol][mrow])) {
                        this.errorCode = 25;
                        this.errorCol = mcol;
                        this.errorRow = mrow;
                        return false;
                    };
                };
            };
        };

        // solution is correct
        return true;
    };

    // a cell is free when it is unmarked or marked as unknown
    private static boolean isFreeCell(byte mark) {
        // Marks 0 and 2 count as free and any other value as blocked, so connectivity treats
        // unknown cells like unmarked ones.
        if (mark != (byte)0 && mark != (byte)2) {
            return false;
        }
        return true;
    };


    public final void paintError(Graphics g, int dx, int dy) {
        // Two nested rectangles, the inner one inset by 1 pixel, give a 2-pixel outline around the
        // error cell.
        g.setColor(0xffff00);
        g.drawRect(dx+(this.errorCol*this.cellSize), dy+(this.errorRow*this.cellSize),
                   this.cellSize, this.cellSize);
        g.drawRect(dx+(this.errorCol*this.cellSize) + 1, dy+(this.errorRow*this.cellSize) + 1,
                   this.cellSize - 2, this.cellSize - 2);
    };

    /**
     * Stores one record: puzzle index, difficulty, cols, rows, playTime, then each mark as an int in
     * row-major order. restore() reads the same order.
     */
    public final void save() {
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore("SingleHitori", true);

            // Deletes the record with the highest ID so far; with one add per save, the store
            // keeps a single record.
            if (rms.getNumRecords() > 0) {
                rms.deleteRecord(rms.getNextRecordID()-1);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            try {
                dos.writeInt(this.puzzleIndex);
                dos.writeInt(this.difficulty);
                dos.writeInt(this.cols);
                dos.writeInt(this.rows);
                dos.writeInt(this.playTime);

                // Marks are written row-major as ints. Example: a 7 by 7 board gives (5 + 49) * 4
                // = 216 bytes.
                for (int row = 0; row < this.rows; row++) {
                    for (int col = 0; col < this.cols; col++) {
                        dos.writeInt(this.marks[col][row]);
                    }
                }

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
     * After reading, the board is always rebuilt from the restored index and difficulty with
     * keepMarks true. If the derived size differs from the stored cols and rows, the marks
     * array will not match the board.
     */
    public final boolean restore() {
        boolean result = false;
        RecordStore rms = null;
        try {
            // With createIfNecessary false, a missing store throws RecordStoreNotFoundException,
            // which makes the result false.
            rms = RecordStore.openRecordStore("SingleHitori", false);

            // get last record index
            int last_record = rms.getNextRecordID() - 1;

            // read the data into a byte buffer
            ByteArrayInputStream bais = new ByteArrayInputStream(rms.getRecord(last_record));

            // convert the bytes to board values
            DataInputStream dis = new DataInputStream(bais);

            try {
                this.puzzleIndex = dis.readInt();
                this.difficulty = dis.readInt();
                this.cols = dis.readInt();
                this.rows = dis.readInt();
                this.playTime = dis.readInt();

                // The marks array is sized from the stored cols and rows, before setPuzzle derives
                // its own size.
                this.marks = new byte[this.cols][this.rows];
                for (int row = 0; row < this.rows; row++) {
                    for (int col = 0; col < this.cols; col++) {
                       // Each int written by save is cast back to a byte.
                       this.marks[col][row] = (byte)(dis.readInt());
                    }
                }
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

        // rebuild the board, keeping the restored marks
        this.setPuzzle(this.puzzleIndex, this.difficulty, true);
        return result;
    };

    /**
     * Reports only whether the store exists, not whether it holds a record.
     */
    public final static boolean hasSaved() {
        boolean result = false;

        try {
             RecordStore rms = RecordStore.openRecordStore("SingleHitori", false);
             rms.closeRecordStore();
             result = true;
        } catch(RecordStoreNotFoundException e) {
            result = false;
        } catch(RecordStoreException e) {
        };

        return result;
    };

    /**
     * Any RecordStoreException is ignored, including a store that does not exist.
     */
    public final static void deleteSaved() {
        try {
            RecordStore.deleteRecordStore("SingleHitori");
        } catch(RecordStoreException e) {
        }
    };





};
