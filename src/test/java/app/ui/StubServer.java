/*
 * Runs stubs/MahjongServer.java as a separate java process on a free loopback port and speaks its
 * byte format, so tests can add other players. start must come first, because otherPlayer and
 * request use the port it stores.
 */
package app.ui;

import static app.ui.Phone.waitFor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/** The stand-in server of stubs/, run on a free port of the loopback for one test JVM. */
final class StubServer {
    static int port;

    /** Starts it and gives the JAD line that points the game at it. */
    static String start() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The source file is run by this JDK's own java launcher, and its output and errors go to
        // a log under target named by the port.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MahjongServer.java",
                Integer.toString(port), "stubs/maps").redirectErrorStream(true)
                .redirectOutput(new File("target/stub-server-" + port + ".log")).start();
        // The hook ends the child process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // The server counts as ready once a TCP connect succeeds; waitFor fails the test after 20
        // seconds.
        waitFor("the server", () -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return "Mahjong-Server-URL: http://127.0.0.1:" + port + "/mahjong";
    }

    /** What another phone sends: registers a name and sends its score to a table. */
    static void otherPlayer(String name, int score, int table) throws IOException {
        // Type 2 registers the name, whose body is just its UTF-8 bytes. Type 0 then sends the
        // score as that user, which the server accepts only for a known name.
        request(2, "", name.getBytes("UTF-8"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The score body is the table byte, then a count of 0 so that no statistics follow, one
        // more byte, the phone and version strings, and the score.
        out.writeByte(table);
        out.writeByte(0);
        out.writeByte(5);
        out.writeUTF("otro");
        out.writeUTF("1.0.0");
        out.writeInt(score);
        request(0, name, bytes.toByteArray());
    }

    static byte[] request(int type, String user, byte[] payload) throws IOException {
        // Each request is the type byte, the user as DataOutput UTF, then the payload; the whole
        // reply comes back, status byte first.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/mahjong").openConnection();
        connection.setDoOutput(true);
        try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
            out.writeByte(type);
            out.writeUTF(user);
            out.write(payload);
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
