package app.ui;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import z.playw.mahjongduels.Mid;

/** The game in MicroEmulator's Headless host, inside the test's JVM, driven by its keys. */
final class Phone {
    /**
     * Codes for the keys that are not digits. Digits are sent as KEY_NUM0 + n by type().
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;
    /** What the host was asked to show: the URLs of platformRequest. */
    static final List<String> messages = new CopyOnWriteArrayList<>();

    static {
        try {
            // each test JVM keeps its record stores in a home of its own
            System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Message.addListener((level, title, text, error) -> messages.add(text));
    }

    /** Starts the MIDlet with the JAD's settings, each override a "Name: value" line. */
    static void start(String... overrides) throws Exception {
        List<String> jad = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of("src/main/jad/MahjongDuels.jad"))) {
            for (String override : overrides) {
                // An override replaces a JAD line with the same name, colon included. For example,
                // "Mahjong-Online: false" replaces the "Mahjong-Online:" line but not a longer
                // name. An override with no colon matches every line, and one whose name is not in
                // the JAD adds nothing.
                if (line.startsWith(override.substring(0, override.indexOf(':') + 1))) {
                    line = override;
                }
            }
            jad.add(line);
        }
        Path file = Files.createTempFile("game", ".jad");
        Files.write(file, jad);
        // The game runs in this JVM, so tests read and set its static fields directly. "--rms
        // file" keeps record stores on disk under the temporary user.home, so they last across
        // start() calls.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad", file.toString(),
                "--resizableDevice", "208", "208", "z.playw.mahjongduels.Mid"});
    }

    /** Starts the game and goes through the logo and the splash to the main menu. */
    static void toMainMenu(String... overrides) throws Exception {
        start(overrides);
        waitFor("the splash", () -> MahjongCanvas.gameState == 6);
        press(FIRE);
        waitFor("the main menu", () -> MahjongCanvas.gameState == 1 && MahjongCanvas.menuState == 0);
    }

    static void press(int... keys) {
        for (int key : keys) {
            Mid.canvas.keyPressed(key);
            Mid.canvas.keyReleased(key);
            // Each key must be read before the next is pressed, and a short pause follows.
            waitFor("the key to be read", () -> !MahjongCanvas.keyPad.hasChar);
            sleep(120);
        }
    }

    /** Types a text by multi-tap, waiting before a letter on the key just used. */
    static void type(String text) {
        // A key's index in the array is its digit, and Ñ sits on key 6. The number of presses is
        // the letter's position on the key plus one: 'B' on key 2 takes two presses. A character
        // found on no key runs the search past the array end.
        String[] keys = "0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9".split("\\^");
        int last = -1;
        for (char c : text.toCharArray()) {
            int key = 0;
            while (keys[key].indexOf(c) < 0) {
                key++;
            }
            if (key == last) {
                // For two letters on one key, waiting lets the first letter be taken before the
                // key is pressed again.
                sleep(1100);
            }
            for (int i = 0; i <= keys[key].indexOf(c); i++) {
                press(MahjongCanvas.KEY_NUM0 + key);
            }
            last = key;
        }
    }

    /** Chooses an entry of the current menu by its text, as a player moves down to it. */
    static void choose(String item) {
        int index = -1;
        // If a text appears twice, the last entry with it is chosen.
        for (int i = 0; i < MahjongCanvas.menuItems.length; i++) {
            if (item.equals(MahjongCanvas.menuItems[i])) {
                index = i;
            }
        }
        assertTrue(item + " is not in the menu", index >= 0);
        while (MahjongCanvas.selectedIndex > index) {
            press(UP);
        }
        while (MahjongCanvas.selectedIndex < index) {
            press(DOWN);
        }
        press(FIRE);
    }

    static String text(int index) {
        return MahjongCanvas.texts[index];
    }

    /** The text of the dialog on screen, or null. */
    static String dialog() {
        DialogScreen overlay = Mid.canvas.overlay;
        return overlay == null ? null : new String(overlay.text);
    }

    static void waitForDialog(String text) {
        waitFor("the dialog: " + text, () -> text.equals(dialog()));
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 20 ms and fails after 20 s, naming what it waited for.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls one of the canvas's own private rules. */
    static Object call(String name, Object... args) throws Exception {
        return call(Mid.canvas, name, args);
    }

    static Object call(MahjongCanvas canvas, String name, Object... args) throws Exception {
        // Matched by name and argument count only, so the first method with that count is invoked.
        // Its int arguments are unboxed by invoke.
        for (Method method : MahjongCanvas.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A tile the player may take, by the canvas's own rules: {layer, row, column}. */
    static boolean selectable(MahjongCanvas canvas, int layer, int row, int col) throws Exception {
        // Rows are 14 cells wide. Cell values from 3 up are tiles of kind value - 3.
        return canvas.board[layer][row * 14 + col] >= 3 && (Boolean) call(canvas, "isTileFree", layer, row, col)
                && !(Boolean) call(canvas, "isTileBlocked", layer, row, col);
    }

    /** The first two selectable tiles of one kind, or null. */
    static int[][] freePair(MahjongCanvas canvas) throws Exception {
        // Kinds are counted after normalizeTile, 42 at most. Only columns 0 to 12 of each row are
        // scanned.
        int[][] seen = new int[42][];
        for (int layer = 0; layer < 5; layer++) {
            for (int row = 0; row < 9; row++) {
                for (int col = 0; col < 13; col++) {
                    if (selectable(canvas, layer, row, col)) {
                        int kind = (Integer) call(canvas, "normalizeTile", canvas.board[layer][row * 14 + col] - 3);
                        if (seen[kind] != null) {
                            return new int[][] {seen[kind], {layer, row, col}};
                        }
                        seen[kind] = new int[] {layer, row, col};
                    }
                }
            }
        }
        return null;
    }

    /** Puts the cursor on a tile and presses fire, as the player does after moving there. */
    static void select(int[] tile) {
        Mid.canvas.cursorLayer = tile[0];
        Mid.canvas.cursorY = tile[1];
        Mid.canvas.cursorX = tile[2];
        press(FIRE);
    }

    /** Takes one free pair and waits for its animation to end. */
    static void takePair() throws Exception {
        // If no pair is free, freePair gives null and pair[0] throws.
        int[][] pair = freePair(Mid.canvas);
        int left = Mid.canvas.tilesLeft;
        select(pair[0]);
        select(pair[1]);
        // The drop in tilesLeft alone does not end the wait; gameState must also have left 4.
        waitFor("the pair to go", () -> Mid.canvas.tilesLeft == left - 2 && MahjongCanvas.gameState != 4);
    }

    /** True when the host has been told the MIDlet ended. */
    static boolean destroyed() {
        // Comparing instances means a new run after start() counts as live again.
        return MIDletBridge.getMIDletContext() == null || MIDletBridge.getCurrentMIDlet() != Mid.instance;
    }
}
