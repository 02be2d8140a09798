/*
 * Sends one request to the game server and keeps play statistics on the side. run joins the type
 * byte, the user code and the caller's output bytes into one POST to Mid.serverUrl, then splits
 * the reply into status and input. The static stats table is fed by addStat and collectStats and
 * written by writeStats, apart from any single request.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import z.playw.mahjongduels.Mid;

//una peticion al servidor: tipo, codigo del usuario y los bytes escritos en output;
//la respuesta es un byte de estado (0 correcto) y el resto queda en input
public final class NetworkTask implements Runnable {
    private static final long[][] stats = new long[2][3]; //por estadistica: total, veces, extra
    public int type;
    public ByteArrayOutputStream output;
    public ByteArrayInputStream input;
    public HttpConnection connection;
    /**
     * Stays -1 until run succeeds and is set back to -1 on any failure; otherwise it holds the
     * reply's first byte, sign-extended.
     */
    public int status = -1;

    public NetworkTask(int type, ByteArrayOutputStream output) {
        this.type = type;
        this.output = output;
    }

    public void run() {
        try {
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(request);
            dos.writeByte(type);
            // Mid.toBytes prefixes the name with a two-byte length, so an empty code still takes
            // two bytes.
            dos.write(Mid.toBytes(Mid.userCode));
            dos.write(output.toByteArray());
            connection = (HttpConnection) Connector.open(Mid.serverUrl);
            connection.setRequestMethod(HttpConnection.POST);
            String locale = System.getProperty("microedition.locale");
            if (locale != null) {
                connection.setRequestProperty("Accept-Language", locale);
            }
            OutputStream os = connection.openOutputStream();
            os.write(request.toByteArray());
            os.close();
            byte[] data = ResourceLoader.readAll(connection.openInputStream());
            // An empty reply throws here and ends as status -1; for a 5-byte reply input reads the
            // last 4 bytes.
            status = data[0];
            input = new ByteArrayInputStream(data, 1, data.length - 1);
        } catch (Exception ex) {
            status = -1;
        }
    }

    //estadistica 0: partidas empezadas; 1: milisegundos jugados
    public static void addStat(long total, int index, int times, int extra) {
        stats[index][0] += total;
        stats[index][1] += times;
        stats[index][2] += extra;
    }

    //suma el tiempo jugado desde la ultima partida empezada
    public static void collectStats() {
        // Time goes to row 1 with no count or extra; zeroing playMillis stops the next call from
        // adding the same milliseconds again.
        addStat(MahjongCanvas.playMillis, 1, 0, 0);
        MahjongCanvas.playMillis = 0;
    }

    public static void writeStats(DataOutputStream dos) throws IOException {
        // Row count first, then per row an 8-byte total and two 4-byte ints; the casts keep only
        // the low 32 bits.
        dos.writeByte(stats.length);
        for (int i = 0; i < stats.length; i++) {
            dos.writeLong(stats[i][0]);
            dos.writeInt((int) stats[i][1]);
            dos.writeInt((int) stats[i][2]);
        }
    }
}
