/*
 * Reads files from the JAR root as bytes or images through one shared instance created on first
 * use. Names given to preload stay in memory until release drops them; any other load reads the
 * JAR again each time.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

//lee los archivos de la raiz del JAR; preload los guarda en memoria hasta release
public final class ResourceLoader {
    private static ResourceLoader instance;
    private final Hashtable cache = new Hashtable();

    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    public void preload(String[] names) {
        for (int i = 0; i < names.length; i++) {
            // Names already cached are not read twice, and missing resources are skipped instead
            // of being stored as null.
            if (!cache.containsKey(names[i])) {
                byte[] data = read(names[i]);
                if (data != null) {
                    cache.put(names[i], data);
                }
            }
        }
    }

    public void release(String name) {
        cache.remove(name);
    }

    public byte[] loadBytes(String name) {
        byte[] data = (byte[]) cache.get(name);
        return data != null ? data : read(name);
    }

    public Image loadImage(String name) {
        byte[] data = loadBytes(name);
        // The resource must exist, since a missing one leaves data null.
        return Image.createImage(data, 0, data.length);
    }

    private byte[] read(String name) {
        // The leading slash resolves the name from the JAR root instead of this class's package.
        InputStream in = getClass().getResourceAsStream("/" + name);
        if (in == null) {
            return null;
        }
        try {
            return readAll(in);
        } catch (IOException ex) {
            return null;
        }
    }

    //lee el flujo hasta el final y lo cierra
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies in 1024-byte chunks until read returns -1.
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
