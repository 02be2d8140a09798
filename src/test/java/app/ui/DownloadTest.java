/*
 * Downloads maps from the stub server into the five slots, pages through the author lists, deletes
 * a slot when all are full and finally plays a downloaded map. The tests share one game and build
 * on each other's slots, so they run in name order.
 */
package app.ui;

import static app.ui.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.mahjongduels.Mid;

/** Downloading maps into the five slots and playing them, against the stand-in server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadTest {
    @BeforeClass
    public static void startGame() throws Exception {
        String server = StubServer.start();
        // Type 2 with an empty user code and LUIS as the payload, the same three parts
        // NetworkTask.run sends.
        StubServer.request(2, "", "LUIS".getBytes("UTF-8"));
        toMainMenu(server);
        // Set after toMainMenu so requests from here on carry LUIS as the user code.
        Mid.userCode = "LUIS";
    }

    private static void downloadMenu(int entry) {
        // Each download starts from the idle main menu, with no dialog left from the previous
        // step.
        waitFor("the main menu", () -> MahjongCanvas.gameState == 1 && MahjongCanvas.menuState == 0 && dialog() == null);
        choose("En línea");
        choose(text(36));
        choose(text(entry));
    }

    private static void saved(int slot, String name) {
        waitForDialog(text(114));
        press(FIRE);
        // Reloading the names from the record stores checks what was saved, not what the menu
        // shows.
        Mid.loadSlots();
        assertEquals(name, MahjongCanvas.slotNames[slot]);
    }

    @Test
    public void a_topMapsAndMapRankingDownloadIntoFreeSlots() {
        downloadMenu(37);
        // Menu 10 lists 19 maps; the third goes to slot 0, the first free one.
        assertEquals(10, MahjongCanvas.menuState);
        assertEquals(19, MahjongCanvas.menuItems.length);
        String chosen = MahjongCanvas.menuItems[2];
        choose(chosen);
        saved(0, chosen);

        downloadMenu(38);
        assertEquals(11, MahjongCanvas.menuState);
        // The map taken above now has a download, so it heads the ranking, and the second map
        // fills slot 1.
        assertEquals("the most downloaded first", chosen, MahjongCanvas.menuItems[0]);
        chosen = MahjongCanvas.menuItems[1];
        choose(chosen);
        saved(1, chosen);
    }

    @Test
    public void b_authorsAndTheirMapsPageByEight() {
        downloadMenu(39);
        assertEquals(12, MahjongCanvas.menuState);
        // Pages hold 8 entries plus text(112) to go on; the second page starts with text(111) to
        // go back, so there are 10 authors and JAVI has 10 maps, sorted by name.
        assertEquals(9, MahjongCanvas.menuItems.length);
        assertEquals(text(112), MahjongCanvas.menuItems[8]);
        choose(text(112));
        assertArrayEquals(new String[] {text(111), "IRENE", "JAVI"}, MahjongCanvas.menuItems);
        choose("JAVI");
        assertEquals(13, MahjongCanvas.menuState);
        assertArrayEquals(new String[] {"CINCO", "CUATRO", "DIEZ", "DOS", "NUEVE", "OCHO", "SEIS", "SIETE", text(112)}, MahjongCanvas.menuItems);
        choose(text(112));
        assertArrayEquals(new String[] {text(111), "TRES", "UNO"}, MahjongCanvas.menuItems);
        choose("UNO");
        saved(2, "UNO");
    }

    @Test
    public void c_withNoFreeSlotOneIsDeletedFirst() {
        // Slots 3 and 4 get the fourth and fifth top maps, leaving no slot free.
        for (int slot = 3; slot < 5; slot++) {
            downloadMenu(37);
            String chosen = MahjongCanvas.menuItems[slot];
            choose(chosen);
            saved(slot, chosen);
        }

        waitFor("the main menu", () -> MahjongCanvas.menuState == 0 && dialog() == null);
        choose("En línea");
        choose(text(36));
        // With every slot taken, opening downloads shows text(107) and then the slot list in
        // delete mode.
        waitForDialog(text(107));
        press(FIRE);
        waitFor("the slot list", () -> MahjongCanvas.menuState == 2 && Mid.canvas.slotDeleteMode);
        choose(MahjongCanvas.slotNames[1]);
        waitForDialog(text(113));
        press(SOFT_LEFT);
        waitFor("the download menu", () -> MahjongCanvas.menuState == 9);
        Mid.loadSlots();
        assertEquals(Mid.emptySlot, MahjongCanvas.slotNames[1]);
        // Leaves the download menu so the next test finds the main menu.
        press(SOFT_RIGHT);
    }

    @Test
    public void d_aDownloadedMapPlaysWithATimeForItsTiles() {
        waitFor("the main menu", () -> MahjongCanvas.menuState == 0 && dialog() == null);
        choose("Jugar");
        choose(text(86));
        assertEquals(2, MahjongCanvas.menuState);
        choose(Mid.emptySlot);
        // Choosing an empty slot keeps the game in the menus.
        assertEquals("an empty slot does nothing", 1, MahjongCanvas.gameState);
        choose("UNO");
        waitFor("the board", () -> MahjongCanvas.gameState == 2 && MahjongCanvas.subState == 1);
        int tiles = Mid.canvas.tilesLeft;
        // Minutes follow the tile count: 80 or more give 9, 60 to 79 give 7, fewer give 5; 72
        // tiles give 7.
        assertEquals(tiles >= 80 ? 9 : tiles >= 60 ? 7 : 5, Mid.canvas.minutes);
        assertEquals(true, tiles > 0);
    }
}
