package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.data.War;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Wartime land damage and its rollback.
 *
 * <p>During an open war window, enemies may break blocks in a nation's land.
 * The mod's own blocks, unbreakable blocks, work cores and anything that stores
 * items stay out of reach.
 *
 * <p>Unless permanent war damage is configured, every destroyed block's
 * original state (and block entity data) is recorded on the war, so it can be
 * restored when the war is over.
 *
 * <p>Restoring is queued and a limited number of blocks is put back per tick,
 * keeping the server responsive even after a large conflict. The restore data
 * is persisted with the war record, so unfinished work survives a restart.
 */
public final class WarDamage {
    private WarDamage() { /* static-only driver */ }

    /** Wars whose terrain is being mended. */
    private static final ArrayDeque<War> RESTORE = new ArrayDeque<>();
    /** Blocks put back per server tick while mending. */
    private static final int PER_TICK = 200;

    /** Registers the rollback ticker on the game bus. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            var server = e.getServer();
            // With nothing queued, look every 200 ticks for ended wars that still
            // have unrestored damage.
            if (RESTORE.isEmpty()) {
                // The scan runs only when the queue is empty and the tick count is a multiple of
                // 200.
                if (server.getTickCount() % 200 != 0) return;
                for (War w : NationData.get(server).wars) {
                    // Wars that are still live keep their damage until they end.
                    if (!w.live() && !w.damage.isEmpty()) RESTORE.add(w);
                }
                if (RESTORE.isEmpty()) return;
            }
            War w = RESTORE.peek();
            NationData nd = NationData.get(server);
            Nation na = nd.byId(w.attacker);
            Nation nf = nd.byId(w.defender);
            ServerLevel level = na != null ? NationService.levelOf(server, na)
                    : (nf != null ? NationService.levelOf(server, nf) : server.overworld());
            var it = w.damage.entrySet().iterator();
            // At most PER_TICK entries are put back per tick, so 1,000 recorded blocks take five
            // ticks to mend.
            for (int i = 0; i < PER_TICK && it.hasNext(); i++) {
                var entry = it.next();
                // Each entry leaves the map before it is placed, so a block that throws is logged
                // once and dropped rather than retried on every tick.
                it.remove();
                try {
                    put(level, entry.getKey(), entry.getValue());
                } catch (Exception ex) {
                    TensuraNations.LOG.debug("[Tensura Nations] Couldn't restore a block: {}", ex.toString());
                }
            }
            // Only the war at the head of the queue is worked on. It leaves the queue once its map
            // is empty, and the next war starts on a later tick.
            if (w.damage.isEmpty()) {
                RESTORE.poll();
            }

            // Saved after every working tick, so the shrinking damage map is persisted and a
            // restart resumes with only the blocks still missing.
            NationData.get(server).setDirty();
        });
    }

    /** The active war in its window that involves the nation, or null. */
    public static War openWar(NationData d, Nation n) {
        // Both the nation and the war must be inside their war windows.
        if (n == null || !n.inWarWindow) return null;
        for (War w : d.wars) {
            if (w.state == War.State.ACTIVE && w.inWindow && w.involves(n.id)) return w;
        }
        return null;
    }

    /** Whether a block can be broken in war: not the mod's own blocks, unbreakable blocks, work cores or item storage. */
    public static boolean breakable(Level level, BlockPos pos, BlockState st) {
        if (st.isAir()) return true;
        // This mod's own blocks are never broken.
        if (BuiltInRegistries.BLOCK.getKey(st.getBlock()).getNamespace().equals("tensura_nations")) {
            return false;
        }
        if (st.getDestroySpeed(level, pos) < 0) return false;  // bedrock, admin walls
        // Work cores can't be broken.
        if (level instanceof ServerLevel sl && WorkService.coreOf(sl, pos) != null) return false;
        var be = level.getBlockEntity(pos);
        return be == null || !storesItems(level, pos, be);
    }

    /**
     * Whether this block entity keeps items: a container, an item handler
     * capability on any side, or inventory-like keys in its saved data.
     */
    static boolean storesItems(Level level, BlockPos pos, BlockEntity be) {
        if (be instanceof Container) return true;
        try {
            // The unsided lookup is tried first, then each of the six faces.
            if (level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null) != null) return true;
            for (Direction dir : Direction.values()) {
                if (level.getCapability(Capabilities.ItemHandler.BLOCK, pos, dir) != null) return true;
            }
        } catch (Throwable ignored) {
            // Capability lookup failed, the NBT check decides.
        }
        try {
            // Keys are compared in lower case. "inventory" and "controller" match anywhere in a
            // key, so "PlayerInventory" counts, while "items", "inv" and "storage" must match
            // exactly.
            for (String k : be.saveWithoutMetadata(level.registryAccess()).getAllKeys()) {
                String s = k.toLowerCase(Locale.ROOT);
                if (s.equals("items") || s.contains("inventory") || s.equals("inv")
                        || s.contains("controller") || s.equals("storage")) return true;
            }
            return false;
        } catch (Throwable ignored) {
            // If the data can't be saved, the block counts as not storing items and stays
            // breakable.
            return false;
        }
    }

    /** Records a block's current state and block entity for later restoring, unless war damage is permanent. */
    public static void log(Level level, War war, BlockPos pos) {
        if (Config.WAR_PERMANENT_DAMAGE.get()) return;
        // Only the first recorded state of a position is kept.
        long key = pos.asLong();
        // A block first recorded by nearFire and then broken keeps the earlier state, not a later
        // one.
        if (war.damage.containsKey(key)) return;
        CompoundTag tg = new CompoundTag();
        tg.put("state", NbtUtils.writeBlockState(level.getBlockState(pos)));
        BlockEntity be = level.getBlockEntity(pos);
        // Full metadata keeps the block entity's id and position alongside its data.
        if (be != null) tg.put("be", be.saveWithFullMetadata(level.registryAccess()));
        war.damage.put(key, tg);
        NationData.get(level.getServer()).setDirty();
    }

    /** Records the block and removes it. */
    public static void enemyBreak(Level level, War war, BlockPos pos) {
        log(level, war, pos);
        // The block is recorded first, because once it is set to air there is nothing left to
        // record.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** Records the non-air neighbours of a fire that belong to the same nation, when that nation is at war. */
    public static void nearFire(ServerLevel level, BlockPos hit) {
        NationData d = NationData.get(level.getServer());
        Nation owner = d.ownerAt(level, hit);
        War realWar = openWar(d, owner);
        if (realWar == null) return;
        for (Direction dir : Direction.values()) {
            BlockPos p = hit.relative(dir);
            // Air and neighbours owned by anyone else are skipped.
            if (d.ownerAt(level, p) != owner || level.getBlockState(p).isAir()) continue;
            log(level, realWar, p);
        }
    }

    /**
     * Queues a war's terrain for mending and tells the members of both
     * nations how many blocks are restored.
     */
    static void restore(MinecraftServer server, War war) {
        if (war.damage.isEmpty()) return;
        NationData d = NationData.get(server);
        Nation a = d.byId(war.attacker);
        Nation df = d.byId(war.defender);
        // The count is taken when the war is queued, before any block is put back.
        int n = war.damage.size();
        // The ticker's periodic scan may already have queued this war.
        if (!RESTORE.contains(war)) RESTORE.add(war);
        Component msg = Component.literal("<<Voice of the World>> ")
                .withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(Component.literal("The land scarred by the war is mended: " + n
                        + " block" + (n == 1 ? "" : "s") + " restored.")
                        .withStyle(ChatFormatting.WHITE));
        if (a != null) NationService.tellMembers(server, a, msg);
        if (df != null) NationService.tellMembers(server, df, msg);
    }

    private static void put(ServerLevel level, long packed, CompoundTag tg) {
        BlockPos pos = BlockPos.of(packed);
        // Loads the chunk if needed, so the block isn't set into an unloaded chunk.
        level.getChunk(pos);  // make sure the chunk is loaded
        BlockState st = NbtUtils.readBlockState(
                level.holderLookup(Registries.BLOCK),
                tg.getCompound("state"));
        // Place without neighbour updates.
        level.setBlock(pos, st, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        if (tg.contains("be")) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be != null) {
                // The saved data goes into the block entity created by the restored state. If the
                // state makes none, the data is skipped.
                be.loadWithComponents(tg.getCompound("be"), level.registryAccess());
                be.setChanged();
            }
        }
        // Sends the restored block and its block entity data to clients.
        level.sendBlockUpdated(pos, st, st, Block.UPDATE_ALL);
    }

    /**
     * The war that lets the player act in the owner's land: an open war where
     * the player's nation is on the other side, or null.
     */
    public static War enemyWar(NationData d, Player p, Nation owner, BlockPos pos) {
        War w = openWar(d, owner);
        if (w == null) return null;
        Nation own = d.of(p.getUUID());
        // Players without a nation, or acting in their own nation's land, get no war.
        if (own == null || own == owner) return null;
        // Contested chunks are not open to breaking.
        if (LandService.contested(d, new ChunkPos(pos).toLong(), w)) return null;
        UUID offense = w.sideOf(own.id);
        UUID defense = w.sideOf(owner.id);
        // Both nations must be on a side of the war, and on opposite sides.
        return offense != null && defense != null && !offense.equals(defense) ? w : null;
    }

    /**
     * Records a given block state for a position, unless war damage is
     * permanent or the position is already recorded.
     */
    public static void logState(Level level, War war, BlockPos pos, BlockState state) {
        // Records only the given state, without block entity data, for when the block in the world
        // has already changed.
        if (Config.WAR_PERMANENT_DAMAGE.get() || war.damage.containsKey(pos.asLong())) return;
        CompoundTag tg = new CompoundTag();
        tg.put("state", NbtUtils.writeBlockState(state));
        war.damage.put(pos.asLong(), tg);
        NationData.get(level.getServer()).setDirty();
    }
}
