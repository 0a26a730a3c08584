// Stand-in for the community Discord bot's mod API: POST /mod/sync (x-secret must match) keeps what the mod tells it and answers the linked players and the title choices made in Discord; a code entered here (as /link in Discord) links its player.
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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class BotServer {
    private final HttpServer http;
    public final String secret = UUID.randomUUID().toString();
    /** The last sync the mod sent (members, codes, titles, nations, wars, windowRule). */
    private JsonObject last = new JsonObject();
    private final Set<String> linked = new LinkedHashSet<>();
    /** Title choices made in Discord, by player uuid, handed to the mod in the next answer. */
    private final Map<String, String> choices = new LinkedHashMap<>();

    public BotServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/mod/sync", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public synchronized JsonObject lastSync() {
        return last.deepCopy();
    }

    /** /link in Discord: links the player whose unexpired code this is; returns their name, or null. */
    public synchronized String link(String code) {
        if (!last.has("codes")) return null;
        for (JsonElement e : last.getAsJsonArray("codes")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("code").getAsString().equalsIgnoreCase(code) && c.get("expires").getAsLong() > System.currentTimeMillis()) {
                linked.add(c.get("uuid").getAsString());
                return c.get("name").getAsString();
            }
        }
        return null;
    }

    /** The code the mod last told this bot for the player of that name, or "". */
    public synchronized String codeOf(String name) {
        if (last.has("codes"))
            for (JsonElement e : last.getAsJsonArray("codes"))
                if (e.getAsJsonObject().get("name").getAsString().equals(name)) return e.getAsJsonObject().get("code").getAsString();
        return "";
    }

    /** A linked player picks a title in Discord. */
    public synchronized boolean choose(UUID player, String key) {
        if (!linked.contains(player.toString())) return false;
        choices.put(player.toString(), key);
        return true;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 401;
        JsonObject answer = new JsonObject();
        synchronized (this) {
            if (secret.equals(ex.getRequestHeaders().getFirst("x-secret")) && ex.getRequestMethod().equals("POST")) {
                code = 200;
                last = JsonParser.parseString(body).getAsJsonObject();
                JsonArray ids = new JsonArray();
                linked.forEach(ids::add);
                answer.add("linked", ids);
                JsonObject picked = new JsonObject();
                choices.forEach(picked::addProperty);
                choices.clear();
                answer.add("titleChoices", picked);
            }
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}
