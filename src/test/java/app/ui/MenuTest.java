package app.ui;

import static app.ui.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.mahjongduels.Mid;

/** Start, the main menu's entries and the level list, on one run of the game with purchase off. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void startGame() throws Exception {
        // Only start, not toMainMenu, because test a checks the logo and the splash itself.
        start("Mahjong-Purchase: false");
    }

    @Test
    public void a_startShowsLogoThenSplashThenMainMenu() {
        waitFor("the logo animation", () -> MahjongCanvas.gameState == 0 && MahjongCanvas.loadStep >= 2);
        waitFor("the splash", () -> MahjongCanvas.gameState == 6);
        assertEquals("Pulsa una tecla", text(109));
        press(FIRE);
        waitFor("the main menu", () -> MahjongCanvas.gameState == 1);
        // The entries are compared as literal Spanish strings, and every choose call in these
        // tests finds its entry by the same strings, so a change of language or wording breaks
        // them all.
        assertArrayEquals(new String[] {"Jugar", "En línea", "Comprar", "Ayuda", "Acerca de", "Salir"}, MahjongCanvas.menuItems);
    }

    @Test
    public void b_helpShowsBothTextsInScrollingDialogs() {
        choose("Ayuda");
        assertArrayEquals(new String[] {text(41), text(42)}, MahjongCanvas.menuItems);
        choose(text(41));
        waitForDialog(text(43));
        // scrollable is checked before any key, so help text 43 has to overflow the 208 by 208
        // screen that Phone starts.
        assertTrue("a long help text scrolls", Mid.canvas.overlay.scrollable);
        press(DOWN);
        waitFor("the text to scroll", () -> Mid.canvas.overlay.scrollOffset > 0);
        press(SOFT_RIGHT);
        waitFor("the help menu", () -> dialog() == null);
        choose(text(42));
        waitForDialog(text(44));
        press(SOFT_RIGHT);
        waitFor("the help menu", () -> dialog() == null);
        // The SOFT_RIGHT before closed the second dialog; this one backs out of the help menu
        // itself.
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> MahjongCanvas.menuState == 0);
    }

    @Test
    public void c_aboutShowsTheVersionFromTheJad() {
        choose("Acerca de");
        waitFor("the about text", () -> dialog() != null);
        // contains rather than equals fixes only the version in the about text; the message
        // argument prints the whole text when it fails.
        assertTrue(dialog(), dialog().contains("V.1.0.0"));
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> dialog() == null);
    }

    @Test
    public void d_buyWithoutPurchaseShowsTheInformation() {
        choose("Comprar");
        waitForDialog(text(54));
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> dialog() == null);
        // messages gathers what the host was asked to show, so an empty list means choosing
        // Comprar with purchase off opened nothing outside the game.
        assertTrue(messages.isEmpty());
    }

    @Test
    public void e_levelListHasFifteenLevelsTwoTabsAndScrolls() {
        choose("Jugar");
        assertEquals(1, MahjongCanvas.menuState);
        // Sixteen entries: fifteen levels and a last one whose text is text 86.
        assertEquals(16, MahjongCanvas.menuItems.length);
        assertEquals("Torres", MahjongCanvas.menuItems[0]);
        assertEquals(text(86), MahjongCanvas.menuItems[15]);
        assertArrayEquals(new String[] {text(24), text(25)}, MahjongCanvas.tabLabels);
        press(RIGHT);
        assertEquals(MahjongCanvas.tabModeB, MahjongCanvas.tabMode);
        press(LEFT);
        assertEquals(MahjongCanvas.tabModeA, MahjongCanvas.tabMode);
        // Five DOWNs from the top reach index 5. firstVisible above 0 then means rows 0 to 5 do
        // not all fit, so at most five rows show at once.
        press(DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(5, MahjongCanvas.selectedIndex);
        assertTrue(MahjongCanvas.firstVisible > 0 && MahjongCanvas.lastVisible >= 5);
        press(SOFT_RIGHT);
        assertEquals(0, MahjongCanvas.menuState);
    }

    @Test
    public void f_exitAsksAndNoReturnsToTheMenu() {
        choose("Salir");
        waitForDialog(text(55));
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> dialog() == null);
        assertEquals(0, MahjongCanvas.menuState);
        // destroyed stays false while the host still holds this run's Mid as its current MIDlet.
        assertTrue(!destroyed());
    }

    @Test
    public void g_exitYesEndsTheMidlet() {
        choose("Salir");
        waitForDialog(text(55));
        press(SOFT_LEFT);
        // SOFT_LEFT answers yes here, where test f's SOFT_RIGHT answered no.
        waitFor("the host to see the MIDlet destroyed", Phone::destroyed);
    }
}
