/*
 * Drives the online menu against a server process started by StubServer, which already knows a
 * player PEPE with 900 points. The tests run in name order and build on each other. Test a
 * registers ANA and checks that the name survives a restart. Test b clears the name and ends
 * registered as PEPE2. Tests c and d send scores as PEPE2 and read the tables. The server keeps
 * names and scores in memory for the whole class, so the ranks asserted in c and d count every
 * player and score added before them.
 */
package app.ui;

import static app.ui.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.mahjongduels.Mid;

/** Registering a name, the rankings and sending a score, against the stand-in server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    /**
     * The JAD line from StubServer.start, kept so test a can restart the game against the same
     * server.
     */
    private static String server;

    @BeforeClass
    public static void startGame() throws Exception {
        server = StubServer.start();
        // PEPE is already taken when test b asks for it, which is how b gets PEPE2 offered.
        StubServer.otherPlayer("PEPE", 900, 0);
        toMainMenu(server);
    }

    /** From the main menu, an entry of the online menu. */
    private static void online(int entry) {
        // choose reads menuItems at once and asserts the entry is there, so this first waits for
        // the main menu with no dialog over it.
        waitFor("the main menu", () -> MahjongCanvas.gameState == 1 && MahjongCanvas.menuState == 0 && dialog() == null);
        choose("En línea");
        choose(text(entry));
    }

    /**
     * These tests treat overlay mode 3 as the name entry and mode 4 as the score table.
     */
    private static void waitForNameEntry() {
        waitFor("the name entry", () -> Mid.canvas.overlay != null && Mid.canvas.overlay.mode == 3);
    }

    private static void closeTable() {
        waitFor("the score table", () -> Mid.canvas.overlay != null && Mid.canvas.overlay.mode == 4);
        press(FIRE);
        waitFor("the online menu", () -> dialog() == null);
        // After FIRE has closed the table, SOFT_RIGHT backs out of the online menu.
        press(SOFT_RIGHT);
    }

    @Test
    public void a_registerTypesANameOfThreeOrMoreAndKeepsIt() throws Exception {
        online(33);
        // onlineTexts[2] comes first, and SOFT_LEFT accepts it to open the name entry.
        waitForDialog(MahjongCanvas.onlineTexts[2]);
        press(SOFT_LEFT);
        waitForNameEntry();
        type("XY");
        press(SOFT_LEFT);
        // Mode is still 3 right after SOFT_LEFT, so a two-letter name is refused without leaving
        // the name entry.
        assertEquals("two letters cannot be accepted", 3, Mid.canvas.overlay.mode);
        press(CLEAR);
        assertEquals("X", MahjongCanvas.keyPad.text.toString());
        press(SOFT_RIGHT);
        // SOFT_RIGHT here empties the field instead of leaving the name entry, so the field is
        // blank before ANA is typed.
        assertEquals("", MahjongCanvas.keyPad.text.toString());
        // type waits only when a letter uses the same key as the one before it. A is on key 2 and
        // N on key 6, so A, N, A needs no wait: one press, two presses, then one press.
        type("ANA");
        press(SOFT_LEFT);
        closeTable();
        assertEquals("ANA", Mid.userCode);

        // Clearing userCode before quitting shows that the ANA read after the restart comes from
        // the record store, not the old field.
        Mid.userCode = "";
        press(SOFT_RIGHT);
        choose("Salir");
        waitForDialog(text(55));
        press(SOFT_LEFT);
        waitFor("the game to end", Phone::destroyed);
        // Phone set user.home once for this JVM, so the new run opens the record stores the first
        // run wrote.
        start(server);
        waitFor("the new run", () -> !destroyed() && MahjongCanvas.running);
        assertEquals("ANA", Mid.userCode);
    }

    @Test
    public void b_theServerRefusesABadNameAndProposesAFreeOne() throws Exception {
        // With userCode empty, the game shows onlineTexts[2] again, as it did for a new player in
        // test a.
        Mid.userCode = "";
        online(33);
        waitForDialog(MahjongCanvas.onlineTexts[2]);
        press(SOFT_LEFT);
        waitForNameEntry();
        // 1AB has three characters but starts with a digit, which the server's rule
        // [A-ZÑ][A-ZÑ0-9]{2,13} refuses with status 5. onlineTexts[12] is the dialog this test
        // expects for that answer.
        type("1AB");
        press(SOFT_LEFT);
        waitForDialog(MahjongCanvas.onlineTexts[12]);
        press(FIRE);
        waitFor("the online menu", () -> dialog() == null && MahjongCanvas.menuState == 8);

        choose(text(33));
        waitForDialog(MahjongCanvas.onlineTexts[2]);
        press(SOFT_LEFT);
        waitForNameEntry();
        // PEPE was registered by startGame, so the server answers status 3 with a proposal. With n
        // = 2 it tries PEPE plus "2", and PEPE2 is free.
        type("PEPE");
        press(SOFT_LEFT);
        waitForDialog(MahjongCanvas.onlineTexts[11] + " PEPE2");
        // SOFT_LEFT accepts the proposed name.
        press(SOFT_LEFT);
        closeTable();
        assertEquals("PEPE2", Mid.userCode);
    }

    @Test
    public void c_rankingSendsThePendingScoreAndShowsTheTable() throws Exception {
        // Six more players with 1000 to 6000 points push PEPE2 below the top five.
        for (int i = 1; i <= 6; i++) {
            StubServer.otherPlayer("JUGADOR" + i, 1000 * i, 0);
        }
        Mid.canvas.score = 40; // what a played level of the first tier leaves pending
        // The own row's 140 is what the game sends for this pending 40 at level 0; the test fixes
        // that number.
        MahjongCanvas.selectedLevel = 0;
        online(34);
        waitFor("the score table", () -> Mid.canvas.overlay != null && Mid.canvas.overlay.mode == 4);
        HighScoreRecord[] table = MahjongCanvas.highScores;
        // JUGADOR6 down to JUGADOR1 hold ranks 1 to 6 and PEPE's 900 holds rank 7, so PEPE2's 140
        // is rank 8. The server sends ranks 1 to 5 and then the own rank: six rows, with the own
        // row at index 5.
        assertEquals(6, table.length);
        assertEquals("JUGADOR6", table[0].name);
        assertEquals(6000, table[0].score);
        assertEquals(1, table[0].rank);
        HighScoreRecord own = table[5];
        assertEquals("PEPE2", own.name);
        assertEquals(140, own.score);
        assertEquals(8, own.rank);
        assertEquals(own.rank, MahjongCanvas.highlightRank);
        // The server cuts or pads the last part of Accept-Language to three letters, or gives ---
        // when there is none.
        assertEquals(3, own.country.length());
        press(DOWN);
        assertTrue("a long table scrolls", Mid.canvas.overlay.scrollPos > 0);
        closeTable();
    }

    @Test
    public void d_aWonGameSendsItsScoreFromTheResults() throws Exception {
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> MahjongCanvas.menuState == 0);
        choose("Jugar");
        // Seed 3 is the deal that TimeTrialTest clears by always taking the first free pair, so
        // the loop below ends on an empty board.
        Mid.canvas.random.setSeed(3);
        choose("Torres");
        waitFor("the board", () -> MahjongCanvas.gameState == 2 && MahjongCanvas.subState == 1);
        while (Mid.canvas.tilesLeft > 0) {
            takePair();
        }
        waitForDialog(text(57));
        press(FIRE);
        waitFor("the results", () -> MahjongCanvas.gameState == 3);
        press(FIRE);
        // After the results the game offers onlineTexts[0], and SOFT_LEFT sends the score.
        waitForDialog(MahjongCanvas.onlineTexts[0]);
        press(SOFT_LEFT);
        waitFor("the score table", () -> Mid.canvas.overlay != null && Mid.canvas.overlay.mode == 4);
        int sent = Mid.canvas.score;
        // Above 140 makes this PEPE2's best, and the server lists each player's best once, so the
        // table shows this score rather than c's 140.
        assertTrue(sent > 140);
        assertTrue("the table shows the score sent", ownRowShows(sent));
        press(FIRE);
        waitFor("the level list", () -> MahjongCanvas.gameState == 1 && MahjongCanvas.menuState == 1);

        // the all-time table holds it too, and the score is not sent a second time
        press(SOFT_RIGHT);
        online(34);
        waitFor("the score table", () -> Mid.canvas.overlay != null && Mid.canvas.overlay.mode == 4);
        // The server's all-time table, mode 0, applies no time filter, so it holds the score sent
        // to the weekly table, mode 1, as well.
        assertTrue("the all-time table holds the score sent to the weekly one", ownRowShows(sent));
        closeTable();
    }

    /** Whether the player's own, highlighted row of the table holds that score. */
    private static boolean ownRowShows(int score) {
        boolean shown = false;
        for (HighScoreRecord record : MahjongCanvas.highScores) {
            // Every row is ORed in instead of returning early; a row counts only when name, score
            // and highlighted rank all match.
            shown |= record.name.equals("PEPE2") && record.score == score && record.rank == MahjongCanvas.highlightRank;
        }
        return shown;
    }
}
