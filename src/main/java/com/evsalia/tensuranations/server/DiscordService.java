/*
 * Sends Discord webhook messages whose JSON body carries one embed, over a single shared
 * asynchronous HttpClient. post fires and forgets, and only logs transport failures and status
 * codes of 300 or more. upsert builds the same embed but chooses between a PATCH of an existing
 * message and a POST that waits for the created message, then turns the response into a future id.
 * Both methods re-read the webhook URL on every call, so a config change applies to the next
 * message.
 */
package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.TensuraNations;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

/** posts to a discord channel through a webhook. plain embeds, no bot token. the webhook URL comes from the config. */
public final class DiscordService {

    private DiscordService() {}

    /**
     * The 10-second connect timeout covers every request; each request also sets its own 15-second
     * overall timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * Colors are 0xRRGGBB integers written into the JSON as plain numbers, e.g. GOLD is 245, 185,
     * 33, which is 16103713.
     */
    public static final int GOLD = 0xF5B921;
    public static final int GREEN = 0x57F287;
    public static final int RED = 0xED4245;
    public static final int BLUE = 0x5865F2;

    public static void post(String title, String description, int color) {
        // Trimming makes a whitespace-only config value count as unset.
        String url = Config.DISCORD_WEBHOOK.get().trim();
        if (url.isEmpty()) return;
        try {
            JsonObject embed = new JsonObject();
            embed.addProperty("title", title);
            embed.addProperty("description", description);
            embed.addProperty("color", color);
            JsonArray embeds = new JsonArray();
            embeds.add(embed);
            JsonObject body = new JsonObject();
            body.addProperty("username", Config.DISCORD_NAME.get());
            body.add("embeds", embeds);

            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(15))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            // sendAsync returns at once and the callback runs later on the client's threads, so
            // the caller never learns the outcome.
            HTTP.sendAsync(req, HttpResponse.BodyHandlers.discarding())
                    .whenComplete((resp, err) -> {
                        if (err != null) {
                            TensuraNations.LOG.warn("[Tensura Nations] Discord post failed: {}", err.toString());
                        } else if (resp.statusCode() >= 300) {
                            TensuraNations.LOG.warn("[Tensura Nations] Discord answered {}", resp.statusCode());
                        }
                    });
        } catch (Exception e) {
            // This only catches failures while building the request, such as a malformed URL
            // rejected by URI.create, not errors in the asynchronous send.
            TensuraNations.LOG.warn("[Tensura Nations] Discord post failed: {}", e.toString());
        }
    }

    /**
     * posts a message if {@code messageId} is blank, or edits the existing one in place.
     * resolves to the message id (a fresh one on create). resolves to an empty string when the
     * message behind the id is gone, and null when the webhook is not set up, Discord cannot be
     * reached or it answers with an error.
     */
    public static CompletableFuture<String> upsert(String messageId, String title, String description, int color) {
        String base = Config.DISCORD_WEBHOOK.get().trim();
        if (base.isEmpty()) return CompletableFuture.completedFuture(null);
        try {
            JsonObject embed = new JsonObject();
            embed.addProperty("title", title);
            embed.addProperty("description", description);
            embed.addProperty("color", color);
            JsonArray embeds = new JsonArray();
            embeds.add(embed);
            JsonObject body = new JsonObject();
            body.add("embeds", embeds);

            // A null or empty id means create; any other id means edit.
            boolean edit = messageId != null && !messageId.isEmpty();
            HttpRequest.Builder req;
            if (edit) {
                req = HttpRequest.newBuilder(URI.create(base + "/messages/" + messageId))
                        .method("PATCH", HttpRequest.BodyPublishers.ofString(body.toString()));
            } else {
                // The display name is sent only when creating, so an edit keeps the name the
                // message was posted with.
                body.addProperty("username", Config.DISCORD_NAME.get());
                // wait=true asks Discord to return the created message so its id can be read; the
                // separator keeps an existing query, e.g. ".../abc" becomes ".../abc?wait=true"
                // and ".../abc?x=1" becomes ".../abc&wait=true".
                req = HttpRequest.newBuilder(URI.create(base + (base.contains("?") ? "&" : "?") + "wait=true"))
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
            }
            req.timeout(Duration.ofSeconds(15)).header("Content-Type", "application/json");

            // handle maps failures to null instead of completing exceptionally, so callers only
            // need to check the value.
            return HTTP.sendAsync(req.build(), HttpResponse.BodyHandlers.ofString()).handle((resp, err) -> {
                if (err != null) {
                    TensuraNations.LOG.warn("[Tensura Nations] Discord post failed: {}", err.toString());
                    return null;
                }
                // The 404 check runs before the general error check, so a deleted message yields
                // "" without a log line and can be told apart from an outage.
                if (edit && resp.statusCode() == 404) return "";
                if (resp.statusCode() >= 300) {
                    TensuraNations.LOG.warn("[Tensura Nations] Discord answered {}", resp.statusCode());
                    return null;
                }
                if (edit) return messageId;
                try {
                    // A missing "id" field makes get return null and getAsString throw, which the
                    // catch turns into null.
                    return JsonParser.parseString(resp.body()).getAsJsonObject().get("id").getAsString();
                } catch (Exception e) {
                    return null;
                }
            });
        } catch (Exception e) {
            TensuraNations.LOG.warn("[Tensura Nations] Discord post failed: {}", e.toString());
            return CompletableFuture.completedFuture(null);
        }
    }
}
