/*
 * Runs the server-side rules for player nations. These cover founding a nation around a core
 * block, buying and releasing land chunks, the shared treasury, membership and ranks, the nation's
 * name, color and tag, disbanding, and moving the core with a seal item. Each command method looks
 * up the server's NationData, finds the caller's Nation by UUID, and checks rank and often
 * location through atHome. It then changes the Nation, marks the data dirty where needed, and
 * passes land changes on to TensuraNations.mirror. Most replies go through say(), which a caller
 * can redirect into a list through the CAPTURE thread-local. Moving the core takes two steps:
 * relocate removes the block and hands out a seal that carries a random token, and either
 * placeSeal or restoreCore ends the move by clearing sealOut and the token. restoreCore is reached
 * from the tick and death listeners in registerEvents, so registerEvents must be called for seal
 * expiry to happen.
 */
package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.block.CoreSealItem;
import com.evsalia.tensuranations.compat.Money;
import com.evsalia.tensuranations.data.Levels;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.data.Rank;
import com.mojang.authlib.GameProfile;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Nation logic: founding, land, money, membership, identity and the core.
 */
public final class NationService {

    /**
     * Private constructor: every member is static, so the class is only ever used through its
     * static methods.
     */
    private NationService() {
    }

    /** A small palette of readable nation colors, picked by the founding player's UUID. */
    static final int[] PALETTE = {
            0x5FD8FF, 0xFFCE6E, 0x7CF27C, 0xFF6B6B, 0xC48BFF,
            0xFF9A3C, 0x4FA3FF, 0xF06EC8, 0x3CE0B5, 0xE6ECF5
    };

    /**
     * When set, every message say() would send is collected here instead of being
     * sent to the player. Null during normal play.
     */
    static final ThreadLocal<List<Component>> CAPTURE = new ThreadLocal<>();

    /** Answer a player, unless messages are being captured. */
    static void say(ServerPlayer player, Component message) {
        // CAPTURE is per thread, so setting a list captures only replies made on that same thread;
        // with no list set, the message goes straight to the player's chat.
        List<Component> sink = CAPTURE.get();
        if (sink != null) sink.add(message);
        else player.sendSystemMessage(message);
    }

    /**
     * Red text marks a refusal; command methods usually send one through say() just before
     * returning 0 or false.
     */
    public static MutableComponent err(String text) {
        return Component.literal(text).withStyle(ChatFormatting.RED);
    }

    /**
     * Green text marks a completed action, such as a purchase, deposit or release.
     */
    public static MutableComponent ok(String text) {
        return Component.literal(text).withStyle(ChatFormatting.GREEN);
    }

    /**
     * Gray is used for neutral lines, such as hints, log rows and nation details.
     */
    static MutableComponent info(String text) {
        return Component.literal(text).withStyle(ChatFormatting.GRAY);
    }

    /** A button the player clicks to put a command into their chat bar, ready to finish. */
    static MutableComponent suggest(String shown, String command) {
        // SUGGEST_COMMAND only fills the chat bar and sends nothing, so the shown label can differ
        // from the inserted text. For example, the label "/nation rename <name>" inserts "/nation
        // rename ", and the player types the name. The hover repeats the exact text that will be
        // inserted.
        return Component.literal(shown).withStyle(style -> style
                .withColor(ChatFormatting.AQUA)
                .withUnderlined(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(command))));
    }

    /** Tell every currently online member of a nation. */
    static void tellMembers(MinecraftServer server, Nation nation, Component message) {
        // Members without a ServerPlayer (offline) get nothing. This sends directly with
        // sendSystemMessage, so it is not collected by CAPTURE the way say() is.
        for (UUID member : nation.members.keySet()) {
            // getPlayer returns null for a UUID that is not online, which is why the null check
            // below is needed.
            ServerPlayer player = server.getPlayerList().getPlayer(member);
            if (player != null) player.sendSystemMessage(message);
        }
    }

    /** The server level a nation's core stands in, or null if that dimension isn't loaded. */
    static ServerLevel levelOf(MinecraftServer server, Nation nation) {
        // The dimension is stored as a resource-location string and turned back into a dimension
        // key here; getLevel gives null when no level with that key is loaded.
        return server.getLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(nation.dimension)));
    }

    // ──────────────────────────────── Founding ────────────────────────────────

    /** Is this player inside their nation's land or near its core? Players without a nation always are. */
    public static boolean isHome(ServerPlayer player) {
        // A player with no nation has nothing to be locked to, so they count as home anywhere.
        Nation mine = NationData.get(player.getServer()).of(player.getUUID());
        // The land check comes before the seal check, so a member standing in their own land is
        // home even while the core is sealed away.
        if (mine == null) return true;
        // sitting inside your own land is home
        if (NationData.get(player.getServer()).ownerAt(player.level(), player.blockPosition()) == mine) return true;
        // while the core is sealed there is no core to stand next to
        if (mine.sealOut) return false;
        // The core test needs the same dimension string and a squared block distance of at most
        // 64, which is 8 blocks; comparing squares avoids a square root.
        return player.level().dimension().location().toString().equals(mine.dimension)
                && player.blockPosition().distSqr(mine.core) <= 8.0 * 8.0;
    }

    /** Management is location locked: you work on your own nation, not a stranger's. */
    static boolean atHome(ServerPlayer player) {
        // Players in Protection.BYPASS skip the location lock entirely.
        if (Protection.BYPASS.contains(player.getUUID())) return true;
        if (isHome(player)) return true;
        // The refusal message is sent here, so callers only need to return 0 when this gives
        // false.
        say(player, err("Manage your nation from inside its land or at the Nation Core."));
        return false;
    }

    /** Could this player found a nation right here? Null means yes, otherwise the reason not. */
    public static Component checkFounding(ServerPlayer player, ServerLevel level, BlockPos core) {
        // The checks run in a fixed order: dimension, existing membership, nearby nation or
        // foreign land, then structures. The first one that fails supplies the reason.
        if (!Config.dimensionAllowed(level)) return err("Nations can only be founded in the Overworld.");
        NationData data = NationData.get(level.getServer());
        Nation existing = data.of(player.getUUID());
        if (existing != null) return err("You're already in " + existing.name
                + ". Leave it before founding a new nation.");

        ChunkPos here = new ChunkPos(core);
        // The scan radius covers both the configured check radius and the free square plus the
        // border gap. For example, CHECK_RADIUS 3, FREE_RADIUS 2 and BORDER_GAP 2 give max(3, 4) =
        // 4, so 9x9 chunks are scanned.
        int radius = Math.max(Config.CHECK_RADIUS.get(), Config.FREE_RADIUS.get() + Config.BORDER_GAP.get());
        String dimension = level.dimension().location().toString();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                ChunkPos chunk = new ChunkPos(here.x + x, here.z + z);
                // ownerAt is asked by dimension string and chunk, so land in other dimensions
                // never blocks founding here.
                Nation blocking = data.ownerAt(dimension, chunk);
                if (blocking != null) {
                    // The distance reported is the larger of |x| and |z|, in chunks. For example,
                    // an owner at offset (-3, 1) is reported as 3 chunks away.
                    return err("Too close to " + blocking.name + ": its land is "
                            + Math.max(Math.abs(x), Math.abs(z)) + " chunks away. A new nation needs "
                            + radius + " chunks of free land around it.");
                }
                // land claimed outside the nation system
                String claim = TensuraNations.mirror.foreignClaimAt(level, chunk);
                // A non-null name from the mirror means some other claim system owns that chunk;
                // the first one found ends the check.
                if (claim != null) {
                    return err("Too close to land claimed by " + claim + " ("
                            + Math.max(Math.abs(x), Math.abs(z)) + " chunks away).");
                }
            }
        }
        // Structures are checked only after the whole land scan has passed, and over their own
        // configured radius.
        String structure = structureNear(level, here, Config.STRUCTURE_CHECK_RADIUS.get());
        if (structure != null) {
            return err("Too close to a protected structure (" + structure
                    + "). Found your nation further away.");
        }
        return null;
    }

    /** Look for protected structures within a radius of chunks around a spot. */
    static String structureNear(ServerLevel level, ChunkPos center, int radius) {
        // An empty protected list returns at once, before any chunk is loaded or generated.
        if (Config.PROTECTED_STRUCTURES.get().isEmpty()) return null;
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        // The scan covers (2r+1)^2 chunks, for example 25 for r = 2. It stops at the first
        // protected structure, in x-then-z order.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                String found = structureAt(level, new ChunkPos(center.x + x, center.z + z), registry);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String structureAt(ServerLevel level, ChunkPos pos, Registry<Structure> registry) {
        // With load set to true, the chunk is generated at least up to STRUCTURE_REFERENCES, so
        // this can generate chunks nobody has visited yet.
        ChunkAccess chunk = level.getChunk(pos.x, pos.z, ChunkStatus.STRUCTURE_REFERENCES, true);
        if (chunk == null) return null;
        // both directions: this chunk might hold part of a structure that starts elsewhere
        for (Structure structure : chunk.getAllReferences().keySet()) {
            // The registry turns the structure object back into its id, and
            // Config.protectedStructureName gives non-null only for ids on the protected list.
            ResourceLocation id = registry.getKey(structure);
            if (id != null && Config.protectedStructureName(id.toString()) != null) return id.toString();
        }
        // Starts are structures whose origin lies in this chunk, while references above point to
        // structures that merely reach into it.
        for (Structure structure : chunk.getAllStarts().keySet()) {
            ResourceLocation id = registry.getKey(structure);
            if (id != null && Config.protectedStructureName(id.toString()) != null) return id.toString();
        }
        return null;
    }

    public static void found(ServerPlayer player, ServerLevel level, BlockPos core) {
        // found does not repeat checkFounding, so callers must run that first and act only on a
        // null result.
        NationData data = NationData.get(level.getServer());
        // The default name is the player's profile name plus "'s Nation", made unique with a
        // number suffix when needed.
        String name = uniqueName(data, player.getGameProfile().getName() + "'s Nation");
        // floorMod keeps the index in 0..9 even for negative hash codes. For example, a hash of -3
        // gives index 7, and the same UUID always maps to the same color.
        int color = PALETTE[Math.floorMod(player.getUUID().hashCode(), PALETTE.length)];
        Nation nation = data.create(name, color, level, core, player.getUUID(), player.getGameProfile().getName());

        // The starting square of free land around the core.
        int radius = Config.FREE_RADIUS.get();
        ChunkPos center = new ChunkPos(core);
        // The free square is added without price or treasury change. For example, radius 2 gives
        // 5x5 = 25 chunks, and each one is also mirrored.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                ChunkPos chunk = new ChunkPos(center.x + x, center.z + z);
                data.addChunk(nation, chunk);
                // Each free chunk is claimed in the mirror as it is added, so the outside claim
                // system matches NationData from the start.
                TensuraNations.mirror.claim(level.getServer(), nation, chunk);
            }
        }
        // A null player argument plays the sound for everyone nearby, the founder included.
        level.playSound(null, core, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1f, 1.2f);
        // The side length shown is 2 * radius + 1; for example, radius 2 reads "5x5".
        say(player, Component.literal("You founded ").withStyle(ChatFormatting.GOLD)
                .append(nation.displayName())
                .append(Component.literal("! The " + (2 * radius + 1) + "x" + (2 * radius + 1)
                        + " chunks around the core are yours.").withStyle(ChatFormatting.GOLD)));
        // Both buttons only fill the chat bar, so the player still types the actual name or color.
        say(player, info("Give it a name: ")
                .append(suggest("/nation rename <name>", "/nation rename "))
                .append(info("  Pick a color: "))
                .append(suggest("/nation color <color>", "/nation color ")));
    }

    static String uniqueName(NationData data, String wanted) {
        // The suffix starts at 2 and counts up until byName finds nothing. For example, if "Ann's
        // Nation" and "Ann's Nation 2" are both taken, the result is "Ann's Nation 3"; a free name
        // is returned unchanged.
        String name = wanted;
        int n = 2;
        while (data.byName(name) != null) name = wanted + " " + (n++);
        return name;
    }

    // ──────────────────────────────── Buying land ────────────────────────────────

    /** Price of the next chunk for this nation: base cost, growing with each chunk bought. */
    public static long priceOf(Nation nation) {
        // The count excludes the free square around the core, so the first paid chunk costs the
        // base price times the season multiplier. For example, base 100, growth 0.1, 5 bought and
        // multiplier 1 give 100 * 1.5 = 150.
        int bought = nation.boughtChunks(Config.FREE_RADIUS.get());
        return Math.round(Config.BASE_PRICE.get() * (1.0 + bought * Config.PRICE_GROWTH.get())
                * SeasonService.mult("claimCost"));
    }

    /** What a chunk costs when this many chunks have already been bought. */
    static long priceAt(int bought) {
        // This is the same formula as priceOf but for a given count. unclaimAt uses it to
        // recompute what the latest purchase cost.
        return Math.round(Config.BASE_PRICE.get()
                * (1.0 + bought * Config.PRICE_GROWTH.get())
                * SeasonService.mult("claimCost"));
    }

    /** Buy the chunk the player is standing in. Returns 1 if it was bought, else 0. */
    public static int claim(ServerPlayer player) {
        // The chunk being stood in needs no atHome check, because fromMap is false.
        return claimAt(player, player.chunkPosition(), false);
    }

    /** Buy the chunk picked on the Land Map, from anywhere in the dimension. */
    public static int claimAt(ServerPlayer player, ChunkPos chunk) {
        return claimAt(player, chunk, true);
    }

    /** The map's pick needs the player at home; the chunk stood in is bought from where it is. */
    private static int claimAt(ServerPlayer player, ChunkPos chunk, boolean fromMap) {
        // The season lock is tested before anything else, so even non-members see this message
        // while it is locked.
        if (SeasonService.locked()) {
            say(player, err("The season has ended. Claiming opens again in the next season."));
            return 0;
        }
        // Only a pick from the map needs the player to be home; standing in the chunk already puts
        // them at the spot.
        if (fromMap && !atHome(player)) return 0;
        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null) { say(player, err("You're not in a nation.")); return 0; }
        // canBuyLand checks rank, dimension and seal state once, before any chunk-specific check.
        String precondition = canBuyLand(player, data, nation);
        if (precondition != null) { say(player, err(precondition)); return 0; }

        // The price is read before claimOne, because a successful buy raises the bought count and
        // priceOf would then give the next price instead.
        long price = priceOf(nation);
        // The player's current level is used. canBuyLand has already required it to be the
        // nation's dimension.
        String why = claimOne(player, data, nation, player.serverLevel(), chunk);
        // claimOne's "STOP:" marker is meant for claimMany only, not for the player.
        if (why != null) { say(player, err(why.replaceFirst("^STOP:", ""))); return 0; }
        // The priceOf call in this message runs after the purchase, so it shows what the following
        // chunk will cost.
        say(player, ok("Bought this chunk for " + fmt(price) + ". " + nation.chunks.size()
                + "/" + Levels.chunkCap(nation) + " chunks, " + fmt(nation.treasury)
                + " left in the treasury. Next chunk: " + fmt(priceOf(nation)) + "."));
        // The count returned here becomes the command's result: 1 for a bought chunk, 0 for any
        // refusal.
        return 1;
    }

    /** Buy many chunks from the Land Map in one go, in several passes so chunks that only
     *  touch newly bought ones can be reached. payload is "x,z;x,z;...". */
    public static int claimMany(ServerPlayer player, String payload) {
        if (SeasonService.locked()) {
            say(player, err("The season has ended. Claiming opens again in the next season."));
            return 0;
        }
        if (!atHome(player)) return 0;
        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null) { say(player, err("You're not in a nation.")); return 0; }
        String precondition = canBuyLand(player, data, nation);
        if (precondition != null) { say(player, err(precondition)); return 0; }

        // A LinkedHashSet drops repeated picks and keeps payload order, so the first pass visits
        // chunks in the order they were sent.
        LinkedHashSet<Long> wanted = new LinkedHashSet<>();
        // Pairs without exactly one comma, or with numbers that fail to parse, are skipped
        // silently, without a message.
        for (String pair : payload.split(";")) {
            String[] xz = pair.split(",");
            if (xz.length != 2) continue;
            try {
                wanted.add(ChunkPos.asLong(Integer.parseInt(xz[0].trim()),
                        Integer.parseInt(xz[1].trim())));
            } catch (NumberFormatException ignored) {
            }
            // No more than 600 distinct chunks are kept from one payload; parsing stops once the
            // set reaches that size.
            if (wanted.size() >= 600) break;
        }
        // This message appears only when no pair could be read at all.
        if (wanted.isEmpty()) { say(player, err("No chunks picked.")); return 0; }

        ServerLevel level = player.serverLevel();
        // The treasury is read once before buying, because prices rise per chunk and the total
        // spent is easiest to get as a difference.
        long before = nation.treasury;
        int bought = 0;
        String stopReason = null;
        // Several passes: each chunk bought makes its neighbours buyable, and picked
        // chunks are not always in order.
        boolean progress = true;
        // The loop ends when a pass buys nothing, when every pick has been handled, or when a STOP
        // reason appears.
        while (progress && !wanted.isEmpty() && stopReason == null) {
            progress = false;
            Iterator<Long> it = wanted.iterator();
            while (it.hasNext()) {
                long id = it.next();
                ChunkPos target = new ChunkPos(id);
                // A chunk that does not touch the land yet stays in the set for a later pass. For
                // example, with picks B and A, where only A borders the land, pass one skips B and
                // buys A, and pass two buys B.
                if (!touches(nation, target)) continue;
                // claimOne checks touches again, but the check just above keeps a not-yet-touching
                // chunk from being dropped as refused.
                String why = claimOne(player, data, nation, level, target);
                if (why == null) {
                    it.remove();
                    bought++;
                    progress = true;
                } else if (why.startsWith("STOP:")) {
                    stopReason = why.substring(5);
                    break;
                } else {
                    // can never be bought (taken, protected, too close): drop it and move on
                    it.remove();
                }
            }
        }
        // spent is the drop in treasury across all purchases, which includes the rising price of
        // each chunk.
        long spent = before - nation.treasury;
        // left counts picks still in the set: those that never touched the land, and those cut off
        // by a STOP.
        int left = wanted.size();
        // With nothing bought, a STOP reason is the more precise explanation, so it is shown
        // instead of the generic one.
        if (bought == 0) {
            say(player, err(stopReason != null ? stopReason
                    : "None of those chunks can be bought. They have to touch your land and be free."));
            return 0;
        }
        // On partial success, a STOP reason takes priority over the count of leftover picks in the
        // closing sentence.
        say(player, ok("Bought " + bought + " chunks for " + fmt(spent) + ". "
                + nation.chunks.size() + "/" + Levels.chunkCap(nation) + " chunks, "
                + fmt(nation.treasury) + " left in the treasury."
                + (stopReason != null ? " Stopped: " + stopReason
                        : left > 0 ? " " + left + " couldn't be bought (taken, protected or not touching your land)." : "")));
        return bought;
    }

    /** Null if this player may buy land right now, else the reason in plain words. */
    private static String canBuyLand(ServerPlayer player, NationData data, Nation nation) {
        // The canManage() gate is shared with releasing land, inviting and withdrawing.
        if (!nation.powerOf(player.getUUID()).canManage()) {
            return "Only the Ruler, Co-Ruler, a General or a Steward can buy land.";
        }
        // Land can only join the nation's own dimension, which is compared as a resource-location
        // string.
        if (!player.serverLevel().dimension().location().toString().equals(nation.dimension)) {
            return "Your nation's land is in another dimension.";
        }
        // While sealOut is set, the core is out of the world and land purchases are blocked.
        if (nation.sealOut) {
            return "Place the Core Seal first. Land can't be bought while the core is being moved.";
        }
        return null;
    }

    /**
     * The whole verdict for one purchase: touches, free, not someone else's, under the
     * cap, in budget. Returns null on success, "STOP:" plus a reason when nothing further
     * down the list can be bought either (cap reached, treasury dry), otherwise the reason
     * this chunk specifically is refused.
     */
    private static String claimOne(ServerPlayer player, NationData data, Nation nation,
                                   ServerLevel level, ChunkPos chunk) {
        MinecraftServer server = player.getServer();
        // Ownership is looked up by the nation's dimension string; claimOne is only reached after
        // canBuyLand has matched that to the player's level.
        Nation owner = data.ownerAt(nation.dimension, chunk);
        if (owner == nation) return "This chunk is already yours.";
        if (owner != null) return "This chunk belongs to " + owner.name + ".";
        // The touch test is repeated here so that single-chunk purchases through claimAt get it
        // too.
        if (!touches(nation, chunk)) return "You can only buy a chunk that touches your land.";

        // The chunk cap comes from the nation's level.
        int cap = Levels.chunkCap(nation);
        // Leased-in chunks are someone else's land and don't count toward yours.
        int owned = nation.chunks.size() - data.leasedIn(nation.id);
        // Leased-in chunks are subtracted before comparing. For example, 30 chunks with 4 leased
        // in and a cap of 26 give 26 >= 26, so buying stops for the whole batch.
        if (owned >= cap) {
            return "STOP:A " + Levels.nameOf(nation) + " can hold " + cap
                    + " chunks. Level up your nation to hold more (/nation level).";
        }

        // keep the border gap to other nations
        int gap = Config.BORDER_GAP.get();
        // The gap square around the target is (2g+1)^2 chunks, for example 25 for g = 2. The
        // nation's own chunks inside it are ignored; any other nation refuses the chunk.
        for (int dx = -gap; dx <= gap; dx++) {
            for (int dz = -gap; dz <= gap; dz++) {
                Nation near = data.ownerAt(nation.dimension, new ChunkPos(chunk.x + dx, chunk.z + dz));
                if (near != null && near != nation) {
                    return "Too close to " + near.name
                            + ". Nations need " + gap + " chunks of space between them.";
                }
            }
        }
        // land claimed outside the nation system
        String claimed = TensuraNations.mirror.foreignClaimAt(level, chunk);
        // A foreign claim refuses only this chunk, so claimMany drops it and carries on.
        if (claimed != null) return "This chunk is claimed by " + claimed + ".";

        // Only the target chunk itself is checked for protected structures here, unlike the radius
        // scan at founding.
        String structure = structureAt(level, chunk, level.registryAccess().registryOrThrow(Registries.STRUCTURE));
        if (structure != null) return "This chunk is part of a protected structure (" + structure + ").";

        // The price is checked after every other test, so a refused chunk never costs anything,
        // and a short treasury ends the batch with STOP.
        long price = priceOf(nation);
        if (nation.treasury < price) {
            return "STOP:The next chunk costs " + fmt(price) + " and the treasury has "
                    + fmt(nation.treasury) + ". Deposit with /nation deposit.";
        }
        // The money is taken first, then logged as a negative amount, then the chunk is added and
        // mirrored; a null return tells both callers the purchase went through.
        nation.treasury -= price;
        nation.addLog(player.getGameProfile().getName(), -price, "Bought chunk " + chunk.x + ", " + chunk.z);
        data.addChunk(nation, chunk);
        TensuraNations.mirror.claim(server, nation, chunk);
        return null;
    }

    /** True if this chunk shares an edge with the nation's land. */
    static boolean touches(Nation nation, ChunkPos chunk) {
        // Only the four edge neighbours count, never diagonals. For example, with land at (0,0),
        // the chunk (1,0) touches but (1,1) does not.
        return nation.chunks.contains(ChunkPos.asLong(chunk.x + 1, chunk.z))
                || nation.chunks.contains(ChunkPos.asLong(chunk.x - 1, chunk.z))
                || nation.chunks.contains(ChunkPos.asLong(chunk.x, chunk.z + 1))
                || nation.chunks.contains(ChunkPos.asLong(chunk.x, chunk.z - 1));
    }

    /** Give the chunk the player is standing in back, for a partial refund. The free square at
     *  the core can't be sold. Returns 1 on success, else 0. */
    public static int unclaim(ServerPlayer player) {
        // The chunk being stood in goes through the same checks as a pick from the map, including
        // atHome.
        return unclaimAt(player, player.chunkPosition());
    }

    /** Release one chunk of your own chosen on the Land Map, for a partial refund. */
    public static int unclaimAt(ServerPlayer player, ChunkPos here) {
        // Both release paths require being home, unlike claim, which skips the lock for the chunk
        // stood in.
        if (!atHome(player)) return 0;
        MinecraftServer server = player.getServer();
        NationData data = NationData.get(server);
        Nation nation = data.of(player.getUUID());
        if (nation == null) { say(player, err("You're not in a nation.")); return 0; }
        if (!nation.powerOf(player.getUUID()).canManage()) {
            say(player, err("Only the Ruler, Co-Ruler, a General or a Steward can release land."));
            return 0;
        }
        // ownerAt is asked by the nation's dimension, so a chunk in another dimension reads as not
        // the nation's.
        if (data.ownerAt(nation.dimension, here) != nation) {
            say(player, err("That chunk isn't your nation's."));
            return 0;
        }
        // leased chunks are not yours to give up
        if (data.leaseOf(here.toLong()) != null) {
            // leaseOf is keyed by the chunk's long id, the same key format used in nation.chunks.
            say(player, err("You're renting this chunk; it goes back to its owner when the lease ends."));
            return 0;
        }
        // drop any lease listing for this chunk
        if (data.listingOf(here.toLong()) != null) {
            // listingOf is looked up again to get the listing object itself, which is then removed
            // from data.listings.
            data.listings.remove(data.listingOf(here.toLong()));
        }
        // isFreeChunk tests against the same FREE_RADIUS that found used, so the whole starting
        // square stays put, including the core chunk.
        if (nation.isFreeChunk(here, Config.FREE_RADIUS.get())) {
            say(player, err("The land around the core can't be released."));
            return 0;
        }
        // Vaults and lecterns are checked before the connectivity test, and each gets its own
        // message.
        if (VaultService.hasVaultIn(nation, here)) {
            say(player, err("A Treasury Vault stands in that chunk. Pack it up first (sneak + right-click)."));
            return 0;
        }
        if (LecternService.hasLecternIn(nation, here)) {
            say(player, err("A Command Lectern stands in that chunk. Pack it up first (sneak + right-click)."));
            return 0;
        }
        // the land must stay one piece with the core
        if (!staysConnected(nation, here)) {
            say(player, err("Releasing this chunk would cut off part of your land from the core."));
            return 0;
        }

        // refund a share of what the last bought chunk cost
        long refund = Math.round(priceAt(Math.max(0, nation.boughtChunks(Config.FREE_RADIUS.get()) - 1))
                * Config.REFUND_RATE.get());
        // The refund computed above is REFUND_RATE times the price the most recent purchase paid
        // at the current multiplier. For example, base 100, growth 0.1, 5 bought and a rate of 0.5
        // give priceAt(4) = 140 and a refund of 70; Math.max keeps the count at 0 or above.
        data.removeChunk(nation, here);
        // Money is added only after removeChunk, so every refusal above leaves the treasury
        // untouched.
        nation.treasury += refund;
        nation.addLog(player.getGameProfile().getName(), refund, "Released chunk " + here.x + ", " + here.z);
        // The mirror is told last, so the outside claim system releases the chunk only once it has
        // left NationData.
        TensuraNations.mirror.unclaim(server, nation, here);
        say(player, ok("Released this chunk and got " + fmt(refund) + " back. The treasury has "
                + fmt(nation.treasury) + "."));
        return 1;
    }

    /** True if the nation's land would still form one unbroken piece from its core. */
    static boolean staysConnected(Nation nation, ChunkPos without) {
        // nothing to cut off: the chunk isn't reached from the core anyway
        LongSet allReal = reach(nation, Long.MIN_VALUE);
        // The first search passes Long.MIN_VALUE as its skip value, meaning no owned chunk is left
        // out. A chunk it never reaches cannot split anything.
        if (!allReal.contains(without.toLong())) return true;
        LongSet rest = reach(nation, without.toLong());
        // The land stays whole exactly when all other reachable chunks are still reached. For
        // example, in a line core C - A - B, removing A gives 3 chunks before and 1 after, not 2,
        // so the answer is false; removing B gives 2, so it is true.
        return rest.size() == allReal.size() - 1;
    }

    /** Every chunk of the nation reachable from the core chunk, never stepping on skip. */
    private static LongSet reach(Nation nation, long skip) {
        // The search starts from the core chunk, so land not linked to the core by edges is never
        // counted.
        long origin = nation.coreChunk().toLong();
        LongSet seen = new LongOpenHashSet();
        // the core chunk itself skipped or not owned: nothing is reachable
        if (origin == skip || !nation.chunks.contains(origin)) return seen;
        // A breadth-first queue visits each reached chunk once.
        ArrayDeque<Long> queue = new ArrayDeque<>();
        queue.add(origin);
        seen.add(origin);
        while (!queue.isEmpty()) {
            long id = queue.poll();
            int x = ChunkPos.getX(id);
            int z = ChunkPos.getZ(id);
            // Neighbours are the four edge chunks, matching touches, so buying and releasing use
            // the same idea of adjacency.
            for (long next : new long[]{
                    ChunkPos.asLong(x + 1, z), ChunkPos.asLong(x - 1, z),
                    ChunkPos.asLong(x, z + 1), ChunkPos.asLong(x, z - 1)}) {
                if (next == skip || !nation.chunks.contains(next)) continue;
                // seen.add returns false for a chunk already visited, which keeps the queue from
                // taking any chunk twice.
                if (seen.add(next)) queue.add(next);
            }
        }
        return seen;
    }

    // ──────────────────────────────── Money ────────────────────────────────

    /** Format for display, in the world's own currency. */
    public static String fmt(long amount) {
        // Formatting is left to whichever money backend TensuraNations.money holds, so the text
        // follows the server's currency.
        return TensuraNations.money.format(amount);
    }

    /**
     * Turn typed text into currency units. Accepts bare numbers ("120"), the configured
     * suffixes ("2g", "50s") and combinations ("1g50s"). With item money a bare number
     * counts items. Returns -1 when it can't be read.
     */
    public static long parseAmount(String text) {
        // Lowercasing and dropping commas let "1,200" and "2G" read the same as "1200" and "2g".
        String s = text.trim().toLowerCase().replace(",", "");
        if (s.isEmpty()) return -1;
        // The bare-number path checks only for digits. For example, with item money and
        // CURRENCY_VALUE 100, the text "3" means 300 units.
        if (s.matches("\\d+")) {
            long n = Long.parseLong(s);
            // with item money a bare number is a count of items
            return TensuraNations.money == Money.ITEMS
                    ? n * Config.CURRENCY_VALUE.get() : n;
        }
        // The suffix table is rebuilt from config on every call. Entries must be "suffix=value",
        // and entries that fail to split or parse are skipped.
        Map<String, Long> units = new HashMap<>();
        for (String entry : Config.COIN_SUFFIXES.get()) {
            String[] parts = entry.split("=", 2);
            try {
                units.put(parts[0].trim().toLowerCase(), Long.parseLong(parts[1].trim()));
            } catch (Exception ignored) {
            }
        }
        long total = 0;
        // Spaces are removed, so "1g 50s" is read the same as "1g50s".
        String cleaned = s.replace(" ", "");
        // Each match is digits followed by letters. For example, with g=100 and s=1, "1g50s" gives
        // 100 + 50 = 150, and 5 characters are consumed out of 5.
        Matcher m = Pattern.compile("(\\d+)([a-z]+)").matcher(cleaned);
        int consumed = 0;
        while (m.find()) {
            Long factor = units.get(m.group(2));
            // An unknown suffix rejects the whole text instead of ignoring that part.
            if (factor == null) return -1;
            total += Long.parseLong(m.group(1)) * factor;
            consumed += m.group().length();
        }
        // Any character left outside a match gives -1. For example, "g50" has no match at all, so
        // 0 of 3 characters are consumed and the text is rejected.
        return consumed == cleaned.length() ? total : -1;
    }

    public static int deposit(ServerPlayer player, String amountText) {
        // requireVault is the first gate; when it returns false, this method returns 0 without a
        // message of its own.
        if (!VaultService.requireVault(player)) return 0;
        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null) { say(player, err("You're not in a nation.")); return 0; }
        long amount;
        // "all" takes whatever the player carries, so a parsed amount is not needed on this path.
        if (amountText.equalsIgnoreCase("all")) {
            amount = TensuraNations.money.takeAll(player);
            if (amount <= 0) { say(player, err("You aren't carrying any money.")); return 0; }
        } else {
            amount = parseAmount(amountText);
            if (amount <= 0) { say(player, err("Type an amount like 50s, 2g or all.")); return 0; }
            // take gives false when the player carries too little, and the refusal then shows what
            // they actually hold.
            if (!TensuraNations.money.take(player, amount)) {
                say(player, err("You only have " + fmt(TensuraNations.money.carried(player)) + "."));
                return 0;
            }
        }
        // Money only reaches the treasury after it has been taken from the player, and setDirty
        // makes sure the change is saved.
        nation.treasury += amount;
        nation.addLog(player.getGameProfile().getName(), amount, "Deposit");
        data.setDirty();
        say(player, ok("Deposited " + fmt(amount) + ". The treasury has " + fmt(nation.treasury) + "."));
        return 1;
    }

    public static int withdraw(ServerPlayer player, String amountText) {
        if (!VaultService.requireVault(player)) return 0;
        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null) { say(player, err("You're not in a nation.")); return 0; }
        // The rank is kept in a variable because it is needed twice: for the manage check and for
        // the daily allowance below.
        Rank rank = nation.powerOf(player.getUUID());
        if (!rank.canManage()) {
            say(player, err("Only the Ruler, Co-Ruler, a General or a Steward can withdraw."));
            return 0;
        }
        // A sealed core means the treasury is locked down while it is being moved.
        if (nation.sealOut) { say(player, err("The treasury is locked while the core is being moved.")); return 0; }
        // Unlike deposit, "all" is not accepted here; parseAmount gives -1 for it, and the call is
        // refused.
        long amount = parseAmount(amountText);
        if (amount <= 0) { say(player, err("Type an amount like 50s or 2g.")); return 0; }
        // The full amount must be in the treasury; there is no partial withdrawal.
        if (amount > nation.treasury) {
            say(player, err("The treasury only has " + fmt(nation.treasury) + "."));
            return 0;
        }

        // Stewards and Generals get a daily allowance; the Ruler and Co-Ruler do not.
        long today = System.currentTimeMillis() / 86_400_000L;
        // The day number is the epoch milliseconds divided by 86,400,000, so it changes at
        // midnight UTC. The first withdrawal of a new day clears every member's running total.
        if (nation.withdrawDay != today) {
            nation.withdrawDay = today;
            nation.withdrawnToday.clear();
        }
        // Only these two ranks are limited. For example, with a limit of 500, 300 already used and
        // a request of 250, the total 550 is over the limit, the request is refused, and 200 is
        // shown as left.
        if (rank == Rank.STEWARD || rank == Rank.GENERAL) {
            long used = nation.withdrawnToday.getOrDefault(player.getUUID(), 0L);
            long limit = Config.STEWARD_DAILY_LIMIT.get();
            if (used + amount > limit) {
                say(player, err("Generals and Stewards can withdraw " + fmt(limit)
                        + " a day. You have " + fmt(Math.max(0, limit - used)) + " left today."));
                return 0;
            }
            // The running total is updated only after the limit check passes, and in the same call
            // that moves the money.
            nation.withdrawnToday.put(player.getUUID(), used + amount);
        }

        nation.treasury -= amount;
        // The treasury is reduced before the money is given, and the log records a negative
        // amount.
        TensuraNations.money.give(player, amount);
        nation.addLog(player.getGameProfile().getName(), -amount, "Withdrawal");
        data.setDirty();
        say(player, ok("Withdrew " + fmt(amount) + ". The treasury has " + fmt(nation.treasury) + "."));
        return 1;
    }

    /**
     * Viewing the log has no rank or location check, so any member can read it.
     */
    public static int showLog(ServerPlayer player) {
        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null) { say(player, err("You're not in a nation.")); return 0; }
        say(player, Component.literal("✦ Treasury of " + nation.name + ": " + fmt(nation.treasury))
                .withStyle(ChatFormatting.GOLD));
        if (nation.log.isEmpty()) {
            say(player, info("Nothing has moved yet."));
        }
        // The local formatter is named fmt, like the static method. Calls such as fmt(...) below
        // still resolve to the method, while fmt.format(...) uses the date formatter.
        SimpleDateFormat fmt = new SimpleDateFormat("MMM d HH:mm");
        // At most the first 15 entries of the log list are shown, in list order.
        int shown = Math.min(15, nation.log.size());
        for (int i = 0; i < shown; i++) {
            Nation.LogEntry entry = nation.log.get(i);
            // The sign and color come from the amount, and the amount itself is shown as an
            // absolute value.
            String sign = entry.amount() >= 0 ? "+" : "-";
            say(player, info(fmt.format(new Date(entry.time())) + "  ")
                    .append(Component.literal(sign + fmt(Math.abs(entry.amount())))
                            .withStyle(entry.amount() >= 0 ? ChatFormatting.GREEN : ChatFormatting.RED))
                    .append(info("  " + entry.who() + " · " + entry.what())));
        }
        return 1;
    }

    // ──────────────────────────────── Membership ────────────────────────────────

    public static int invite(ServerPlayer player, ServerPlayer target) {
        // Inviting requires being home, a manage rank, and a target who is in no nation and is not
        // banished.
        if (!atHome(player)) return 0;
        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null) { say(player, err("You're not in a nation.")); return 0; }
        if (!nation.powerOf(player.getUUID()).canManage()) {
            say(player, err("Only the Ruler, Co-Ruler, a General or a Steward can invite."));
            return 0;
        }
        if (data.of(target.getUUID()) != null) {
            say(player, err(target.getGameProfile().getName() + " is already in a nation."));
            return 0;
        }
        if (nation.banished.contains(target.getUUID())) {
            say(player, err(target.getGameProfile().getName() + " is banished. Lift it with /nation unbanish first."));
            return 0;
        }
        // The size check here stops inviting when full; join checks again, because members may
        // join in the meantime.
        if (nation.members.size() >= Config.MAX_PLAYERS.get()) {
            say(player, err("Your nation is full (" + Config.MAX_PLAYERS.get() + " players)."));
            return 0;
        }
        // invites holds one pending nation per target UUID, so a new invite from any nation
        // replaces the previous one.
        data.invites.put(target.getUUID(), nation.id);
        say(player, ok("Invited " + target.getGameProfile().getName() + "."));
        // The invite text goes straight to the target and is not collected by CAPTURE. Its Join
        // button runs the join command with the nation's name at the time of the invite.
        target.sendSystemMessage(Component.literal("You've been invited to join ").withStyle(ChatFormatting.GOLD)
                .append(nation.displayName())
                .append(Component.literal(". ").withStyle(ChatFormatting.GOLD))
                .append(Component.literal("[Join]").withStyle(s -> s.withColor(ChatFormatting.GREEN).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/nation join " + nation.name)))));
        return 1;
    }

    public static int join(ServerPlayer player, String nationName) {
        NationData data = NationData.get(player.getServer());
        // A player already in a nation can't join another one, even with an invite.
        if (data.of(player.getUUID()) != null) { say(player, err("You're already in a nation.")); return 0; }
        Nation nation = data.byName(nationName);
        // The invite must be for the very nation found by that name; invites are compared by
        // nation id.
        if (nation == null || !nation.id.equals(data.invites.get(player.getUUID()))) {
            say(player, err("You don't have an invite from that nation."));
            return 0;
        }
        // The nation may have filled up between the invite and the join, so the member count is
        // checked again here.
        if (nation.members.size() >= Config.MAX_PLAYERS.get()) {
            say(player, err(nation.name + " is full."));
            return 0;
        }
        // A ban added after the invite still blocks the join.
        if (nation.banished.contains(player.getUUID())) {
            say(player, err("You're banished from " + nation.name + "."));
            return 0;
        }
        // Every new member starts as CITIZEN.
        data.addMember(nation, player.getUUID(), player.getGameProfile().getName(), Rank.CITIZEN);
        tellMembers(player.getServer(), nation, Component.literal(player.getGameProfile().getName()
                + " joined ").withStyle(ChatFormatting.GOLD).append(nation.displayName()));
        return 1;
    }

    public static int leave(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        NationData data = NationData.get(server);
        Nation nation = data.of(player.getUUID());
        if (nation == null) { say(player, err("You're not in a nation.")); return 0; }
        // The strict rankOf check means only the real Ruler must hand over. The loop keeps the
        // last Co-Ruler found as heir.
        if (nation.rankOf(player.getUUID()) == Rank.RULER) {
            UUID heir = null;
            for (var e : nation.members.entrySet()) {
                if (e.getValue() == Rank.CO_RULER) heir = e.getKey();
            }
            if (heir == null) {
                say(player, err("The Ruler can't leave without a Co-Ruler to take over. "
                        + "Name one with /nation rank <player> co_ruler, or disband with /nation disband."));
                return 0;
            }
            // Hand over cleanly instead of leaving an empty throne.
            data.setRank(nation, heir, Rank.RULER);
            // The announcement goes out after the heir is made Ruler, so it reaches every member,
            // the leaving Ruler included.
            tellMembers(server, nation, Component.literal(nation.nameOf(heir)
                    + " is now the Ruler of ").withStyle(ChatFormatting.GOLD).append(nation.displayName()));
        }
        // The member is removed only after any handover, so the nation is never left without a
        // Ruler this way.
        data.removeMember(nation, player.getUUID());
        say(player, ok("You left " + nation.name + "."));
        // The leaver is already removed, so this notice reaches only the remaining members.
        tellMembers(server, nation, info(player.getGameProfile().getName() + " left the nation."));
        return 1;
    }

    public static int kick(ServerPlayer player, String targetName) {
        if (!atHome(player)) return 0;
        MinecraftServer server = player.getServer();
        NationData data = NationData.get(server);
        Nation nation = data.of(player.getUUID());
        if (nation == null) { say(player, err("You're not in a nation.")); return 0; }
        Rank rank = nation.powerOf(player.getUUID());
        // Kicking needs canLead, a stricter gate than the manage rank used for inviting.
        if (!rank.canLead()) { say(player, err("Only the Ruler or Co-Ruler can kick.")); return 0; }
        UUID target = memberByName(nation, targetName);
        if (target == null) { say(player, err(targetName + " isn't in your nation.")); return 0; }
        // The caller's rank must pass atLeast against the target's and also differ from it. For
        // example, a Co-Ruler cannot kick another Co-Ruler.
        if (!rank.atLeast(nation.rankOf(target)) || rank == nation.rankOf(target)) {
            say(player, err("You can only kick members below your rank."));
            return 0;
        }
        data.removeMember(nation, target);
        tellMembers(server, nation, info(targetName + " was removed from the nation."));
        // The kicked player is told only if they are online at that moment.
        ServerPlayer kicked = server.getPlayerList().getPlayer(target);
        if (kicked != null) kicked.sendSystemMessage(err("You were removed from " + nation.name + "."));
        return 1;
    }

    public static int setRank(ServerPlayer player, String targetName, Rank newRank) {
        if (!atHome(player)) return 0;
        MinecraftServer server = player.getServer();
        NationData data = NationData.get(server);
        Nation nation = data.of(player.getUUID());
        if (nation == null) { say(player, err("You're not in a nation.")); return 0; }
        Rank mine = nation.powerOf(player.getUUID());
        UUID target = memberByName(nation, targetName);
        if (target == null) { say(player, err(targetName + " isn't in your nation.")); return 0; }
        // Changing your own rank is refused before any rank rules are checked.
        if (target.equals(player.getUUID())) { say(player, err("You can't change your own rank.")); return 0; }
        // The Ruler rank is never handed out here; transfer is the method that does that.
        if (newRank == Rank.RULER) {
            say(player, err("To hand over the nation, make them Co-Ruler and then leave, "
                    + "or use the nation menu later."));
            return 0;
        }
        // A Ruler may give any rank but Ruler. A Co-Ruler may only give ranks below Co-Ruler and
        // cannot change another Co-Ruler's or the Ruler's rank.
        boolean allowed = mine == Rank.RULER || (mine == Rank.CO_RULER
                && newRank != Rank.CO_RULER && nation.rankOf(target) != Rank.CO_RULER
                && nation.rankOf(target) != Rank.RULER);
        // Only the Ruler and the Co-Ruler can pass this check. For example, a Co-Ruler may turn a
        // General into a Steward but may not name a Co-Ruler, and any other rank always gets
        // false.
        if (!allowed) { say(player, err("You can't give that rank.")); return 0; }

        // Existing Co-Rulers are demoted to CITIZEN first. If the target was already Co-Ruler,
        // they are demoted and then set again on the next line.
        if (newRank == Rank.CO_RULER) {
            // Only one Co-Ruler: a new one retires the old one.
            for (var e : nation.members.entrySet()) {
                if (e.getValue() == Rank.CO_RULER) data.setRank(nation, e.getKey(), Rank.CITIZEN);
            }
        }
        // The new rank is set only after the Co-Ruler cleanup, so the nation never has two
        // Co-Rulers.
        data.setRank(nation, target, newRank);
        tellMembers(server, nation, Component.literal(targetName + " is now ")
                .withStyle(ChatFormatting.GOLD)
                .append(Component.literal(newRank.title).withStyle(newRank.color))
                .append(Component.literal(".").withStyle(ChatFormatting.GOLD)));
        return 1;
    }

    public static int banish(ServerPlayer player, String targetName) {
        if (!atHome(player)) return 0;
        MinecraftServer server = player.getServer();
        NationData data = NationData.get(server);
        Nation nation = data.of(player.getUUID());
        // Banishing, like kicking, needs canLead; a missing nation gets the same message.
        if (nation == null || !nation.powerOf(player.getUUID()).canLead()) {
            say(player, err("Only the Ruler or Co-Ruler can banish.")); return 0;
        }
        UUID target = memberByName(nation, targetName);
        if (target == null) {
            // Allow banishing someone who isn't currently a member.
            ServerPlayer online = server.getPlayerList().getPlayerByName(targetName);
            if (online == null) { say(player, err("Banish a member, or a player who's online.")); return 0; }
            target = online.getUUID();
        } else {
            // Banishing a member runs through kick, with its rank rules and location check. If
            // kick refuses, it has already said why, and nothing is banished.
            if (kick(player, targetName) == 0) return 0; // banishing a member also removes them
        }
        // The target is added to the banned set, and any pending invite for them is dropped.
        nation.banished.add(target);
        data.invites.remove(target);
        data.setDirty();
        say(player, ok(targetName + " is banished and can't rejoin until you lift it with /nation unbanish."));
        return 1;
    }

    public static int unbanish(ServerPlayer player, String targetName) {
        if (!atHome(player)) return 0;
        MinecraftServer server = player.getServer();
        NationData data = NationData.get(server);
        Nation nation = data.of(player.getUUID());
        if (nation == null || !nation.powerOf(player.getUUID()).canLead()) {
            say(player, err("Only the Ruler or Co-Ruler can lift a banishment.")); return 0;
        }
        // The name is resolved through the server's profile cache, so players who left the nation
        // while offline can still be found; without a cache, the result is empty.
        Optional<GameProfile> profile =
                server.getProfileCache() == null ? Optional.empty() : server.getProfileCache().get(targetName);
        // remove returns false when the UUID was not banished, and that is reported the same way
        // as an unknown name.
        if (profile.isEmpty() || !nation.banished.remove(profile.get().getId())) {
            say(player, err(targetName + " isn't banished.")); return 0;
        }
        data.setDirty();
        say(player, ok(targetName + " can be invited again.")); return 1;
    }

    /** Hand the nation to another member. The Ruler steps down to Co-Ruler. */
    public static int transfer(ServerPlayer player, String targetName) {
        if (!atHome(player)) return 0;
        MinecraftServer server = player.getServer();
        NationData data = NationData.get(server);
        Nation nation = data.of(player.getUUID());
        // rankOf is compared strictly to RULER here, so only the actual Ruler can hand over the
        // nation.
        if (nation == null || nation.rankOf(player.getUUID()) != Rank.RULER) {
            say(player, err("Only the Ruler can hand over the nation.")); return 0;
        }
        UUID target = memberByName(nation, targetName);
        if (target == null || target.equals(player.getUUID())) {
            say(player, err(targetName + " isn't another member of your nation.")); return 0;
        }
        // One Co-Ruler at a time: a new one retires the old one.
        for (var e : nation.members.entrySet()) {
            // The current Co-Ruler is retired first, so the outgoing Ruler can take that seat. If
            // the target was the Co-Ruler, they are demoted and then promoted to Ruler below.
            if (e.getValue() == Rank.CO_RULER) data.setRank(nation, e.getKey(), Rank.CITIZEN);
        }
        data.setRank(nation, target, Rank.RULER);
        // The old Ruler becomes Co-Ruler only after the target holds RULER.
        data.setRank(nation, player.getUUID(), Rank.CO_RULER);
        nation.actingRuler = null; // an acting Ruler is moot once there is a real one
        tellMembers(server, nation, Component.literal(targetName + " is now the Ruler of ")
                .withStyle(ChatFormatting.GOLD).append(nation.displayName())
                .append(Component.literal(". " + player.getGameProfile().getName()
                        + " is Co-Ruler.").withStyle(ChatFormatting.GOLD)));
        return 1;
    }

    public static int setTax(ServerPlayer player, String amountText) {
        if (!atHome(player)) return 0;
        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null || !nation.powerOf(player.getUUID()).canLead()) {
            say(player, err("Only the Ruler or Co-Ruler can set the tax.")); return 0;
        }
        // "off" and a parsed 0 both turn the tax off, and text that fails to parse gives -1, which
        // is refused.
        long amount = amountText.equalsIgnoreCase("off") ? 0 : parseAmount(amountText);
        if (amount < 0) { say(player, err("Type an amount like 5s, or off.")); return 0; }
        // Only the daily amount is stored here; members are told the new value.
        nation.dailyTax = amount;
        data.setDirty();
        tellMembers(player.getServer(), nation, info(amount == 0 ? "The daily tax is off."
                : "The daily tax is now " + fmt(amount) + " per member."));
        return 1;
    }

    /** Let visitors use doors, gates, buttons and levers in your land, or not. */
    public static int setVisitors(ServerPlayer player, boolean allowed) {
        if (!atHome(player)) return 0;
        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null || !nation.powerOf(player.getUUID()).canLead()) {
            say(player, err("Only the Ruler or Co-Ruler can change this.")); return 0;
        }
        // Only the flag is changed and saved; this method does not check the flag when a visitor
        // uses something.
        nation.visitorsUseDoors = allowed;
        data.setDirty();
        say(player, ok(allowed ? "Visitors can now use doors, gates, buttons and levers."
                : "Visitors can't use anything in your land."));
        return 1;
    }

    public static int showLevel(ServerPlayer player, Nation nation) {
        // Levels.get can return null, and the header then says no levels are loaded.
        Levels.Level here = Levels.get(nation.level);
        // A null next level means the nation is already at the top, so no requirements are listed.
        Levels.Level next = Levels.next(nation);
        say(player, Component.literal("✦ ").withStyle(ChatFormatting.AQUA)
                .append(nation.displayName())
                .append(Component.literal(" · " + (here == null ? "no levels loaded" : here.name()))
                        .withStyle(ChatFormatting.AQUA)));
        if (next == null) {
            say(player, info("This is the highest level."));
            return 1;
        }
        say(player, info("To become a " + next.name() + ":"));
        // NationTicker.describe returns one line per requirement, each indented by two spaces.
        for (Component line : NationTicker.describe(nation, next.needs(), "  ")) {
            say(player, line);
        }
        // tell the player what they are working toward
        say(player, info("Unlocks: " + next.chunkCap() + " chunks"
                + (next.maxExpeditions() > 0 ? ", " + next.maxExpeditions() + " expeditions at once" : "")
                + (next.missionTier() > 0 ? ", tier " + next.missionTier() + " missions" : "")
                + (next.glyphs() > 0 ? ", " + next.glyphs() + " glyphs" : "")
                + (next.canDeclareWar() ? ", war declarations" : "")
                + (next.canAlly() ? ", alliances" : "")));
        // Always returns 1, even at the top level.
        return 1;
    }

    static UUID memberByName(Nation nation, String name) {
        // Names are matched ignoring case against the saved names, which the login listener keeps
        // current; the first match wins.
        for (var e : nation.memberNames.entrySet()) {
            if (e.getValue().equalsIgnoreCase(name)) return e.getKey();
        }
        return null;
    }

    // ──────────────────────────────── Identity ────────────────────────────────

    public static int rename(ServerPlayer player, String newName) {
        if (!atHome(player)) return 0;
        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null || !nation.powerOf(player.getUUID()).canLead()) {
            say(player, err("Only the Ruler or Co-Ruler can rename the nation.")); return 0;
        }
        // The name is trimmed before the length check, so surrounding spaces don't count toward
        // the 3 to 32 characters.
        String name = newName.trim();
        if (name.length() < 3 || name.length() > 32) {
            say(player, err("Names must be 3 to 32 characters.")); return 0;
        }
        // Finding the same nation lets a rename change only the letter case of the current name.
        Nation taken = data.byName(name);
        if (taken != null && taken != nation) {
            say(player, err("Another nation already has that name.")); return 0;
        }
        nation.name = name;
        data.setDirty();
        // The mirror is updated after the rename, so outside claim displays show the new name.
        TensuraNations.mirror.updateNation(player.getServer(), nation);
        tellMembers(player.getServer(), nation, Component.literal("Your nation is now called ")
                .withStyle(ChatFormatting.GOLD).append(nation.displayName()));
        return 1;
    }

    public static int color(ServerPlayer player, String input) {
        if (!atHome(player)) return 0;
        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null || !nation.powerOf(player.getUUID()).canLead()) {
            say(player, err("Only the Ruler or Co-Ruler can change the color.")); return 0;
        }
        // A null result from parseColor means the input was neither a six-digit hex code nor a
        // color name.
        Integer color = parseColor(input);
        if (color == null) {
            say(player, err("Use a color name like gold or aqua, or a hex code like #5FD8FF."));
            return 0;
        }
        nation.color = color;
        data.setDirty();
        // As with renaming, the mirror is updated so outside displays use the new color.
        TensuraNations.mirror.updateNation(player.getServer(), nation);
        say(player, Component.literal("New color: ").withStyle(ChatFormatting.GRAY).append(nation.displayName()));
        return 1;
    }

    /** Set the nation's short bracketed tag shown over its members ([EVA]). Empty clears it. */
    public static int setTag(ServerPlayer player, String input) {
        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null || !nation.powerOf(player.getUUID()).canLead()) {
            say(player, err("Only the Ruler or Co-Ruler can set the nation tag.")); return 0;
        }
        // Null, "clear" and "none" all become the empty tag, which skips every check below.
        String tag = input == null ? "" : input.trim();
        if (tag.equalsIgnoreCase("clear") || tag.equalsIgnoreCase("none")) tag = "";
        if (!tag.isEmpty()) {
            // The pattern only allows 2 to 4 ASCII letters or digits, checked before uppercasing.
            if (!tag.matches("[A-Za-z0-9]{2,4}")) {
                say(player, err("A tag is 2 to 4 letters or digits, with no spaces or symbols."));
                return 0;
            }
            // The tag is stored in uppercase, so "eva" and "EVA" are the same tag.
            tag = tag.toUpperCase();
            // blocked words, so a tag cannot spell anything offensive
            String lower = tag.toLowerCase();
            // data.blockedTags is checked against the uppercase form, as an exact match.
            if (data.blockedTags.contains(tag)) {
                say(player, err("That tag isn't allowed.")); return 0;
            }
            // Config entries block any tag that contains them, ignoring case. For example, an
            // entry "ab" refuses "XABY".
            for (String banned : Config.BLOCKED_TAGS.get()) {
                if (!banned.isBlank() && lower.contains(banned.toLowerCase())) {
                    say(player, err("That tag isn't allowed.")); return 0;
                }
            }
            // Each other nation's tag is compared ignoring case, and the first clash refuses the
            // change.
            for (Nation other : data.all()) {
                if (other != nation && other.tag.equalsIgnoreCase(tag)) {
                    say(player, err("Another nation already uses [" + tag + "].")); return 0;
                }
            }
        }
        // An empty tag is stored as "", which removes it.
        nation.tag = tag;
        data.setDirty();
        tellMembers(player.getServer(), nation, Component.literal(tag.isEmpty()
                ? "Your nation tag was removed." : "Your nation tag is now [" + tag + "].")
                .withStyle(ChatFormatting.GOLD));
        // refresh the shown tag of every online member
        for (UUID id : nation.members.keySet()) {
            // Each online member's shown title is refreshed at once, so the new tag appears
            // without waiting.
            ServerPlayer online = player.getServer().getPlayerList().getPlayer(id);
            if (online != null) TitleService.refresh(online);
        }
        return 1;
    }

    /** Accepts "#RRGGBB", "RRGGBB", and common chat color names. */
    static Integer parseColor(String input) {
        // The hex test runs before the name lookup, so "aaaaaa" is read as hex. For example,
        // "#5FD8FF" gives 0x5FD8FF.
        String s = input.trim();
        if (s.startsWith("#")) s = s.substring(1);
        if (s.matches("[0-9a-fA-F]{6}")) return Integer.parseInt(s, 16);
        ChatFormatting named = ChatFormatting.getByName(s.toLowerCase());
        // Names are looked up in lowercase. Formats that are not colors, such as bold, are
        // rejected by isColor.
        if (named != null && named.isColor() && named.getColor() != null) return named.getColor();
        return null;
    }

    // ──────────────────────────────── Disbanding & the core ────────────────────────────────

    public static int disband(ServerPlayer player) {
        // Disbanding requires being home and holding Ruler power.
        if (!atHome(player)) return 0;
        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null || nation.powerOf(player.getUUID()) != Rank.RULER) {
            say(player, err("Only the Ruler can disband the nation.")); return 0;
        }
        // Members are told before disbandNow, while the nation still lists them.
        tellMembers(player.getServer(), nation, err(nation.name + " has been disbanded. Its land is free again."));
        disbandNow(player.getServer(), nation);
        return 1;
    }

    /** Remove a nation with its core, vaults, lecterns, circles and work sites. */
    public static void disbandNow(MinecraftServer server, Nation nation) {
        // The core block is removed only if it is still the nation core block, and not while
        // sealed, because the block is already gone then.
        ServerLevel level = levelOf(server, nation);
        if (level != null && !nation.sealOut
                && level.getBlockState(nation.core).is(TensuraNations.NATION_CORE.get())) {
            // Flag 3 updates neighbouring blocks and sends the change to clients.
            level.setBlock(nation.core, Blocks.AIR.defaultBlockState(), 3);
        }
        // The removal helpers are given the level even when levelOf returned null.
        VaultService.removeAll(level, nation);
        LecternService.removeAll(level, nation);
        CircleService.removeAll(level, nation);
        WorkService.removeAll(level, nation);
        // queue the nation's citizens to be woken
        for (var citizen : nation.roster.values()) CitizenService.TO_WAKE_PUBLIC.add(citizen.id);
        // The mirror drops the nation's claims before NationData forgets it.
        TensuraNations.mirror.disband(server, nation);
        // Removing the data comes last, so every step above still sees the nation and its land.
        NationData.get(server).disband(nation);
    }

    /** Right-clicking a core: members get the nation menu, everyone else sees what the nation is. */
    public static void coreInfo(ServerPlayer player, BlockPos pos) {
        NationData data = NationData.get(player.getServer());
        // coreAt finds the nation by the clicked block in the player's level; a core with no
        // nation gets an error.
        Nation nation = data.coreAt(player.level(), pos);
        if (nation == null) { say(player, err("This core doesn't belong to any nation.")); return; }
        // Members open the menu; anyone else gets the read-only summary from sendInfo.
        if (nation.members.containsKey(player.getUUID())) {
            MenuService.openFor(player);
        } else {
            sendInfo(player, nation);
        }
    }

    public static void sendInfo(ServerPlayer player, Nation nation) {
        say(player, Component.literal("✦ ").withStyle(ChatFormatting.AQUA)
                .append(nation.displayName().withStyle(ChatFormatting.BOLD)));
        // A nation without a ruler shows "none" instead of a name.
        UUID ruler = nation.ruler();
        say(player, info("Ruler: ").append(Component.literal(
                ruler == null ? "none" : nation.nameOf(ruler)).withStyle(ChatFormatting.GOLD)));
        MutableComponent members = info("Members (" + nation.members.size() + "/"
                + Config.MAX_PLAYERS.get() + "): ");
        boolean first = true;
        // Each name is colored by its member's rank, and names are separated by commas.
        for (var e : nation.members.entrySet()) {
            if (!first) members.append(info(", "));
            members.append(Component.literal(nation.nameOf(e.getKey())).withStyle(e.getValue().color));
            first = false;
        }
        say(player, members);
        // Total EP is cast to long and printed with thousands separators, for example 12345 as
        // "12,345".
        say(player, info("Level: ").append(Component.literal(Levels.nameOf(nation)).withStyle(ChatFormatting.AQUA))
                .append(info("   Total EP: "))
                .append(Component.literal(String.format("%,d", (long) nation.totalEp())).withStyle(ChatFormatting.LIGHT_PURPLE)));
        // The land line shows the chunk count, the cap, the next price from priceOf, and the daily
        // upkeep from NationTicker.
        say(player, info("Land: " + nation.chunks.size() + "/" + Levels.chunkCap(nation) + " chunks"
                + "   Next chunk: " + fmt(priceOf(nation))
                + "   Daily upkeep: " + fmt(NationTicker.upkeepOf(nation))));
        say(player, info("Treasury: ").append(Component.literal(fmt(nation.treasury)).withStyle(ChatFormatting.GOLD))
                .append(info(nation.dailyTax > 0 ? "   Daily tax: " + fmt(nation.dailyTax) : "")));
        if (nation.actingRuler != null) {
            say(player, info("Acting Ruler: " + nation.nameOf(nation.actingRuler)));
        }
        if (nation.dormant) {
            say(player, err("Dormant: no member has been online for a long time."));
        }
        // While sealed, the stored core position is hidden and "being moved" is shown instead.
        say(player, info("Core: " + (nation.sealOut ? "being moved"
                : nation.core.getX() + ", " + nation.core.getY() + ", " + nation.core.getZ())));
    }

    // ──────────────────────────────── Relocating the core ────────────────────────────────

    /**
     * Ruler or Co-Ruler: lift the core out of the world and hand back a Core Seal. The seal
     * must be placed inside the land within the time limit, or the core returns to its old
     * place by itself.
     */
    public static int relocate(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        NationData data = NationData.get(server);
        Nation nation = data.of(player.getUUID());
        if (nation == null || !nation.powerOf(player.getUUID()).canLead()) {
            say(player, err("Only the Ruler or Co-Ruler can move the core.")); return 0;
        }
        if (nation.sealOut) { say(player, err("The core is already being moved.")); return 0; }
        // Overworld game time in ticks is used as the clock; 1200 ticks make one minute at 20
        // ticks a second. For example, 1300 ticks remaining shows 1300 / 1200 + 1 = 2 minutes.
        long now = server.overworld().getGameTime();
        if (now < nation.relocateReadyAt) {
            say(player, err("The core was moved recently. Try again in "
                    + ((nation.relocateReadyAt - now) / 1200 + 1) + " minutes."));
            return 0;
        }
        ServerLevel level = levelOf(server, nation);
        // The player must be in the core's level and within 8 blocks of it, measured as a squared
        // distance of 64.
        if (level == null || player.level() != level || player.blockPosition().distSqr(nation.core) > 8 * 8) {
            say(player, err("Stand next to the Nation Core to move it.")); return 0;
        }

        // The seal state is set before the block is removed, so checks that run later see the core
        // as being moved.
        nation.sealOut = true;
        // A fresh random token makes every older seal item fail sealValid, since only this token
        // matches.
        nation.sealToken = UUID.randomUUID();
        // The expiry is in overworld ticks. For example, 5 minutes gives now + 6000.
        nation.sealExpiresAt = now + Config.RELOCATE_MINUTES.get() * 1200L;
        data.setDirty();
        level.setBlock(nation.core, Blocks.AIR.defaultBlockState(), 3);

        ItemStack seal = CoreSealItem.make(nation.id, nation.sealToken, nation.name);
        // If the inventory is full, the seal is dropped at the player instead of being lost.
        if (!player.getInventory().add(seal)) player.drop(seal, false);
        level.playSound(null, nation.core, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.BLOCKS, 1f, 0.6f);
        say(player, Component.literal("The core is sealed. Place the Core Seal inside your land within "
                + Config.RELOCATE_MINUTES.get() + " minutes, or it returns here.").withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /** Is this seal still the live one for its nation? */
    public static boolean sealValid(MinecraftServer server, ItemStack stack) {
        // A seal counts only if it holds both UUIDs, its nation still exists and is sealed, and
        // its token matches the current one.
        CompoundTag tag = CoreSealItem.data(stack);
        if (!(tag.hasUUID("nation") && tag.hasUUID("token"))) return false;
        Nation nation = NationData.get(server).byId(tag.getUUID("nation"));
        return nation != null && nation.sealOut && tag.getUUID("token").equals(nation.sealToken);
    }

    /** Place the sealed core at the targeted block, inside the land. */
    public static boolean placeSeal(ServerPlayer player, ServerLevel level, UseOnContext ctx) {
        ItemStack stack = ctx.getItemInHand();
        MinecraftServer server = level.getServer();
        NationData data = NationData.get(server);
        // A seal that fails the check is emptied, so it can't be tried again.
        if (!sealValid(server, stack)) {
            stack.setCount(0);
            say(player, err("This seal has faded.")); return false;
        }
        // sealValid has already found this nation, so it is not null here.
        Nation nation = data.byId(CoreSealItem.data(stack).getUUID("nation"));
        // rankOf is null for anyone not in the nation.
        if (nation.rankOf(player.getUUID()) == null) {
            say(player, err("Only members of " + nation.name + " can place its core."));
            return false;
        }
        // Place where the click lands, not on the block under the player's feet.
        BlockPlaceContext place = new BlockPlaceContext(ctx);
        // The clicked position from BlockPlaceContext is the clicked block when it can be
        // replaced, and otherwise the block beside the clicked face.
        BlockPos pos = place.getClickedPos();
        // The block at the chosen spot must be replaceable, like air or grass, for the core to go
        // there.
        if (!level.getBlockState(pos).canBeReplaced(place)) {
            say(player, err("There's no room for the core there.")); return false;
        }
        // The core must stay in the nation's dimension, compared as a resource-location string.
        if (!level.dimension().location().toString().equals(nation.dimension)) {
            say(player, err("The core must stay in your nation's land.")); return false;
        }
        // Leave a one-chunk margin so the new spot is always properly yours.
        ChunkPos cp = new ChunkPos(pos);
        // All 3x3 chunks around the spot must be owned. For example, a spot in chunk (5,5) needs
        // every chunk from (4,4) to (6,6).
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!nation.chunks.contains(ChunkPos.asLong(cp.x + dx, cp.z + dz))) {
                    say(player, err("Place the core inside your land, at least 1 chunk from the border."));
                    return false;
                }
            }
        }

        level.setBlock(pos, TensuraNations.NATION_CORE.get().defaultBlockState(), 3);
        // An immutable copy is stored, so later changes to the clicked position cannot move the
        // saved core.
        nation.core = pos.immutable();
        nation.sealOut = false;
        // Clearing the token invalidates any other copy of this seal.
        nation.sealToken = null;
        nation.relocateReadyAt = server.overworld().getGameTime()
                + Config.RELOCATE_COOLDOWN_MINUTES.get() * 1200L;
        // The relocateReadyAt set above starts the cooldown that relocate checks, in overworld
        // ticks.
        data.setDirty();
        // Only one seal is used up from the stack.
        stack.shrink(1);
        level.playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1f, 1.2f);
        tellMembers(server, nation, ok("The Nation Core now stands at "
                + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + "."));
        return true;
    }

    /** Put the core back where it was and end the seal. */
    static void restoreCore(MinecraftServer server, Nation nation, String why) {
        // With the level not loaded, nothing changes, and the tick listener tries again on its
        // next check because sealOut stays set.
        ServerLevel level = levelOf(server, nation);
        if (level == null) return;
        // The core goes back to its old stored position; relocateReadyAt is left as it was.
        level.setBlock(nation.core, TensuraNations.NATION_CORE.get().defaultBlockState(), 3);
        nation.sealOut = false;
        // Clearing the token here invalidates the seal still in someone's hands.
        nation.sealToken = null;
        NationData.get(server).setDirty();
        tellMembers(server, nation, Component.literal(why + " The Nation Core returned to "
                + nation.core.getX() + ", " + nation.core.getY() + ", " + nation.core.getZ() + ".")
                .withStyle(ChatFormatting.GOLD));
    }

    // ──────────────────────────────── Events ────────────────────────────────

    public static void registerEvents() {
        // Expire the seal window.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            MinecraftServer server = e.getServer();
            long now = server.overworld().getGameTime();
            // The check runs once every 20 ticks, about once a second, not on every tick.
            if (now % 20 != 0) return;
            for (Nation nation : NationData.get(server).all()) {
                // Each sealed nation past its expiry tick gets its core back through restoreCore.
                if (nation.sealOut && now >= nation.sealExpiresAt) {
                    restoreCore(server, nation, "The Core Seal wasn't placed in time.");
                }
            }
        });

        // A seal carried by a player who dies brings the core home immediately.
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> {
            // Only player deaths matter here; other living entities return at once.
            if (!(e.getEntity() instanceof ServerPlayer player)) return;
            Inventory inv = player.getInventory();
            // Every slot of the inventory is scanned, so a seal anywhere in it is found.
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack stack = inv.getItem(i);
                // Only seals that are still valid trigger a return; faded seals are left alone.
                if (stack.is(TensuraNations.CORE_SEAL.get()) && sealValid(player.getServer(), stack)) {
                    Nation nation = NationData.get(player.getServer())
                            .byId(CoreSealItem.data(stack).getUUID("nation"));
                    // The seal is emptied before the core returns, so it can't drop on death and
                    // be used again.
                    stack.setCount(0);
                    if (nation != null) restoreCore(player.getServer(), nation,
                            player.getGameProfile().getName() + " fell while carrying the Core Seal.");
                }
            }
        });

        // Keep the saved member name fresh so lists and logs read nicely for offline players.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (!(e.getEntity() instanceof ServerPlayer player)) return;
            NationData data = NationData.get(player.getServer());
            Nation nation = data.of(player.getUUID());
            // The stored name is replaced only when it differs from the profile name, to avoid
            // needless saves on every login.
            if (nation != null && !player.getGameProfile().getName().equals(nation.memberNames.get(player.getUUID()))) {
                nation.memberNames.put(player.getUUID(), player.getGameProfile().getName());
                data.setDirty();
            }
        });
    }
}
