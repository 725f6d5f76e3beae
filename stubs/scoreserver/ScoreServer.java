/*
 * Stand-in for the game's online leaderboard server, which cannot be had: a small HTTP server on
 * 127.0.0.1 that answers the three GET requests of unnamed.ScoreBoardClient from what it is sent
 * (scores are kept in memory only):
 *   GET /midn                       -> "OK <id>", one id per caller (remote address), from 1001
 *   GET /scores?ac=SubmitScore&midn=&gameid=&name=&score=
 *                                   -> "YES" if the score is in the game's top 10, else "NO"
 *   GET /scores?ac=ScoreBoard&midn=&gameid=
 *                                   -> "#name,score#...#", top 10 best first, at most 256 bytes
 * A missing or non-numeric score gives 400, anything else 404. Start it from the project root
 * (default port 8765, as in midlet.properties):
 *   java stubs/scoreserver/ScoreServer.java [port]
 */
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    private record Score(String name, int points) {}

    private final HttpServer server;
    private final Map<InetAddress, String> ids = new HashMap<>();
    private final Map<String, List<Score>> games = new HashMap<>();

    private ScoreServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a server on 127.0.0.1 at the given port. */
    public static ScoreServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ScoreServer scores = new ScoreServer(http);
        http.createContext("/", scores::handle);
        http.start();
        return scores;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        try {
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        } catch (IllegalArgumentException e) {
            reply(exchange, 400, "bad query");
            return;
        }
        String action = exchange.getRequestMethod().equals("GET") ? query.getOrDefault("ac", "") : "";
        String game = query.getOrDefault("gameid", "");
        if (path.equals("/midn") && exchange.getRequestMethod().equals("GET")) {
            reply(exchange, 200, "OK " + idFor(exchange.getRemoteAddress().getAddress()));
        } else if (path.equals("/scores") && action.equals("SubmitScore")) {
            int points;
            try {
                points = Integer.parseInt(query.getOrDefault("score", "").trim());
            } catch (NumberFormatException e) {
                reply(exchange, 400, "bad score");
                return;
            }
            // ',' and '#' would break the board's row format, so they are left out of the name.
            String name = query.getOrDefault("name", "").replaceAll("[,#]", "");
            reply(exchange, 200, submit(game, name, points) < 10 ? "YES" : "NO");
        } else if (path.equals("/scores") && action.equals("ScoreBoard")) {
            reply(exchange, 200, board(game));
        } else {
            reply(exchange, 404, "not found");
        }
    }

    private synchronized String idFor(InetAddress caller) {
        return ids.computeIfAbsent(caller, c -> String.valueOf(1001 + ids.size()));
    }

    /** Keeps the score and returns its rank (0 = best); equal scores rank in submission order. */
    private synchronized int submit(String game, String name, int points) {
        List<Score> list = games.computeIfAbsent(game, g -> new ArrayList<>());
        int rank = 0;
        while (rank < list.size() && list.get(rank).points() >= points) {
            rank++;
        }
        list.add(rank, new Score(name, points));
        return rank;
    }

    /** The top 10 as "#name,score#...#": whole rows only, at most 256 bytes in all. */
    private synchronized String board(String game) {
        List<Score> list = games.getOrDefault(game, List.of());
        StringBuilder out = new StringBuilder("#");
        for (Score s : list.subList(0, Math.min(10, list.size()))) {
            String row = s.name() + "," + s.points() + "#";
            if ((out + row).getBytes(StandardCharsets.UTF_8).length > 256) {
                break;
            }
            out.append(row);
        }
        return out.toString();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("ScoreServer listening on http://127.0.0.1:" + port + "/ (GET /midn, /scores)");
    }
}
