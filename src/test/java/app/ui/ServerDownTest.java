/*
 * Points the game at a loopback port with no listener and walks every online entry. It checks that
 * each entry shows the same connection error and that answering no returns to its menu. It then
 * checks that the main menu and level list still work.
 */
package app.ui;

import static app.ui.Phone.*;
import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

import z.playw.mahjongduels.Mid;

public class ServerDownTest {
    private static final String ERROR = "Error de conexión. ¿Reintentar?";

    /** Each entry of the online menus with no server: the error, "no" to retrying, and the menu again. */
    @Test
    public void everyOnlineEntryShowsTheErrorAndTheGameGoesOn() throws Exception {
        int port;
        // Binding port 0 and closing the socket gives a port with nothing listening on it, so
        // every request fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        toMainMenu("Mahjong-Server-URL: http://127.0.0.1:" + port + "/mahjong");
        choose("En línea");
        choose(text(33));
        waitForDialog(MahjongCanvas.onlineTexts[2]);
        press(SOFT_LEFT);
        waitForDialog(ERROR);
        DialogScreen first = Mid.canvas.overlay;
        press(SOFT_LEFT);
        // Comparing overlay objects tells a new error dialog from the first, so this wait shows a
        // retry was made and failed, rather than the first dialog simply staying.
        waitFor("the retry to fail too", () -> Mid.canvas.overlay != first && ERROR.equals(dialog()));
        press(SOFT_RIGHT);
        waitFor("the online menu", () -> dialog() == null && MahjongCanvas.menuState == 8);
        assertEquals("", Mid.userCode);

        Mid.userCode = "LUIS"; // registered before the server went down
        choose(text(34));
        waitForDialog(ERROR);
        press(SOFT_RIGHT);
        waitFor("the online menu", () -> dialog() == null && MahjongCanvas.menuState == 8);
        choose(text(36));
        for (int entry : new int[] {37, 38, 39}) {
            choose(text(entry));
            waitForDialog(ERROR);
            press(SOFT_RIGHT);
            // Entries 37 and 38 show text 110 after the refusal, which FIRE closes; entry 39 goes
            // straight back to the download menu.
            if (entry != 39) {
                waitForDialog(text(110));
                press(FIRE);
            }
            waitFor("the download menu", () -> dialog() == null && MahjongCanvas.menuState == 9);
        }
        press(SOFT_RIGHT, SOFT_RIGHT);
        waitFor("the main menu", () -> MahjongCanvas.menuState == 0);
        choose("Jugar");
        assertEquals(1, MahjongCanvas.menuState);
    }
}
