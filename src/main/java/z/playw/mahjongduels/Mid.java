package z.playw.mahjongduels;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import app.ui.MahjongCanvas;

//midlet del juego: lee los ajustes del JAD, guarda los datos en RMS y arranca el lienzo
public final class Mid extends MIDlet implements Runnable {
    public static Mid instance; //midlet en marcha
    public static MahjongCanvas canvas; //lienzo del juego
    public static String version; //version del JAD
    public static boolean onlineEnabled; //juego en linea activado en el JAD
    public static boolean purchaseEnabled; //compra activada en el JAD
    public static String purchaseUrl; //direccion de la tienda
    public static String purchaseData; //codigo de 3 cifras y datos en hexadecimal para la tienda
    public static String serverUrl; //direccion del servidor del juego
    public static boolean showStudioLogo = true; //muestra el logo del estudio al arrancar
    public static String deviceId; //modelo del telefono enviado con la puntuacion
    public static String userCode = ""; //nombre registrado en el servidor
    public static String pendingCode = ""; //nombre a la espera de la respuesta del servidor
    public static final String emptySlot = "- VACÍO -"; //nombre de un hueco sin mapa
    //menu de ajustes (menu 5): ningun menu lo abre
    public static short[] settingsItemIds = new short[0];
    public static String[] settingsItems = new String[0];
    public static String[] settingsTitles = {""};
    public static int settingsIndex = 0;
    private static final int SLOTS = 5; //huecos para mapas descargados
    private static final byte[] PURCHASE_KEY = {'p', 'l', 'a', 'y', 'w'}; //clave compartida con la tienda

    protected void startApp() {
        // startApp runs again after a pause; this stops a second setup and a second game thread.
        if (instance == this) {
            return;
        }
        instance = this;
        version = getAppProperty("MIDlet-Version");
        onlineEnabled = "true".equals(getAppProperty("Mahjong-Online"));
        purchaseEnabled = "true".equals(getAppProperty("Mahjong-Purchase"));
        purchaseUrl = getAppProperty("Mahjong-Purchase-URL");
        purchaseData = getAppProperty("Mahjong-Purchase-Data");
        serverUrl = getAppProperty("Mahjong-Server-URL");
        // String.valueOf turns a missing property into the text "null" instead of a null
        // reference.
        deviceId = String.valueOf(System.getProperty("microedition.platform"));
        loadProgress();
        loadSettings();
        canvas = new MahjongCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        // The game loop has its own thread so startApp can return; notifyDestroyed follows when
        // the loop ends.
        new Thread(this).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Only stops the loop; run then calls notifyDestroyed.
        MahjongCanvas.running = false;
    }

    public void run() {
        canvas.runLoop();
        notifyDestroyed();
    }

    //0 soft izquierda, 1 soft derecha, 2 fuego, 3-6 izquierda, derecha, arriba, abajo, 9 borrar
    public static char keyCodeToChar(int keyCode) {
        switch (keyCode) {
            case -6:
                return 0;
            case -7:
                return 1;
            case -5:
                return 2;
            case -3:
                return 3;
            case -4:
                return 4;
            case -1:
                return 5;
            case -2:
                return 6;
            case -8:
                return 9;
            default:
                // Unknown keys give '\b', which is 8 and none of the values listed above.
                return '\b';
        }
    }

    //formato de cadena del juego y del servidor: longitud de 2 bytes y UTF-8
    public static byte[] toBytes(String s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // writeUTF throws for strings over 65535 encoded bytes.
        new DataOutputStream(out).writeUTF(s);
        return out.toByteArray();
    }

    public static String readString(InputStream in) throws IOException {
        return new DataInputStream(in).readUTF();
    }

    //cifrado XOR con la clave de la tienda: la tienda lo deshace con la misma clave
    public static byte[] encrypt(byte[] data) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The 5-byte key repeats over the data; applying it twice restores the input.
            result[i] = (byte) (data[i] ^ PURCHASE_KEY[i % PURCHASE_KEY.length]);
        }
        return result;
    }

    //hexadecimal, seguro dentro de una URL
    public static String encode(byte[] data, boolean upperCase) {
        String digits = upperCase ? "0123456789ABCDEF" : "0123456789abcdef";
        StringBuffer sb = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            // & 15 after the shift drops sign extension: byte -1 gives "ff", not a negative index.
            sb.append(digits.charAt((data[i] >> 4) & 15)).append(digits.charAt(data[i] & 15));
        }
        return sb.toString();
    }

    //primer registro del almacen, o null si no existe
    public static DataInputStream openRecord(String name) {
        try {
            // false: a missing store throws and gives null; it is not created. Record ids start at
            // 1.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    private static void writeRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // The first write adds record 1 and later writes replace it, so each store holds
                // one record.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //niveles superados en las dos pestanas
    public static void storeProgress() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One byte per tab, A then B, per level; the same order in which loadProgress reads them.
        for (int i = 0; i < MahjongCanvas.clearedA.length; i++) {
            out.write(MahjongCanvas.clearedA[i] ? 1 : 0);
            out.write(MahjongCanvas.clearedB[i] ? 1 : 0);
        }
        writeRecord("progress", out.toByteArray());
    }

    private static void loadProgress() {
        DataInputStream in = openRecord("progress");
        if (in == null) {
            return;
        }
        try {
            for (int i = 0; i < MahjongCanvas.clearedA.length; i++) {
                // Any nonzero byte reads as true; a shorter record throws and keeps the levels
                // read so far.
                MahjongCanvas.clearedA[i] = in.readBoolean();
                MahjongCanvas.clearedB[i] = in.readBoolean();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static void saveSettings() {
        try {
            writeRecord("settings", toBytes(userCode));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private static void loadSettings() {
        DataInputStream in = openRecord("settings");
        if (in == null) {
            return;
        }
        try {
            userCode = readString(in);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    //cada hueco guarda el nombre del mapa y sus datos
    public static void loadSlots() {
        MahjongCanvas.slotNames = new String[SLOTS];
        for (int i = 0; i < SLOTS; i++) {
            // Set first so a missing or unreadable store shows as empty.
            MahjongCanvas.slotNames[i] = emptySlot;
            DataInputStream in = openRecord("slot" + i);
            if (in != null) {
                try {
                    MahjongCanvas.slotNames[i] = readString(in);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public static byte[] loadSlot(int slot) {
        DataInputStream in = openRecord("slot" + slot);
        try {
            readString(in);
            // The stream is over a byte array, so available() is the rest of the record after the
            // name.
            byte[] data = new byte[in.available()];
            in.readFully(data);
            return data;
        } catch (IOException ex) {
            return null;
        }
    }

    public static void storeSlot(int slot, byte[] data, String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Name first in writeUTF form, so loadSlots can read it without the map data.
        out.write(toBytes(name));
        out.write(data);
        writeRecord("slot" + slot, out.toByteArray());
    }

    public static void clearSlot(int slot) {
        try {
            // The whole store goes, so openRecord gives null and the slot shows as emptySlot.
            RecordStore.deleteRecordStore("slot" + slot);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
