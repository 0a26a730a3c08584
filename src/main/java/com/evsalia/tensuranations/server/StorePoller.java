package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.TensuraNations;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Polls the web store for pending donor-rank grants and applies them through DonorService.
 *
 * One GET lists the pending grants, one POST acknowledges the applied ones. Acknowledging is
 * best-effort - if it is lost, the grant comes again next poll and is applied again.
 */
public final class StorePoller {
	private StorePoller() {
	}

	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
	private static final AtomicBoolean BUSY = new AtomicBoolean(false);
	private static long lastWarn;

	public static void register() {
		// Polls once every 1200 ticks.
		NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
			MinecraftServer server = event.getServer();
			// With remainder 321 this fires on ticks 321, 1521, 2721 and so on. At 20 ticks per
			// second that is once a minute.
			if (server.getTickCount() % 1200 != 321)
				return;
			poll(server);
		});
	}

	private static void poll(MinecraftServer server) {
		// Trailing slashes are stripped so that appending "/api/grants" never gives a double
		// slash.
		String url = Config.STORE_URL.get().trim().replaceAll("/+$", "");
		String key = Config.STORE_KEY.get().trim();
		if (url.isEmpty() || key.isEmpty() || !DonorService.active(server))
			return;
		// One request in flight at the most. A slow store must not stack polls behind it.
		if (!BUSY.compareAndSet(false, true))
			return;
		try {
			HttpRequest get = HttpRequest.newBuilder(URI.create(url + "/api/grants")).timeout(Duration.ofSeconds(20))
					.header("Authorization", "Bearer " + key).GET().build();
			// The request is sent asynchronously, so the server thread never waits on the store.
			HTTP.sendAsync(get, HttpResponse.BodyHandlers.ofString())
					.whenComplete((response, error) -> {
						try {
							if (error != null) {
								warn("Store poll failed: " + error);
								return;
							}
							if (response.statusCode() != 200) {
								warn("Store answered " + response.statusCode() + " (is apiKey right?)");
								return;
							}
							JsonArray grants = JsonParser.parseString(response.body()).getAsJsonObject()
									.getAsJsonArray("grants");
							if (grants == null || grants.isEmpty())
								return;
							// Grants are applied on the server thread.
							server.execute(() -> apply(server, url, key, grants));
						} catch (Exception e) {
							warn("Store reply was not understood: " + e);
						} finally {
							// BUSY is cleared on every outcome of the callback, including errors
							// and empty replies.
							BUSY.set(false);
						}
					});
		} catch (Exception e) {
			// Reached when building or sending throws straight away. The callback then never runs,
			// so BUSY must be released here.
			BUSY.set(false);
			warn("Store poll failed: " + e);
		}
	}

	private static void apply(MinecraftServer server, String url, String key, JsonArray grants) {
		List<Long> applied = new ArrayList<>();
		for (JsonElement el : grants) {
			try {
				JsonObject grant = el.getAsJsonObject();
				// A missing or mistyped field throws, and the catch below skips only this entry.
				long id = grant.get("id").getAsLong();
				UUID uuid = UUID.fromString(grant.get("uuid").getAsString());
				String name = grant.get("name").getAsString();
				String tier = grant.get("tier").getAsString();
				if (!DonorService.setTier(server, new GameProfile(uuid, name), tier)) {
					// Not acknowledged, so the grant comes again next poll.
					warn("Could not apply the " + tier + " rank to " + name
							+ " (do the goblin, hobgoblin and goblin_lord ranks exist in FTB Ranks?)");
					continue;
				}
				// Only ids of grants that were applied are acknowledged.
				applied.add(id);
				// Only an online player gets a message.
				ServerPlayer player = server.getPlayerList().getPlayer(uuid);
				// Tier "none" takes the rank away, so it gets no thank-you message.
				if (player != null && !tier.equals("none")) {
					player.sendSystemMessage(Component.literal(
							"Thank you for supporting the server! You are now a " + DonorService.label(tier) + ".")
							.withStyle(ChatFormatting.GOLD));
				}
				TensuraNations.LOG.info("[Tensura Nations] Store: {} is now {}", name, tier);
			} catch (Exception e) {
				// One bad entry does not stop the rest of the batch.
				warn("Skipped a bad grant: " + e);
			}
		}
		// Nothing applied means nothing to acknowledge, so no POST is sent.
		if (applied.isEmpty())
			return;
		JsonArray ids = new JsonArray();
		applied.forEach(ids::add);
		JsonObject body = new JsonObject();
		body.add("ids", ids);
		HttpRequest ack = HttpRequest.newBuilder(URI.create(url + "/api/grants/ack")).timeout(Duration.ofSeconds(20))
				.header("Authorization", "Bearer " + key).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
		HTTP.sendAsync(ack, HttpResponse.BodyHandlers.discarding()).whenComplete((response, error) -> {
			// Harmless to lose: the grants are re-applied next poll.
			if (error != null)
				warn("Store ack failed (will be applied again, which is harmless): " + error);
			else if (response.statusCode() != 200)
				warn("Store ack answered " + response.statusCode());
		});
	}

	/** At most one warning every five minutes. */
	private static void warn(String message) {
		long now = System.currentTimeMillis();
		// Warnings within 300,000 ms (five minutes) of the last one are dropped, not queued.
		// lastWarn starts at 0, so the first warning always logs.
		if (now - lastWarn < 300_000L)
			return;
		lastWarn = now;
		TensuraNations.LOG.warn("[Tensura Nations] {}", message);
	}
}
