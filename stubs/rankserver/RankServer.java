// Stand-in for the React Math ranking server (apps/reactM/rankphp/), for tests and local runs:
// a plain in-memory copy of its three calls, not the real server.
//   saveDB.php?name=&points=&level=  adds a player, answers its new id as plain text
//   update.php?id=&points=&level=    raises that player's best points and level
//   read.php                         answers the players as a JSON array, best points first
// Start: java stubs/rankserver/RankServer.java [port]   (port 80 by default)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankServer {

    static class Player {
        long id;
        String name;
        int points;
        int level;
    }

    static final List<Player> players = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/apps/reactM/rankphp/", RankServer::handle);
        server.start();
        System.out.println("RankServer on port " + port);
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        String path = exchange.getRequestURI().getPath();
        String answer;
        int status = 200;
        try {
            if (path.endsWith("/saveDB.php")) {
                Player player = new Player();
                player.id = players.size() + 1;
                player.name = query.getOrDefault("name", "");
                player.points = Integer.parseInt(query.getOrDefault("points", "0"));
                player.level = Integer.parseInt(query.getOrDefault("level", "1"));
                players.add(player);
                answer = Long.toString(player.id);
            } else if (path.endsWith("/update.php")) {
                long id = Long.parseLong(query.get("id"));
                answer = "unknown id";
                for (Player player : players) {
                    if (player.id == id) {
                        player.points = Math.max(player.points, Integer.parseInt(query.getOrDefault("points", "0")));
                        player.level = Math.max(player.level, Integer.parseInt(query.getOrDefault("level", "1")));
                        answer = "ok";
                    }
                }
            } else if (path.endsWith("/read.php")) {
                List<Player> ranking = new ArrayList<>(players);
                ranking.sort((a, b) -> b.points - a.points);
                StringBuilder json = new StringBuilder("[");
                for (Player player : ranking) {
                    if (json.length() > 1)
                        json.append(',');
                    json.append(String.format("{\"name\":\"%s\",\"points\":%d,\"level\":%d}",
                            player.name.replace("\\", "\\\\").replace("\"", "\\\""), player.points, player.level));
                }
                answer = json.append(']').toString();
            } else {
                status = 404;
                answer = "not found";
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = "bad request";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
