package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.data.NationData;

import java.util.ArrayList;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Chunks force-loaded temporarily. Each one this class forces is recorded in the saved data, so
 * chunks a previous session left force-loaded can be released when the server starts.
 */
public final class TempForce {
	private TempForce() {
	}

	public static void register() {
		// Release chunks the last session left force-loaded.
		NeoForge.EVENT_BUS.addListener(
				(ServerStartedEvent event) -> releaseLeftovers(event.getServer()));
	}

	/** Force-load or release one chunk and record it for the next start. */
	public static void set(ServerLevel level, int cx, int cz, boolean forced) {
		// This is read before forcing. A chunk that was already forced by something else is not
		// recorded, so the start-up release never unforces it.
		boolean was = level.getForcedChunks().contains(ChunkPos.asLong(cx, cz));
		level.setChunkForced(cx, cz, forced);
		NationData data = NationData.get(level.getServer());
		// The key is "dimension|cx|cz", for example "minecraft:overworld|3|-2". releaseLeftovers
		// splits it on '|'.
		String key = level.dimension().location() + "|" + cx + "|" + cz;
		// The data is marked dirty only when the recorded set actually changed.
		if (forced ? (!was && data.tempForced.add(key)) : data.tempForced.remove(key))
			data.setDirty();
	}

	/** Release whatever the last session still had force-loaded. */
	private static void releaseLeftovers(MinecraftServer server) {
		NationData data = NationData.get(server);
		if (data.tempForced.isEmpty())
			return;
		int left = 0;
		for (String key : new ArrayList<>(data.tempForced)) {
			String[] parts = key.split("\\|");
			// Malformed keys are skipped here but still dropped by the clear below.
			if (parts.length != 3)
				continue;
			ResourceLocation dim = ResourceLocation.tryParse(parts[0]);
			if (dim == null)
				continue;
			ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, dim));
			if (level == null)
				continue;
			try {
				level.setChunkForced(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), false);
				left++;
			} catch (NumberFormatException ignored) {
			}
		}
		// The whole record is cleared, including entries whose dimension no longer loads, so they
		// are never retried.
		data.tempForced.clear();
		data.setDirty();
		TensuraNations.LOG.info("[Tensura Nations] Released {} chunk(s) left force-loaded by the last session", left);
	}
}
