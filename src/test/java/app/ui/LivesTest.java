/*
 * Plays the first level in the second tab with online off, checking the per-pair clock and the
 * three lives: a taken pair resets the clock, letting it run out costs a life and refills it, and
 * running out on the last life brings a dialog whose FIRE returns to the main menu.
 */
package app.ui;

import static app.ui.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.playw.mahjongduels.Mid;

public class LivesTest {
    @Test
    public void eachPairHasSixteenSecondsAndThreeLivesRunOut() throws Exception {
        toMainMenu("Mahjong-Online: false");
        choose("Jugar");
        // RIGHT on the level list switches to tabModeB, the tab with lives.
        press(RIGHT);
        choose("Torres");
        waitFor("the board", () -> MahjongCanvas.gameState == 2 && MahjongCanvas.subState == 1);
        assertEquals(MahjongCanvas.tabModeB, MahjongCanvas.tabMode);
        assertEquals(3, MahjongCanvas.livesLeft);
        waitFor("the pair's clock to run", () -> Mid.canvas.pairSecondsLeft < 16);
        takePair();
        // At least 15 rather than exactly 16 allows for one tick after the reset.
        assertTrue("a pair gives back the sixteen seconds", Mid.canvas.pairSecondsLeft >= 15);

        // Setting one second left makes the clock run out within a second instead of sixteen.
        Mid.canvas.pairSecondsLeft = 1;
        waitFor("a life lost", () -> MahjongCanvas.livesLeft == 2);
        assertTrue(Mid.canvas.pairSecondsLeft > 14);
        MahjongCanvas.livesLeft = 1;
        Mid.canvas.pairSecondsLeft = 1;
        waitForDialog(text(56));
        press(FIRE);
        waitFor("the main menu", () -> MahjongCanvas.gameState == 1 && MahjongCanvas.menuState == 0);
    }
}
