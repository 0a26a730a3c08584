/*
 * Spawns and maintains monster citizens for a nation. A periodic tick reconciles the roster
 * against live entities: it refreshes positions, reaps entries that are clearly gone, and re-binds
 * tamed ones to the current ruler. It then spawns up to two new monsters per call while a player
 * is near the core. Each spawned entity carries a persistent-data flag, is tamed to the ruler and
 * is recorded as a Citizen through NationData. The hooks installed in register read that flag to
 * refuse naming and force-taming.
 */
package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.data.Citizen;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;

import dev.architectury.event.EventResult;

import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.event.TensuraEntityEvents;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * NPC citizens: nation-owned generic monsters tagged in their persistent data, tamed to the ruler,
 * named and persisted so they register as Citizens. Counts scale with level up to a Config cap;
 * the style governs which monsters recruit. They refill over Nation ticks.
 */
final class NpcCitizens {

    /**
     * Persistent-data key read by isNpc and, through it, by the naming and taming hooks and
     * dismiss; entities saved under a different key stop counting as NPCs.
     */
    static final String TAG = "tensura_nations_npc";

    private NpcCitizens() {
    }

    /**
     * Names are drawn uniformly at random, so two NPCs can share one.
     */
    private static final String[] NAMES = {
            "Gorak", "Brenn", "Tilda", "Marek", "Sorel", "Idris", "Vanya", "Holt", "Ketra",
            "Bram", "Lysa", "Torvik", "Neda", "Fenn", "Orsa", "Dagan", "Mirel", "Rook",
            "Sable", "Ugo", "Wren", "Yara", "Zeth", "Aldo", "Cora", "Dunn", "Edda", "Garr", "Hana", "Jorin"
    };

    // [0] = default pool, [1] = "warlike" pool
    private static final String[][] KINDS = {
            {"tensura:goblin", "tensura:goblin", "tensura:lizardman", "tensura:dwarf", "tensura:orc"},
            {"tensura:orc", "tensura:orc", "tensura:lizardman", "tensura:goblin", "tensura:horned_bear"}
    };

    /**
     * An entity without the key reads as false, so only entities flagged by spawnOne match.
     */
    static boolean isNpc(Entity entity) {
        return entity != null && entity.getPersistentData().getBoolean(TAG);
    }

    /**
     * interruptFalse stops the action for flagged entities; pass leaves every other entity to
     * other handlers.
     */
    static void register() {
        // NPC citizens can't be named or force-tamed by players.
        TensuraEntityEvents.NAMING_EVENT.register((entity, target, newName, mainHand, oldName, typeName) ->
                isNpc(entity) ? EventResult.interruptFalse() : EventResult.pass());
        TensuraEntityEvents.FORCE_TAME_EVENT.register((entity, target, interact) ->
                isNpc(entity) ? EventResult.interruptFalse() : EventResult.pass());
    }

    /** Target NPC count for a nation: a few at level 1, more as it levels, capped by Config. */
    static int target(Nation nation) {
        // Level 1 gives 5 and level 4 gives 11, each then capped by the configured maximum.
        return Math.min(Config.NPC_CITIZEN_MAX.get(), 3 + 2 * nation.level);
    }

    static void tick(MinecraftServer server, NationData data, Nation nation) {
        ServerLevel level = NationService.levelOf(server, nation);
        if (level == null) {
            return;
        }
        // Wall-clock milliseconds, compared against seenAt in the 30-second reap check below.
        long now = System.currentTimeMillis();
        UUID ruler = nation.ruler();

        // Maintain the roster: unloaded entries get reaped when clearly gone.
        for (Citizen citizen : new ArrayList<>(nation.roster.values())) {
            Entity entity = CitizenService.find(server, citizen);
            if (entity == null) {
                // An entry is dropped only if its last chunk is loaded and it went unseen for over
                // 30 s; entries whose chunk is unloaded are kept.
                if (level.isLoaded(BlockPos.of(citizen.lastPos)) && now - citizen.seenAt > 30_000L) {
                    data.removeCitizen(nation, citizen.id);
                }
                continue;
            }
            citizen.seenAt = now;
            citizen.lastPos = entity.blockPosition().asLong();
            // Keep every live citizen bound to the current ruler.
            if (entity instanceof ISubordinate tamed) {
                if (ruler != null && !ruler.equals(tamed.getOwnerUUID())) {
                    tamed.resetOwner(ruler);
                }
            }
        }

        int want = target(nation);
        // roster.size() counts every citizen, not only NPCs; with no ruler there is no owner for
        // new recruits, so nothing spawns.
        if (nation.roster.size() >= want || ruler == null) {
            return;
        }
        // Recruit toward the target, but only while players are near - never into an empty world.
        boolean populated = false;
        for (ServerPlayer player : level.players()) {
            // 16,384 is 128 squared, so this means a player within 128 blocks of the core.
            if (player.blockPosition().distSqr(nation.core) < 16_384) {
                populated = true;
                break;
            }
        }
        if (!populated) {
            return;
        }
        // At most two spawns per tick; a spawnOne that finds no spot adds nothing and the loop
        // simply ends.
        for (int i = 0; i < 2 && nation.roster.size() < want; i++) {
            spawnOne(server, data, level, nation, ruler);
        }
    }

    private static void spawnOne(MinecraftServer server, NationData data, ServerLevel level, Nation nation, UUID ruler) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        if (nation.chunks.isEmpty()) {
            return;
        }
        // Any style other than "warlike" uses the default pool.
        String[] pool = KINDS[nation.npcStyle.equals("warlike") ? 1 : 0];
        ResourceLocation id = ResourceLocation.parse(pool[random.nextInt(pool.length)]);
        // An id that is not registered ends this spawn attempt quietly.
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            return;
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);

        // Find a legal ground spot inside the nation's territory, near the core first.
        for (int attempt = 0; attempt < 8; attempt++) {
            ChunkPos core = nation.coreChunk();
            // Span is 1 for attempts 0–1, 2 for attempts 2–3 and 3 from attempt 4 on, widening the
            // search from a 3×3 to a 7×7 chunk square.
            int span = Math.min(3, 1 + attempt / 2);
            ChunkPos chunk = new ChunkPos(core.x + random.nextInt(-span, span + 1),
                    core.z + random.nextInt(-span, span + 1));
            // Unclaimed chunks are skipped, but the attempt still counts toward the eight.
            if (!nation.chunks.contains(chunk.toLong())) {
                continue;
            }
            int x = chunk.getMinBlockX() + random.nextInt(16);
            int z = chunk.getMinBlockZ() + random.nextInt(16);
            // Checks that the column is loaded before reading the heightmap or block state.
            if (!level.isLoaded(new BlockPos(x, level.getSeaLevel(), z))) {
                continue;
            }
            // The heightmap gives the first open y, so the block at y-1 is the ground; fluid or
            // air there rejects the spot.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockState ground = level.getBlockState(new BlockPos(x, y - 1, z));
            if (!ground.getFluidState().isEmpty() || ground.isAir()) {
                continue;
            }
            Entity entity = type.create(level);
            if (entity == null) {
                // A failed create ends the spawn rather than trying another spot.
                return;
            }
            entity.moveTo(x + 0.5, y, z + 0.5, random.nextFloat() * 360f, 0f);
            String name = NAMES[random.nextInt(NAMES.length)];
            if (entity instanceof Mob mob) {
                // Spawn setup runs before the custom name; requiring persistence keeps the mob
                // from despawning.
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), MobSpawnType.MOB_SUMMONED, null);
                mob.setPersistenceRequired();
                mob.setCustomName(Component.literal(name));
                mob.setCustomNameVisible(true);
            }
            entity.getPersistentData().putBoolean(TAG, true);
            if (entity instanceof ISubordinate tamed) {
                // Ruler-bound and left to wander around its spawn point.
                tamed.setTame(true, false);
                tamed.setOwnerUUID(ruler);
                tamed.setWandering(true);
                tamed.setWanderPos(entity.blockPosition());
            }
            // If the level refuses the entity, no citizen is recorded.
            if (!level.addFreshEntity(entity)) {
                return;
            }
            // Register the NPC as a named, non-follower citizen owned by the ruler.
            Citizen citizen = new Citizen(entity.getUUID());
            citizen.owner = ruler;
            citizen.registeredAt = System.currentTimeMillis();
            // update runs before the name and flags are set, so this chosen name and these flags
            // win over whatever it writes.
            CitizenService.update(nation, citizen, entity);
            citizen.name = name;
            citizen.named = true;
            citizen.follower = false;
            data.addCitizen(nation, citizen);
            return;
        }
    }

    /** Remove all live NPCs of a nation. */
    static void dismiss(MinecraftServer server, Nation nation) {
        // Only flagged living entities are discarded; other citizens stay, and the roster itself
        // is not edited here.
        for (Citizen citizen : new ArrayList<>(nation.roster.values())) {
            Entity entity = CitizenService.find(server, citizen);
            if (entity instanceof LivingEntity && isNpc(entity)) {
                entity.discard();
            }
        }
    }
}
