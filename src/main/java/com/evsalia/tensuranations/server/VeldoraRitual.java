/*
 * Summons a boss at an altar as a timed effect that runs on server ticks. begin adds an Active
 * entry to a shared static list and holds the offering with Owed under a key built from the
 * dimension and altar position. The registered tick listener ages each entry by one tick and runs
 * step, which draws beams and a spiral, fires visual lightning at ticks 60, 120 and 160, and at
 * tick 180 spawns the boss and releases the hold. An unloaded altar, a failed spawn, an exception
 * or server shutdown all go through abort, which returns the offering and makes the altar ready
 * again.
 */
package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.block.BossAltarBlock;
import com.evsalia.tensuranations.block.BossAltarEntity;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Boss summoning at an altar: magic crystal blocks above the altar beam into its center, lightning and
 * particles mark the ritual for a few seconds, then the boss appears. Aborting returns the offering.
 *
 * The boss is any registered entity type, looked up by id.
 */
public final class VeldoraRitual {
    private VeldoraRitual() {}

    /** The shrine structure. */
    public static final ResourceKey<Structure> CIRCLE =
            ResourceKey.create(Registries.STRUCTURE, ResourceLocation.fromNamespaceAndPath("tensura_nations", "veldora_circle"));

    /**
     * One in-flight summon: age counts ticks since begin, crystals is fixed when the ritual
     * starts, and paid is a copy of the offering.
     */
    private static final class Active {
        ServerLevel level;
        BlockPos pos;
        int age;
        ResourceLocation boss;
        List<BlockPos> crystals = new ArrayList<>();
        UUID player;
        ItemStack paid = ItemStack.EMPTY;
    }

    /**
     * Shared by all levels; step and abort remove entries from it, so every loop that may call
     * them iterates over a copy.
     */
    private static final List<Active> ACTIVE = new ArrayList<>();

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            if (ACTIVE.isEmpty()) return;
            // Iterating a copy lets step and abort remove the entry mid-loop; age rises before
            // step, so the first step sees age 1.
            for (Active a : new ArrayList<>(ACTIVE)) {
                a.age++;
                // A throwing ritual is aborted and refunded, and the others keep ticking.
                try { step(a); } catch (RuntimeException ex) {
                    abort(a);
                    LogUtils.getLogger().warn("Veldora ritual failed", ex);
                }
            }
        });
        // Abort any in-flight summons on shutdown so the offering is returned.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> { for (Active a : new ArrayList<>(ACTIVE)) abort(a); });
    }

    /** The boss's entity type, or null if that mod/id isn't in this pack. */
    private static EntityType<?> type(ResourceLocation id) {
        // The containsKey check keeps an unknown id from resolving to the registry's default
        // entry; a null id from a failed parse also yields null.
        return id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? BuiltInRegistries.ENTITY_TYPE.get(id) : null;
    }

    /** Begin the ritual. Returns an error, or null if started. {@code id} is the resolved boss for this altar. */
    public static String begin(ServerLevel level, BlockPos pos, ServerPlayer p, String id, ItemStack paid) {
        ResourceLocation boss = ResourceLocation.tryParse(id);
        if (type(boss) == null) return "Nothing answers: that boss isn't part of this pack.";
        // Only one ritual may run per altar position.
        for (Active a : ACTIVE) if (a.pos.equals(pos)) return "The ritual is already under way.";
        EntityType<?> t = type(boss);
        // AABB(pos).inflate(120) is a box 241 blocks wide centred on the altar; any living entity
        // of the boss type inside it blocks the summon.
        if (!level.getEntities(t, new AABB(pos).inflate(120), en -> en.isAlive()).isEmpty())
            return t.getDescription().getString() + " is already here.";
        Active a = new Active();
        a.level = level;
        a.pos = pos.immutable();
        a.boss = boss;
        a.crystals = findCrystals(level, pos);
        a.player = p.getUUID();
        a.paid = paid.copy(); // returned untouched if the ritual is aborted
        ACTIVE.add(a);
        // Hold the offering for the ritual's duration (released on completion/abort).
        if (!a.paid.isEmpty()) Owed.hold(level.getServer(), key(a), a.player, List.of(a.paid));
        level.playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.AMBIENT, 4f, 0.5f);
        broadcast(level, pos, Component.literal("The air around the altar begins to hum...")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        return null;
    }

    private static List<BlockPos> findCrystals(ServerLevel level, BlockPos c) {
        Map<Long, BlockPos> best = new HashMap<>();
        // Scans a 19 by 20 by 19 box: x and z from -9 to +9 around the altar, y from 1 to 20 above
        // it.
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-9, 1, -9), c.offset(9, 20, 9))) {
            if (!BuiltInRegistries.BLOCK.getKey(level.getBlockState(p).getBlock()).getPath().contains("magic_crystal_block")) continue;
            // Packs x into the high 32 bits and z into the low 32, so each column gets one key;
            // for example x=1, z=-1 gives 0x1_FFFFFFFF.
            long col = ((long) p.getX() << 32) ^ (p.getZ() & 0xFFFFFFFFL);
            BlockPos cur = best.get(col);
            // Only the highest crystal block per column is kept.
            if (cur == null || p.getY() > cur.getY()) best.put(col, p.immutable());
        }
        List<BlockPos> list = new ArrayList<>(best.values());
        // Sorting by descending y puts the tallest columns first for the cut below.
        list.sort((x, y) -> Integer.compare(y.getY(), x.getY()));
        // Keep the topmost crystal of at most the four tallest columns.
        return list.size() > 4 ? new ArrayList<>(list.subList(0, 4)) : list;
    }

    private static void beams(Active a) {
        ServerLevel l = a.level;
        double cx = a.pos.getX() + 0.5, cy = a.pos.getY() + 1.0, cz = a.pos.getZ() + 0.5;
        // A stream of light racing from each tip to the altar.
        double phase = (a.age % 12) / 12.0;
        for (BlockPos c : a.crystals) {
            double x1 = c.getX() + 0.5, y1 = c.getY() + 0.5, z1 = c.getZ() + 0.5;
            int steps = 16;
            for (int i = 0; i < steps; i++) {
                // t runs from phase/16 up to (15+phase)/16, so with phase 0 the dots sit at 0,
                // 1/16, … 15/16 of the way from crystal to altar.
                double t = (i + phase) / steps;
                double px = x1 + (cx - x1) * t, py = y1 + (cy - y1) * t, pz = z1 + (cz - z1) * t;
                l.sendParticles(ParticleTypes.END_ROD, px, py, pz, 1, 0.02, 0.02, 0.02, 0);
                if (i % 4 == 0)
                    l.sendParticles(ParticleTypes.DRAGON_BREATH, px, py, pz, 1, 0.05, 0.05, 0.05, 0);
            }
            l.sendParticles(ParticleTypes.ENCHANT, x1, y1, z1, 3, 0.4, 0.4, 0.4, 0.5);
        }
        // End-portal hum once a second, rising in pitch.
        if (a.age % 20 == 0) {
            // Pitch is 0.6 + age/400: 0.65 at tick 20, 1.0 at tick 160.
            l.playSound(null, a.pos, SoundEvents.END_PORTAL_FRAME_FILL, SoundSource.AMBIENT, 1.2f, 0.6f + a.age / 400f);
        }
    }

    /** Stable key for this in-flight summon, used for its Owed hold. */
    private static String key(Active a) {
        // The dimension is part of the key, so altars at the same coordinates in different
        // dimensions get separate holds.
        return "summon@" + a.level.dimension().location() + "@" + a.pos.asLong();
    }

    private static void abort(Active a) {
        // When remove returns false the ritual has already finished or been aborted, so a second
        // call refunds nothing.
        if (!ACTIVE.remove(a)) return;
        MinecraftServer server = a.level.getServer();
        Owed.release(server, key(a));
        if (!a.paid.isEmpty() && a.player != null) Owed.give(server, a.player, List.of(a.paid));
        // Free the altar and mark it ready so it can be used again.
        try {
            // Loads the altar's chunk so its block entity can be reached; any failure here is
            // swallowed so the refund and message still go through.
            a.level.getChunkAt(a.pos);
            if (a.level.getBlockEntity(a.pos) instanceof BossAltarEntity be) {
                // Clears the altar's usedAt stamp and sets READY so the altar can be used again.
                be.usedAt = -1;
                be.setChanged();
                BlockState st = a.level.getBlockState(a.pos);
                if (st.hasProperty(BossAltarBlock.READY))
                    a.level.setBlock(a.pos, st.setValue(BossAltarBlock.READY, true), 3);
            }
        } catch (RuntimeException ignored) {}
        ServerPlayer p = a.player == null ? null : server.getPlayerList().getPlayer(a.player);
        if (p != null)
            p.sendSystemMessage(Component.literal("The summoning was interrupted. Your offering was returned and the altar is ready again.")
                    .withStyle(ChatFormatting.GRAY));
    }

    private static void broadcast(ServerLevel level, BlockPos c, Component msg) {
        // Sends only to players in this level strictly within 160 blocks of the altar.
        for (ServerPlayer p : level.players()) if (p.blockPosition().distSqr(c) < 160 * 160) p.sendSystemMessage(msg);
    }

    private static void step(Active a) {
        ServerLevel l = a.level;
        BlockPos c = a.pos;
        // An altar whose chunk has unloaded ends the ritual with a refund.
        if (!l.isLoaded(c)) { abort(a); return; }
        double cx = c.getX() + 0.5, cy = c.getY() + 1.0, cz = c.getZ() + 0.5;

        // ~9s total: constant beams + a spiral that tightens as the boss nears.
        if (a.age % 2 == 0) beams(a);
        if (a.age % 4 == 0) {
            // The radius shrinks by 1/70 per tick from 3.5, reaching about 0.93 at tick 180, so
            // the 0.5 floor is not hit before the summon; height rises age/40, 4.5 blocks by then.
            double spin = a.age * 0.25, r = 3.5 - a.age / 70.0;
            for (int i = 0; i < 6; i++) {
                // Six points spaced 60 degrees apart turn together.
                double ang = spin + i * Math.PI / 3;
                l.sendParticles(ParticleTypes.END_ROD, cx + Math.cos(ang) * Math.max(0.5, r),
                        cy + a.age / 40.0, cz + Math.sin(ang) * Math.max(0.5, r), 1, 0, 0.05, 0, 0.01);
            }
        }
        // Visual-only lightning; the last strike lands on the altar, earlier ones scatter around it.
        if (a.age == 60 || a.age == 120 || a.age == 160) {
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(l);
            if (bolt != null) {
                // The strikes at ticks 60 and 120 land within ±4 blocks of the altar's centre on x
                // and z; the one at 160 lands on the centre.
                bolt.moveTo(cx + (a.age == 160 ? 0 : (l.random.nextDouble() - 0.5) * 8), cy,
                        cz + (a.age == 160 ? 0 : (l.random.nextDouble() - 0.5) * 8));
                bolt.setVisualOnly(true);
                l.addFreshEntity(bolt);
            }
        }
        if (a.age == 100) broadcast(l, c, Component.literal("The sky darkens. Something vast turns its gaze to the shrine.")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));

        // Tick 180 is nine seconds at 20 ticks per second.
        if (a.age >= 180) { // -- summon --
            EntityType<?> type = type(a.boss);
            Entity boss = type == null ? null : type.create(l);
            // If the entity cannot be created, abort refunds the offering.
            if (boss == null) { abort(a); return; }
            // The entry is removed before the hold is released, so a later abort call does nothing
            // and the offering is not returned as well as consumed.
            ACTIVE.remove(a);
            Owed.release(l.getServer(), key(a)); // the offering is consumed
            boss.moveTo(cx, cy + 1, cz, l.random.nextFloat() * 360, 0);
            // Only Mob instances get spawn setup and persistence, which keeps the summoned boss
            // from despawning.
            if (boss instanceof Mob m) {
                m.finalizeSpawn(l, l.getCurrentDifficultyAt(c), MobSpawnType.MOB_SUMMONED, null);
                m.setPersistenceRequired();
            }
            l.addFreshEntity(boss);
            l.playSound(null, c, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.AMBIENT, 6f, 0.6f);
            l.sendParticles(ParticleTypes.EXPLOSION_EMITTER, cx, cy + 1, cz, 1, 0, 0, 0, 0);
            // type is non-null here because boss was created from it.
            broadcast(l, c, Component.literal("<<Voice of the World>> ").withStyle(ChatFormatting.LIGHT_PURPLE)
                    .append(Component.literal("Warning. " + type.getDescription().getString() + " has been summoned.")
                            .withStyle(ChatFormatting.WHITE)));
        }
    }
}
