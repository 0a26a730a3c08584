// Stand-in for the web store's server API (the shop the mod polls): GET /api/grants lists the grants not yet acknowledged, POST /api/grants/ack takes them off; a wrong key gets 401. Nothing is bought here: a grant exists only when a test adds one.
package host.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class StoreServer {
    private final HttpServer http;
    public final String key = UUID.randomUUID().toString();
    private final Map<Long, JsonObject> pending = new LinkedHashMap<>();
    private final List<Long> acked = new ArrayList<>();
    private long nextId = 1;
    private int polls;

    public StoreServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api/grants", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** A purchase: a grant of the tier to the player, pending until acknowledged. Returns its id. */
    public synchronized long grant(UUID uuid, String name, String tier) {
        JsonObject g = new JsonObject();
        g.addProperty("id", nextId);
        g.addProperty("uuid", uuid.toString());
        g.addProperty("name", name);
        g.addProperty("tier", tier);
        pending.put(nextId, g);
        return nextId++;
    }

    public synchronized List<Long> acked() {
        return List.copyOf(acked);
    }

    public synchronized int pending() {
        return pending.size();
    }

    /** How many times the grants were asked for. */
    public synchronized int polls() {
        return polls;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200;
        JsonObject answer = new JsonObject();
        synchronized (this) {
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestMethod().equals("GET")) polls++;
            if (!("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization"))) code = 401;
            else if (path.equals("/api/grants") && ex.getRequestMethod().equals("GET")) {
                JsonArray grants = new JsonArray();
                pending.values().forEach(grants::add);
                answer.add("grants", grants);
            } else if (path.equals("/api/grants/ack") && ex.getRequestMethod().equals("POST")) {
                for (JsonElement id : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("ids"))
                    if (pending.remove(id.getAsLong()) != null) acked.add(id.getAsLong());
                answer.addProperty("ok", true);
            } else code = 404;
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}
