/*
 * Runs Ancient Circle teleports from start to finish: open sends the client a gate screen listing
 * the player's nation's teleportation circles, go checks a chosen destination and starts a timed
 * warm-up, and a server tick listener advances each warm-up until it is cancelled or ends in
 * arrive. Pending warm-ups live only in the in-memory WARM map, keyed by player UUID, so register
 * must be called for any of them to progress. Arriving writes a return ticket into a sub-tag of
 * the player's persistent data. The ticket holds the origin circle's position and dimension, and
 * ticketPos, ticketLevel, spend and ret read or consume that single ticket.
 */
package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.net.NationNet;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Ancient Circle block lists the teleportation circles of your nation.
 * After a warm-up on the circle you arrive there with one ticket back, kept
 * in the player's persistent data.
 */
public final class AncientService {
    private AncientService() {}

    /**
     * Name of the sub-tag inside the player's persistent data that holds the ticket.
     */
    private static final String KEY = "PlayerPersisted";

    /**
     * Creates and attaches an empty sub-tag on first use, so callers can read and write ticket
     * keys without null checks.
     */
    private static CompoundTag keep(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains(KEY)) data.put(KEY, new CompoundTag());
        return data.getCompound(KEY);
    }

    /** Stand on an Ancient Circle: pick any teleportation circle of your nation. */
    public static void open(ServerPlayer player, BlockPos pos) { open(player, pos, false); }

    // ── warm-up ──────────────────────────────────────────────────────────────

    private record Warm(BlockPos at, String key, int start) {}
    /**
     * An entry exists from a successful go until the warm-up completes, the player leaves the
     * circle, or the player is no longer online. Nothing here writes the map to disk.
     */
    private static final java.util.Map<java.util.UUID, Warm> WARM = new java.util.HashMap<>();

    /**
     * Registers a post-tick listener on the NeoForge bus. The empty check skips all work on ticks
     * when nobody is charging.
     */
    public static void register() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) -> {
                    if (WARM.isEmpty()) return;
                    warmTick(e.getServer());
                });
    }

    /**
     * Start ticks are compared with the server tick count, so elapsed time and need are both
     * counted in ticks.
     */
    private static void warmTick(net.minecraft.server.MinecraftServer server) {
        int now = server.getTickCount();
        // The configured warm-up is in seconds at 20 ticks each, floored at one tick so the
        // progress division never divides by zero. For example, 3 seconds gives 60 ticks.
        int need = Math.max(1, com.evsalia.tensuranations.Config.TELEPORT_WARMUP.get() * 20);
        double r = CircleService.radius();
        // Iterates a copy of the entries because WARM.remove is called inside the loop, which
        // would make iteration over the live HashMap view throw ConcurrentModificationException.
        for (var it = new ArrayList<>(WARM.entrySet()).iterator(); it.hasNext();) {
            var en = it.next();
            Warm w = en.getValue();
            ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
            // The player is not online: the entry is dropped without a message.
            if (p == null) { WARM.remove(en.getKey()); continue; }
            var lvl = p.serverLevel();
            // Cancels when the block at the stored position is no longer an Ancient Circle or the
            // player stands outside the circle radius. It then reopens the screen with refresh
            // set, so the client gets charging false.
            if (!lvl.getBlockState(w.at()).is(com.evsalia.tensuranations.TensuraNations.ANCIENT_CIRCLE.get())
                    || !CircleService.inCircle(p, w.at())) {
                WARM.remove(en.getKey());
                NationService.say(p, NationService.err("You left the circle, so the teleport stopped."));
                open(p, w.at(), true);
                continue;
            }
            int elapsed = now - w.start();
            // prog runs from 0 to 1 over the warm-up. With need 60 and elapsed 30 it is 0.5.
            float prog = Math.min(1f, (float) elapsed / need);
            double cx = w.at().getX() + 0.5, cy = w.at().getY() + 1, cz = w.at().getZ() + 0.5;
            int motes = 10;
            // Ten motes alternate END_ROD and REVERSE_PORTAL by even or odd index and sit evenly
            // on a ring that turns 0.12 radians per tick. The ring shrinks to 15% of the circle
            // radius and rises 2.2 blocks as progress reaches 1. At prog 0.5 its radius is 0.575 r
            // and it floats 1.1 blocks above the center.
            for (int i = 0; i < motes; i++) {
                double ang = i / (double) motes * Math.PI * 2 + elapsed * 0.12;
                double rr = r * (1.0 - prog * 0.85);
                lvl.sendParticles(i % 2 == 0
                                ? net.minecraft.core.particles.ParticleTypes.END_ROD
                                : net.minecraft.core.particles.ParticleTypes.REVERSE_PORTAL,
                        cx + Math.cos(ang) * rr, cy + prog * 2.2, cz + Math.sin(ang) * rr,
                        1, 0, 0.02, 0, 0);
            }
            // The enchant burst fires on every third tick only.
            if (elapsed % 3 == 0)
                lvl.sendParticles(net.minecraft.core.particles.ParticleTypes.ENCHANT,
                        cx, cy + 0.5, cz, 8, r * 0.4, 0.5, r * 0.4, 0.6);
            // The destination is checked again on completion because it may have become invalid
            // during the warm-up. If there is a problem, its message is shown and the screen
            // reopens instead of teleporting.
            if (elapsed >= need) {
                WARM.remove(en.getKey());
                String why = CircleService.destProblem(p, w.key());
                if (why != null) {
                    NationService.say(p, NationService.err(why));
                    open(p, w.at(), true);
                } else {
                    arrive(p, w.at(), w.key());
                }
            }
        }
    }

    /**
     * Builds the client payload: fixed gate fields plus one entry per teleport-kind circle of the
     * player's nation. Each entry's key has the form "c|nationId|posLong", which go and arrive
     * later split. refresh is false from the one-argument open and true when go or warmTick
     * re-send after a state change.
     */
    public static void open(ServerPlayer player, BlockPos pos, boolean refresh) {
        Nation mine = com.evsalia.tensuranations.data.NationData.get(player.getServer())
                .of(player.getUUID());
        if (mine == null) { NationService.say(player, NationService.err(
                "The circle hums, but you have no nation to travel to. Found one first.")); return; }
        CompoundTag extra = new CompoundTag();
        extra.putString("kind", "gate");
        extra.putBoolean("refresh", refresh);
            extra.putLong("pos", pos.asLong());     // the block you're standing on
        extra.putString("name", "Ancient Circle");
        extra.putString("nation", "A circle of the old world");
        extra.putInt("color", 0x55FFFF);
        extra.putBoolean("canRename", false);
        extra.putBoolean("open", false);
        extra.putInt("cooldown", 0);
        extra.putBoolean("charging", WARM.containsKey(player.getUUID()));
        ListTag dests = new ListTag();
        for (var e : mine.circles.entrySet()) {
            // Circles of any other kind are left out of the list.
            if (!e.getValue().kind.equals("teleport")) continue;
            dests.add(CircleService.dest(player, "c|" + mine.id + "|" + e.getKey(),
                    e.getValue().name, mine.name, mine.color, BlockPos.of(e.getKey()),
                    mine.dimension, true, ""));
        }
        extra.put("dests", dests);
        PacketDistributor.sendToPlayer(player, new NationNet.Sync(extra));
    }

    /**
     * Checks in this order: the player has a nation, the block at pos is still an Ancient Circle,
     * the player is within 12 blocks (squared distance 144), the key is a three-part circle key of
     * the player's own nation, and CircleService reports no destination problem. A second request
     * while already charging is ignored with no message.
     */
    public static void go(ServerPlayer player, BlockPos pos, String key) {
        var srv = player.getServer();
        Nation mine = com.evsalia.tensuranations.data.NationData.get(srv).of(player.getUUID());
        var level = player.serverLevel();
        if (mine == null || !level.getBlockState(pos).is(
                com.evsalia.tensuranations.TensuraNations.ANCIENT_CIRCLE.get())
                || player.blockPosition().distSqr(pos) > 144) {
            NationService.say(player, NationService.err("Stand at the Ancient Circle first.")); return;
        }
        // split takes a regular expression, hence the escaped pipe.
        String[] p = key.split("\\|");
        if (p.length != 3 || !p[0].equals("c") || !p[1].equals(mine.id.toString())) {
            NationService.say(player, NationService.err("Unknown destination.")); return;
        }
        String why = CircleService.destProblem(player, key);
        if (why != null) { NationService.say(player, NationService.err(why)); return; }
        if (WARM.containsKey(player.getUUID())) return; // already charging
        if (!CircleService.inCircle(player, pos)) {
            NationService.say(player, NationService.err("Step onto the circle first.")); return;
        }
        // Stores an immutable copy, since the caller's BlockPos may be mutable, together with the
        // current tick as the warm-up start.
        WARM.put(player.getUUID(), new Warm(pos.immutable(), key, srv.getTickCount()));
        level.playSound(null, pos, net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT,
                net.minecraft.sounds.SoundSource.BLOCKS, 1.2f, 1.4f);
        level.playSound(null, pos, net.minecraft.sounds.SoundEvents.PORTAL_TRIGGER,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.5f, 1.6f);
        // Re-sends the screen so the client sees charging set to true.
        open(player, pos, true);
    }

    /** The warm-up finished: arriving mints a ticket back. */
    private static void arrive(ServerPlayer player, BlockPos pos, String key) {
        var srv = player.getServer();
        Nation nation = com.evsalia.tensuranations.data.NationData.get(srv).of(player.getUUID());
        var level = player.serverLevel();
        // A player who no longer has a nation gets no teleport and no message.
        String[] p = key.split("\\|");
        if (nation == null) return;
        // p[2] is the packed BlockPos long that open placed in the key; it is also the key of the
        // nation's circles map.
        long posLong = Long.parseLong(p[2]);
        Nation.Circle circle = nation.circles.get(posLong);
        ServerLevel dest = NationService.levelOf(srv, nation);
        if (circle == null || dest == null) {
            NationService.say(player, NationService.err("That circle can't be reached.")); return;
        }
        BlockPos bp = BlockPos.of(posLong);
        // Loads the destination chunk before the player is moved into it.
        dest.getChunk(bp);
        CompoundTag data = keep(player);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, player.getX(), player.getY() + 1, player.getZ(),
                60, 0.4, 1.0, 0.4, 0.1);
        level.playSound(null, pos, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1, 0.7f);
        // The ticket records the Ancient Circle the player left from, as its position and
        // dimension id. Putting it replaces any earlier ticket, so a player holds at most one.
        CompoundTag ticket = new CompoundTag();
        ticket.putLong("pos", pos.asLong());
        ticket.putString("dim", level.dimension().location().toString());
        data.put("tn_ancient_ticket", ticket);
        // The player lands centred on the circle block, one block above it, with facing kept.
        player.teleportTo(dest, bp.getX() + 0.5, bp.getY() + 1, bp.getZ() + 0.5,
                player.getYRot(), player.getXRot());
        // Clears any fall distance built up before the teleport so it isn't applied on landing.
        player.resetFallDistance();
        dest.sendParticles(ParticleTypes.REVERSE_PORTAL, bp.getX() + 0.5, bp.getY() + 1.5,
                bp.getZ() + 0.5, 80, 0.8, 1.0, 0.8, 0.1);
        dest.playSound(null, bp, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1, 1.1f);
        // The gate is closed only after a successful teleport.
        CircleService.closeGate(player);
        NationService.say(player, NationService.ok("Arrived at " + circle.name
                + ". Step into any of your teleportation circles to use your one ticket back."));
    }

    public static BlockPos ticketPos(ServerPlayer player) {
        // Returns null when the player holds no ticket.
        CompoundTag data = keep(player);
        return data.contains("tn_ancient_ticket")
                ? BlockPos.of(data.getCompound("tn_ancient_ticket").getLong("pos")) : null;
    }

    /** The dimension recorded with the ticket (the Ancient Circle is on that level). */
    public static ServerLevel ticketLevel(ServerPlayer player) {
        CompoundTag data = keep(player);
        if (!data.contains("tn_ancient_ticket")) return null;
        String dim = data.getCompound("tn_ancient_ticket").getString("dim");
        // The level is found by comparing each loaded level's dimension id string with the stored
        // one. If none matches, the result is null.
        for (ServerLevel l : player.getServer().getAllLevels())
            if (l.dimension().location().toString().equals(dim)) return l;
        return null;
    }

    /**
     * Discards the ticket without moving the player.
     */
    public static void spend(ServerPlayer player) { keep(player).remove("tn_ancient_ticket"); }

    /** Go back through the ticket to the Ancient Circle it was minted at. */
    public static int ret(ServerPlayer player) {
        // Returns 1 after a successful return and 0 when there is no ticket or its level isn't
        // found.
        CompoundTag data = keep(player);
        if (!data.contains("tn_ancient_ticket")) {
            NationService.say(player, NationService.err(
                    "You have no ticket back. Use an Ancient Circle first.")); return 0;
        }
        CompoundTag ticket = data.getCompound("tn_ancient_ticket");
        BlockPos at = BlockPos.of(ticket.getLong("pos"));
        ServerLevel lvl = null;
        // Dimension ids are unique per level, so at most one level matches.
        for (ServerLevel l : player.getServer().getAllLevels())
            if (l.dimension().location().toString().equals(ticket.getString("dim"))) lvl = l;
        if (lvl == null) { NationService.say(player, NationService.err("That circle can't be reached.")); return 0; }
        // Loads the chunk at the Ancient Circle before arriving there.
        lvl.getChunk(at);
        // The ticket is removed before the teleport, so each ticket takes the player back only
        // once.
        data.remove("tn_ancient_ticket");
        player.teleportTo(lvl, at.getX() + 0.5, at.getY() + 1, at.getZ() + 0.5,
                player.getYRot(), player.getXRot());
        player.resetFallDistance();
        lvl.sendParticles(ParticleTypes.REVERSE_PORTAL, at.getX() + 0.5, at.getY() + 1.5, at.getZ() + 0.5,
                80, 0.8, 1.0, 0.8, 0.1);
        lvl.playSound(null, at, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1, 1.1f);
        NationService.say(player, NationService.ok("You are back at the Ancient Circle. The ticket is spent."));
        return 1;
    }

}
