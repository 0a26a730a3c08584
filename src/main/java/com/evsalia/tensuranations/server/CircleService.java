/*
 * Runs the nation-bound Revival and Teleportation Circles as a static service with no instances. A
 * focus block is placed, recorded in its nation's `circles` map under the position's packed long,
 * and checked against a datapack pattern whenever it is used. A Revival focus leads to `revive`,
 * which takes an offering and queues a Ritual. A Teleportation focus opens the gate panel, and
 * `go` queues a Warmup. Both queues live only in memory and advance on the server tick listener
 * installed by `register`; a finished ritual goes through `finish` and `spawnFrom`, and a finished
 * warm-up goes through `destProblem` and `send`. Offerings are also held in Owed under a per-focus
 * key, so every way a ritual can end releases that hold.
 */
package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.data.Circles;
import com.evsalia.tensuranations.data.Citizen;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.net.NationNet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Revival and Teleportation Circles: a focus block on a datapack pattern, bound to the nation whose
 * land it stands on. Revival Circles run a timed ritual on the focus, Teleportation Circles a warm-up.
 */
public final class CircleService {
    /** Circles library kinds this service understands. */
    public static final String REVIVAL = "revival", TELEPORT = "teleport";

    /** Marks a revived entity that came back corrupted. */
    public static final String CORRUPTED_TAG = "tensura_nations_corrupted";

    /**
     * Every member is static, so the class is never instantiated.
     */
    private CircleService() {}

    /** A revival in progress: one focus, one corpse, one player holding the offering. */
    private record Ritual(UUID nation, UUID fallen, BlockPos focus, UUID player, int start,
                          Circles.Offering offering, List<ItemStack> taken) {
    }

    /** A teleport charging up: the player has to stay inside the circle. */
    private record Warmup(UUID player, UUID nation, BlockPos from, String dest, int start) {
    }

    /**
     * Rituals under way, held only in memory. `revive` allows one entry per focus and one per
     * fallen citizen, and the tick loop removes entries while iterating over a copy of this list.
     */
    private static final List<Ritual> RITUALS = new ArrayList<>();
    /**
     * Charges keyed by player UUID, so a player has at most one warm-up at a time; `go` returns 0
     * while an entry exists.
     */
    private static final Map<UUID, Warmup> WARMUPS = new HashMap<>();
    /**
     * Wall-clock time in milliseconds from System.currentTimeMillis, not ticks, before which a
     * player may not start another charge. `send` fills it for each player who travels.
     */
    private static final Map<UUID, Long> COOLDOWN = new HashMap<>();
    /**
     * Sets when a ritual completes and also scales the progress fraction used by the particle
     * spiral in `ritualTick`.
     */
    private static final int RITUAL_TICKS = 100; // 5 seconds

    /**
     * Installs the two listeners and should be called once during setup; calling it twice would
     * tick every ritual and warm-up twice per server tick.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post post) -> {
            // The empty checks skip both tick methods entirely on most ticks.
            if (!RITUALS.isEmpty()) ritualTick(post.getServer());
            if (!WARMUPS.isEmpty()) warmupTick(post.getServer());
        });
        // On shutdown any ritual still running hands its offering back, so an interrupted ritual
        // never keeps the items.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> stopAll(e.getServer()));
    }

    /**
     * Any kind other than REVIVAL maps to the teleport focus item.
     */
    static Item focusItem(String kind) {
        return (kind.equals(REVIVAL) ? TensuraNations.REVIVAL_FOCUS_ITEM : TensuraNations.TELEPORT_FOCUS_ITEM).get();
    }

    /** The display name a circle's pattern asks for; falls back if the datapack is broken. */
    static String title(String kind) {
        // A missing pattern gives the built-in English name for the kind.
        Circles.Pattern pattern = Circles.get(kind);
        return pattern != null ? pattern.name() : (kind.equals(REVIVAL) ? "Revival Circle" : "Teleportation Circle");
    }

    /** Why {@code player} can't start a {@code kind} circle at {@code pos}, or null if they can. */
    public static Component checkPlace(ServerPlayer player, ServerLevel level, BlockPos pos, String kind) {
        NationData data = NationData.get(level.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null) return NationService.err("Found or join a nation before building a " + title(kind) + ".");
        if (!nation.powerOf(player.getUUID()).canManage()) return NationService.err(
                "Only the Ruler, Co-Ruler, a General or a Steward can start a " + title(kind) + ".");
        // Compares nations by identity, so land owned by any other nation, or by no nation, fails.
        if (data.ownerAt(level, pos) != nation) return NationService.err(
                "A " + title(kind) + " has to be built inside your nation's land.");
        if (kind.equals(REVIVAL) && LandService.rentedBy(data, nation, pos)) return NationService.err(
                "A Revival Circle can't go on rented land.");
        // Pruning first means focuses already broken in loaded chunks stop counting toward the cap
        // before the count is taken.
        prune(level.getServer(), nation);
        int count = 0;
        for (Nation.Circle circle : nation.circles.values()) if (circle.kind.equals(kind)) count++;
        // Each kind has its own config cap; a teleport count is never checked against the revival
        // limit.
        int cap = kind.equals(REVIVAL) ? Config.MAX_REVIVAL_CIRCLES.get() : Config.MAX_TELEPORT_CIRCLES.get();
        if (count >= cap) return NationService.err("A nation can have " + cap + " " + title(kind) + (cap == 1 ? "" : "s")
                + ", and yours already has " + (cap == 1 ? "one" : "that many") + ".");
        return null;
    }

    /** The Focus was placed: bind the circle to the nation and show the missing blocks around it. */
    public static void placed(ServerPlayer player, ServerLevel level, BlockPos pos, String kind) {
        NationData data = NationData.get(level.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null) return;
        // The default name is one more than the number of circles of this kind the nation already
        // has. With two teleport circles recorded, the new one becomes "Circle 3".
        int n = 1;
        for (Nation.Circle circle : nation.circles.values()) if (circle.kind.equals(kind)) n++;
        String name = kind.equals(REVIVAL)
                ? "Revival Circle " + n
                : "Circle " + n;
        // Circles are keyed by position alone; the nation's dimension supplies the rest of the
        // location wherever they are looked up.
        nation.circles.put(pos.asLong(), new Nation.Circle(kind, name));
        data.setDirty();
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.0f, 0.8f);
        player.sendSystemMessage(NationService.info("The focus is set. Right-click it with an empty hand to "
                + "see where the rest of the " + title(kind) + " goes."));
        // Sends the outlines right away, so the builder sees the missing blocks without clicking
        // the focus.
        showGhosts(player, kind, pos);
    }

    /** Right-clicked a focus. */
    public static void use(ServerPlayer player, BlockPos pos, String kind, boolean sneaking) {
        ServerLevel level = player.serverLevel();
        NationData data = NationData.get(level.getServer());
        // `circleAt` finds the nation whose recorded circle sits at this position; null means the
        // block has no entry.
        Nation nation = data.circleAt(level, pos);
        if (nation == null) {
            // Focus with no circle behind it: clean up.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            give(player, kind);
            player.sendSystemMessage(NationService.info("This focus belonged to no nation, so you packed it up."));
            return;
        }
        Nation mine = data.of(player.getUUID());
        boolean members = nation.members.containsKey(player.getUUID());

        // Sneak + right-click by a member who can manage packs the focus up.
        if (sneaking && members && nation.powerOf(player.getUUID()).canManage()) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            nation.circles.remove(pos.asLong());
            data.setDirty();
            give(player, kind);
            player.sendSystemMessage(NationService.info("Packed up the focus."));
            return;
        }

        // Travellers can step INTO a Teleportation Circle that is open to all or opened to them.
        Nation.Circle found = nation.circles.get(pos.asLong());
        // Only Teleportation Circles accept visitors. A Revival Circle is usable by members alone,
        // whatever its open flag or the gate access says.
        boolean visitor = !members && kind.equals(TELEPORT) && mayVisit(nation, found, mine);
        if (!members && !visitor) {
            player.sendSystemMessage(NationService.info("This circle belongs to ").append(nation.displayName()));
            return;
        }

        Circles.Pattern pattern = Circles.get(kind);
        if (pattern == null) {
            player.sendSystemMessage(NationService.err("The " + kind + " circle pattern is missing from the datapack."));
            return;
        }
        // `check` lists each block that still differs from the pattern; an empty list means the
        // circle is complete.
        List<Circles.Problem> missing = pattern.check(level, pos);
        if (!missing.isEmpty()) {
            showGhosts(player, kind, pos, missing);
            // Counts only the problems where another block is in the way, as opposed to empty
            // spots, for the "(red)" part of the message.
            long wrong = missing.stream().filter(p -> p.wrong()).count();
            player.sendSystemMessage(NationService.info("The " + title(kind) + " isn't finished: "
                    + missing.size() + " block" + (missing.size() == 1 ? "" : "s") + " to go"
                    + (wrong > 0 ? ", " + wrong + " in the way (red)" : "")
                    + ". The outlines show where."));
            return;
        }
        // Once the pattern is complete, the outlines left over from earlier clicks are cleared.
        clearGhosts(player);
        if (kind.equals(REVIVAL)) {
            level.sendParticles(ParticleTypes.SOUL, pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5,
                    12, 0.4, 0.3, 0.4, 0.01);
            // A Revival Circle does nothing itself here: it shows soul particles and opens the
            // memorial menu page.
            MenuService.openFor(player, "CITIZENS:memorial");
            return;
        }
        // Passes false for rebuild, so the client receives a fresh panel rather than a refresh of
        // an open one.
        openGate(player, nation, pos, false);
    }

    /** Hand the item back. A full inventory drops it at the player's feet rather than losing it. */
    static void give(ServerPlayer player, String kind) {
        // Makes one new focus item of the given kind each time.
        ItemStack stack = new ItemStack(focusItem(kind));
        // `add` returns false when the stack can't fit, and the item is then dropped at the player
        // instead.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    /** Outlines for every missing block, and which of them are in the way rather than just empty. */
    static void showGhosts(ServerPlayer player, String kind, BlockPos pos) {
        // A missing pattern sends nothing at all, not even an empty list.
        Circles.Pattern pattern = Circles.get(kind);
        if (pattern != null) showGhosts(player, kind, pos, pattern.check(player.serverLevel(), pos));
    }

    /**
     * Packs the problems into three parallel arrays sharing one index: packed position, block
     * registry id and a wrong flag. Two problems, the second in the way, give `at` of length 2 and
     * `wrong` equal to {0, 1}.
     */
    static void showGhosts(ServerPlayer player, String kind, BlockPos pos, List<Circles.Problem> missing) {
        CompoundTag data = new CompoundTag();
        data.putString("kind", "ghost");
        long[] at = new long[missing.size()];
        int[] ids = new int[missing.size()];
        byte[] wrong = new byte[missing.size()];
        for (int i = 0; i < missing.size(); i++) {
            Circles.Problem problem = missing.get(i);
            at[i] = problem.pos().asLong();
            // Sends the numeric id of the expected block in the server's block registry rather
            // than its name.
            ids[i] = BuiltInRegistries.BLOCK.getId(problem.expected());
            wrong[i] = (byte) (problem.wrong() ? 1 : 0);
        }
        data.putLongArray("at", at);
        data.putIntArray("blocks", ids);
        data.putByteArray("wrong", wrong);
        // Sends the focus position with the outlines, so the outlines stay tied to the circle they
        // belong to.
        data.putLong("focus", pos.asLong());
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, new NationNet.Sync(data));
    }

    /**
     * Uses the same "ghost" packet shape as `showGhosts`, with an empty position list and none of
     * the other arrays.
     */
    static void clearGhosts(ServerPlayer player) {
        CompoundTag data = new CompoundTag();
        data.putString("kind", "ghost");
        data.putLongArray("at", new long[0]);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, new NationNet.Sync(data));
    }

    /**
     * The player's nation's finished circle of {@code kind} within {@code reach} of the player, in the
     * nation's dimension, or null.
     */
    public static BlockPos nearComplete(ServerPlayer player, String kind, double reach) {
        Nation nation = NationData.get(player.getServer()).of(player.getUUID());
        Circles.Pattern pattern = Circles.get(kind);
        if (nation != null) prune(player.getServer(), nation);
        // Being in a different dimension from the nation rules out every one of its circles, since
        // circle keys hold no dimension.
        if (nation == null || pattern == null
                || !player.level().dimension().location().toString().equals(nation.dimension)) return null;
        for (Map.Entry<Long, Nation.Circle> entry : nation.circles.entrySet()) {
            if (!entry.getValue().kind.equals(kind)) continue;
            BlockPos focus = BlockPos.of(entry.getKey());
            if (focus.distToCenterSqr(player.position()) <= reach * reach
                    && pattern.check(player.level(), focus).isEmpty()) return focus;
        }
        return null;
    }

    /** A focus block came out of the world: find its circle by position and forget it. */
    public static void forget(Level level, BlockPos pos) {
        NationData data = NationData.get(level.getServer());
        for (Nation nation : data.all()) {
            if (nation.dimension.equals(level.dimension().location().toString())
                    && nation.circles.remove(pos.asLong()) != null) {
                data.setDirty();
                return;
            }
        }
    }

    /** Drop every loaded circle whose focus block is no longer there. */
    static void prune(MinecraftServer server, Nation nation) {
        ServerLevel level = NationService.levelOf(server, nation);
        // A nation whose level can't be resolved is left untouched.
        if (level == null) return;
        boolean changed = nation.circles.keySet().removeIf(key -> {
            BlockPos pos = BlockPos.of(key);
            if (!level.isLoaded(pos)) return false;
            BlockState state = level.getBlockState(pos);
            return !state.is(TensuraNations.REVIVAL_FOCUS.get()) && !state.is(TensuraNations.TELEPORT_FOCUS.get());
        });
        // Marks the data dirty only if at least one circle was removed.
        if (changed) NationData.get(server).setDirty();
    }

    /** Forget every circle and take the focuses down. */
    public static void removeAll(ServerLevel level, Nation nation) {
        if (level != null) for (Long key : nation.circles.keySet()) {
            BlockPos pos = BlockPos.of(key);
            if (level.getBlockState(pos).is(TensuraNations.REVIVAL_FOCUS.get())
                    || level.getBlockState(pos).is(TensuraNations.TELEPORT_FOCUS.get()))
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        nation.circles.clear();
    }

    // ===== Revival ====================================================================

    /**
     * Start bringing a fallen citizen back. {@code offering} is an index into the circle pattern's
     * offerings, clamped to the list.
     */
    public static int revive(ServerPlayer player, UUID fallenId, int offering) {
        MinecraftServer server = player.getServer();
        NationData data = NationData.get(server);
        Nation nation = data.of(player.getUUID());
        if (nation == null) return 0;
        Citizen.Fallen fallen = null;
        // The loop runs through every entry, so if two entries shared an id the last one would
        // win.
        for (Citizen.Fallen f : nation.fallen) if (f.id().equals(fallenId)) fallen = f;
        if (fallen == null) {
            NationService.say(player, NationService.err("That name isn't in the memorial anymore."));
            return 0;
        }
        if (fallen.noRevive()) {
            NationService.say(player, NationService.err(fallen.name() + " can't be brought back."));
            return 0;
        }
        // Either the fallen entry's owner or a member with leader rank may start the ritual.
        if (!player.getUUID().equals(fallen.owner()) && !nation.powerOf(player.getUUID()).canLead()) {
            NationService.say(player, NationService.err("Only its owner, the Ruler or the Co-Ruler can try to revive "
                    + fallen.name() + "."));
            return 0;
        }
        // This refusal is silent: the same fallen citizen is already being revived elsewhere.
        for (Ritual ritual : RITUALS) if (ritual.fallen().equals(fallenId)) return 0; // already on the way back

        // The player has to be within 8 blocks of a complete Revival Circle of their own nation.
        BlockPos focus = nearComplete(player, REVIVAL, 8);
        if (focus == null) {
            NationService.say(player, NationService.err("Stand at a finished Revival Circle to revive a citizen."));
            return 0;
        }
        for (Ritual ritual : RITUALS) if (ritual.focus().equals(focus)) {
            NationService.say(player, NationService.err("This circle is already holding a ritual."));
            return 0;
        }
        // The snapshot must name an entity type under "id", because `spawnFrom` rebuilds the body
        // from that tag.
        if (fallen.snapshot() == null || !fallen.snapshot().contains("id")) {
            NationService.say(player, NationService.err("Nothing of " + fallen.name() + " was kept to bring back."));
            return 0;
        }

        Circles.Pattern pattern = Circles.get(REVIVAL);
        List<Circles.Offering> offerings = pattern == null ? List.of() : pattern.offerings();
        // No offerings in the pattern: a free default one.
        Circles.Offering picked = offerings.isEmpty() ? new Circles.Offering("Offering", List.of(), 0.7, 0.15)
                : offerings.get(Math.max(0, Math.min(offerings.size() - 1, offering)));
        // The affordability check runs before anything is taken, so a refusal costs nothing.
        if (!picked.canAfford(player)) {
            NationService.say(player, NationService.err("The " + picked.name() + " needs " + picked.describe() + "."));
            return 0;
        }
        // `take` removes the cost from the player and returns the stacks taken, which are kept for
        // any refund.
        List<ItemStack> taken = picked.take(player);
        // The start is the server tick count, which `ritualTick` subtracts from to get the elapsed
        // time.
        RITUALS.add(new Ritual(nation.id, fallenId, focus, player.getUUID(), server.getTickCount(), picked, taken));
        // So an unclean exit returns the offering instead of eating it.
        com.evsalia.tensuranations.server.Owed.hold(server, holdKey(focus), player.getUUID(), taken);
        player.serverLevel().playSound(null, focus, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.2f, 0.6f);
        NationService.say(player, NationService.info("The circle takes your " + picked.name().toLowerCase()
                + " and reaches for " + fallen.name() + "'s soul..."));
        return 1;
    }

    // ----- the ritual clock -----

    private static void ritualTick(MinecraftServer server) {
        // Compares the current tick with each ritual's start. The list is copied so that rituals
        // can be removed while the loop runs.
        int now = server.getTickCount();
        for (Ritual ritual : new ArrayList<>(RITUALS)) {
            Nation nation = NationData.get(server).byId(ritual.nation());
            ServerLevel level = nation == null ? null : NationService.levelOf(server, nation);
            // A nation that is gone, or whose level isn't available, ends the ritual at once with
            // a refund, whatever its progress.
            if (level == null) {
                // The nation or its level vanished mid-ritual: give the offering back rather than keep it.
                RITUALS.remove(ritual);
                com.evsalia.tensuranations.server.Owed.release(server, holdKey(ritual.focus()));
                giveBack(server, null, ritual);
                continue;
            }
            // The elapsed ticks drive the particles, the sound and completion.
            int elapsed = now - ritual.start();
            BlockPos focus = ritual.focus();
            double cx = focus.getX() + 0.5, cy = focus.getY() + 1.5, cz = focus.getZ() + 0.5;
            // The soul spirals down into the focus.
            if (elapsed % 2 == 0) {
                float t = elapsed / (float) RITUAL_TICKS;
                for (int i = 0; i < 4; i++) {
                    double a = i * Math.PI / 2 + t * Math.PI * 2;
                    double r = 3.0f * (1 - t) + 0.3;
                    level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, cx + Math.cos(a) * r, cy + 2.5 * (1 - t),
                            cz + Math.sin(a) * r, 1, 0, 0, 0, 0);
                }
                // The spread of the soul particles grows with t, so the cloud widens as the flames
                // close in.
                level.sendParticles(ParticleTypes.SOUL, cx, cy, cz, 2, 0.3 * t, 0.4, 0.3 * t, 0.01);
            }
            // Once a second, the pitch rises from 0.6 at the start to 1.1 at elapsed 100.
            if (elapsed % 20 == 0) {
                level.playSound(null, focus, SoundEvents.SOUL_ESCAPE.value(), SoundSource.BLOCKS, 1.0f,
                        0.6f + elapsed / 200f);
            }
            // Rituals keep ticking until RITUAL_TICKS have passed.
            if (elapsed < RITUAL_TICKS) continue;
            // The entry is removed and the hold released before `finish`, so `finish` decides
            // alone whether the offering is refunded or spent.
            RITUALS.remove(ritual);
            com.evsalia.tensuranations.server.Owed.release(server, holdKey(ritual.focus()));
            finish(server, level, nation, ritual);
        }
    }

    /** Persisted-hold key for an offering taken for a ritual at {@code focus}. */
    private static String holdKey(BlockPos focus) {
        // The packed focus position makes each key unique per circle, and `revive` allows only one
        // ritual at a time on a focus.
        return "revival@" + focus.asLong();
    }

    /** Return a ritual's taken items to its holder through Owed. */
    private static void giveBack(MinecraftServer server, ServerLevel level, Ritual ritual) {
        // Hands the taken stacks to Owed.give, keyed by the UUID of the player who started the
        // ritual.
        com.evsalia.tensuranations.server.Owed.give(server, ritual.player(), ritual.taken());
    }

    /**
     * Works on a copy of the list, removing each ritual, releasing its hold and refunding it.
     */
    private static void stopAll(MinecraftServer server) {
        for (Ritual ritual : new ArrayList<>(RITUALS)) {
            RITUALS.remove(ritual);
            // Server is closing: release the hold and give the offering back.
            com.evsalia.tensuranations.server.Owed.release(server, holdKey(ritual.focus()));
            giveBack(server, null, ritual);
        }
    }

    /**
     * Looks the fallen entry up by id again, because the memorial may have changed during the five
     * seconds.
     */
    private static void finish(MinecraftServer server, ServerLevel level, Nation nation, Ritual ritual) {
        int at = -1;
        for (int i = 0; i < nation.fallen.size(); i++)
            if (nation.fallen.get(i).id().equals(ritual.fallen())) at = i;
        if (at < 0) {
            // The memorial entry vanished in the meantime: give the offering back.
            giveBack(server, level, ritual);
            return;
        }
        Citizen.Fallen fallen = nation.fallen.get(at);
        ServerPlayer owner = server.getPlayerList().getPlayer(ritual.player());
        BlockPos focus = ritual.focus();

        // One roll decides: below success a clean return, then corruption, above both the soul is lost.
        double roll = level.getRandom().nextDouble();
        double success = ritual.offering().success();
        if (roll >= success + ritual.offering().corrupted()) {
            // The soul is lost for good. The offering is spent.
            nation.fallen.set(at, new Citizen.Fallen(fallen.id(), fallen.owner(), fallen.name(),
                    fallen.type(), fallen.ep(), fallen.diedAt(), fallen.snapshot(), true));
            NationData.get(server).setDirty();
            level.sendParticles(ParticleTypes.LARGE_SMOKE, focus.getX() + 0.5, focus.getY() + 1.5, focus.getZ() + 0.5,
                    30, 0.4, 0.6, 0.4, 0.02);
            level.playSound(null, focus, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1.2f, 0.5f);
            NationService.tellMembers(server, nation, Component.literal("† The ritual failed. " + fallen.name()
                    + "'s soul has passed on and can't be called back.").withStyle(ChatFormatting.DARK_GRAY));
            return;
        }

        // The body is rebuilt for both a clean and a corrupted return; the roll has already chosen
        // the branch.
        LivingEntity body = spawnFrom(level, fallen, focus);
        if (body == null) {
            // The body couldn't be rebuilt: the listing stays, and the offering is returned.
            giveBack(server, level, ritual);
            if (owner != null) owner.sendSystemMessage(NationService.err("The ritual couldn't rebuild "
                    + fallen.name() + ". Your offering was returned."));
            return;
        }
        level.sendParticles(ParticleTypes.FLASH, body.getX(), body.getY() + 1, body.getZ(), 1, 0, 0, 0, 0);

        // Only here is the fallen entry removed from the memorial.
        if (roll < success) {
            // Back. A clean return costs a slice of EP.
            nation.fallen.remove(at);
            // The EP loss lies between the configured minimum and maximum. With a minimum of 0.1,
            // a maximum of 0.3 and a random draw of 0.5, the cost is 0.2, magicule and aura are
            // each multiplied by 0.8, and the message says 20%. If the maximum is below the
            // minimum, the cost is the minimum.
            double cost = Config.REVIVAL_LOSS_MIN.get()
                    + level.getRandom().nextDouble() * Math.max(0, Config.REVIVAL_LOSS_MAX.get() - Config.REVIVAL_LOSS_MIN.get());
            // Any error or throwable from the Tensura storage lookup is swallowed, so the revival
            // still completes without the EP cut.
            try {
                var existence = io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(body);
                if (existence != null) {
                    existence.setMagicule(existence.getMagicule() * (1.0 - cost));
                    existence.setAura(existence.getAura() * (1.0 - cost));
                    existence.markDirty();
                }
            } catch (Throwable ignored) {}
            // `spawnFrom` left the body at 1 health, so a clean return refills it here.
            body.setHealth(body.getMaxHealth());
            // The revived body is handed to CitizenService.register, and the data is marked dirty
            // afterwards.
            CitizenService.register(body, false);
            NationData.get(server).setDirty();
            level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, body.getX(), body.getY() + 1, body.getZ(), 60, 0.5, 0.8, 0.5, 0.4);
            level.playSound(null, focus, SoundEvents.TOTEM_USE, SoundSource.BLOCKS, 1.0f, 1.0f);
            NationService.tellMembers(server, nation, Component.literal("✦ " + fallen.name()
                    + " has returned from death! It lost " + Math.round(cost * 100) + "% of its EP.")
                    .withStyle(ChatFormatting.AQUA));
            return;
        }

        // Corruption: it comes back on its own, but not as yours and never again.
        nation.fallen.set(at, new Citizen.Fallen(fallen.id(), fallen.owner(), fallen.name(), fallen.type(),
                fallen.ep(), fallen.diedAt(), fallen.snapshot(), true));
        NationData.get(server).setDirty();
        // The persistent tag marks the body as corrupted for the rest of the program, which reads
        // CORRUPTED_TAG.
        body.getPersistentData().putBoolean(CORRUPTED_TAG, true);
        // Ownership is cleared both for vanilla tameable animals and for Tensura subordinates,
        // since a body can be either.
        if (body instanceof net.minecraft.world.entity.TamableAnimal tame) {
            tame.setTame(false, true);
            tame.setOwnerUUID(null);
        }
        if (body instanceof io.github.manasmods.tensura.entity.template.subclass.ISubordinate sub) {
            sub.setTame(false, true);
            sub.setOwnerUUID(null);
        }
        body.setCustomName(Component.literal("Corrupted " + fallen.name()).withStyle(ChatFormatting.DARK_RED));
        // 20 * 600 ticks is 12000 ticks, or 10 minutes, of glowing and strength.
        body.addEffect(new MobEffectInstance(MobEffects.GLOWING, 20 * 600, 0, false, false));
        body.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 20 * 600, 0, false, true));
        // Persistence keeps the hostile body from despawning before it is dealt with. It targets
        // the nearest player within 24 blocks, if there is one.
        if (body instanceof Mob mob) {
            mob.setPersistenceRequired();
            Player near = level.getNearestPlayer(body, 24);
            if (near != null) mob.setTarget(near);
        }
        level.sendParticles(ParticleTypes.SCULK_SOUL, body.getX(), body.getY() + 1, body.getZ(), 40, 0.5, 0.8, 0.5, 0.05);
        level.playSound(null, focus, SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 0.7f, 1.4f);
        NationService.tellMembers(server, nation, Component.literal("☠ " + fallen.name()
                + " came back corrupted! It has to be put down, and it can never be revived again.")
                .withStyle(ChatFormatting.RED));
    }

    /**
     * Rebuild the body from its snapshot above the focus. The entity starts at 1 health; {@link #finish}
     * refills it for a clean return.
     */
    private static LivingEntity spawnFrom(ServerLevel level, Citizen.Fallen fallen, BlockPos focus) {
        CompoundTag tag = fallen.snapshot().copy();
        // A corpse snapshot is a dying body: strip what would make it die again on the spot.
        for (String key : new String[]{"DeathTime", "HurtTime", "Fire", "active_effects", "ActiveEffects",
                "Motion", "FallDistance", "Passengers", "Leash"})
            tag.remove(key);
        // The body starts with 1 health, and `finish` decides whether it is refilled.
        tag.putFloat("Health", 1.0f);
        // Places the loaded entity at the centre of the focus, one block up, keeping its yaw and
        // resetting pitch to 0.
        Entity entity = EntityType.loadEntityRecursive(tag, level, e -> {
            e.moveTo(focus.getX() + 0.5, focus.getY() + 1, focus.getZ() + 0.5, e.getYRot(), 0);
            return e;
        });
        // A missing or non-living entity gives null, which makes `finish` refund the offering.
        if (!(entity instanceof LivingEntity living)) return null;
        // Reusing the old UUID while it still lives must not duplicate it.
        if (level.getEntity(living.getUUID()) != null) living.setUUID(UUID.randomUUID());
        // Clears the stasis tag and turns AI back on, so the body isn't frozen after it returns.
        living.getPersistentData().remove("tensura_nations_stasis");
        if (living instanceof Mob mob) mob.setNoAi(false);
        // If the level refuses the entity, the result is null, as for a failed load.
        if (!level.addFreshEntity(living)) return null;
        return living;
    }

    // ===== Teleportation ==============================================================

    /** The teleport pattern's radius, or 5.5 if the pattern is missing or sets none. */
    static double radius() {
        // A radius of zero or below also falls back to 5.5, not only a missing pattern.
        Circles.Pattern pattern = Circles.get(TELEPORT);
        return pattern == null || pattern.radius() <= 0 ? 5.5 : pattern.radius();
    }

    /**
     * True as soon as one member is found in the online player list.
     */
    static boolean online(MinecraftServer server, Nation nation) {
        for (UUID uuid : nation.members.keySet()) if (server.getPlayerList().getPlayer(uuid) != null) return true;
        return false;
    }

    /** Send the gate panel with every destination the player may pick from this circle. */
    public static void openGate(ServerPlayer player, Nation circleNation, BlockPos focus, boolean rebuild) {
        MinecraftServer server = player.getServer();
        NationData data = NationData.get(server);
        Nation mine = data.of(player.getUUID());
        Nation.Circle here = circleNation.circles.get(focus.asLong());
        if (here == null) return;

        CompoundTag out = new CompoundTag();
        out.putString("kind", "gate");
        out.putBoolean("refresh", rebuild);
        out.putLong("pos", focus.asLong());
        out.putString("name", here.name);
        out.putString("nation", circleNation.name);
        out.putInt("color", circleNation.color);
        // Renaming is offered only on the player's own nation's circle, and only to a member with
        // manage rank.
        out.putBoolean("canRename",
                circleNation == mine && mine.powerOf(player.getUUID()).canManage());
        out.putBoolean("open", here.open);
        Long until = COOLDOWN.get(player.getUUID());
        // Rounds the remaining cooldown up to whole seconds, so 1500 ms gives (1500 + 999) / 1000
        // = 2, and an expired cooldown gives 0.
        out.putInt("cooldown", until == null ? 0 : (int) Math.max(0, (until - System.currentTimeMillis() + 999) / 1000));
        // Tells the button a charge is already running.
        out.putBoolean("charging", WARMUPS.containsKey(player.getUUID()));

        // Drop circles whose focus is gone before listing them.
        for (Nation held : data.all()) prune(server, held);
        ListTag dests = new ListTag();
        // Your own nation's circles are always reachable.
        if (mine != null) for (Map.Entry<Long, Nation.Circle> e : mine.circles.entrySet()) {
            if (!e.getValue().kind.equals(TELEPORT)) continue;
            if (circleNation == mine && e.getKey() == focus.asLong()) continue; // not here
            dests.add(dest(player, "c|" + mine.id + "|" + e.getKey(), e.getValue().name, mine.name,
                    mine.color, BlockPos.of(e.getKey()), mine.dimension, true, ""));
        }
        // The Ancient Circle ticket, if the player holds one.
        if (com.evsalia.tensuranations.server.AncientService.ticketPos(player) != null) {
            BlockPos ticketPos = com.evsalia.tensuranations.server.AncientService.ticketPos(player);
            ServerLevel ticketLevel = com.evsalia.tensuranations.server.AncientService.ticketLevel(player);
            dests.add(dest(player, "a|r", "Ancient Circle (one-way ticket)", "World circles", 0x55FFFF, ticketPos,
                    ticketLevel == null ? "" : ticketLevel.dimension().location().toString(), ticketLevel != null,
                    "that circle can't be reached"));
        }
        ListTag publicDests = new ListTag();
        for (Nation other : data.all()) {
            if (other == mine) continue;
            // A missing `mine` makes `opened` false, so `allowed` never looks up `mine.id`.
            boolean opened = mine != null && other.gateAccess.containsKey(mine.id);
            boolean online = online(server, other);
            boolean allowed = opened && other.gateAccess.get(mine.id);
            for (Map.Entry<Long, Nation.Circle> e : other.circles.entrySet()) {
                if (!e.getValue().kind.equals(TELEPORT)) continue;
                if (circleNation == other && e.getKey() == focus.asLong()) continue;
                if (opened) {
                    // A foreign circle with an access entry is reachable if a member of that
                    // nation is online, if offline visits are allowed, or if the circle is public.
                    boolean ok = online || allowed || e.getValue().open;
                    dests.add(dest(player, "c|" + other.id + "|" + e.getKey(), e.getValue().name, other.name,
                            other.color, BlockPos.of(e.getKey()), other.dimension, ok,
                            ok ? "" : "no one from " + other.name + " is online"));
                } else if (e.getValue().open) {
                    CompoundTag publicDest = dest(player, "c|" + other.id + "|" + e.getKey(), e.getValue().name,
                            "Public circles", other.color, BlockPos.of(e.getKey()), other.dimension, true, "");
                    publicDest.putString("cost", other.name);
                    publicDests.add(publicDest);
                }
            }
        }
        // Public circles are added after all the nation-specific ones.
        dests.addAll(publicDests);
        // Waystones the player knows, only when that mod is loaded.
        if (net.neoforged.fml.ModList.get().isLoaded("waystones")) {
            try {
                for (CompoundTag entry : com.evsalia.tensuranations.compat.WaystonesCompat.list(player))
                    dests.add(entry);
            } catch (Throwable t) {
                com.evsalia.tensuranations.TensuraNations.LOG.warn(
                        "[Tensura Nations] Couldn't list waystones: {}", t.toString());
            }
        }
        out.put("dests", dests);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, new NationNet.Sync(out));
    }

    /** Tell the client to close the gate panel. */
    static void closeGate(ServerPlayer player) {
        // Sends only a "close" flag, with no destination data.
        CompoundTag close = new CompoundTag();
        close.putString("kind", "gate");
        close.putBoolean("close", true);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, new NationNet.Sync(close));
    }

    /**
     * Builds a single destination entry. The distance is the whole number of blocks from the
     * player to the target's centre, and -1 when the target is in another dimension; for example,
     * 12.7 blocks is sent as 12.
     */
    static CompoundTag dest(ServerPlayer player, String key, String name, String host, int color,
                            BlockPos pos, String dimension, boolean ok, String why) {
        CompoundTag tag = new CompoundTag();
        tag.putString("key", key);
        tag.putString("name", name);
        tag.putString("group", host);
        tag.putInt("color", color);
        tag.putBoolean("ok", ok);
        tag.putString("why", why);
        tag.putBoolean("xp", false);
        if (dimension.equals(player.level().dimension().location().toString()))
            tag.putInt("dist", (int) Math.sqrt(pos.distToCenterSqr(player.position())));
        else tag.putInt("dist", -1);
        return tag;
    }

    /** A non-member may use the circle when it is public or its nation has a gate access entry for theirs. */
    static boolean mayVisit(Nation nation, Nation.Circle circle, Nation mine) {
        return (circle != null && circle.open) || (mine != null && nation.gateAccess.containsKey(mine.id));
    }

    /** Inside the circle: horizontal distance, and a vertical band so it isn't a column of sky. */
    static boolean inCircle(Entity entity, BlockPos focus) {
        // Measures from the centre of the focus block horizontally, and from its base vertically.
        double dx = entity.getX() - (focus.getX() + 0.5), dz = entity.getZ() - (focus.getZ() + 0.5);
        double dy = entity.getY() - focus.getY();
        double r = radius();
        // With the default radius of 5.5, an entity 3 blocks east and 4 blocks south gives 25
        // against 30.25 and counts as inside. The vertical band runs from 1 block below the focus
        // to 5 blocks above it.
        return dx * dx + dz * dz <= r * r && dy >= -1 && dy <= 5;
    }

    /**
     * Start a charge toward {@code dest}. The teleport happens after the warm-up, and only if the
     * player is still standing in the circle.
     */
    public static int go(ServerPlayer player, BlockPos focus, String dest) {
        MinecraftServer server = player.getServer();
        NationData data = NationData.get(server);
        Nation nation = data.circleAt(player.level(), focus);
        if (nation == null) return 0;
        // Departing needs the same access as stepping in: membership, a public circle, or gate access.
        Nation mine = data.of(player.getUUID());
        Nation.Circle here = nation.circles.get(focus.asLong());
        if (!nation.members.containsKey(player.getUUID()) && !mayVisit(nation, here, mine)) {
            NationService.say(player, NationService.info("This circle belongs to ").append(nation.displayName()));
            return 0;
        }

        // This refusal is silent, because the panel already shows a charge is running.
        if (WARMUPS.containsKey(player.getUUID())) return 0; // already charging
        Long until = COOLDOWN.get(player.getUUID());
        if (until != null && until > System.currentTimeMillis()) {
            NationService.say(player, NationService.err("The circle is still settling. Try again in "
                    + ((until - System.currentTimeMillis()) / 1000 + 1) + "s."));
            return 0;
        }
        if (!inCircle(player, focus)) {
            NationService.say(player, NationService.err("Step inside the circle first."));
            return 0;
        }
        // A circle on land captured in a war is shut down until the war ends.
        Nation occupier = com.evsalia.tensuranations.server.WarService.capturedHolder(data, nation, focus);
        if (occupier != null) {
            NationService.say(player, NationService.err("This circle is shut down: " + occupier.name
                    + " holds this land until the war ends."));
            return 0;
        }
        Circles.Pattern pattern = Circles.get(TELEPORT);
        if (pattern == null || !pattern.check(player.level(), focus).isEmpty()) {
            NationService.say(player, NationService.err("This circle isn't complete anymore."));
            return 0;
        }
        // The destination is checked here and again when the charge ends, so a charge is never
        // started toward a target that is already unreachable.
        String problem = destProblem(player, dest);
        if (problem != null) {
            NationService.say(player, NationService.err(problem));
            return 0;
        }

        // The Warmup stores the nation's id rather than the nation itself, so a nation removed
        // mid-charge is caught on the next tick.
        WARMUPS.put(player.getUUID(), new Warmup(player.getUUID(), nation.id, focus, dest, server.getTickCount()));
        player.serverLevel().playSound(null, focus, SoundEvents.BEACON_POWER_SELECT,
                SoundSource.BLOCKS, 1.2f, 1.4f);
        player.serverLevel().playSound(null, focus, SoundEvents.PORTAL_TRIGGER,
                SoundSource.BLOCKS, 0.5f, 1.6f);
        return 1;
    }

    /** Why {@code dest} can't be reached right now, null if it can. Rechecked when the charge ends. */
    static String destProblem(ServerPlayer player, String dest) {
        MinecraftServer server = player.getServer();
        NationData data = NationData.get(server);
        Nation mine = data.of(player.getUUID());
        String[] parts = dest.split("\\|");
        if (parts.length == 2 && parts[0].equals("a")) {
            return com.evsalia.tensuranations.server.AncientService.ticketPos(player) == null
                    || com.evsalia.tensuranations.server.AncientService.ticketLevel(player) == null
                    ? "You have no ticket to an Ancient Circle." : null;
        }
        if (parts.length == 2 && parts[0].equals("w")) {
            if (!net.neoforged.fml.ModList.get().isLoaded("waystones")) return "Waystones isn't installed.";
            return null;
        }
        if (parts.length == 3 && parts[0].equals("c")) {
            Nation nation = data.byId(java.util.UUID.fromString(parts[1]));
            if (nation == null) return "That nation is gone.";
            Nation.Circle circle = nation.circles.get(Long.parseLong(parts[2]));
            if (circle == null || !circle.kind.equals(TELEPORT)) return "That circle is gone.";
            Nation occupier = com.evsalia.tensuranations.server.WarService.capturedHolder(data, nation,
                    BlockPos.of(Long.parseLong(parts[2])));
            if (occupier != null) return "That circle is shut down: " + occupier.name
                    + " holds its land until the war ends.";
            // The player's own circles and public circles skip the access rule. Otherwise, no
            // access entry refuses the trip, and an entry of false needs a member of that nation
            // to be online.
            if (nation != mine && !circle.open) {
                Boolean allowed = mine == null ? null : nation.gateAccess.get(mine.id);
                if (allowed == null) return nation.name + " no longer lets you teleport in.";
                if (!allowed && !online(server, nation)) return "No one from " + nation.name + " is online, "
                        + "and they don't allow visits while they're away.";
            }
        } else return "Unknown destination.";
        return null;
    }

    /**
     * The warm-up lasts the configured seconds times 20 ticks, at least 1 tick; for example, 3
     * seconds gives 60 ticks. Each tick, each charge is checked, drawn, and sent once it is full.
     */
    private static void warmupTick(MinecraftServer server) {
        int now = server.getTickCount();
        int total = Math.max(1, Config.TELEPORT_WARMUP.get() * 20);
        double radius = radius();
        for (Warmup warmup : new ArrayList<>(WARMUPS.values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(warmup.player());
            Nation nation = NationData.get(server).byId(warmup.nation());
            ServerLevel level = nation == null ? null : NationService.levelOf(server, nation);
            // The charge is cancelled if the player went offline, the nation or its level is gone,
            // the player changed level, or the player stepped outside the circle.
            if (player == null || level == null || player.level() != level
                    || !inCircle(player, warmup.from())) {
                // Left the circle, changed dimension, disconnected, or the nation is gone: no teleport.
                WARMUPS.remove(warmup.player());
                if (player != null) {
                    player.sendSystemMessage(com.evsalia.tensuranations.server.NationService.err(
                            "You left the circle, so the teleport stopped."));
                    // Put the panel back so the player can just click again.
                    if (nation != null) openGate(player, nation, warmup.from(), true);
                }
                continue;
            }
            int t = now - warmup.start();
            // Progress is capped at 1 for drawing, even on ticks past the total.
            float percent = Math.min(1f, (float) t / total);
            // A spiralling ground circle that tightens as it charges, so the warm-up reads at a glance.
            double cx = warmup.from().getX() + 0.5, cy = warmup.from().getY() + 1, cz = warmup.from().getZ() + 0.5;
            int points = 10;
            for (int i = 0; i < points; i++) {
                double a = (double) i / points * Math.PI * 2 + t * 0.12;
                // The ring shrinks to 15% of the radius and rises 2.2 blocks as the charge fills;
                // at 50%, it sits at 57.5% of the radius, 1.1 blocks up.
                double r = radius * (1 - percent * 0.85);
                level.sendParticles(i % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL,
                        cx + Math.cos(a) * r, cy + percent * 2.2, cz + Math.sin(a) * r, 1, 0, 0.02, 0, 0);
            }
            if (t % 3 == 0)
                level.sendParticles(ParticleTypes.ENCHANT, cx, cy + 0.5, cz, 8, radius * 0.4, 0.5, radius * 0.4, 0.6);
            // Charges keep ticking until the total is reached.
            if (t < total) continue;
            // The entry is removed before the final check, so a failed check ends the charge
            // instead of retrying it each tick.
            WARMUPS.remove(warmup.player());
            // Re-validate at the last tick: the destination could have been captured or removed.
            String problem = destProblem(player, warmup.dest());
            if (problem != null) {
                player.sendSystemMessage(NationService.err(problem));
                openGate(player, nation, warmup.from(), true);
                continue;
            }
            // Close the panel for every player riding along, and for the caster.
            for (Entity entity : riders(level, warmup.from()))
                if (entity instanceof ServerPlayer rider) closeGate(rider);
            closeGate(player);
            send(player, level, warmup.from(), warmup.dest());
        }
    }

    /** Entities carried in the circle: leashed mobs always come along, bosses and wild enemies don't. */
    static List<Entity> riders(ServerLevel level, BlockPos focus) {
        double r = radius();
        // The box is one block wider than the radius on each side and 6 blocks up and down, and
        // `inCircle` then trims it to the real shape.
        AABB box = new AABB(focus).inflate(r + 1, 6, r + 1);
        List<Entity> riders = new ArrayList<>();
        for (Entity entity : level.getEntities((Entity) null, box,
                e -> e instanceof LivingEntity && e.isAlive() && !e.isPassenger())) {
            if (!inCircle(entity, focus)) continue;
            if (entity instanceof Enemy && CitizenService.ownerOf(entity) == null) continue;
            // Leashed mobs always travel; others only if they aren't bosses.
            if (entity instanceof Mob mob && mob.isLeashed()) riders.add(entity);
            else if (!entity.getType().is(net.neoforged.neoforge.common.Tags.EntityTypes.BOSSES)) riders.add(entity);
        }
        return riders;
    }

    /** Actually move the party once the warm-up completes. */
    private static void send(ServerPlayer player, ServerLevel from, BlockPos focus, String dest) {
        MinecraftServer server = player.getServer();
        List<Entity> group = riders(from, focus);
        if (!group.contains(player)) group.add(0, player);
        // One end time for the cooldown is shared by every player in this trip.
        long cd = System.currentTimeMillis() + Config.TELEPORT_COOLDOWN.get() * 1000L;
        String[] parts = dest.split("\\|");

        // Send-off from the departure circle.
        from.sendParticles(ParticleTypes.FLASH, focus.getX() + 0.5, focus.getY() + 1.5, focus.getZ() + 0.5, 1, 0, 0, 0, 0);
        from.playSound(null, focus, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0f, 0.8f);

        // An Ancient trip spends the ticket before anyone moves. Each traveller's offset from the
        // focus is clamped to 2 blocks in each direction, so someone 4 blocks east of the focus
        // lands 2 blocks east of the target.
        if (parts[0].equals("a")) {
            // To the Ancient Circle: the ticket is spent, offsets are clamped to 2 blocks.
            BlockPos target = com.evsalia.tensuranations.server.AncientService.ticketPos(player);
            ServerLevel level = com.evsalia.tensuranations.server.AncientService.ticketLevel(player);
            if (target == null || level == null) {
                player.sendSystemMessage(NationService.err("That circle can't be reached."));
                return;
            }
            // Loading the target chunk before teleporting makes sure the destination exists when
            // the group arrives.
            level.getChunk(target);
            com.evsalia.tensuranations.server.AncientService.spend(player);
            for (Entity e : group) {
                double px = e.getX() - (focus.getX() + 0.5), pz = e.getZ() - (focus.getZ() + 0.5);
                double dx = target.getX() + 0.5 + Math.max(-2, Math.min(2, px));
                double dy = target.getY() + 1, dz = target.getZ() + 0.5 + Math.max(-2, Math.min(2, pz));
                if (e instanceof ServerPlayer p) {
                    p.teleportTo(level, dx, dy, dz, p.getYRot(), p.getXRot());
                    p.resetFallDistance();
                    COOLDOWN.put(p.getUUID(), cd);
                } else e.teleportTo(level, dx, dy, dz, java.util.Set.of(), e.getYRot(), e.getXRot());
            }
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, target.getX() + 0.5, target.getY() + 1.5,
                    target.getZ() + 0.5, 80, 0.8, 1.0, 0.8, 0.1);
            level.playSound(null, target, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0f, 1.1f);
            player.sendSystemMessage(NationService.ok("You are back at the Ancient Circle. The ticket is spent."));
            return;
        }
        // Waystones move each player separately. Non-player riders go only with the caster, and
        // cooldown starts only for players whose teleport returned no error.
        if (parts[0].equals("w")) {
            // Over to Waystones, one player at a time. Non-player riders travel with the caster.
            List<Entity> extras = new ArrayList<>();
            List<ServerPlayer> everyone = new ArrayList<>();
            for (Entity e : group) {
                if (e instanceof ServerPlayer p) everyone.add(p);
                else extras.add(e);
            }
            for (ServerPlayer p : everyone) {
                String error = com.evsalia.tensuranations.compat.WaystonesCompat.teleport(
                        p, UUID.fromString(parts[1]), p == player ? extras : List.of());
                if (error != null) p.sendSystemMessage(NationService.err(error));
                else COOLDOWN.put(p.getUUID(), cd);
            }
            return;
        }

        // A nation circle keeps each traveller's offset unclamped, so the group lands in the same
        // layout as it left.
        Nation nation = NationData.get(server).byId(UUID.fromString(parts[1]));
        BlockPos target = BlockPos.of(Long.parseLong(parts[2]));
        ServerLevel level = NationService.levelOf(server, nation);
        if (level == null) {
            player.sendSystemMessage(NationService.err("That circle can't be reached."));
            return;
        }
        level.getChunk(target); // force it loaded
        Circles.Pattern pattern = Circles.get(TELEPORT);
        // If the far circle's pattern is incomplete, nobody moves and no cooldown starts; a
        // missing pattern skips this check.
        if (pattern != null && !pattern.check(level, target).isEmpty()) {
            player.sendSystemMessage(NationService.err("The circle on the other side is broken, so nobody went."));
            return;
        }
        for (Entity e : group) {
            // Keep each traveller's offset from the focus so a group lands together.
            double ox = e.getX() - (focus.getX() + 0.5), oz = e.getZ() - (focus.getZ() + 0.5);
            double dx = target.getX() + 0.5 + ox, dy = target.getY() + 1, dz = target.getZ() + 0.5 + oz;
            if (e instanceof ServerPlayer p) {
                p.teleportTo(level, dx, dy, dz, p.getYRot(), p.getXRot());
                p.resetFallDistance();
                COOLDOWN.put(p.getUUID(), cd);
            } else if (e.level() == level) {
                e.teleportTo(dx, dy, dz);
                e.resetFallDistance();
            } else {
                e.teleportTo(level, dx, dy, dz, java.util.Set.of(), e.getYRot(), e.getXRot());
            }
        }
        // Arrival flash at the far circle.
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, target.getX() + 0.5, target.getY() + 1.5, target.getZ() + 0.5,
                80, radius() * 0.5, 1.0, radius() * 0.5, 0.1);
        level.playSound(null, target, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0f, 1.1f);
        Nation.Circle circle = nation.circles.get(target.asLong());
        // The caster is always the first member of the group, so the count of others is the
        // group's size minus one.
        int others = group.size() - 1;
        player.sendSystemMessage(NationService.ok("Arrived at "
                + (circle == null ? "the circle" : circle.name) + (others > 0 ? " with " + others + " other" + (others == 1 ? "" : "s") : "") + "."));
    }

    /** Rename a finished circle from its gate panel. */
    public static int rename(ServerPlayer player, BlockPos focus, String name) {
        NationData data = NationData.get(player.getServer());
        Nation nation = data.circleAt(player.level(), focus);
        if (nation == null || nation != data.of(player.getUUID()) || !nation.powerOf(player.getUUID()).canManage()) {
            NationService.say(player, NationService.err("Only the Ruler, Co-Ruler, a General or a Steward can name this circle."));
            return 0;
        }
        String clean = name == null ? "" : name.strip();
        if (clean.isEmpty() || clean.length() > 32) {
            NationService.say(player, NationService.err("A name needs 1 to 32 characters."));
            return 0;
        }
        // The lookup can't miss, because `circleAt` found this nation by this same position.
        nation.circles.get(focus.asLong()).name = clean;
        data.setDirty();
        NationService.say(player, NationService.ok("This circle is now called " + clean + "."));
        return 1;
    }

    /** Open a circle to every player, or make it private again. */
    public static int togglePublic(ServerPlayer player, BlockPos focus) {
        NationData data = NationData.get(player.getServer());
        Nation nation = data.circleAt(player.level(), focus);
        if (nation == null || nation != data.of(player.getUUID()) || !nation.powerOf(player.getUUID()).canManage()) {
            NationService.say(player, NationService.err("Only the Ruler, Co-Ruler, a General or a Steward can open this circle to the public."));
            return 0;
        }
        Nation.Circle circle = nation.circles.get(focus.asLong());
        circle.open = !circle.open;
        data.setDirty();
        NationService.say(player, NationService.ok(circle.open
                ? circle.name + " is open to everyone: any player can travel here, and leave from here."
                : circle.name + " is private again: only your nation and nations you allow can use it."));
        return 1;
    }

    /**
     * Requires leader rank and looks the other nation up by its trimmed name. `putIfAbsent` adds
     * the entry set to false, meaning online-only access, without overwriting an existing setting.
     */
    public static int allow(ServerPlayer player, String name) {
        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null || !nation.powerOf(player.getUUID()).canLead()) {
            NationService.say(player, NationService.err("Only the Ruler or Co-Ruler can change who may teleport in."));
            return 0;
        }
        Nation other = data.byName(name == null ? "" : name.strip());
        if (other == null) {
            NationService.say(player, NationService.err("No nation is called \"" + name + "\"."));
            return 0;
        }
        // Granting access to your own nation is refused silently.
        if (other == nation) return 0;
        nation.gateAccess.putIfAbsent(other.id, false); // keeps an existing "while we're all away" choice
        data.setDirty();
        NationService.say(player, NationService.ok(other.name + " may now teleport to your circles while one of you is online."));
        NationService.tellMembers(player.getServer(), other, NationService.info(nation.name + " opened their Teleportation Circles to you."));
        return 1;
    }

    /**
     * Removes the entry and reports success even when there was none. The other nation's name
     * appears only if it still exists.
     */
    public static int revoke(ServerPlayer player, UUID other) {
        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null || !nation.powerOf(player.getUUID()).canLead()) return 0;
        nation.gateAccess.remove(other);
        data.setDirty();
        Nation o = data.byId(other);
        NationService.say(player, NationService.ok((o == null ? "That nation" : o.name) + " can't teleport to your circles anymore."));
        return 1;
    }

    /**
     * Only works on an existing access entry, and flips it between online-only (false) and always
     * (true).
     */
    public static int toggleOffline(ServerPlayer player, UUID other) {
        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null || !nation.powerOf(player.getUUID()).canLead()
                || !nation.gateAccess.containsKey(other)) return 0;
        // `containsKey` was checked above, so this `get` returns the stored value for the entry.
        boolean nowOn = !nation.gateAccess.get(other);
        nation.gateAccess.put(other, nowOn);
        data.setDirty();
        Nation o = data.byId(other);
        NationService.say(player, NationService.ok((o == null ? "They" : o.name) + (nowOn
                ? " can now visit even while none of you is online."
                : " can only visit while one of you is online.")));
        return 1;
    }
}
