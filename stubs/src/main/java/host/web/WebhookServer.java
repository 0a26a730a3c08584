// Stand-in for a Discord webhook (Discord's API): POST keeps a message (with ?wait=true it answers the message and its id), PATCH .../messages/<id> edits one; an unknown id gets 404.
package host.web;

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

public final class WebhookServer {
    private static final String PATH = "/api/webhooks/1/standin";
    private final HttpServer http;
    /** The messages in the channel by id, as last posted or edited. */
    private final Map<String, JsonObject> messages = new LinkedHashMap<>();
    /** Every request received: "POST <id> <title>: <description's first line>" or "PATCH <id> ...". */
    private final List<String> log = new ArrayList<>();
    private long nextId = 1000;

    public WebhookServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext(PATH, this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + PATH;
    }

    public synchronized List<String> log() {
        return List.copyOf(log);
    }

    public synchronized Map<String, JsonObject> messages() {
        return new LinkedHashMap<>(messages);
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        // The request body must be a JSON object; an empty body, which Discord would reject with
        // an error reply, makes this handler throw instead.
        JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String rest = ex.getRequestURI().getPath().substring(PATH.length());
        String query = ex.getRequestURI().getQuery();
        int code;
        String answer = "";
        synchronized (this) {
            String id = null;
            if (ex.getRequestMethod().equals("POST") && rest.isEmpty()) {
                id = String.valueOf(nextId++);
                body.addProperty("id", id);
                messages.put(id, body);
            } else if (ex.getRequestMethod().equals("PATCH") && rest.startsWith("/messages/") && messages.containsKey(rest.substring(10))) {
                id = rest.substring(10);
                // An edit here replaces only the embeds of the kept message and drops every other
                // field of the body, while Discord's edit webhook message also applies content and
                // the other fields it is sent.
                messages.get(id).add("embeds", body.get("embeds"));
            }
            if (id == null) code = 404;
            else {
                // Every kept or edited message must carry a first embed with both a title and a
                // description, or the handler throws; Discord also accepts messages with only
                // content, or embeds with no title.
                JsonObject embed = body.getAsJsonArray("embeds").get(0).getAsJsonObject();
                log.add(ex.getRequestMethod() + " " + id + " " + embed.get("title").getAsString() + ": " + embed.get("description").getAsString().split("\n")[0]);
                boolean wait = query != null && query.contains("wait=true");
                code = ex.getRequestMethod().equals("PATCH") || wait ? 200 : 204;
                if (code == 200) answer = messages.get(id).toString();
            }
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, code == 204 ? -1 : out.length);
        if (code != 204) ex.getResponseBody().write(out);
        ex.close();
    }
}
