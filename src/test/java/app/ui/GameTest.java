/*
 * Tests play on the Torres level with online play turned off in the JAD. Before each test any game
 * left running is quit through the pause menu and a new one is started, so each test finds a fresh
 * board. Tests press keys, set canvas fields directly and wait for the state they expect.
 */
package app.ui;

import static app.ui.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.mahjongduels.Mid;

/** Playing a level: cursor, magic, pause and the ways to lose, each on a new game of Torres. */
public class GameTest {
    @BeforeClass
    public static void startGame() throws Exception {
        toMainMenu("Mahjong-Online: false");
    }

    @Before
    public void playTorres() {
        // A test can end mid-game; SOFT_RIGHT pauses and text(48) quits to the main menu.
        if (MahjongCanvas.gameState == 2) {
            press(SOFT_RIGHT);
            choose(text(48));
        }
        waitFor("the main menu", () -> MahjongCanvas.gameState == 1 && MahjongCanvas.menuState == 0);
        choose("Jugar");
        choose("Torres");
        waitFor("the board", () -> MahjongCanvas.gameState == 2 && MahjongCanvas.subState == 1);
    }

    @Test
    public void arrowsMoveTheCursorAndAHeldArrowRepeats() {
        int col = Mid.canvas.cursorCol;
        press(RIGHT);
        assertNotEquals(col, Mid.canvas.cursorCol);
        int moves = 0;
        // keyPressed without keyReleased holds the arrow, so only key repeat moves the cursor in
        // the loop.
        Mid.canvas.keyPressed(RIGHT);
        // Polls every 10 ms for 1.3 s and counts each change of column as one move.
        for (long end = System.currentTimeMillis() + 1300; System.currentTimeMillis() < end; sleep(10)) {
            if (Mid.canvas.cursorCol != col) {
                col = Mid.canvas.cursorCol;
                moves++;
            }
        }
        Mid.canvas.keyReleased(RIGHT);
        assertTrue("a held arrow moves every half second: " + moves, moves >= 3);
        // The 200 ms pause lets a move already due land before the column is read; the next 700 ms
        // must bring none.
        sleep(200);
        col = Mid.canvas.cursorCol;
        sleep(700);
        assertEquals(col, Mid.canvas.cursorCol);
    }

    @Test
    public void magicMarksAPairShufflesAndStopsTheClock() throws Exception {
        Mid.canvas.keyPressed(MahjongCanvas.KEY_STAR);
        waitFor("the hint", () -> MahjongCanvas.hintActive == 1);
        byte[] from = Mid.canvas.hintFrom, to = Mid.canvas.hintTo;
        // The hint arrays hold layer, row and column at indexes 3, 2 and 1.
        assertTrue(selectable(Mid.canvas, from[3], from[2], from[1]) && selectable(Mid.canvas, to[3], to[2], to[1]));
        // Board cells hold the tile plus 3, with 14 cells per row, so both marked cells must give
        // the same normalized tile.
        assertEquals(call("normalizeTile", Mid.canvas.board[from[3]][from[2] * 14 + from[1]] - 3),
                call("normalizeTile", Mid.canvas.board[to[3]][to[2] * 14 + to[1]] - 3));

        byte[] before = tiles();
        Mid.canvas.keyPressed(MahjongCanvas.KEY_POUND);
        waitFor("the shuffle", () -> MahjongCanvas.shuffleActive == 1);
        // Sorting both copies checks that the shuffle moved tiles without adding or removing any.
        assertTrue(Arrays.equals(sorted(before), sorted(tiles())));

        Mid.canvas.keyPressed(MahjongCanvas.KEY_NUM0);
        waitFor("the clock to stop", () -> MahjongCanvas.clockStopActive == 1);
        long clock = Mid.canvas.seconds;
        // Over 2.1 s a running clock would change seconds, so an equal value shows it stopped.
        sleep(2100);
        assertEquals(clock, Mid.canvas.seconds);
        assertEquals(1, MahjongCanvas.hintUses);
        assertEquals(1, MahjongCanvas.shuffleUses);
        assertEquals(1, MahjongCanvas.clockStopUses);
        // Each power counts one use and none gives bonus points.
        assertEquals(0, Mid.canvas.bonusPoints);
    }

    @Test
    public void backPausesAndHidingTheGamePausesToo() {
        press(SOFT_RIGHT);
        assertEquals(7, MahjongCanvas.gameState);
        assertEquals(14, MahjongCanvas.menuState);
        choose(text(47));
        assertEquals(2, MahjongCanvas.gameState);

        Display display = Display.getDisplay(Mid.instance);
        // Showing another screen hides the canvas, which must pause the game just as the back key
        // does.
        display.setCurrent(new Form("llamada"));
        waitFor("the pause menu", () -> MahjongCanvas.gameState == 7);
        display.setCurrent(Mid.canvas);
        choose(text(48));
        waitFor("the main menu", () -> MahjongCanvas.gameState == 1 && MahjongCanvas.menuState == 0);
    }

    @Test
    public void timeOverLoses() {
        // Two seconds left, so the time runs out quickly and the losing dialog text(56) appears.
        Mid.canvas.minutes = 0;
        Mid.canvas.seconds = 2;
        waitForDialog(text(56));
        press(FIRE);
        waitFor("the main menu", () -> MahjongCanvas.gameState == 1 && MahjongCanvas.menuState == 0);
    }

    @Test
    public void noPairLeftLoses() throws Exception {
        byte[][] board = Mid.canvas.board;
        for (byte[] layer : board) {
            Arrays.fill(layer, (byte) 0);
        }
        // Only layer 0 keeps tiles: a pair of 5s at row 0 columns 0 and 4, then a 6 and a 7 on row
        // 4; once the pair is taken, the two left can't match.
        board[0][0] = board[0][4] = 3 + 5;
        board[0][4 * 14] = 3 + 6;
        board[0][4 * 14 + 4] = 3 + 7;
        Mid.canvas.tilesLeft = 4;
        takePair();
        waitForDialog(text(56));
        press(FIRE);
        waitFor("the main menu", () -> MahjongCanvas.gameState == 1 && MahjongCanvas.menuState == 0);
    }

    private static byte[] tiles() {
        // Five layers of 140 cells, 10 rows of 14, laid end to end.
        byte[] all = new byte[5 * 140];
        for (int layer = 0; layer < 5; layer++) {
            System.arraycopy(Mid.canvas.board[layer], 0, all, layer * 140, 140);
        }
        return all;
    }

    private static byte[] sorted(byte[] values) {
        // Sorts a clone so the board copy from tiles stays in order.
        byte[] copy = values.clone();
        Arrays.sort(copy);
        return copy;
    }
}
