/*
 * STAND-IN for Mahjong Duels' online server, which cannot be had. A plain HTTP server on this
 * machine's loopback that answers the game's requests in the game's own format: it registers
 * names, keeps sent scores and serves the maps it finds in a folder (one folder per author, one
 * .mah file per map). Names, scores and download counts live in memory while it runs.
 *
 *   java stubs/MahjongServer.java [port] [maps folder]      (defaults: 8765, stubs/maps)
 *
 * Request: byte type, UTF user name, then the type's own bytes. Reply: byte status (0 ok), then
 * the type's own bytes. Strings are DataOutput's UTF (2-byte length).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MahjongServer {
    static final long WEEK = 7L * 24 * 60 * 60 * 1000;
    static final int TABLE_TOP = 5;

    record Score(String name, String country, int score, long time) {}

    static final class GameMap {
        final int id;
        final String author, name;
        final Path file;
        final long modified;
        final Set<String> downloadedBy = new HashSet<>();
        int downloads;

        GameMap(int id, String author, Path file) throws IOException {
            this.id = id;
            this.author = author;
            this.file = file;
            this.name = file.getFileName().toString().replaceFirst("\\.mah$", "").toUpperCase(Locale.ROOT);
            this.modified = Files.getLastModifiedTime(file).toMillis();
        }
    }

    final Set<String> users = new HashSet<>();
    final Map<String, long[]> stats = new HashMap<>();
    final List<Score> scores = new ArrayList<>();
    final List<GameMap> maps = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        MahjongServer server = new MahjongServer(Paths.get(args.length > 1 ? args[1] : "stubs/maps"));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("Mahjong Duels stand-in server on " + http.getAddress() + ", " + server.maps.size() + " maps");
    }

    MahjongServer(Path folder) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder, 2)) {
            files = walk.filter(p -> p.toString().endsWith(".mah")).sorted().collect(Collectors.toList());
        }
        for (Path file : files) {
            maps.add(new GameMap(maps.size() + 1, file.getParent().getFileName().toString().toUpperCase(Locale.ROOT), file));
        }
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        try (DataInputStream in = new DataInputStream(exchange.getRequestBody())) {
            int type = in.readByte();
            String user = in.readUTF();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            answer(type, user, in, out, country(exchange.getRequestHeaders().getFirst("Accept-Language")));
            reply = bytes.toByteArray();
        } catch (IOException e) {
            reply = new byte[] {6, 1}; // a request the server could not read
        }
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(reply);
        }
    }

    /** The phone's locale, "es-ES" or "es", gives the country shown in the tables. */
    static String country(String locale) {
        if (locale == null || locale.isEmpty()) {
            return "---";
        }
        String[] parts = locale.split("[-_]");
        return String.format("%-3.3s", parts[parts.length - 1].toUpperCase(Locale.ROOT));
    }

    void answer(int type, String user, DataInputStream in, DataOutputStream out, String country) throws IOException {
        boolean known = users.contains(user);
        switch (type) {
            case 3: // may this phone register? a known name is given back
                if (known) {
                    out.writeByte(4);
                    out.writeUTF(user);
                } else {
                    out.writeByte(0);
                }
                return;
            case 2:
                register(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().toUpperCase(Locale.ROOT), out);
                return;
            case 0:
                if (!known) {
                    out.writeByte(2);
                    return;
                }
                sendScore(user, in, out, country);
                return;
            case 10:
            case 4:
                mapList(type, user, in, out);
                return;
            case 6:
                download(user, in, out);
                return;
            case 11:
                authors(in, out);
                return;
            case 12:
                authorMaps(user, in, out);
                return;
            default:
                out.writeByte(1);
        }
    }

    /** 0 taken; 3 and a free name when taken; 5 when not 3 to 14 letters or digits, first a letter. */
    void register(String name, DataOutputStream out) throws IOException {
        if (!name.matches("[A-ZÑ][A-ZÑ0-9]{2,13}")) {
            out.writeByte(5);
        } else if (users.contains(name)) {
            String proposal = name;
            for (int n = 2; users.contains(proposal); n++) {
                String number = Integer.toString(n);
                proposal = name.substring(0, Math.min(name.length(), 14 - number.length())) + number;
            }
            out.writeByte(3);
            out.writeUTF(proposal);
        } else {
            users.add(name);
            out.writeByte(0);
        }
    }

    /** Keeps the score and the phone's statistics; answers with the table of that mode. */
    void sendScore(String user, DataInputStream in, DataOutputStream out, String country) throws IOException {
        int mode = in.readByte();
        long[] sums = new long[in.readByte() * 3];
        for (int i = 0; i < sums.length; i += 3) {
            sums[i] = in.readLong();
            sums[i + 1] = in.readInt();
            sums[i + 2] = in.readInt();
        }
        in.readByte();
        in.readUTF(); // the phone
        in.readUTF(); // the game's version
        int score = in.readInt();
        stats.put(user, sums);
        long now = System.currentTimeMillis();
        if (score > 0) {
            scores.add(new Score(user, country, score, now));
        }
        // mode 1: best scores of the last week; mode 0: of all time; each player's best once
        Map<String, Score> best = new LinkedHashMap<>();
        scores.stream().filter(s -> mode == 0 || now - s.time < WEEK)
                .sorted(Comparator.comparingInt(Score::score).reversed().thenComparingLong(Score::time))
                .forEach(s -> best.putIfAbsent(s.name, s));
        List<Score> table = new ArrayList<>(best.values());
        if (!best.containsKey(user)) {
            table.add(new Score(user, country, 0, now));
        }
        int own = 1;
        while (!table.get(own - 1).name.equals(user)) {
            own++;
        }
        List<Integer> shown = new ArrayList<>();
        for (int rank = 1; rank <= Math.min(TABLE_TOP, table.size()); rank++) {
            shown.add(rank);
        }
        if (own > TABLE_TOP) {
            shown.add(own);
        }
        out.writeByte(0);
        out.writeByte(shown.size());
        out.writeInt(own);
        for (int rank : shown) {
            Score s = table.get(rank - 1);
            out.writeInt(s.score);
            out.writeUTF(s.name);
            out.write(s.country.getBytes(StandardCharsets.US_ASCII), 0, 3);
            out.writeLong(s.time);
            out.writeInt(rank);
        }
    }

    /** 10: the newest maps first; 4: the most downloaded first, with their downloads. */
    void mapList(int type, String user, DataInputStream in, DataOutputStream out) throws IOException {
        in.readByte();
        in.readByte();
        int count = in.readInt();
        Comparator<GameMap> order = type == 10
                ? Comparator.comparingLong((GameMap m) -> m.modified).reversed().thenComparing(m -> m.name)
                : Comparator.comparingInt((GameMap m) -> m.downloads).reversed().thenComparing(m -> m.name);
        List<GameMap> list = maps.stream().sorted(order).limit(Math.min(count, 127)).collect(Collectors.toList());
        out.writeByte(0);
        out.writeByte(list.size());
        for (GameMap map : list) {
            out.writeUTF(map.author);
            out.writeInt(map.id);
            out.writeUTF(map.name);
            out.writeByte(map.downloadedBy.contains(user) ? 1 : 0);
            if (type == 4) {
                out.writeInt(map.downloads);
            }
        }
    }

    void download(String user, DataInputStream in, DataOutputStream out) throws IOException {
        in.readByte();
        int id = in.readInt();
        if (id < 1 || id > maps.size()) {
            out.writeByte(6);
            out.writeByte(2); // no such map
            return;
        }
        GameMap map = maps.get(id - 1);
        byte[] data = Files.readAllBytes(map.file);
        map.downloads++;
        map.downloadedBy.add(user);
        out.writeByte(0);
        out.writeInt(data.length);
        out.write(data);
    }

    /** Entries from..to (inclusive) of a list, and whether more follow. */
    static <T> List<T> page(List<T> list, DataInputStream in, boolean[] more) throws IOException {
        in.readByte();
        int from = Math.max(0, in.readInt());
        int to = Math.min(list.size() - 1, in.readInt());
        more[0] = to + 1 < list.size();
        return from > to ? List.of() : list.subList(from, to + 1);
    }

    void authors(DataInputStream in, DataOutputStream out) throws IOException {
        in.readByte();
        boolean[] more = new boolean[1];
        List<String> names = page(new ArrayList<>(maps.stream().map(m -> m.author).collect(Collectors.toCollection(TreeSet::new))), in, more);
        out.writeByte(0);
        out.writeByte(names.size());
        for (String name : names) {
            out.writeUTF(name);
        }
        out.writeBoolean(more[0]);
    }

    void authorMaps(String user, DataInputStream in, DataOutputStream out) throws IOException {
        in.readByte();
        String author = in.readUTF().toUpperCase(Locale.ROOT);
        boolean[] more = new boolean[1];
        List<GameMap> list = page(maps.stream().filter(m -> m.author.equals(author)).collect(Collectors.toList()), in, more);
        out.writeByte(0);
        out.writeByte(list.size());
        for (GameMap map : list) {
            out.writeInt(map.id);
            out.writeUTF(map.name);
            out.writeByte(map.downloadedBy.contains(user) ? 1 : 0);
        }
        out.writeBoolean(more[0]);
    }
}
