/*
 * Runs nation expedition boards on the server. It covers placing and removing boards, showing a
 * board screen, sending parties of citizens away, counting down their time and bringing them back
 * with loot, injuries or losses. A party leaves through send, which calls depart at once or, when
 * some members are not loaded, queues a Pending entry that pendingTick later sends off or drops.
 * depart saves each member entity's full NBT into a Nation.Expedition and removes the entity from
 * the world. A once-a-second tick counts expeditions down and calls finish at zero, which rolls
 * fates, respawns survivors through spawn and fills the nation's shared haul storage that take
 * empties. OPEN and PENDING are static and held only in memory, while boards, expeditions and haul
 * live on the Nation and persist by marking NationData dirty.
 */
package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.data.Citizen;
import com.evsalia.tensuranations.data.Expeditions;
import com.evsalia.tensuranations.data.Levels;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.data.StationStorage;
import com.evsalia.tensuranations.net.NationNet;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ExpeditionService {
    public static final String KIND = "expedition_board";
    /**
     * Maps a player's UUID to the packed position of the board whose screen that player has open.
     * open fills it on a first opening, refreshOpen reads and prunes it, and it is emptied when
     * the server stops.
     */
    private static final Map<UUID, Long> OPEN = new HashMap<>();
    /**
     * Parties waiting for unloaded members. send allows at most one entry per nation, and
     * pendingTick removes each entry once it departs, fails or runs out of time.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    private ExpeditionService() {
    }

    /** A party waiting for far-away members to load in; forced holds the chunks kept loaded meanwhile. */
    private record Pending(UUID nation, UUID player, BlockPos board, String region,
                           int length, List<UUID> party, int startTick, List<long[]> forced) {
    }

    /**
     * Adds the two listeners to the event bus; each call adds another pair, so it belongs in
     * one-time setup.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            // Runs tick on one server tick in every 20, so once a second at the normal rate, which
            // is why expedition time is kept in seconds; the remainder 11 only picks which tick of
            // the second.
            if (event.getServer().getTickCount() % 20 == 11) tick(event.getServer());
            // Gathering parties are checked every tick, but only while any are queued.
            if (!PENDING.isEmpty()) pendingTick(event.getServer());
        });
        // Open-screen records cannot outlive the server, so they are wiped when it stops.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> OPEN.clear());
    }

    /**
     * Exposes the owning nation's haul as the item handler of an expedition board block, on the
     * server side only. Positions not listed in the owner's boards get null, meaning no handler.
     * Every board of one nation shares the same storage.
     */
    public static void registerCaps(RegisterCapabilitiesEvent event) {
        event.registerBlock(Capabilities.ItemHandler.BLOCK, (level, pos, state, be, side) -> {
            if (level instanceof ServerLevel server) {
                Nation nation = NationData.get(server.getServer()).ownerAt(server, pos);
                if (nation == null || !nation.boards.contains(pos.asLong())) return null;
                // The same resize call comes before every use of the haul in this class, so the
                // slot layout is set before anything reads it.
                nation.haul.resize(54, 2);
                // Edits made through the capability happen outside this class, so this callback
                // marks the saved data dirty for them.
                nation.haul.onChange = () -> NationData.get(server.getServer()).setDirty();
                return nation.haul;
            }
            return null;
        }, TensuraNations.EXPEDITION_BOARD.get());
    }

    /**
     * Clamps i into range instead of failing: with [20, 40, 60], i = 5 gives 60, i = -1 gives 20,
     * and an empty list gives fallback. Config lists indexed by level or length may therefore be
     * shorter than the index.
     */
    static int listAt(List<? extends Number> list, int i, int fallback) {
        return list.isEmpty() ? fallback : list.get(Math.max(0, Math.min(list.size() - 1, i))).intValue();
    }

    /**
     * Same clamping as listAt, for decimal config values.
     */
    static double listAtD(List<? extends Number> list, int i, double fallback) {
        return list.isEmpty() ? fallback : list.get(Math.max(0, Math.min(list.size() - 1, i))).doubleValue();
    }

    /**
     * Nation level indexes the config list; levels past its end reuse the last entry, and an empty
     * list allows one.
     */
    static int maxActive(Nation nation) {
        return listAt(Config.ACTIVE_EXPEDITIONS.get(), nation.level, 1);
    }

    // ---- risk ----
    public static double deathChance(double ep, double power, double danger, double risk) {
        // Grows with the square of the party's shortfall against the region's power, capped at
        // 0.6. With danger 1 and risk 1: ep 500 against power 1000 gives ratio 0.5 and 0.06 / 0.25
        // = 0.24; ep 2000 gives 0.015; ep 0 hits the 0.05 ratio floor, giving 24, capped to 0.6.
        double ratio = Math.max(0.05, ep / Math.max(1.0, power));
        return Math.min(0.6, 0.06 * danger * risk / (ratio * ratio));
    }

    public static double injuryChance(double ep, double power, double danger, double risk) {
        // Grows linearly, not squared, with the shortfall and caps at 0.9. With danger and risk 1,
        // ep 500 against power 1000 gives 0.25 / 0.5 = 0.5, ep 2000 gives 0.125, and ep 0 gives 5,
        // capped to 0.9.
        return Math.min(0.9, 0.25 * danger * risk / Math.max(0.05, ep / Math.max(1, power)));
    }

    /** Haul scales with the party's ep against the region's power. */
    public static double haulFactor(double ep, double power) {
        // Clamped to 0.3..1.5: ep 500 against power 1000 gives 0.5, ep 3000 gives 1.5 rather than
        // 3, ep 100 gives 0.3 rather than 0.1.
        return Math.max(0.3, Math.min(1.5, ep / Math.max(1.0, power)));
    }

    // ---- placement ----
    public static Component checkPlace(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // Returns null when the board may go here, otherwise the error to show. The checks run as
        // membership, rank, land, then the board cap, so the first failing rule is the one
        // reported.
        NationData data = NationData.get(level.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null) return NationService.err("Found or join a nation before placing an Expedition Board.");
        if (!nation.powerOf(player.getUUID()).canManage())
            return NationService.err("Only the Ruler, Co-Ruler, a General or a Steward can place an Expedition Board.");
        // Compared by identity, so the land must belong to the very Nation object the player is
        // in.
        if (data.ownerAt(level, pos) != nation)
            return NationService.err("Place the Expedition Board inside your nation's land.");
        if (nation.boards.size() >= Config.MAX_BOARDS.get())
            return NationService.err("Your nation already has " + nation.boards.size()
                    + " Expedition Boards, the most it can have.");
        return null;
    }

    public static void placed(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // Records the board under the placer's nation by its packed position without repeating
        // checkPlace's rules; a player in no nation gets nothing recorded and no message.
        NationData data = NationData.get(level.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null) return;
        nation.boards.add(pos.asLong());
        data.setDirty();
        player.sendSystemMessage(NationService.ok(
                "Expedition Board placed. Right-click it to send citizens out."));
    }

    public static void forget(Level level, BlockPos pos) {
        // Client-side levels have no server and are skipped. The first nation that listed the
        // position ends the search.
        if (level.getServer() == null) return;
        NationData data = NationData.get(level.getServer());
        for (Nation nation : data.all()) {
            if (!nation.boards.remove(pos.asLong())) continue;
            for (Nation.Expedition e : nation.expeditions) {
                // An expedition bound for the removed board is repointed to some remaining board,
                // or to 0 when none are left, which finish treats as the core.
                if (e.board == pos.asLong()) e.board = nation.boards.isEmpty() ? 0 : nation.boards.iterator().nextLong();
            }
            data.setDirty();
            return;
        }
    }

    public static void use(ServerPlayer player, BlockPos pos, boolean shift) {
        // A board with no owning nation, or one not in its owner's list, is removed and handed
        // back to whoever clicks it. Outsiders only see the nation's name, managers pack it up
        // with shift, and everyone else gets the screen.
        NationData data = NationData.get(player.getServer());
        ServerLevel level = player.serverLevel();
        Nation nation = data.ownerAt(level, pos);
        if (nation == null || !nation.boards.contains(pos.asLong())) {
            // Board belonged to no nation: packing it up is all that's left to do.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            ItemStack drop = new ItemStack(TensuraNations.EXPEDITION_BOARD_ITEM.get());
            // If the inventory cannot take the board item it is dropped at the player, so it is
            // not lost.
            if (!player.getInventory().add(drop)) player.drop(drop, false);
            player.sendSystemMessage(NationService.info("This board belonged to no nation, so you packed it up."));
            return;
        }
        if (!nation.members.containsKey(player.getUUID())) {
            player.sendSystemMessage(NationService.info("An Expedition Board of ").append(nation.displayName()));
            return;
        }
        // Shift-clicking without manage rights falls through to opening the screen. Packing up
        // here does not edit boards or expeditions itself.
        if (shift && nation.powerOf(player.getUUID()).canManage()) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            ItemStack drop = new ItemStack(TensuraNations.EXPEDITION_BOARD_ITEM.get());
            if (!player.getInventory().add(drop)) player.drop(drop, false);
            player.sendSystemMessage(NationService.info("Packed up the Expedition Board. Parties out there "
                    + "come back to another board, or to the core."));
            return;
        }
        open(player, nation, pos, false);
    }

    static void open(ServerPlayer player, Nation nation, BlockPos pos, boolean refresh) {
        // Sends the whole board screen state as one tag: limits, the three lengths, regions,
        // visible citizens, active expeditions and haul contents. With refresh true the client is
        // told it is an update and OPEN is left alone.
        MinecraftServer server = player.getServer();
        CompoundTag tag = new CompoundTag();
        tag.putString("kind", "board");
        tag.putBoolean("refresh", refresh);
        tag.putLong("pos", pos.asLong());
        tag.putInt("maxParty", Config.MAX_PARTY.get());
        tag.putInt("maxActive", maxActive(nation));
        tag.putInt("active", nation.expeditions.size());
        tag.putBoolean("lead", nation.powerOf(player.getUUID()).canLead());

        ListTag lengths = new ListTag();
        // Exactly three lengths, indexes 0 to 2, matching the clamp in depart; missing config
        // entries fall back to 20 minutes, 2 rolls and risk 1.0.
        for (int i = 0; i < 3; i++) {
            CompoundTag l = new CompoundTag();
            l.putInt("minutes", listAt(Config.EXPEDITION_MINUTES.get(), i, 20));
            l.putInt("rolls", listAt(Config.EXPEDITION_ROLLS.get(), i, 2));
            l.putDouble("risk", listAtD(Config.EXPEDITION_RISK.get(), i, 1.0));
            lengths.add(l);
        }
        tag.put("lengths", lengths);

        ListTag regions = new ListTag();
        for (Expeditions.Region r : Expeditions.all()) {
            CompoundTag e = new CompoundTag();
            e.putString("id", r.id());
            e.putString("name", r.name());
            e.putString("desc", r.desc());
            e.putDouble("power", r.power());
            e.putDouble("danger", r.danger());
            e.putDouble("ep", r.ep());
            e.putDouble("refugees", r.refugees());
            // Locked regions are still listed, with the name of the level that opens them in
            // needs, or an empty string when that level is unknown.
            e.putBoolean("open", nation.level >= r.minLevel());
            Levels.Level need = Levels.get(r.minLevel());
            e.putString("needs", need == null ? "" : need.name());
            ListTag drops = new ListTag();
            for (String d : r.drops()) drops.add(StringTag.valueOf(d));
            e.put("drops", drops);
            regions.add(e);
        }
        tag.put("regions", regions);

        long now = System.currentTimeMillis();
        ListTag citizens = new ListTag();
        ServerLevel nationLevel = NationService.levelOf(server, nation);
        for (Citizen c : nation.roster.values()) {
            // Leaders see the whole roster; other members see only citizens they own.
            if (!player.getUUID().equals(c.owner) && !nation.powerOf(player.getUUID()).canLead()) continue;
            CompoundTag ct = new CompoundTag();
            ct.putString("id", c.id.toString());
            ct.putString("name", c.name);
            ct.putString("type", c.type == null ? "" : c.type);
            ct.putDouble("ep", c.ep);
            ct.putString("job", c.job == null ? "" : c.job);
            String busy = "";
            if (c.expedition != null) busy = "away";
            else if (c.restUntil > now) busy = "resting " + ((c.restUntil - now) / 60000 + 1) + "m";
            ct.putString("busy", busy);
            // Far = not currently loaded; sending them waits for their chunks to load.
            ct.putBoolean("far", nationLevel == null || CitizenService.find(server, c) == null);
            ct.putBoolean("follower", c.follower);
            citizens.add(ct);
        }
        tag.put("citizens", citizens);

        ListTag active = new ListTag();
        for (Nation.Expedition e : nation.expeditions) {
            CompoundTag et = new CompoundTag();
            et.putString("id", e.id.toString());
            Expeditions.Region r = Expeditions.get(e.region);
            et.putString("region", r == null ? e.region : r.name());
            et.putInt("left", e.secondsLeft);
            et.putInt("total", e.totalSeconds);
            et.putInt("length", e.length);
            StringBuilder names = new StringBuilder();
            for (UUID uid : e.members.keySet()) {
                Citizen m = nation.roster.get(uid);
                if (names.length() > 0) names.append(", ");
                names.append(m == null ? "?" : m.name);
            }
            et.putString("members", names.toString());
            // Recall only while at war (and allowed) — otherwise parties just come back when done.
            et.putBoolean("canRecall", WarService.atWarNow(NationData.get(server), nation)
                    && (nation.powerOf(player.getUUID()).canLead()
                    || player.getUUID().equals(e.sentBy)));
            active.add(et);
        }
        tag.put("expeditions", active);

        nation.haul.resize(54, 2);
        ListTag items = new ListTag();
        for (int i = 0; i < nation.haul.slots.size(); i++) {
            StationStorage.Slot slot = nation.haul.slots.get(i);
            if (slot.count <= 0) continue;
            CompoundTag it = new CompoundTag();
            it.putInt("slot", i);
            // The item is saved at count 1 and the real count travels in its own field. Empty
            // slots are skipped, and slot keeps the index that take expects.
            it.put("item", slot.item.copyWithCount(1).save(player.registryAccess()));
            it.putInt("count", slot.count);
            items.add(it);
        }
        tag.put("items", items);
        // Only a fresh opening records the board; refreshOpen passes true and already holds the
        // entry.
        if (!refresh) OPEN.put(player.getUUID(), pos.asLong());
        PacketDistributor.sendToPlayer(player, new NationNet.Sync(tag));
    }

    public static void refreshOpen(ServerPlayer player, boolean here) {
        // With here false the entry is dropped and nothing is sent. The entry is also dropped when
        // the board lost its owner or listing, or the player is over 20 blocks away (400 squared).
        if (!here) { OPEN.remove(player.getUUID()); return; }
        Long pos = OPEN.get(player.getUUID());
        if (pos == null) return;
        NationData data = NationData.get(player.getServer());
        Nation nation = data.ownerAt(player.level(), BlockPos.of(pos));
        if (nation == null || !nation.boards.contains(pos)
                || player.distanceToSqr(BlockPos.of(pos).getCenter()) > 400) {
            OPEN.remove(player.getUUID());
            return;
        }
        open(player, nation, BlockPos.of(pos), true);
    }

    // ---- departing ----
    public static int send(ServerPlayer player, BlockPos pos, String regionId, int length,
                           List<UUID> party) {
        // Returns 1 when the party left or began gathering, 0 when refused. Most refusals tell the
        // player why, but a wrong board or nation fails silently. Checks run board, nation,
        // distance (10 blocks, 100 squared), region, level, active cap, party size, gathering
        // party, then each member.
        MinecraftServer server = player.getServer();
        NationData data = NationData.get(server);
        Nation nation = data.ownerAt(player.level(), pos);
        if (nation == null || !nation.boards.contains(pos.asLong())) return 0;
        // The board must belong to the sender's own nation, not just any nation.
        if (nation != data.of(player.getUUID())) return 0;
        if (player.distanceToSqr(pos.getCenter()) > 100) {
            NationService.say(player, NationService.err("Stand at the board to send a party."));
            return 0;
        }
        Expeditions.Region region = Expeditions.get(regionId);
        if (region == null) {
            NationService.say(player, NationService.err("Pick where to go."));
            return 0;
        }
        if (nation.level < region.minLevel()) {
            NationService.say(player, NationService.err("Your nation isn't ready for "
                    + region.name() + " yet."));
            return 0;
        }
        // maxActive counts only departed expeditions; a gathering party is blocked separately
        // below.
        if (nation.expeditions.size() >= maxActive(nation)) {
            NationService.say(player, NationService.err("Your nation can only have "
                    + maxActive(nation) + " expedition" + (maxActive(nation) == 1 ? "" : "s")
                    + " out at once."));
            return 0;
        }
        if (party.isEmpty() || party.size() > Config.MAX_PARTY.get()) {
            NationService.say(player, NationService.err("Pick 1 to " + Config.MAX_PARTY.get()
                    + " citizens."));
            return 0;
        }
        long now = System.currentTimeMillis();
        // A nation may have only one party gathering at a time.
        for (Pending p : PENDING)
            if (p.nation().equals(nation.id)) {
                NationService.say(player, NationService.err("A party is still gathering."));
                return 0;
            }
        // Everyone must be free, and either loaded or with a known last position.
        List<Entity> entities = new ArrayList<>();
        List<UUID> remote = new ArrayList<>();
        for (UUID cid : party) {
            Citizen c = nation.roster.get(cid);
            if (c == null) {
                NationService.say(player, NationService.err("A chosen citizen isn't in your nation anymore."));
                return 0;
            }
            // Leaders may send anyone; other members only citizens they own, the same rule as the
            // roster filter in open.
            if (!player.getUUID().equals(c.owner) && !nation.powerOf(player.getUUID()).canLead()) {
                NationService.say(player, NationService.err(c.name + " isn't yours to send."));
                return 0;
            }
            if (c.expedition != null) {
                NationService.say(player, NationService.err(c.name + " is already away."));
                return 0;
            }
            if (c.restUntil > now) {
                NationService.say(player, NationService.err(c.name + " is still resting."));
                return 0;
            }
            Entity live = CitizenService.find(server, c);
            // Loaded living entities can leave at once, and unloaded ones with a last position
            // other than 0 wait for their chunk. Anyone else stops the whole request.
            if (live instanceof net.minecraft.world.entity.LivingEntity) entities.add(live);
            else if (c.lastPos != 0) remote.add(cid);
            else {
                NationService.say(player, NationService.err("Nobody knows where " + c.name
                        + " is. Go find it first."));
                return 0;
            }
        }
        // Once any member is remote the whole party waits. The entities collected above are not
        // kept; pendingTick looks up every member again.
        if (!remote.isEmpty()) {
            // Force-load the last-known chunks; the party leaves once everyone has loaded in,
            // or the attempt is dropped after a while.
            List<long[]> forced = new ArrayList<>();
            for (UUID cid : remote) {
                Citizen c = nation.roster.get(cid);
                ServerLevel home = NationService.levelOf(server, nation);
                ServerLevel last = CitizenService.levelOf(server, c.lastDim);
                // The chunk is forced in the citizen's last dimension, or in the nation's home
                // level when that dimension is unknown. With neither, no chunk is forced for that
                // citizen.
                ServerLevel from = last == null ? home : last;
                if (from == null) continue;
                BlockPos p = BlockPos.of(c.lastPos);
                // Block to chunk coordinates by shifting 4 bits, which floors for negatives: x =
                // 100 gives chunk 6, x = -1 gives chunk -1.
                int cx = p.getX() >> 4, cz = p.getZ() >> 4;
                TempForce.set(from, cx, cz, true);
                forced.add(new long[]{cx, cz});
            }
            PENDING.add(new Pending(nation.id, player.getUUID(), pos, region.id(),
                    length, List.copyOf(party), server.getTickCount(), forced));
            NationService.say(player, NationService.info("Calling the party together..."));
            return 1;
        }
        return depart(server, nation, player, pos, region, length, entities);
    }

    /** Gathering parties: find the absent members, depart when complete, give up after 200 ticks. */
    private static void pendingTick(MinecraftServer server) {
        // Iterates a copy because entries are removed from PENDING inside the loop. A party is
        // ready only when its nation still exists and every member resolves to a loaded living
        // entity.
        for (Pending p : new ArrayList<>(PENDING)) {
            Nation nation = NationData.get(server).byId(p.nation());
            ServerPlayer player = server.getPlayerList().getPlayer(p.player());
            boolean ready = nation != null;
            List<Entity> found = new ArrayList<>();
            if (nation != null) for (UUID cid : p.party()) {
                Citizen c = nation.roster.get(cid);
                Entity e = c == null ? null : CitizenService.find(server, c);
                if (e instanceof net.minecraft.world.entity.LivingEntity) found.add(e);
                else ready = false;
            }
            boolean expired = server.getTickCount() - p.startTick() > 200; // 10 seconds
            // An entry stays only while it is neither ready nor past the limit; either one ends
            // it.
            if (!ready && !expired) continue;
            PENDING.remove(p);
            // Forced entries hold only chunk coordinates, so the release runs over every level. It
            // runs only when the nation still exists.
            if (nation != null) for (long[] ch : p.forced())
                for (ServerLevel l : server.getAllLevels())
                    TempForce.set(l, (int) ch[0], (int) ch[1], false);
            // If the sender went offline, the party is dropped with no message and nobody departs.
            if (nation == null || player == null) continue;
            if (!ready) {
                List<String> missing = new ArrayList<>();
                for (UUID cid : p.party()) {
                    Citizen c = nation.roster.get(cid);
                    if (c != null && !(CitizenService.find(server, c)
                            instanceof net.minecraft.world.entity.LivingEntity)) missing.add(c.name);
                }
                player.sendSystemMessage(NationService.err("Couldn't find "
                        + String.join(", ", missing) + " where they were last seen. "
                        + "Go near them or send them home first."));
                continue;
            }
            Expeditions.Region region = Expeditions.get(p.region());
            // A region that no longer resolves drops the party silently.
            if (region != null) depart(server, nation, player, p.board(), region, p.length(), found);
        }
    }

    static int depart(MinecraftServer server, Nation nation, ServerPlayer player, BlockPos pos,
                    Expeditions.Region region, int length, List<Entity> entities) {
        NationData data = NationData.get(server);
        Nation.Expedition exp = new Nation.Expedition();
        exp.region = region.id();
        // Length is clamped to 0..2, so 5 becomes 2 and -1 becomes 0, matching the three lengths
        // open offers.
        exp.length = Math.max(0, Math.min(2, length));
        // Config minutes times 60: a 20-minute length gives 1200, which tick counts down once a
        // second.
        exp.totalSeconds = exp.secondsLeft = listAt(Config.EXPEDITION_MINUTES.get(),
                exp.length, 20) * 60;
        exp.board = pos.asLong();
        exp.sentBy = player.getUUID();
        for (Entity e : entities) {
            // The roster is looked up by the entity's UUID, so each entity's UUID must be its
            // citizen's key.
            Citizen c = nation.roster.get(e.getUUID());
            CitizenService.wake(e);
            // No longer a worker while away.
            e.getPersistentData().remove("tensura_nations_worker");
            e.setInvulnerable(false);
            CompoundTag full = new CompoundTag();
            e.saveWithoutId(full);
            // saveWithoutId leaves out the type, so it is added back under "id" for
            // EntityType.loadEntityRecursive in spawn.
            full.putString("id", CitizenService.typeOf(e));
            exp.members.put(e.getUUID(), full);
            // Marks the citizen as away, which send refuses and open shows.
            c.expedition = exp.id;
            c.follower = false;
            ((ServerLevel) e.level()).sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                    e.getX(), e.getY() + 0.5, e.getZ(), 12, 0.3, 0.4, 0.3, 0.02);
            // The entity leaves the world only after its data is saved; the saved tag is what
            // finish respawns it from.
            e.discard();
        }
        nation.expeditions.add(exp);
        data.setDirty();
        player.serverLevel().playSound(null, pos, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 1, 0.9F);
        NationService.tellMembers(server, nation, NationService.info(entities.size()
                + " citizen" + (entities.size() == 1 ? "" : "s") + " set out for "
                + region.name() + ". Back in " + exp.totalSeconds / 60 + " minutes."));
        return 1;
    }

    /** Ends every active party of the nation at once; returns how many were ended. */
    public static int finishAll(MinecraftServer server, Nation nation) {
        // Each expedition ends as a normal, unrecalled return with no time left, so hours covers
        // the full length and risks and haul apply as usual.
        int count = 0;
        for (Nation.Expedition exp : new ArrayList<>(nation.expeditions)) {
            // Removed before finish, so the nation no longer lists it while results are applied.
            nation.expeditions.remove(exp);
            exp.secondsLeft = 0;
            finish(server, nation, exp, false);
            count++;
        }
        NationData.get(server).setDirty();
        return count;
    }

    // ---- recall ----
    public static int recall(ServerPlayer player, UUID expeditionId) {
        // Returns 1 when the expedition was ended, otherwise 0, including for an unknown id.
        // Permission is checked before the war rule.
        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null) return 0;
        for (Nation.Expedition exp : nation.expeditions) {
            if (!exp.id.equals(expeditionId)) continue;
            if (!nation.powerOf(player.getUUID()).canLead() && !player.getUUID().equals(exp.sentBy)) {
                NationService.say(player, NationService.err("Only whoever sent them, the Ruler or the Co-Ruler can call them back."));
                return 0;
            }
            if (!WarService.atWarNow(data, nation)) {
                NationService.say(player, NationService.err("Parties can only be called back while your nation is at war."));
                return 0;
            }
            // The method returns right after this removal, so the for-each never continues past
            // it.
            nation.expeditions.remove(exp);
            // Recalled means no death roll, the fixed war recall injury chance, no ep bonus, no
            // loot and no completed-expedition count.
            finish(player.getServer(), nation, exp, true);
            data.setDirty();
            return 1;
        }
        return 0;
    }

    // ---- ticking ----
    private static void tick(MinecraftServer server) {
        // Each call takes one second off every expedition of every nation and finishes those that
        // reach zero.
        NationData data = NationData.get(server);
        for (Nation nation : data.all()) {
            if (nation.expeditions.isEmpty()) continue;
            boolean changed = false;
            // Copy, because finished expeditions are removed from the live list inside the loop.
            for (Nation.Expedition exp : new ArrayList<>(nation.expeditions)) {
                exp.secondsLeft--;
                // Any running expedition changes secondsLeft, so the data is marked dirty every
                // second while one exists.
                changed = true;
                if (exp.secondsLeft <= 0) {
                    nation.expeditions.remove(exp);
                    finish(server, nation, exp, false);
                }
            }
            if (changed) data.setDirty();
        }
    }

    static void finish(MinecraftServer server, Nation nation, Nation.Expedition exp, boolean recalled) {
        // Every caller in this class removes exp from nation.expeditions before calling. Each
        // member gets a death roll, then an injury roll; survivors are respawned near the arrival
        // point, and the result is reported to all members.
        ServerLevel level = NationService.levelOf(server, nation);
        Expeditions.Region region = Expeditions.get(exp.region);
        // Without a home level a fresh random source is used, and since spawn needs a level, every
        // member who survives the death roll counts as unable to return.
        RandomSource rand = level != null ? level.getRandom() : RandomSource.create();
        // Where they appear: their board, or the core if the board is gone.
        BlockPos arrival = exp.board != 0 && nation.boards.contains(exp.board)
                ? BlockPos.of(exp.board) : nation.core;
        // Loads the arrival chunk before anyone is spawned there. A board of 0 or one no longer
        // listed sends the party to the core instead.
        if (level != null) level.getChunk(arrival); // make sure the arrival chunk is loaded

        double partyEp = 0;
        // Party ep is summed from stored roster values, so members no longer in the roster add
        // nothing.
        for (UUID id : exp.members.keySet()) {
            Citizen c = nation.roster.get(id);
            if (c != null) partyEp += c.ep;
        }
        // A region that no longer exists is scored with power 1000 and danger 1.0.
        double power = region == null ? 1000 : region.power();
        double danger = region == null ? 1.0 : region.danger();
        double risk = listAtD(Config.EXPEDITION_RISK.get(), exp.length, 1.0);
        double deathP = recalled ? 0 : deathChance(partyEp, power, danger, risk);
        double injuryP = recalled ? Config.WAR_RECALL_INJURY.get()
                : injuryChance(partyEp, power, danger, risk);
        // Elapsed hours: a 20-minute run finished normally gives 1200 / 3600 = 0.333; recalled
        // halfway, 600 / 3600 = 0.167.
        double hours = (exp.totalSeconds - Math.max(0, exp.secondsLeft)) / 3600.0;

        List<String> safe = new ArrayList<>();
        List<String> hurt = new ArrayList<>();
        List<String> dead = new ArrayList<>();
        int arrivedAlive = 0;
        int brought = 0;
        long now = System.currentTimeMillis();

        for (Map.Entry<UUID, CompoundTag> entry : exp.members.entrySet()) {
            Citizen c = nation.roster.get(entry.getKey());
            String name = c == null ? "A citizen" : c.name;
            // Cleared for every member before rolling, so no citizen stays marked away whatever
            // its fate.
            if (c != null) c.expedition = null;
            // Death is rolled first; a dead member skips the injury roll and goes to the front of
            // the memorial list.
            if (rand.nextDouble() < deathP) {
                if (c != null) {
                    NationData.get(server).removeCitizen(nation, c.id);
                    nation.fallen.add(0, new Citizen.Fallen(c.id, c.owner, c.name, c.type, c.ep,
                            now, entry.getValue(), false));
                    while (nation.fallen.size() > 30) nation.fallen.remove(nation.fallen.size() - 1);
                }
                dead.add(name);
                continue;
            }
            // Rolled before the spawn, so a member that fails to spawn has still used an injury
            // roll.
            boolean injured = rand.nextDouble() < injuryP;
            // A member that can't be spawned back counts as lost.
            LivingEntity back = level == null ? null : spawn(level, entry.getValue(), arrival, rand);
            if (back == null) {
                if (c != null) {
                    // A member that cannot be spawned is also recorded as fallen, newest first.
                    NationData.get(server).removeCitizen(nation, c.id);
                    nation.fallen.add(0, new Citizen.Fallen(c.id, c.owner, c.name, c.type, c.ep,
                            now, entry.getValue(), false));
                }
                dead.add(name + " (couldn't return)");
                continue;
            }
            arrivedAlive++;
            // Coming back from a region that grants ep is worth something.
            if (!recalled && region != null && region.ep() > 0) {
                try {
                    IExistence ex = TensuraStorages.getExistenceFrom(back);
                    if (ex != null) {
                        double bonus = 1.0 + region.ep() * hours;
                        ex.setMagicule(ex.getMagicule() * bonus);
                        ex.setAura(ex.getAura() * bonus);
                        ex.markDirty();
                    }
                } catch (Throwable ignored) {
                }
            }
            if (injured) {
                // Injured members come back at 30% of max health, never below 1, and rest for
                // REST_MINUTES, during which send refuses them.
                back.setHealth(Math.max(1.0f, back.getMaxHealth() * 0.3f));
                if (c != null) c.restUntil = now + Config.REST_MINUTES.get() * 60000L;
                hurt.add(name);
            } else {
                safe.add(name);
            }
        }

        // Haul — only when someone came back alive.
        if (!recalled && region != null && level != null && arrivedAlive > 0) {
            nation.haul.resize(54, 2);
            nation.haul.onChange = () -> NationData.get(server).setDirty();
            LootTable table = server.reloadableRegistries().getLootTable(
                    ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse(region.loot())));
            LootParams params = new LootParams.Builder(level).create(LootContextParamSets.EMPTY);
            // Rolls per length, times survivors, times haulFactor, rounded: 2 rolls, 3 survivors
            // and factor 0.5 give 3.
            int rolls = (int) Math.round(listAt(Config.EXPEDITION_ROLLS.get(), exp.length, 2)
                    * arrivedAlive * haulFactor(partyEp, power));
            for (int i = 0; i < rolls; i++)
                for (ItemStack stack : table.getRandomItems(params)) {
                    int before = stack.getCount();
                    // add returns what did not fit; that part is dropped above the arrival block,
                    // and only what went into storage counts toward brought.
                    ItemStack rest = nation.haul.add(stack);
                    brought += before - rest.getCount();
                    if (!rest.isEmpty())
                        Containers.dropItemStack(level, arrival.getX() + 0.5, arrival.getY() + 1,
                                arrival.getZ() + 0.5, rest);
                }
        }
        // Counts toward nation progress only for a non-recall return with a survivor; regions of
        // order 2 and up also count as tier-2 missions.
        if (!recalled && arrivedAlive > 0) {
            nation.expeditionsDone++;
            if (region != null && region.order() >= 2) nation.tier2Missions++;
        }

        // Refugee rumor — the party met someone looking for a home.
        String refugee = null;
        // The chance is region refugees times one plus length: 0.1 at length 2 gives 0.3.
        if (!recalled && region != null && arrivedAlive > 0
                && rand.nextDouble() < region.refugees() * (1 + exp.length))
            refugee = RefugeeService.arrive(server, nation) == null
                    ? "They met someone looking for a new home, who's waiting at your core." : null;

        if (level != null) level.playSound(null, arrival,
                recalled ? SoundEvents.NOTE_BLOCK_BELL.value() : SoundEvents.PLAYER_LEVELUP,
                SoundSource.BLOCKS, 0.8f, 1.0f);
        String headline = recalled ? "The party to " + (region == null ? "their expedition" : region.name())
                + " was called back"
                : "The party from " + (region == null ? "their expedition" : region.name()) + " returned";
        StringBuilder body = new StringBuilder(headline);
        if (!safe.isEmpty()) body.append(". Back safe: ").append(String.join(", ", safe));
        if (!hurt.isEmpty()) body.append(". Injured, resting ").append(Config.REST_MINUTES.get())
                .append(" min: ").append(String.join(", ", hurt));
        if (!dead.isEmpty()) body.append(". Lost: ").append(String.join(", ", dead))
                .append(" (in the memorial)");
        if (!recalled) body.append(brought > 0
                ? ". They brought " + brought + " items to the Expedition Board."
                : ". They came back empty-handed.");
        if (refugee != null) body.append(" ").append(refugee);
        // Gold when anyone was lost, aqua otherwise.
        NationService.tellMembers(server, nation, Component.literal("⚑ " + body)
                .withStyle(dead.isEmpty() ? ChatFormatting.AQUA : ChatFormatting.GOLD));
    }

    /**
     * Returns null when the tag does not make a living entity or the level refuses to add it.
     */
    static LivingEntity spawn(ServerLevel level, CompoundTag data, BlockPos at, RandomSource rand) {
        // Works on a copy, so the stored expedition tag keeps every key.
        CompoundTag tag = data.copy();
        // Drop transient state before respawning.
        for (String key : new String[]{"Motion", "FallDistance", "Passengers", "Leash", "Fire"})
            tag.remove(key);
        Entity made = EntityType.loadEntityRecursive(tag, level, e -> {
            // Offsets x and z by -1, 0 or 1 block around the centre of at, one block above it.
            e.moveTo(at.getX() + 0.5 + rand.nextInt(3) - 1, at.getY() + 1,
                    at.getZ() + 0.5 + rand.nextInt(3) - 1, e.getYRot(), 0);
            return e;
        });
        if (!(made instanceof LivingEntity living)) return null;
        // Already in the world: hand back the existing entity.
        if (level.getEntity(living.getUUID()) != null) return (LivingEntity) level.getEntity(living.getUUID());
        // A stasis mark or NoAI flag inside the saved tag would otherwise come back with the
        // entity.
        living.getPersistentData().remove("tensura_nations_stasis");
        if (living instanceof Mob mob) mob.setNoAi(false);
        if (!level.addFreshEntity(living)) return null;
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, living.getX(), living.getY() + 1,
                living.getZ(), 8, 0.4, 0.5, 0.4, 0);
        return living;
    }

    // ---- haul pickup ----
    public static int take(ServerPlayer player, BlockPos pos, String mode) {
        // Mode is "all" or a slot number; returns how many items moved. The player must be a
        // member of the board's nation and within 20 blocks (400 squared).
        NationData data = NationData.get(player.getServer());
        Nation nation = data.ownerAt(player.level(), pos);
        if (nation == null || !nation.boards.contains(pos.asLong())
                || !nation.members.containsKey(player.getUUID())) return 0;
        if (player.distanceToSqr(pos.getCenter()) > 400) return 0;
        nation.haul.resize(54, 2);
        List<Integer> slots = new ArrayList<>();
        if (mode.equals("all")) for (int i = 0; i < nation.haul.getSlots(); i++) slots.add(i);
        else {
            int index;
            try {
                index = Integer.parseInt(mode);
            } catch (NumberFormatException ex) {
                return 0;
            }
            // A slot number that is not a number or is out of range moves nothing.
            if (index < 0 || index >= nation.haul.getSlots()) return 0;
            slots.add(index);
        }
        int moved = 0;
        outer:
        for (int slot : slots) {
            while (true) {
                // Simulated first, so nothing leaves storage until the inventory has accepted its
                // share.
                ItemStack peek = nation.haul.take(slot, Integer.MAX_VALUE, true);
                if (peek.isEmpty()) break;
                ItemStack give = peek.copy();
                player.getInventory().add(give);
                // Inventory.add shrinks give by what it placed, so the difference is what was
                // taken; 0 means a full inventory and stops every remaining slot.
                int taken = peek.getCount() - give.getCount();
                if (taken <= 0) {
                    NationService.say(player, NationService.err("Your inventory is full."));
                    break outer;
                }
                // Only the amount the inventory accepted is removed for real.
                nation.haul.take(slot, taken, false);
                moved += taken;
                // A single slot gets one pass per request, while "all" repeats on each slot until
                // it is empty or the inventory fills.
                if (!mode.equals("all")) break;
            }
        }
        if (moved > 0) data.setDirty();
        return moved;
    }
}
