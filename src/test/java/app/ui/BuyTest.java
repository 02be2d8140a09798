/*
 * Buys from the main menu and checks the URL the game hands to the host, decoding its dat
 * parameter back into the expected bytes before the game ends.
 */
package app.ui;

import static app.ui.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class BuyTest {
    @Test
    public void buyConfirmedOpensThePurchaseUrlAndEndsTheGame() throws Exception {
        toMainMenu();
        choose("Comprar");
        waitForDialog(text(53));
        press(SOFT_LEFT);
        waitFor("the host to be asked for the URL", () -> !messages.isEmpty());
        String url = messages.get(0);
        String prefix = "http://127.0.0.1:8765/comprar?dat=";
        // Only the part from http up to the first '=' is compared, so any text around the URL is
        // ignored.
        assertEquals(prefix, url.substring(url.indexOf("http"), url.indexOf('=') + 1));
        // the store undoes the hex and the XOR with its key, and finds the JAD's data
        String hex = url.substring(url.indexOf('=') + 1);
        byte[] key = "playw".getBytes();
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Each hex pair is one byte, XORed with the key byte at its position modulo 5: 214 as
            // a short is 00 D6, so the hex starts 70 then BA.
            data[i] = (byte) (Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) ^ key[i % key.length]);
        }
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(expected);
        // Expected layout: a two-byte 214, six raw bytes, two single bytes and a four-byte 1001.
        out.writeShort(214);
        out.write(new byte[] {0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F});
        out.write(102);
        out.write(1);
        out.writeInt(1001);
        assertArrayEquals(expected.toByteArray(), data);
        waitFor("the game to end", Phone::destroyed);
    }
}
