// Stand-in for the game's lobby and promotion server (lobby.example:8080 and promo.example), which
// cannot be had: one small HTTP server with in-memory state that answers what ServerSession asks.
// The game reaches it through the JVM proxy setting (-Dhttp.proxyHost/-Dhttp.proxyPort), so it
// reads absolute request URIs. Start: java -cp target/classes lobby.LobbyServer <port> [--ad]
package lobby;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LobbyServer {

    static final long WEEK = 7L * 24 * 3600 * 1000;

    static final class Player {
        final String id;
        String name;
        String email;
        /** Uploaded level results: {level, seconds, when}. */
        final List<long[]> results = new ArrayList<long[]>();

        Player(String id, String name) {
            this.id = id;
            this.name = name;
        }

        long points(long since) {
            long points = 0;
            for (long[] r : results) {
                if (r[2] >= since) {
                    points += Math.max(10, 300 - r[1]);
                }
            }
            return points;
        }
    }

    static final class Room {
        final String name;
        final String[] seats = new String[4];
        boolean started;
        final int[] progress = new int[4];
        final int[] seconds = new int[4];
        /** Bomb rows {thrower seat, target seat, characters lost}, in the order thrown. */
        final List<int[]> bombs = new ArrayList<int[]>();

        Room(String name) {
            this.name = name;
        }

        int seatOf(String id) {
            for (int i = 0; i < 4; i++) {
                if (id.equals(seats[i])) {
                    return i;
                }
            }
            return -1;
        }

        int count() {
            int n = 0;
            while (n < 4 && seats[n] != null) {
                n++;
            }
            return n;
        }
    }

    private final boolean ad;
    private final Map<String, Player> players = new LinkedHashMap<String, Player>();
    private final List<String> online = new ArrayList<String>();
    private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    private final Map<String, String> promoCodes = new HashMap<String, String>();
    private int nextId = 1;
    private HttpServer server;
    /** adc requests counted, by ad id. */
    public final Map<String, Integer> adCounts = new HashMap<String, Integer>();

    public LobbyServer(boolean ad) {
        this.ad = ad;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        new LobbyServer(args.length > 1 && args[1].equals("--ad")).start(port);
        System.out.println("lobby stand-in on 127.0.0.1:" + port);
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().replaceAll("^/+", "");
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        byte[] body;
        String type = "text/plain; charset=utf-8";
        if (path.endsWith(".png")) {
            body = blankPng();
            type = "image/png";
        } else {
            String reply;
            synchronized (this) {
                reply = answer(path, query);
            }
            body = reply.getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Query values arrive as %XX, with every character not a letter or digit escaped as \\uXXXX. */
    static Map<String, String> parse(String rawQuery) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        if (rawQuery == null) {
            return values;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < value.length(); i++) {
                if (value.startsWith("\\u", i) && i + 6 <= value.length()) {
                    text.append((char) Integer.parseInt(value.substring(i + 2, i + 6), 16));
                    i += 5;
                } else {
                    text.append(value.charAt(i));
                }
            }
            values.put(pair.substring(0, eq), text.toString());
        }
        return values;
    }

    static String join(List<?> fields) {
        StringBuilder reply = new StringBuilder();
        for (Object field : fields) {
            reply.append('`').append(field);
        }
        return reply.length() > 0 ? reply.substring(1) : "";
    }

    private List<Object> adFields() {
        List<Object> fields = new ArrayList<Object>();
        if (ad) {
            Collections.addAll(fields, "1", "7", "promo.example", "j2me/ad.png",
                    "\u6b22\u8fce\u6765\u5230\u62fc\u97f3\u5927\u8d5b", "http://wap.portal.example/ad");
        } else {
            fields.add("0");
        }
        return fields;
    }

    private Player player(String id) {
        return id == null ? null : players.get(id);
    }

    private Player newPlayer(String name) {
        Player p = new Player("" + nextId++, name);
        players.put(p.id, p);
        return p;
    }

    String answer(String command, Map<String, String> q) {
        List<Object> reply = new ArrayList<Object>();
        Player me = player(q.get("pID"));
        Room room = rooms.get(q.get("rID"));
        switch (command) {
        case "new":
            me = newPlayer(q.get("name"));
            online.add(me.id);
            Collections.addAll(reply, "1", me.id, online.size());
            reply.addAll(adFields());
            break;
        case "login":
            if (me == null) {
                return "fail";
            }
            me.name = q.get("name");
            if (!online.contains(me.id)) {
                online.add(me.id);
            }
            Collections.addAll(reply, "1", online.size());
            reply.addAll(adFields());
            break;
        case "logout":
            online.remove(q.get("pID"));
            return "1";
        case "adc":
            Integer seen = adCounts.get(q.get("adID"));
            adCounts.put(q.get("adID"), seen == null ? 1 : seen + 1);
            return "1";
        case "create":
            if (me == null) {
                return "fail";
            }
            if (room == null) {
                room = new Room(q.get("rID"));
                rooms.put(room.name, room);
            }
            if (room.seatOf(me.id) < 0 && !join(room, me)) {
                return "1";
            }
            Collections.addAll(reply, "0", room.name, room.seatOf(me.id), room.count());
            for (int i = 0; i < 4; i++) {
                reply.add(label(room, i));
            }
            break;
        case "joinroom":
            if (me == null || room == null || room.started || room.seatOf(me.id) < 0 && !join(room, me)) {
                return "1";
            }
            return roomState(room, me);
        case "startroom":
            if (me == null || room == null) {
                return "fail";
            }
            if (room.seatOf(me.id) == 0) {
                room.started = true;
            }
            return roomState(room, me);
        case "qroom":
            if (me == null || room == null) {
                return "fail";
            }
            return roomState(room, me);
        case "leaveroom":
            if (me != null && room != null && room.seatOf(me.id) >= 0) {
                leave(room, me);
            }
            return "1";
        case "listrooms":
            List<Room> all = new ArrayList<Room>(rooms.values());
            int from = Integer.parseInt(q.get("set")) * 20;
            reply.add(all.size());
            for (int i = from; i < all.size() && i < from + 20; i++) {
                Collections.addAll(reply, all.get(i).count(), all.get(i).name);
            }
            break;
        case "myrank":
        case "top5":
            long since = "w".equals(q.get("t")) ? System.currentTimeMillis() - WEEK : 0;
            List<Player> ranked = ranking(since);
            int start = 0;
            if (command.equals("myrank") && me != null) {
                start = Math.max(0, Math.min(ranked.indexOf(me) - 2, ranked.size() - 5));
            }
            for (int i = start; i < start + 5; i++) {
                if (i < ranked.size()) {
                    Collections.addAll(reply, i + 1, ranked.get(i).name, ranked.get(i).points(since));
                } else {
                    Collections.addAll(reply, "", "", "");
                }
            }
            break;
        case "tourn":
            return tournament(q, me);
        case "score":
            if (me == null) {
                me = newPlayer(q.get("name"));
            }
            me.name = q.get("name");
            long level = Long.parseLong(q.get("ln"));
            long seconds = Long.parseLong(q.get("score"));
            me.results.add(new long[] {level, seconds, System.currentTimeMillis()});
            int rank = 1;
            for (Player p : players.values()) {
                for (long[] r : p.results) {
                    if (r[0] == level && r[1] < seconds) {
                        rank++;
                    }
                }
            }
            Collections.addAll(reply, "1", me.id, rank);
            reply.addAll(adFields());
            break;
        case "qgame":
            if (me == null || room == null || room.seatOf(me.id) < 0) {
                return "fail";
            }
            return race(room, room.seatOf(me.id), q);
        case "j2me/promotion.aspx":
            String code = q.get("c");
            if (code == null || !promoCodes.containsKey(code)) {
                code = "PY" + (1000 + promoCodes.size());
                promoCodes.put(code, "\u51ed\u6b64\u4ee3\u7801\u5230\u6d3b\u52a8\u9875\u9762\u9886\u53d6\u5956\u52b1, \u6bcf\u4e2a\u4ee3\u7801\u53ea\u80fd\u7528\u4e00\u6b21\u3002");
            }
            Collections.addAll(reply, code, promoCodes.get(code));
            break;
        default:
            return "fail";
        }
        return join(reply);
    }

    private static boolean join(Room room, Player me) {
        int seat = room.count();
        if (seat == 4) {
            return false;
        }
        room.seats[seat] = me.id;
        return true;
    }

    private void leave(Room room, Player me) {
        int seat = room.seatOf(me.id);
        for (int i = seat; i < 3; i++) {
            room.seats[i] = room.seats[i + 1];
        }
        room.seats[3] = null;
        if (room.count() == 0) {
            rooms.remove(room.name);
        }
    }

    private String label(Room room, int seat) {
        return room.seats[seat] == null ? "" : players.get(room.seats[seat]).name;
    }

    private String roomState(Room room, Player me) {
        List<Object> reply = new ArrayList<Object>();
        Collections.addAll(reply, room.started ? "1" : "0", room.name, room.seatOf(me.id), room.count());
        for (int i = 0; i < 4; i++) {
            Collections.addAll(reply, label(room, i), room.seats[i] == null ? "" : "" + i);
        }
        return join(reply);
    }

    private List<Player> ranking(final long since) {
        List<Player> ranked = new ArrayList<Player>();
        for (Player p : players.values()) {
            if (p.points(since) > 0) {
                ranked.add(p);
            }
        }
        Collections.sort(ranked, (a, b) -> Long.compare(b.points(since), a.points(since)));
        return ranked;
    }

    private String tournament(Map<String, String> q, Player me) {
        String[][] upcoming = {
            {"T2", "\u6625\u5b63\u62fc\u97f3\u8d5b", "\u6625\u5b63\u8d5b: \u5341\u4e8c\u5173\u603b\u65f6\u95f4", "2027-03-01", "2027-03-31"},
            {"T3", "\u590f\u5b63\u62fc\u97f3\u8d5b", "\u590f\u5b63\u8d5b: \u591a\u4eba\u5bf9\u6218", "2027-06-01", "2027-06-30"},
        };
        switch (q.get("s")) {
        case "c":
            return join(java.util.Arrays.asList("\u51ac\u5b63\u62fc\u97f3\u8d5b", "\u51ac\u5b63\u8d5b: \u7b2c\u4e00\u5173\u6700\u5feb", "2026-12-01", "2027-01-31"));
        case "u":
            List<Object> list = new ArrayList<Object>();
            for (String[] t : upcoming) {
                Collections.addAll(list, t[0], t[1]);
            }
            return list.isEmpty() ? "none" : join(list);
        case "ud":
            for (String[] t : upcoming) {
                if (t[0].equals(q.get("tID"))) {
                    return join(java.util.Arrays.asList(t[1], t[2], t[3], t[4]));
                }
            }
            return "fail";
        default:
            String email = q.get("e");
            for (Player p : players.values()) {
                if (p != me && email.equals(p.email)) {
                    return "ie";
                }
            }
            if (me != null) {
                me.email = email;
            }
            return "ok";
        }
    }

    /**
     * A race report: this seat's progress and time, and the bombs it threw (one target seat a
     * digit). Each bomb costs its target one character. The reply gives every seat's progress and
     * the bombs on this seat from index f on, or the final "0" once every seat is at 100.
     */
    private String race(Room room, int seat, Map<String, String> q) {
        room.progress[seat] = Integer.parseInt(q.get("d"));
        room.seconds[seat] = Integer.parseInt(q.get("t"));
        String targets = q.get("bp");
        for (int i = 0; targets != null && i < targets.length(); i++) {
            int target = targets.charAt(i) - '0';
            if (target >= 0 && target < room.count() && target != seat && room.progress[target] < 100) {
                room.bombs.add(new int[] {seat, target, 1});
            }
        }
        boolean over = true;
        List<Object> reply = new ArrayList<Object>();
        reply.add("1");
        for (int i = 0; i < 4; i++) {
            Collections.addAll(reply, label(room, i), room.progress[i], room.seconds[i]);
            over &= i >= room.count() || room.progress[i] >= 100;
        }
        if (over) {
            reply.set(0, "0");
            return join(reply);
        }
        List<int[]> mine = new ArrayList<int[]>();
        for (int[] bomb : room.bombs) {
            if (bomb[1] == seat) {
                mine.add(bomb);
            }
        }
        int from = Integer.parseInt(q.get("f"));
        int rows = Math.max(0, Math.min(4, mine.size() - from));
        reply.add(rows);
        for (int i = from; i < from + rows; i++) {
            int[] bomb = mine.get(i);
            Collections.addAll(reply, bomb[0], label(room, bomb[0]), bomb[1], bomb[2]);
        }
        return join(reply);
    }

    /** A blank 176x100 PNG: the ad and promotion images. */
    private static byte[] blankPng() throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(176, 100, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new java.awt.Color(0xCC6633));
        g.fillRect(0, 0, 176, 100);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
