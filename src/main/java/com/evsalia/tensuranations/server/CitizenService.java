package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.data.Citizen;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Citizens: {@link ISubordinate}s/tamed mobs of a nation, registered when tamed or named
 * in its land. They freeze while no member is online and can be summoned anywhere.
 */
public final class CitizenService {

    private CitizenService() {
    }

    /**
     * Saved in each entity's persistent data, so it marks stasis across saves and reloads.
     */
    public static final String STASIS_TAG = "tensura_nations_stasis";

    /** Entries kept in the memorial; the oldest names are forgotten. */
    static final int MAX_FALLEN = 50;

    /** Entities a player just named; the tick registers them if they stand in their owner's land. */
    private static final java.util.Set<java.util.UUID> NAMED = new java.util.HashSet<>();

    /** Citizens dropped from a roster whose entity still has to be woken from stasis. */
    private static final java.util.Set<java.util.UUID> TO_WAKE = new java.util.HashSet<>();

    /** The same set as {@link #TO_WAKE}, visible to the package. */
    static final java.util.Set<java.util.UUID> TO_WAKE_PUBLIC = TO_WAKE;

    /** A summon that force-loaded the citizen's chunk and waits for the entity to show up. */
    private record PendingSummon(java.util.UUID player, java.util.UUID citizen, net.minecraft.server.level.ServerLevel level, net.minecraft.world.level.ChunkPos chunk, boolean wasForced, int deadline) {}

    private static final java.util.List<PendingSummon> SUMMONS = new java.util.ArrayList<>();

    /** Chunks we force-loaded ourselves and are responsible for releasing, with their level. */
    private static final java.util.Map<Long, ServerLevel> FORCED_BY_US = new java.util.HashMap<>();

    /** The owner's id; tamed vanilla animals count only when the config allows it. */
    static java.util.UUID ownerOf(Entity e) {
        // Subordinates report their owner whatever the vanilla-pets setting is.
        if (e instanceof ISubordinate sub) {
            return sub.getOwnerUUID();
        }
        if (e instanceof net.minecraft.world.entity.OwnableEntity own) {
            // Vanilla pets count only when the config asks for it; modded ones always.
            var id = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
            // An entity type with no registry key counts as non-vanilla, so it is always accepted.
            boolean vanilla = id != null && id.getNamespace().equals("minecraft");
            if (!vanilla || com.evsalia.tensuranations.Config.VANILLA_PETS.get()) {
                return own.getOwnerUUID();
            }
        }
        return null;
    }

    static boolean following(Entity e) {
        if (e instanceof ISubordinate sub) {
            // Following means neither wandering nor ordered to sit.
            return !sub.isWandering() && !sub.isOrderedToSit();
        }
        if (e instanceof net.minecraft.world.entity.TamableAnimal t) {
            return !t.isOrderedToSit();
        }
        return false;
    }

    static void stay(Entity e, net.minecraft.core.BlockPos home) {
        // Subordinates wander around the home spot. Tamable animals just sit where they are, and
        // the position is not used for them.
        if (e instanceof ISubordinate) {
            wanderAt(e, home);
        } else if (e instanceof net.minecraft.world.entity.TamableAnimal t) {
            t.setOrderedToSit(true);
            t.setInSittingPose(true);
        }
    }

    static void follow(Entity e) {
        if (e instanceof ISubordinate sub) {
            sub.setWandering(false);
            sub.setOrderedToSit(false);
            sub.setInSittingPose(false);
        } else if (e instanceof net.minecraft.world.entity.TamableAnimal t) {
            t.setOrderedToSit(false);
            t.setInSittingPose(false);
        }
    }

    /** How many of {@code owner}'s citizens in this nation are out following. */
    static int followersOf(Nation nation, java.util.UUID owner) {
        int n = 0;
        for (Citizen c : nation.roster.values()) {
            if (c.follower && owner.equals(c.owner)) {
                n++;
            }
        }
        return n;
    }

    /** The brain: keeps each citizen home or following its owner, never over the follower cap. */
    static void applyMode(net.minecraft.server.MinecraftServer server, Nation nation, Citizen c, Entity e) {
        // A ridden citizen is skipped whatever its flags say.
        if (e.isVehicle()) {
            // Something rides it; leave its orders alone.
            return;
        }
        boolean following = following(e);
        // A follower that has been told to sit or wander loses follower status. Setting settled
        // stops the next pass from sending it home.
        if (c.follower) {
            // Told to sit or wander since the last check: it's no longer a follower.
            if (!following) {
                c.follower = false;
                c.settled = true;
            }
            return;
        }
        // An unsettled citizen is one not yet placed, for example after setStay. It either joins
        // its owner's followers or is sent to its home spot, then counts as settled.
        if (!c.settled) {
            // Away from home and still following its owner: keep it along while the cap allows.
            if (c.away && following && c.owner != null
                    && followersOf(nation, c.owner) < (int) Config.MAX_FOLLOWERS.get()) {
                c.follower = true;
                return;
            }
            stay(e, homeSpot(nation, c));
            c.settled = true;
            return;
        }
        // A settled citizen that starts following again, through an in-game order, becomes a
        // follower only if its owner is online and under the cap. Otherwise it is sent back home.
        if (following) {
            var owner = c.owner == null ? null : server.getPlayerList().getPlayer(c.owner);
            if (owner != null && followersOf(nation, c.owner) < (int) Config.MAX_FOLLOWERS.get()) {
                c.follower = true;
                // The count is read after c.follower is set, so it includes this citizen. With a
                // cap of 3 and two followers already, the message shows "(3/3)".
                owner.sendSystemMessage(NationService.info(c.name + " now follows you ("
                        + followersOf(nation, c.owner) + "/" + Config.MAX_FOLLOWERS.get() + ")."));
            } else {
                stay(e, homeSpot(nation, c));
                if (owner != null) {
                    owner.sendSystemMessage(NationService.err("You already have "
                            + Config.MAX_FOLLOWERS.get() + " citizens following you. " + c.name + " stays home."));
                }
            }
        }
    }

    /** Makes a citizen follow its owner and summons it (the cap counts the owner's followers). */
    public static int setFollow(ServerPlayer player, java.util.UUID id) {
        var data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null || !nation.roster.containsKey(id)) {
            NationService.say(player, NationService.err("That isn't one of your nation's citizens."));
            return 0;
        }
        Citizen c = nation.roster.get(id);
        if (!player.getUUID().equals(c.owner)) {
            NationService.say(player, NationService.err("Only " + c.name + "'s owner can take it along."));
            return 0;
        }
        // A citizen that already follows skips the cap check, so it can be summoned again even
        // when its owner is at the cap.
        if (!c.follower && followersOf(nation, c.owner) >= (int) Config.MAX_FOLLOWERS.get()) {
            NationService.say(player, NationService.err("You already have "
                    + Config.MAX_FOLLOWERS.get() + " citizens following you."));
            return 0;
        }
        // The lectern check comes after the ownership and cap checks, so those errors show first.
        // The follower flag is set only once every check passes.
        if (!requireLectern(player)) {
            return 0;
        }
        c.follower = true;
        data.setDirty();
        return summon(player, id);
    }

    /** Stops a citizen following and sends it home. */
    public static int setStay(ServerPlayer player, java.util.UUID id) {
        var server = player.getServer();
        var data = NationData.get(server);
        Nation nation = data.of(player.getUUID());
        if (nation == null || !nation.roster.containsKey(id)) {
            NationService.say(player, NationService.err("That isn't one of your nation's citizens."));
            return 0;
        }
        Citizen c = nation.roster.get(id);
        if (!player.getUUID().equals(c.owner) && !nation.powerOf(player.getUUID()).canLead()) {
            NationService.say(player, NationService.err("Only its owner, the Ruler or the Co-Ruler can send "
                    + c.name + " home."));
            return 0;
        }
        c.follower = false;
        c.settled = false;
        // Loaded somewhere? Teleport it home and order it to stay there.
        Entity e = find(server, c);
        var lvl = NationService.levelOf(server, nation);
        // If the citizen isn't loaded or is ridden, settled stays false. applyMode then places it
        // on a later stasis tick once it can.
        if (e != null && lvl != null && !e.isVehicle()) {
            var home = homeSpot(nation, c);
            e.teleportTo(lvl, home.getX() + 0.5, home.getY(), home.getZ() + 0.5, Set.of(), e.getYRot(), e.getXRot());
            // A teleport to another dimension can leave a new entity object under the same UUID.
            // Orders go to the one found in the target level.
            Entity at = lvl.getEntity(id);
            if (at != null) {
                stay(at, home);
                c.settled = true;
                update(nation, c, at);
            }
        }
        data.setDirty();
        NationService.say(player, NationService.ok(c.name + " stays home now."));
        return 1;
    }

    // ---- presence ----

    /** Current EP from Tensura's storage, 0 if unavailable. */
    public static double epOf(LivingEntity e) {
        // Throwable is caught so that any failure in Tensura's storage, including linkage errors,
        // yields 0 instead of breaking the tick.
        try {
            IExistence ex = TensuraStorages.getExistenceFrom(e);
            return ex == null ? 0 : ex.getEP();
        } catch (Throwable t) {
            return 0;
        }
    }

    static String typeOf(Entity e) {
        var rl = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
        return rl == null ? "unknown" : rl.toString();
    }

    public static ServerLevel levelOf(net.minecraft.server.MinecraftServer server, String dim) {
        var rl = net.minecraft.resources.ResourceLocation.tryParse(dim);
        return rl == null ? null : server.getLevel(net.minecraft.resources.ResourceKey
                .create(net.minecraft.core.registries.Registries.DIMENSION, rl));
    }

    static Entity find(net.minecraft.server.MinecraftServer server, Citizen c) {
        // The last known dimension is checked first. Then every level is scanned. The result is
        // null if the citizen isn't loaded anywhere.
        var home = levelOf(server, c.lastDim);
        if (home != null) {
            Entity e = home.getEntity(c.id);
            if (e != null) {
                return e;
            }
        }
        for (var lvl : server.getAllLevels()) {
            Entity e = lvl.getEntity(c.id);
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    // ---- registration ----

    /**
     * Records {@code entity} as a citizen of its owner's nation and, if asked, announces it
     * to the members.
     */
    public static Nation register(LivingEntity entity, boolean announce) {
        // Nothing is registered on the client, or when there is no server.
        if (entity.level().isClientSide || entity.level().getServer() == null) {
            return null;
        }
        java.util.UUID owner = ownerOf(entity);
        if (owner == null) {
            return null;
        }
        // Corrupted and NPC subordinates never join a nation.
        if (entity.getPersistentData().getBoolean("tensura_nations_corrupted")
                || entity.getPersistentData().getBoolean("tensura_nations_npc")) {
            return null;
        }
        var data = NationData.get(entity.level().getServer());
        Nation nation = data.of(owner);
        if (nation == null) {
            return null;
        }
        // An existing citizen is returned as is. Its cached data is not refreshed here.
        if (nation.roster.containsKey(entity.getUUID())) {
            return nation; // already recorded
        }
        Citizen c = new Citizen(entity.getUUID());
        c.owner = owner;
        c.registeredAt = System.currentTimeMillis();
        update(nation, c, entity);
        data.addCitizen(nation, c);
        if (announce) {
            NationService.tellMembers(entity.level().getServer(), nation,
                    Component.literal("\u2726 " + c.name + " (" + entity.getType().getDescription().getString()
                            + ") is now a citizen of ").withStyle(ChatFormatting.AQUA).append(nation.displayName()));
        }
        return nation;
    }

    /** Refreshes a citizen's cached live data and cross-dimension position. */
    static void update(Nation nation, Citizen c, Entity e) {
        // A rename queued while the mob was unloaded is applied now.
        if (c.pendingName != null && e instanceof LivingEntity lv) {
            applyName(lv, c, c.pendingName);
        }
        c.name = e.getName().getString();
        c.type = typeOf(e);
        c.width = e.getBbWidth();
        c.height = e.getBbHeight();
        c.seenAt = System.currentTimeMillis();
        if (e instanceof LivingEntity le) {
            c.health = le.getHealth();
            c.maxHealth = le.getMaxHealth();
            c.armor = le.getArmorValue();
            var atk = le.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
            c.attack = atk == null ? 0 : atk.getValue();
            // Tensura storage failures are swallowed, so the cached magicule, aura and name values
            // just keep their old values.
            try {
                var st = TensuraStorages.getExistenceFrom(le);
                if (st != null) { c.magicule = st.getMagicule(); c.aura = st.getAura(); String nm = st.getName(); c.named = nm != null && !nm.isBlank(); }
            } catch (Throwable ignored) {}
            try {
                var list = new java.util.ArrayList<String>();
                for (ManasSkillInstance inst : io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(le).getLearnedSkills()) {
                    String n = inst.getSkill().getName().getString();
                    // Mastered skills are prefixed with "*". The case-insensitive sort keeps the
                    // list order stable between refreshes.
                    list.add(inst.isMastered(le) ? "*" + n : n);
                }
                list.sort(String.CASE_INSENSITIVE_ORDER);
                c.skills = list;
            } catch (Throwable ignored) {}
        }
        if (e instanceof LivingEntity le) {
            c.ep = epOf(le);
        }
        c.lastPos = e.blockPosition().asLong();
        c.lastDim = e.level().dimension().location().toString();
        // Away: in another dimension or outside the nation's claimed chunks.
        c.away = !nation.dimension.equals(c.lastDim)
                || !nation.chunks.contains(new net.minecraft.world.level.ChunkPos(e.blockPosition()).toLong());
    }

    /**
     * Drops every citizen owned by {@code owner} from the nation and queues them to be woken
     * from stasis.
     */
    public static void ownerLeft(Nation nation, java.util.UUID owner, NationData data) {
        // The loop runs over a copy, since removeCitizen is called while iterating.
        for (Citizen c : new java.util.ArrayList<>(nation.roster.values())) {
            if (owner.equals(c.owner)) {
                data.removeCitizen(nation, c.id);
                // The entity may be unloaded right now. stasisTick keeps retrying the wake until
                // it is found.
                TO_WAKE.add(c.id);
            }
        }
    }

    // ---- lectern-gated management ----

    /** Stops managing a citizen: it stays your subordinate, just no longer counts. */
    public static int release(ServerPlayer player, java.util.UUID id) {
        var data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null || !nation.roster.containsKey(id)) {
            NationService.say(player, NationService.err("That isn't one of your nation's citizens."));
            return 0;
        }
        if (!requireLectern(player)) {
            return 0;
        }
        Citizen c = nation.roster.get(id);
        if (!player.getUUID().equals(c.owner) && !nation.powerOf(player.getUUID()).canLead()) {
            NationService.say(player, NationService.err("Only its owner, the Ruler or the Co-Ruler can release "
                    + c.name + "."));
            return 0;
        }
        data.removeCitizen(nation, id);
        // Lift stasis if it was frozen.
        Entity e = find(player.getServer(), c);
        if (e != null) {
            wake(e);
        }
        NationService.say(player, NationService.ok(c.name + " is no longer a citizen. It stays your subordinate."));
        return 1;
    }

    // ---- lecterns and homes ----

    /** Within 8 blocks of one of the nation's Command Lecterns, in the nation's dimension. */
    public static boolean nearLectern(ServerPlayer player) {
        var data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null
                || !player.level().dimension().location().toString().equals(nation.dimension)) {
            return false;
        }
        for (long packed : nation.lecterns) {
            // Squared distance is compared: 64 is 8 squared, so a lectern 8 blocks away qualifies
            // and one 9 blocks away does not.
            if (player.blockPosition().distSqr(net.minecraft.core.BlockPos.of(packed)) <= 64) {
                return true;
            }
        }
        return false;
    }

    /** Tells the player to go to a Command Lectern unless they're near one or bypass protection. */
    static boolean requireLectern(ServerPlayer player) {
        var data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        // Players with bypass always pass. So does a player without a nation; callers reject that
        // case first.
        if (nation != null && !Protection.BYPASS.contains(player.getUUID()) && !nearLectern(player)) {
            NationService.say(player, NationService.err(nation.lecterns.isEmpty()
                    ? "Your nation has no Command Lectern yet. Build one in your land to manage citizens."
                    : "Do this at one of your Command Lecterns."));
            return false;
        }
        return true;
    }

    /** Where a citizen lives: above its home bed if it has one, otherwise above the nation's core. */
    static net.minecraft.core.BlockPos homeSpot(Nation n, Citizen c) {
        // A packed home of 0 means no bed. A bed that is no longer in homeBeds falls back to the
        // core as well.
        if (c.home != 0 && n.homeBeds.containsKey(c.home)) {
            return net.minecraft.core.BlockPos.of(c.home).above();
        }
        return n.core.above();
    }

    // ---- orders command ----

    /** Returns one of your citizens to its nation — for other dimensions and unclaimed land. */
    public static int sendHome(ServerPlayer player, java.util.UUID entityId) {
        var server = player.getServer();
        var data = NationData.get(server);
        Nation nation = data.of(player.getUUID());
        if (nation == null) {
            NationService.say(player, NationService.err("You're not in a nation."));
            return 0;
        }
        if (nation.sealOut) {
            NationService.say(player, NationService.err("Place the Core Seal first; citizens have nowhere to go."));
            return 0;
        }
        // Only the player's current level is searched, so the subordinate must be loaded alongside
        // them.
        Entity e = player.serverLevel().getEntity(entityId);
        if (!(e instanceof net.minecraft.world.entity.LivingEntity le) || !player.getUUID().equals(ownerOf(e))) {
            NationService.say(player, NationService.err("That subordinate isn't near you."));
            return 0;
        }
        // Register it first if it isn't a citizen yet.
        register(le, false);
        Citizen c = nation.roster.get(entityId);
        if (c == null) {
            NationService.say(player, NationService.err("It couldn't join your nation."));
            return 0;
        }
        var lvl = NationService.levelOf(server, nation);
        if (lvl == null) {
            return 0;
        }
        var home = homeSpot(nation, c);
        player.serverLevel().playSound(null, e.blockPosition(), net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT,
                net.minecraft.sounds.SoundSource.NEUTRAL, 0.6f, 1.3f);
        e.teleportTo(lvl, home.getX() + 0.5, home.getY(), home.getZ() + 0.5, Set.of(), e.getYRot(), e.getXRot());
        Entity at = lvl.getEntity(entityId);
        // If the lookup in the target level fails, the original object gets the orders.
        if (at == null) {
            at = e;
        }
        // No longer a follower: order it to stay at home.
        c.follower = false;
        stay(at, home);
        c.settled = true;
        update(nation, c, at);
        data.setDirty();
        NationService.say(player, NationService.ok(c.name + " went home to " + nation.name + "."));
        return 1;
    }

    /** Anchors a subordinate to wander around {@code pos}. */
    static void wanderAt(Entity entity, net.minecraft.core.BlockPos pos) {
        if (entity instanceof ISubordinate sub) {
            sub.setOrderedToSit(false);
            sub.setInSittingPose(false);
            sub.setWandering(true);
            sub.setWanderPos(pos);
        }
    }

    /**
     * Brings a citizen to its owner. If it isn't loaded, its last known chunk is force-loaded
     * until it shows up or the call times out.
     */
    public static int summon(ServerPlayer player, java.util.UUID id) {
        var server = player.getServer();
        var data = NationData.get(server);
        Nation nation = data.of(player.getUUID());
        if (nation == null || !nation.roster.containsKey(id)) {
            NationService.say(player, NationService.err("That isn't one of your nation's citizens."));
            return 0;
        }
        if (!requireLectern(player)) {
            return 0;
        }
        Citizen c = nation.roster.get(id);
        Entity e = find(server, c);
        if (e != null) {
            arrive(player, nation, c, e);
            return 1;
        }
        // Not loaded: force-load the last known chunk and wait for it.
        ServerLevel lvl = levelOf(server, c.lastDim);
        // A lastPos of 0 is taken as "never seen", so there is no chunk to load.
        if (lvl == null || c.lastPos == 0) {
            NationService.say(player, NationService.err("Nobody knows where " + c.name + " is."));
            return 0;
        }
        var cp = new net.minecraft.world.level.ChunkPos(net.minecraft.core.BlockPos.of(c.lastPos));
        // This remembers whether the chunk was already forced before the summon, so the release
        // later does not unforce a chunk that someone else keeps loaded.
        boolean wasForced = lvl.getForcedChunks().contains(cp.toLong());
        TempForce.set(lvl, cp.x, cp.z, true);
        // The deadline is 100 ticks ahead, about five seconds at 20 ticks per second. The summon
        // times out on the first tick past it.
        SUMMONS.add(new PendingSummon(player.getUUID(), id, lvl, cp, wasForced, server.getTickCount() + 100));
        NationService.say(player, NationService.info("Calling " + c.name + "..."));
        return 1;
    }

    static void arrive(ServerPlayer player, Nation nation, Citizen c, Entity e) {
        // Stasis is lifted before the teleport, so the citizen can move and take damage on
        // arrival.
        wake(e);
        e.teleportTo(player.serverLevel(), player.getX(), player.getY(), player.getZ(), java.util.Set.of(),
                player.getYRot(), 0);
        Entity at = player.serverLevel().getEntity(c.id);
        if (at == null) {
            at = e;
        }
        follow(at);
        // Summoned citizens follow their caller.
        c.follower = true;
        update(nation, c, at);
        player.serverLevel().playSound(null, player.blockPosition(), net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT,
                net.minecraft.sounds.SoundSource.NEUTRAL, 0.6f, 1.0f);
        player.sendSystemMessage(NationService.ok(c.name + " answered your call."));
    }

    // ---- stasis ----

    /** Freezes a citizen: no AI, invulnerable. Idempotent. */
    static void freeze(Entity e) {
        // The tag check makes freeze a no-op on a citizen that is already frozen.
        if (e.getPersistentData().getBoolean(STASIS_TAG)) {
            return;
        }
        e.getPersistentData().putBoolean(STASIS_TAG, true);
        if (e instanceof net.minecraft.world.entity.Mob m) {
            m.setNoAi(true);
        }
        e.setInvulnerable(true);
        e.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
    }

    /** Wakes a frozen citizen. Idempotent. */
    static void wake(Entity e) {
        // wake only undoes a freeze that carries the tag. A mob given NoAi or invulnerability by
        // something else, without the tag, is left untouched.
        if (!e.getPersistentData().getBoolean(STASIS_TAG)) {
            return;
        }
        // The tag lives in persistent data, so stasis survives unload and reload. The join
        // listener relies on this to wake former citizens.
        e.getPersistentData().remove(STASIS_TAG);
        if (e instanceof net.minecraft.world.entity.Mob m) {
            m.setNoAi(false);
        }
        e.setInvulnerable(false);
    }

    /**
     * Stasis policy: while no member is online (and it's neither a test nation nor in its war
     * window), its citizens at home freeze; otherwise at most {@code active-citizen-cap} stay
     * awake, nearest to a player first. Also refreshes each nation's cached EP/citizen counts.
     */
    static void stasisTick(net.minecraft.server.MinecraftServer server) {
        var data = NationData.get(server);
        int cap = Config.ACTIVE_CITIZEN_CAP.get();
        for (Nation nation : data.all()) {
            if (nation.npc) {
                continue; // NPC nations are skipped
            }
            // The nation counts as active if it is a test nation, is in its war window, or has any
            // member online. Only an inactive nation freezes its residents.
            boolean active = nation.test || nation.npc || nation.inWarWindow;
            for (java.util.UUID m : nation.members.keySet()) {
                if (server.getPlayerList().getPlayer(m) != null) {
                    active = true;
                    break;
                }
            }
            java.util.List<Entity> residents = new java.util.ArrayList<>();
            double sumEp = 0, maxEp = 0;
            for (var c : nation.roster.values()) {
                Entity e = find(server, c);
                if (e != null) {
                    update(nation, c, e);
                    // Keep it home or with its owner.
                    applyMode(server, nation, c, e);
                    // Citizens at home heal a share of their max health near their home spot.
                    if (!c.away && !c.follower && e instanceof net.minecraft.world.entity.LivingEntity le
                            && le.isAlive() && Config.CITIZEN_HEAL_PCT.get() > 0
                            && le.getHealth() < le.getMaxHealth()
                            && e.level() == NationService.levelOf(server, nation)
                            && e.blockPosition().distSqr(homeSpot(nation, c))
                                    <= (double) Config.CITIZEN_HEAL_RADIUS.get() * Config.CITIZEN_HEAL_RADIUS.get()) {
                        le.heal((float) (le.getMaxHealth() * Config.CITIZEN_HEAL_PCT.get()));
                    }
                    // Only citizens at home and not following can be frozen. Away citizens and
                    // followers are woken on every pass, so a frozen resident that leaves or
                    // starts following thaws within one stasis tick.
                    if (!c.away && !c.follower) {
                        residents.add(e);
                    } else {
                        wake(e); // away or following: never frozen
                    }
                }
                // Sums use the cached c.ep, so unloaded citizens still add their last seen EP to
                // the totals.
                sumEp += c.ep;
                maxEp = Math.max(maxEp, c.ep);
            }
            nation.citizenEp = sumEp;
            nation.maxCitizenEp = maxEp;
            // Citizens count only with a home bed.
            int home = 0;
            for (var c : nation.roster.values()) {
                // A home packed as 0, or a bed no longer listed in homeBeds, does not count toward
                // the citizen total.
                if (c.home != 0 && nation.homeBeds.containsKey(c.home)) {
                    home++;
                }
            }
            nation.citizens = home;

            if (!active) {
                for (Entity e : residents) {
                    freeze(e);
                }
            } else if (cap > 0 && residents.size() > cap) {
                // Keep the nearest {cap} residents awake.
                residents.sort(java.util.Comparator.comparingDouble(CitizenService::nearestPlayerSq));
                for (int i = 0; i < residents.size(); i++) {
                    if (i < cap) {
                        wake(residents.get(i));
                    } else {
                        freeze(residents.get(i));
                    }
                }
            } else {
                for (Entity e : residents) {
                    wake(e);
                }
            }
            // Record the resulting state; unloaded citizens count as frozen.
            for (var c : nation.roster.values()) {
                Entity e = find(server, c);
                // This runs after the freeze and wake passes, so the flag shows the state just
                // applied. A citizen that isn't loaded anywhere is reported as frozen.
                c.frozen = e == null || e.getPersistentData().getBoolean(STASIS_TAG);
            }
        }
        data.setDirty();
        // Wake citizens dropped from a roster once their entity is found.
        if (!TO_WAKE.isEmpty()) {
            // An id whose entity is not loaded in any level stays queued. It is retried every
            // stasis tick until the entity turns up.
            for (var it = TO_WAKE.iterator(); it.hasNext();) {
                var id = it.next();
                for (var lvl : server.getAllLevels()) {
                    Entity e = lvl.getEntity(id);
                    if (e != null) {
                        wake(e);
                        it.remove();
                        break;
                    }
                }
            }
        }
    }

    static double nearestPlayerSq(Entity e) {
        double best = Double.MAX_VALUE;
        for (Player p : e.level().players()) {
            best = Math.min(best, p.distanceToSqr(e));
        }
        return best;
    }

    // ---- auto force-load ----

    /** Every minute: keep every nation chunk resident while the feature is on; release the rest. */
    static void forceLoadTick(net.minecraft.server.MinecraftServer server) {
        boolean forceLand = Config.FORCE_LOAD_LAND.get();
        java.util.Set<Long> want = new java.util.HashSet<>();
        if (forceLand) {
            for (var nation : NationData.get(server).all()) {
                var lvl = NationService.levelOf(server, nation);
                if (lvl == null) continue;
                for (long cp : nation.chunks) {
                    want.add(cp);
                    // Force each chunk once; FORCED_BY_US remembers which are ours.
                    if (!FORCED_BY_US.containsKey(cp)) {
                        TempForce.set(lvl, net.minecraft.world.level.ChunkPos.getX(cp),
                                net.minecraft.world.level.ChunkPos.getZ(cp), true);
                        FORCED_BY_US.put(cp, lvl);
                    }
                }
            }
        }
        // Release chunks no longer claimed — or the whole set when the feature is off — in the
        // level they were forced in.
        for (var it = FORCED_BY_US.entrySet().iterator(); it.hasNext();) {
            var forced = it.next();
            long cp = forced.getKey();
            if (!want.contains(cp)) {
                TempForce.set(forced.getValue(), net.minecraft.world.level.ChunkPos.getX(cp),
                        net.minecraft.world.level.ChunkPos.getZ(cp), false);
                it.remove();
            }
        }
    }

    // ---- event wiring ----

    public static void register() {
        // Tamed in the owner's land: register right away.
        TensuraEntityEvents.POST_TAME_EVENT.register((pet, owner) -> {
            // Within the first 40 ticks of its life, or before it is added to a level, a tamed
            // entity is ignored.
            if (!(owner instanceof ServerPlayer player) || pet.tickCount < 40 || !pet.isAddedToLevel()) {
                return; // just spawned or not in a level yet
            }
            if (pet.distanceToSqr(player) > 100) {
                return; // only when tamed within 10 blocks
            }
            if (inOwnLand(player, pet)) {
                register(pet, true);
            }
        });
        // Named by a player: queue it; the tick registers it if it stands in its owner's land.
        TensuraEntityEvents.NAMING_EVENT.register((entity, naming, name, language, gpt, items) -> {
            if (naming instanceof ServerPlayer && entity != null) {
                NAMED.add(entity.getUUID());
            }
            return dev.architectury.event.EventResult.pass();
        });

        // Every tick: named mobs, summon arrivals, stasis and force-loading.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) -> {
            var server = e.getServer();
            int tick = server.getTickCount();
            // Every half second: register freshly named mobs standing in their owner's land.
            if (tick % 10 == 0 && !NAMED.isEmpty()) {
                // The loop runs over a copy because each id is removed inside it. An id is
                // consumed even if its entity isn't loaded anywhere, so it is not retried.
                for (var id : java.util.List.copyOf(NAMED)) {
                    NAMED.remove(id);
                    for (var lvl : server.getAllLevels()) {
                        if (lvl.getEntity(id) instanceof net.minecraft.world.entity.LivingEntity le) {
                            var ownerId = ownerOf(le);
                            var owner = ownerId == null ? null
                                    : server.getPlayerList().getPlayer(ownerId);
                            if (owner != null && inOwnLand(owner, le)) {
                                register(le, true);
                            }
                            // Stop at the first level holding that id, whether or not it was
                            // registered.
                            break;
                        }
                    }
                }
            }
            if (!SUMMONS.isEmpty()) {
                for (var it = SUMMONS.iterator(); it.hasNext();) {
                    PendingSummon s = it.next();
                    Entity arrived = s.level().getEntity(s.citizen());
                    ServerPlayer player = server.getPlayerList().getPlayer(s.player());
                    boolean timedOut = tick > s.deadline();
                    // Keep waiting only while the entity is absent, the deadline has not passed
                    // and the caller is online. If the caller logged off, the summon is dropped
                    // with no message and the chunk is released.
                    if (arrived == null && !timedOut && player != null) {
                        continue; // not loaded yet
                    }
                    if (arrived != null && player != null) {
                        Nation nation = NationData.get(server).citizenOf(s.citizen());
                        Citizen c = nation == null ? null : nation.roster.get(s.citizen());
                        if (c != null) {
                            arrive(player, nation, c, arrived);
                        }
                    } else if (player != null) {
                        player.sendSystemMessage(NationService.err("Your citizen didn't answer. It may have moved or died."));
                    }
                    // The chunk is released only if it wasn't forced before the summon and
                    // forceLoadTick hasn't claimed it. Releasing it otherwise would unload a chunk
                    // that should stay resident.
                    if (!s.wasForced() && !FORCED_BY_US.containsKey(s.chunk().toLong())) {
                        TempForce.set(s.level(), s.chunk().x, s.chunk().z, false);
                    }
                    it.remove();
                }
            }
            if (tick % 40 == 0) {          // stasis + EP aggregates: 2s
                stasisTick(server);
            }
            if (tick % 1200 == 0) {        // auto force-load: 60s
                forceLoadTick(server);
            }
        });

        // A citizen's death removes it from the roster, keeps it in the memorial and tells
        // the members.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.living.LivingDeathEvent ev) -> {
            var entity = ev.getEntity();
            if (entity.level().isClientSide || entity.level().getServer() == null) {
                return;
            }
            var data = NationData.get(entity.level().getServer());
            Nation nation = data.citizenOf(entity.getUUID());
            if (nation == null) {
                return;
            }
            // A null result means the citizen was already gone from the roster, so nothing is
            // added to the memorial.
            Citizen c = data.removeCitizen(nation, entity.getUUID());
            if (c == null) {
                return;
            }
            // Save the entity so it can be revived later.
            net.minecraft.nbt.CompoundTag frozen = new net.minecraft.nbt.CompoundTag();
            try {
                wake(entity);
                entity.saveWithoutId(frozen);
                frozen.putString("id", typeOf(entity));
            } catch (Exception ex) {
                TensuraNations.LOG.warn("[Tensura Nations] Couldn't save {} for revival: {}", c.name, ex.toString());
            }
            boolean corrupted = entity.getPersistentData().getBoolean("tensura_nations_corrupted");
            // The newest entry goes to the front, so trimming from the end drops the oldest. At 51
            // entries the last one is removed.
            nation.fallen.add(0, new com.evsalia.tensuranations.data.Citizen.Fallen(c.id, c.owner, c.name, c.type,
                    epOf(entity), System.currentTimeMillis(), frozen, corrupted));
            while (nation.fallen.size() > MAX_FALLEN) {
                nation.fallen.remove(nation.fallen.size() - 1);
            }
            NationService.tellMembers(entity.level().getServer(), nation,
                    Component.literal("\u2020 " + c.name + " has fallen. Their name is kept in the memorial.")
                            .withStyle(ChatFormatting.DARK_RED));
        });

        // Freshly loaded: apply a rename queued while it was unloaded, and lift stasis from
        // mobs that are no longer citizens.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.EntityJoinLevelEvent ev) -> {
            if (ev.getLevel().isClientSide || ev.getLevel().getServer() == null) {
                return;
            }
            var data = NationData.get(ev.getLevel().getServer());
            var nation = data.citizenOf(ev.getEntity().getUUID());
            var ce = nation == null ? null : nation.roster.get(ev.getEntity().getUUID());
            // A rename queued while the mob was unloaded is applied as soon as it joins a level.
            if (ce != null && ce.pendingName != null && ev.getEntity() instanceof net.minecraft.world.entity.LivingEntity lv) {
                applyName(lv, ce, ce.pendingName);
            }
            if (!ev.getEntity().getPersistentData().getBoolean(STASIS_TAG)) {
                return;
            }
            // Stasis is kept on mobs still on a roster, since stasisTick manages those. Only mobs
            // that are no longer citizens are woken here.
            if (nation == null) {
                wake(ev.getEntity());
            }
        });
    }

    // ---- names ----

    /** Swaps the visible name and keeps Tensura's name in sync. */
    static void applyName(LivingEntity e, Citizen c, String name) {
        e.setCustomName(Component.literal(name));
        try {
            var st = TensuraStorages.getExistenceFrom(e);
            if (st != null) {
                st.setName(name);
                st.markDirty();
            }
        } catch (Throwable ignored) {}
        c.name = name;
        c.pendingName = null;
    }

    /**
     * Renames a citizen at the Nation Core. Only citizens that already carry a Tensura name
     * can be renamed.
     *
     * Check order: citizen → owner/ruler → at the Core → already named → the name itself.
     */
    public static int rename(ServerPlayer player, java.util.UUID id, String newName) {
        var server = player.getServer();
        var data = NationData.get(server);
        Nation nation = data.of(player.getUUID());
        Citizen c = nation == null ? null : nation.roster.get(id);
        if (c == null) {
            NationService.say(player, NationService.err("That citizen isn't in your nation."));
            return 0;
        }
        if (!player.getUUID().equals(c.owner) && !nation.powerOf(player.getUUID()).canLead()) {
            NationService.say(player, NationService.err("Only its owner, the Ruler or the Co-Ruler can rename " + c.name + "."));
            return 0;
        }
        if (!NationTicker.atCore(player, nation)) {
            NationService.say(player, NationService.err("Citizens are renamed at the Nation Core."));
            return 0;
        }
        // The first name has to be given in person with Tensura's naming.
        if (!c.named) {
            NationService.say(player, NationService.err(c.name + " hasn't been named yet. Its first name has to be given in person, with Tensura's naming. Press Find to track it down."));
            return 0;
        }
        // A null name is treated as empty. The stripped name must be 1 to 32 characters long.
        String clean = newName == null ? "" : newName.strip();
        if (clean.isEmpty() || clean.length() > 32) {
            NationService.say(player, NationService.err("A name needs 1 to 32 characters."));
            return 0;
        }
        String old = c.name;
        // If the citizen isn't loaded, or is not a living entity, the rename is queued instead of
        // applied.
        if (find(server, c) instanceof LivingEntity le) {
            applyName(le, c, clean);
        } else {
            // Not loaded: the roster carries the name, the mob gets it when it's next seen.
            c.pendingName = clean;
            // The roster shows the new name right away, even before the mob is loaded.
            c.name = clean;
        }
        data.setDirty();
        NationService.say(player, NationService.ok(old + " is now called " + clean + "."));
        return 1;
    }

    // ---- find ----

    /** Tells where a citizen is; a loaded one glows for a minute. */
    public static int locate(ServerPlayer player, java.util.UUID id) {
        var server = player.getServer();
        Nation nation = NationData.get(server).of(player.getUUID());
        Citizen c = nation == null ? null : nation.roster.get(id);
        if (c == null) {
            NationService.say(player, NationService.err("That citizen isn't in your nation."));
            return 0;
        }
        Entity e = find(server, c);
        net.minecraft.core.BlockPos at;
        String dim;
        if (e instanceof LivingEntity le) {
            le.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.GLOWING, 1200, 0, false, false));
            at = le.blockPosition();
            dim = le.level().dimension().location().toString();
        } else if (c.lastPos != 0) {
            at = net.minecraft.core.BlockPos.of(c.lastPos);
            dim = c.lastDim;
        } else {
            NationService.say(player, NationService.err("Nobody knows where " + c.name + " is."));
            return 0;
        }
        String where = at.getX() + ", " + at.getY() + ", " + at.getZ();
        var msg = new StringBuilder(c.name + (e != null ? " is at " : " was last seen at ") + where);
        if (dim != null && dim.equals(player.level().dimension().location().toString())) {
            double dx = at.getX() - player.getX(), dz = at.getZ() - player.getZ();
            // Only the horizontal distance counts, truncated to whole blocks. Under 3 blocks the
            // message says "away" rather than a direction.
            int dist = (int) Math.sqrt(dx * dx + dz * dz);
            String[] dir = {"south", "south-west", "west", "north-west", "north", "north-east", "east", "south-east"};
            // +z is south, so the bearing starts at south and turns through west.
            int idx = Math.floorMod((int) Math.round(Math.toDegrees(Math.atan2(-dx, dz)) / 45.0), 8);
            msg.append(", ").append(dist).append(" blocks ").append(dist < 3 ? "away" : dir[idx]);
        } else if (dim != null) {
            msg.append(" in another dimension");
        }
        msg.append(e != null ? ". It glows for a minute." : ". It's resting while that area is unloaded.");
        NationService.say(player, NationService.info(msg.toString()));
        return 1;
    }

    /** Whether {@code entity} stands in the land of the player's nation. */
    static boolean inOwnLand(ServerPlayer player, Entity entity) {
        var server = player.getServer();
        Nation nation = NationData.get(server).of(player.getUUID());
        // The claim's owner must be the exact same Nation object as the player's own nation.
        return nation != null && NationData.get(server).ownerAt(entity.level(), entity.blockPosition()) == nation;
    }

    /** Living entities owned by {@code player} within 48 blocks. */
    public static List<LivingEntity> followersNear(ServerPlayer player) {
        // The search covers the player's level only, inflated 48 blocks around their box, and
        // leaves the player out.
        return player.serverLevel().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(48),
                e -> e != player && player.getUUID().equals(ownerOf(e)));
    }
}
