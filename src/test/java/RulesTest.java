/*
 * Checks the rules the game stands on without the main loop: PuzzleBoard's validate on small
 * boards built by hand, how setPuzzle cuts each board from the three puzzle tables, saving and
 * restoring a board, loading the text lines, and keeping best times with their percents. Each test
 * starts with the emulator running and the game stores emptied, through JobsTest's helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on: the board check, the puzzle tables, the saved board, the texts and
 * the best times.
 */
public class RulesTest {

    @Before
    public void cleanSlate() {
        JobsTest.host();
        JobsTest.clearStores();
    }

    /** A board of the given rows of numbers, all unmarked. */
    static PuzzleBoard board(int[][] rows) {
        // The board's arrays are indexed [col][row] while the given rows are [row][col], hence the
        // swapped indexes when copying.
        PuzzleBoard board = new PuzzleBoard();
        board.rows = rows.length;
        board.cols = rows[0].length;
        board.numbers = new byte[board.cols][board.rows];
        board.marks = new byte[board.cols][board.rows];
        board.visited = new byte[board.cols][board.rows];
        for (int row = 0; row < board.rows; row++) {
            for (int col = 0; col < board.cols; col++) {
                board.numbers[col][row] = (byte) rows[row][col];
            }
        }
        return board;
    }

    /**
     * validate must fail and name the error code and the first broken cell by column and row.
     */
    static void assertBroken(PuzzleBoard board, int errorCode, int col, int row) {
        assertFalse(board.validate());
        assertEquals(errorCode, board.errorCode);
        assertEquals(col, board.errorCol);
        assertEquals(row, board.errorRow);
    }

    @Test
    public void validateNamesTheFirstBrokenRuleAndItsCell() {
        int[][] latin = {{1, 2, 3}, {2, 3, 1}, {3, 1, 2}};
        assertTrue(board(latin).validate());

        PuzzleBoard rowTwice = board(new int[][] {{1, 2, 3}, {3, 1, 2}, {2, 3, 2}});
        assertBroken(rowTwice, 22, 0, 2);
        rowTwice.marks[2][2] = 2;
        assertBroken(rowTwice, 22, 0, 2);
        rowTwice.marks[2][2] = 1;
        assertTrue(rowTwice.validate());

        assertBroken(board(new int[][] {{1, 2, 3}, {1, 3, 2}, {3, 1, 2}}), 23, 0, 0);

        PuzzleBoard touching = board(latin);
        touching.marks[1][1] = 1;
        touching.marks[1][2] = 1;
        assertBroken(touching, 24, 1, 1);

        // Shading (1,0) and (0,1) cuts off corner (0,0); the cell reported is (0,2).
        PuzzleBoard split = board(latin);
        split.marks[1][0] = 1;
        split.marks[0][1] = 1;
        assertBroken(split, 25, 0, 2);

        // (1,1) with mark 2 stays unshaded, so the unshaded cells still join across column 1.
        PuzzleBoard bridged = board(latin);
        bridged.marks[1][0] = 1;
        bridged.marks[1][2] = 1;
        bridged.marks[1][1] = 2;
        assertTrue(bridged.validate());
    }

    @Test
    public void puzzlesOpenAtTheirSizeFromTheirPlaceInTheTables() {
        // initStage fills the static tables that setPuzzle reads.
        new App(JobsTest.host()).screen.initStage();
        byte[][] tables = {BestTimes.easyValues, BestTimes.mediumValues, BestTimes.hardValues};
        PuzzleBoard board = new PuzzleBoard();
        for (int stage = 0; stage < 3; stage++) {
            int offset = 0;
            for (int puzzle = 0; puzzle < 20; puzzle++) {
                int size = 5 + 2 * stage + puzzle / 10;
                board.setPuzzle(puzzle, stage, false);
                assertEquals(size, board.cols);
                assertEquals(size, board.rows);
                for (int row = 0; row < size; row++) {
                    for (int col = 0; col < size; col++) {
                        byte value = tables[stage][offset + row * size + col];
                        assertEquals(value, board.numbers[col][row]);
                        assertTrue(value >= 1 && value <= size);
                    }
                }
                offset += size * size;
            }
            assertEquals(tables[stage].length, offset);
        }
    }

    @Test
    public void savedBoardComesBackWithItsMarksAndTime() {
        new App(JobsTest.host()).screen.initStage();
        assertFalse(PuzzleBoard.hasSaved());
        PuzzleBoard board = new PuzzleBoard();
        board.setPuzzle(14, 1, false);
        board.marks[0][7] = 1;
        board.marks[7][0] = 2;
        board.playTime = 4321;
        board.save();

        PuzzleBoard restored = new PuzzleBoard();
        assertTrue(restored.restore());
        assertEquals(14, restored.puzzleIndex);
        assertEquals(1, restored.difficulty);
        assertEquals(8, restored.cols);
        assertEquals(4321, restored.playTime);
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                assertEquals(board.marks[col][row], restored.marks[col][row]);
                assertEquals(board.numbers[col][row], restored.numbers[col][row]);
            }
        }
        PuzzleBoard.deleteSaved();
        assertFalse(PuzzleBoard.hasSaved());
    }

    @Test
    public void textsAre97LinesWithoutTheirLineEnds() {
        GameOptions options = new GameOptions();
        options.loadLines();
        assertEquals(97, options.lines.length);
        assertEquals("No mistakes so far", options.lines[0]);
        assertEquals("Options", options.lines[5]);
        assertEquals("cell stay unshaded.", options.lines[94]);
        assertEquals("", options.lines[96]);
        for (int i = 0; i < 97; i++) {
            assertEquals(-1, options.lines[i].indexOf('\r'));
        }
    }

    @Test
    public void bestTimeKeepsTheLowerTimeAndCountsPercents() {
        BestTimes times = new BestTimes();
        PuzzleBoard board = new PuzzleBoard();
        board.difficulty = 2;
        board.puzzleIndex = 19;
        board.playTime = 500;
        times.recordTime(board);
        board.playTime = 700;
        times.recordTime(board);
        board.puzzleIndex = 0;
        board.playTime = 300;
        times.recordTime(board);

        BestTimes stored = new BestTimes();
        stored.load();
        assertEquals(500, stored.times[59]);
        assertEquals(300, stored.times[40]);
        assertEquals(0, stored.percents[1]);
        assertEquals(10, stored.percents[2]);
        // A loaded BestTimes records on: 200 beats 300, and percents stay 10 since that puzzle was
        // already solved.
        board.playTime = 200;
        stored.recordTime(board);
        assertEquals(200, stored.times[40]);
        assertEquals(10, stored.percents[2]);
    }
}
