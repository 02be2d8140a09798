/*
 * Plays the first level of the first tab with online off until the board is empty. Along the way
 * it checks that the five-minute clock runs and that every pair raises the score. It then checks
 * that winning marks the level in clearedA, and that the mark is read back after quitting and
 * restarting in the same JVM.
 */
package app.ui;

import static app.ui.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.playw.mahjongduels.Mid;

public class TimeTrialTest {
    @Test
    public void clearingTheBoardWinsAndMarksTheLevelAcrossARestart() throws Exception {
        toMainMenu("Mahjong-Online: false");
        choose("Jugar");
        Mid.canvas.random.setSeed(3); // a deal that taking the first free pair always clears
        choose("Torres");
        waitFor("the board", () -> MahjongCanvas.gameState == 2 && MahjongCanvas.subState == 1);
        // 36 tiles and 5 minutes are what this test expects of the first level in this tab.
        assertEquals(36, Mid.canvas.tilesLeft);
        assertEquals(5, Mid.canvas.minutes);
        long clock = Mid.canvas.minutes * 60 + Mid.canvas.seconds;
        waitFor("the clock to count down", () -> Mid.canvas.minutes * 60 + Mid.canvas.seconds < clock);
        while (Mid.canvas.tilesLeft > 0) {
            int score = Mid.canvas.score;
            takePair();
            assertTrue("a pair scores", Mid.canvas.score > score);
        }
        waitForDialog(text(57));
        press(FIRE);
        waitFor("the results", () -> MahjongCanvas.gameState == 3);
        press(FIRE);
        waitFor("the level list", () -> MahjongCanvas.gameState == 1 && MahjongCanvas.menuState == 1);
        assertTrue(MahjongCanvas.clearedA[0]);

        // the marks live in the record store: a new run of the MIDlet reads them back
        MahjongCanvas.clearedA[0] = false;
        // clearedA was set to false just before quitting, so a true after the restart can only
        // come from the record store.
        press(SOFT_RIGHT);
        choose("Salir");
        waitForDialog(text(55));
        press(SOFT_LEFT);
        waitFor("the game to end", Phone::destroyed);
        // The same JVM keeps the user.home that Phone set, so the new run opens the first run's
        // record store.
        start("Mahjong-Online: false");
        waitFor("the new run", () -> !destroyed() && MahjongCanvas.running);
        assertTrue(MahjongCanvas.clearedA[0]);
    }
}
