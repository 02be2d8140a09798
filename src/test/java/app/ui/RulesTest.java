/*
 * Checks the board and scoring rules by calling MahjongCanvas's private methods through
 * Phone.call, on a canvas each test builds rather than the one on screen. start runs once for the
 * class to boot the MIDlet in the host, and the tests press no keys. The tab mode and selected
 * level are static and outlive each canvas, and the scoring tests change them, so newBoard sets
 * them back before every test.
 */
package app.ui;

import static app.ui.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the games rest on, on a board of the test's own. */
public class RulesTest {
    private MahjongCanvas canvas;

    @BeforeClass
    public static void startHost() throws Exception {
        start();
    }

    @Before
    public void newBoard() {
        // A new canvas per test keeps board, score and combo state from one test out of the next.
        canvas = new MahjongCanvas();
        MahjongCanvas.tabMode = MahjongCanvas.tabModeA;
        MahjongCanvas.selectedLevel = 0;
    }

    /** Tiles given as {layer, row, column, kind}; the canvas marks the cells each one covers. */
    private void place(int[]... tiles) throws Exception {
        // A cell's index is row * 14 + column, and a kind is stored as kind + 3. Values below 3
        // are something else: selectable takes only values of 3 and up, and the deal test requires
        // that no 1 is left.
        for (int[] t : tiles) {
            canvas.board[t[0]][t[1] * 14 + t[2]] = (byte) (t[3] + 3);
        }
        // countTiles runs after every call, including the later calls within one test, so the
        // canvas takes in the newest tiles.
        call(canvas, "countTiles");
    }

    @Test
    public void aTileIsFreeWithOneSideOpenAndNothingOnTop() throws Exception {
        // Tiles two columns apart are neighbours, so the one at column 4 has both sides taken. The
        // layer 1 tile over (6, 4) covers the one under it but is free itself.
        place(new int[] {0, 2, 2, 5}, new int[] {0, 2, 4, 6}, new int[] {0, 2, 6, 7}, new int[] {0, 6, 4, 8}, new int[] {1, 6, 4, 9});
        assertTrue(selectable(canvas, 0, 2, 2));
        assertFalse("both sides taken", selectable(canvas, 0, 2, 4));
        assertTrue(selectable(canvas, 0, 2, 6));
        assertFalse("a tile on top", selectable(canvas, 0, 6, 4));
        assertTrue(selectable(canvas, 1, 6, 4));
    }

    @Test
    public void aPairIsLeftOnlyWhenTwoFreeTilesMatch() throws Exception {
        // The kind 20 tile at (0, 4, 4) lies under the layer 1 tile, so the two 20s make no free
        // pair.
        place(new int[] {0, 0, 0, 20}, new int[] {0, 4, 4, 20}, new int[] {1, 4, 4, 21});
        assertFalse("one of the two is covered", (Boolean) call(canvas, "hasFreePair"));
        // 35 and 37 are different kinds that still pair, while in the next test 37 and 38 do not.
        place(new int[] {0, 8, 8, 35});
        place(new int[] {0, 0, 10, 37});
        assertTrue("two flowers match", (Boolean) call(canvas, "hasFreePair"));
    }

    @Test
    public void theHintMarksAFreePairOfAnyKind() throws Exception {
        // a flower and a season, which never match, come first
        place(new int[] {0, 0, 0, 37}, new int[] {0, 0, 12, 38}, new int[] {0, 8, 0, 0}, new int[] {0, 8, 12, 0});
        call(canvas, "findHintPair");
        assertEquals(1, MahjongCanvas.hintActive);
        // In each array, bytes 0 to 2 hold layer, column and row. hintFrom is the kind 0 tile at
        // row 8, column 12, and hintTo is the one at column 0.
        assertArrayEquals(new byte[] {0, 12, 8, 0, 0, 0, 8, 0}, new byte[] {canvas.hintFrom[0], canvas.hintFrom[1], canvas.hintFrom[2],
                canvas.hintFrom[3], canvas.hintTo[0], canvas.hintTo[1], canvas.hintTo[2], canvas.hintTo[3]});
    }

    @Test
    public void pairsOfOneSuitInARowBuildACombo() throws Exception {
        // addScore takes a tile kind. 10 then 12 are one suit, so lastScore goes 4 then 16, and
        // kind 0 of another suit gives 2. The dragons 27, 28 and 29 give 10 each, and a fourth
        // honour in a row gives 110. score sums them: 4 + 16 + 2 + 30 + 110 = 162.
        call(canvas, "addScore", 10);
        assertEquals(2 * 2, canvas.lastScore);
        call(canvas, "addScore", 12);
        assertEquals("second of the suit doubles", 4 * 2 * 2, canvas.lastScore);
        call(canvas, "addScore", 0);
        assertEquals("another suit starts again", 1 * 2, canvas.lastScore);
        for (int dragon : new int[] {27, 28, 29}) {
            call(canvas, "addScore", dragon);
        }
        assertEquals(10, canvas.lastScore);
        call(canvas, "addScore", 27);
        assertEquals("four honours in a row", 110, canvas.lastScore);
        assertEquals(4 + 16 + 2 + 10 * 3 + 110, canvas.score);
    }

    @Test
    public void withLivesFourPairsOfOneGroupInARowEarnTheBonus() throws Exception {
        // In tabModeB the count runs by group. 0, 1 and 2 follow 10 of another group, so they
        // count from one again and the third gives 3 * 3 * 2 = 18. Kind 3, the fourth in a row,
        // earns the flat 100.
        MahjongCanvas.tabMode = MahjongCanvas.tabModeB;
        for (int tile : new int[] {10, 0, 1, 2}) {
            call(canvas, "addScore", tile);
        }
        assertEquals("a pair of another group starts the count again", 3 * 3 * 2, canvas.lastScore);
        call(canvas, "addScore", 3);
        assertEquals(100, canvas.lastScore);
    }

    @Test
    public void theDealFillsEveryPlaceKeepingGroupsOfFourAndLeavesAMove() throws Exception {
        // Each map in mapFiles is loaded from the resources and dealt with seed 1, so a failing
        // map repeats the same deal.
        for (String map : canvas.mapFiles) {
            canvas = new MahjongCanvas();
            MahjongCanvas.menuState = 1;
            byte[] data = ResourceLoader.getInstance().loadBytes(map);
            call(canvas, "readBoard", (Object) data);
            // totalTiles is read before the deal, so the count afterwards can be checked against
            // exactly the places the map declares.
            int places = canvas.totalTiles;
            canvas.random.setSeed(1);
            call(canvas, "fillBoard");
            assertTrue(map + " starts with a move", (Boolean) call(canvas, "hasFreePair"));
            int[] kinds = new int[42];
            int tiles = 0;
            for (int layer = 0; layer < 5; layer++) {
                for (int cell = 0; cell < 140; cell++) {
                    // A 1 left in any cell would be a place the deal did not fill.
                    assertTrue(map, canvas.board[layer][cell] != 1);
                    if (canvas.board[layer][cell] >= 3) {
                        // normalizeTile puts kinds that pair into one group, and each group must
                        // appear 0 or 4 times.
                        kinds[(Integer) call(canvas, "normalizeTile", canvas.board[layer][cell] - 3)]++;
                        tiles++;
                    }
                }
            }
            assertEquals(map, places, tiles);
            assertEquals(map, tiles, canvas.tilesLeft);
            for (int count : kinds) {
                assertTrue(map + " has a kind " + count + " times", count == 0 || count == 4);
            }
        }
    }

    @Test
    public void theResultsTotalWeighsScoreByTierBonusAndMagic() throws Exception {
        canvas.score = 100;
        MahjongCanvas.selectedLevel = 5;
        MahjongCanvas.doubleBonus = true;
        MahjongCanvas.hintUses = 1;
        MahjongCanvas.shuffleUses = 0;
        MahjongCanvas.clockStopUses = 1;
        canvas.bonusPoints = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        call(canvas, "writeScore", (byte) 1, new DataOutputStream(out));
        // Level 5's tier doubles the score and doubleBonus doubles it again: 100 * 2 * 2 = 400.
        // One hint takes 25 and one clock stop 50, with no shuffles, which leaves 325.
        assertEquals(100 * 2 * 2 - 25 - 50, canvas.score);
        byte[] sent = out.toByteArray();
        // The total is the last four bytes writeScore wrote, read as a big-endian int.
        assertEquals(canvas.score, new DataInputStream(new ByteArrayInputStream(sent, sent.length - 4, 4)).readInt());
    }
}
