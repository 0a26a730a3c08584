/*
 * Spawns creatures that wait at a nation's core until a member takes them or sends them away. A
 * tick listener drives it: the pending-call queue runs every tick, and once a minute each nation
 * is checked. Refugees waiting past the configured hours leave, and a 1-in-N roll may call arrive.
 * arrive picks a kind weighted by kinship with the roster's races, spawns a group near the core,
 * tags each creature with the nation id and records it in nation.refugees. accept tames a refugee
 * through take, and sendAway discards it. A refugee in unloaded chunks goes through the pending
 * map, which force-loads the core chunks for up to 10 seconds.
 */
package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.data.Citizen;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.data.Refugees;

import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Refugees: every now and then creatures show up at a nation's core. Members get told, and the
 *  new arrivals wait by the core until someone answers them at a Command Lectern. */
public final class RefugeeService {
    private RefugeeService() {}

    /**
     * Persistent-data key whose value is the owning nation's UUID as a string, which the join
     * listener parses back.
     */
    public static final String TAG = "tensura_nations_refugee";

    // Entity ids that turned out not to be tameable; skipped from then on.
    private static final Set<String> NOT_TAMABLE = new HashSet<>();

    /**
     * Installs three listeners on the NeoForge bus, so it should be called once.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            MinecraftServer server = event.getServer();
            // The pending queue is served every tick, ahead of the minute gate, so a called
            // refugee can be taken within its 10-second window.
            if (!pending.isEmpty()) pendingTick(server);
            // 1200 ticks is 60 seconds; the check runs on ticks 600, 1800, 3000 and so on.
            if (server.getTickCount() % 1200 != 600) return; // 1min
            // Walks a copy of the nation list. A failure in one nation is logged and does not stop
            // the checks for the others.
            for (Nation nation : new ArrayList<>(NationData.get(server).all())) {
                try {
                    minute(server, nation);
                } catch (Exception e) {
                    TensuraNations.LOG.warn("[Tensura Nations] Refugee check failed for {}: {}", nation.name, e.toString());
                }
            }
        });
        // Refugees keep to themselves until you take them.
        NeoForge.EVENT_BUS.addListener((LivingChangeTargetEvent event) -> {
            // Any new non-null target for a tagged creature is cancelled, while clearing a target
            // is let through.
            if (event.getEntity().getPersistentData().contains(TAG)
                && event.getNewAboutToBeSetTarget() != null) event.setCanceled(true);
        });
        // Refugees loaded from disk whose nation is gone or no longer lists them as waiting are dropped.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event) -> {
            // Only server-side joins are checked, since the nation data comes from the server.
            if (event.getLevel().isClientSide || event.getLevel().getServer() == null) return;
            Entity entity = event.getEntity();
            // Fresh spawns from spawn are not loaded from disk, so only creatures restored from
            // saved chunks are checked here.
            if (!event.loadedFromDisk() || !entity.getPersistentData().contains(TAG)) return;
            java.util.UUID nationId;
            try {
                // A tag value that is not a valid UUID cancels the join, so the creature is never
                // added.
                nationId = java.util.UUID.fromString(entity.getPersistentData().getString(TAG));
            } catch (Exception e) { event.setCanceled(true); return; }
            Nation nation = NationData.get(event.getLevel().getServer()).byId(nationId);
            // A cancelled join keeps the saved creature out of the level. This cleans up refugees
            // whose record was removed while their chunk was unloaded.
            if (nation == null || !nation.refugees.containsKey(entity.getUUID())) event.setCanceled(true);
        });
    }

    static void minute(MinecraftServer server, Nation nation) {
        // Wall-clock milliseconds, matching arrivedAt, so waiting time keeps counting while the
        // server is off.
        long now = System.currentTimeMillis();
        ServerLevel level = NationService.levelOf(server, nation);

        // Refugees that waited too long give up and leave.
        long maxWait = Config.REFUGEE_WAIT_HOURS.get() * 3_600_000L;
        // Iterates a copy because expired entries are removed from the map. A setting of 2 hours
        // gives maxWait = 7,200,000 ms.
        for (Nation.Waiting waiting : new ArrayList<>(nation.refugees.values())) {
            if (now - waiting.arrivedAt() > maxWait) {
                nation.refugees.remove(waiting.id());
                // If the core level is missing or the creature is unloaded, only the record is
                // dropped. The join listener discards the creature when it loads again.
                Entity lost = level == null ? null : level.getEntity(waiting.id());
                if (lost != null) leave(level, lost);
                NationService.tellMembers(server, nation, NationService.info(
                    "The " + waiting.name() + " waiting at your core gave up and left."));
            }
        }

        // A setting of zero or less stops new arrivals, but the expiry pass above still runs.
        if (Config.REFUGEE_MINUTES.get() <= 0) return; // refugees off
        boolean someoneOnline = nation.members.keySet().stream().anyMatch(id -> server.getPlayerList().getPlayer(id) != null);
        // The gate requires any member to be online, checked against the member key set.
        if (!someoneOnline || level == null) return; // needs a member online and the core's level
        // roughly "every N minutes": one tick a minute, a 1-in-N roll
        if (level.getRandom().nextInt(Math.max(1, Config.REFUGEE_MINUTES.get())) != 0) return;

        // The reason string arrive returns is ignored on this path.
        arrive(server, nation);
    }

    /** Forces one refugee arrival now. Returns why it couldn't happen, or null on success. */
    public static String arrive(MinecraftServer server, Nation nation) {
        long now = System.currentTimeMillis();
        ServerLevel level = NationService.levelOf(server, nation);
        // sealOut is reported as the core being moved.
        if (level == null || nation.sealOut) return "the core is being moved";
        if (nation.dormant) return "the nation is dormant";

        // Only arrive where they can live: no free bed = nobody knocks. Each waiting refugee
        // already counts against a free bed.
        int free = HomeService.freeBeds(nation) - nation.refugees.size();
        // Each refugee already waiting holds a bed. With 5 free beds and 2 waiting, free is 3.
        if (free <= 0) return "there are no free beds in valid homes";
        // Counts individual creatures, not groups, against the limit.
        if (nation.refugees.size() >= Config.REFUGEE_MAX_WAITING.get()) return "too many refugees are already waiting";
        RandomSource random = level.getRandom();

        // Returns null when every kind is below the nation's level, untameable or weighted to
        // zero.
        Refugees.Entry chosen = pick(nation, random);
        if (chosen == null) return "no refugee kinds fit this nation";

        // With groupMin 2 and groupMax 4, count is 2 plus nextInt(3), so 2 to 4, capped at free.
        // If groupMax is below groupMin, the Math.max gives nextInt(1), which is always 0, so
        // count is groupMin.
        int count = Math.min(free, chosen.groupMin()
            + random.nextInt(Math.max(1, chosen.groupMax() - chosen.groupMin() + 1)));
        String what = null;
        int made = 0;
        for (int n = 0; n < count; n++) {
            LivingEntity spawned = spawn(level, nation, chosen, random);
            // Stops at the first failure but keeps the creatures already spawned.
            if (spawned == null) break; // entity type missing or not tameable
            // Every creature in the group is the same type, so the last name is used for the
            // message.
            what = spawned.getType().getDescription().getString();
            nation.refugees.put(spawned.getUUID(),
                new Nation.Waiting(spawned.getUUID(), chosen.entity(), what, chosen.tier(), now));
            made++;
        }
        if (made == 0) return "the creature couldn't be spawned";
        // Marks the saved data dirty so the new waiting entries are written out.
        NationData.get(server).setDirty();
        level.playSound(null, nation.core, SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 1f, 1.2f);
        // The message pluralises by adding s unless the name already ends in s, so 3 Goblin
        // becomes "3 Goblins". Tier 4 and above, and tier 3, add a rarity line.
        NationService.tellMembers(server, nation, Component.literal("\u2726 " + (made == 1 ? "A " + what
            : made + " " + what + (what.endsWith("s") ? "" : "s")) + " arrived at your Nation Core seeking refuge."
            + (chosen.tier() >= 4 ? " A presence like this is rarely seen!"
            : chosen.tier() == 3 ? " They're a rare sight." : "")
            + " Answer them at a Command Lectern.").withStyle(ChatFormatting.AQUA));
        return null;
    }

    /**
     * Chooses one refugee kind by weighted random over entries the nation's level allows,
     * favouring kinds whose family matches a race already on the roster.
     */
    static Refugees.Entry pick(Nation nation, RandomSource random) {
        Set<String> races = new HashSet<>();
        // Collects the distinct non-null citizen types on the roster; these are matched against
        // each entry's family list.
        for (Citizen citizen : nation.roster.values()) if (citizen.type != null) races.add(citizen.type);
        double newRace = Config.REFUGEE_NEW_RACE.get();
        // Weighted pick over the level-eligible list; a kind your people already have keeps full weight.
        List<Refugees.Entry> pool = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        double total = 0;
        for (Refugees.Entry entry : Refugees.all()) {
            if (nation.level < entry.minLevel() || NOT_TAMABLE.contains(entry.entity())) continue;
            boolean kin = false;
            // One matching family string is enough to count as kin.
            for (String family : entry.family()) if (races.contains(family)) { kin = true; break; }
            // A non-kin entry of weight 10 with a newRace setting of 0.2 gets weight 2. A newRace
            // of 0 drops every non-kin kind through the check below.
            double w = entry.weight() * (kin ? 1.0 : newRace);
            if (w <= 0) continue;
            pool.add(entry); weights.add(w); total += w;
        }
        if (pool.isEmpty()) return null;
        // With weights 3 and 1, total is 4. A roll of 3.5 becomes 0.5 after the first entry and
        // -0.5 after the second, so the second entry is chosen.
        double roll = random.nextDouble() * total;
        for (int i = 0; i < pool.size(); i++) {
            roll -= weights.get(i);
            if (roll <= 0) return pool.get(i);
        }
        // Reached only if rounding leaves the roll just above zero after the last weight.
        return pool.get(pool.size() - 1);
    }

    /** Spawns one tameable refugee on free ground near the core. Null if it can't be. */
    static LivingEntity spawn(ServerLevel level, Nation nation, Refugees.Entry chosen, RandomSource random) {
        // An entity id that does not parse, or is not registered, yields null and counts as a
        // failed spawn in arrive.
        ResourceLocation id = ResourceLocation.tryParse(chosen.entity());
        if (id == null) return null;
        @SuppressWarnings({"unchecked", "rawtypes"})
        EntityType type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        if (type == null) return null;
        Entity entity = type.create(level);
        // Tameable here means a Mob that implements ISubordinate or extends TamableAnimal; take
        // relies on the same two cases.
        if (!(entity instanceof Mob mob) || (!(mob instanceof ISubordinate) && !(mob instanceof TamableAnimal))) {
            // Not tameable: drop it and don't offer this kind again
            if (entity != null) entity.discard();
            // The set lives only in memory, so these kinds are offered again after a restart.
            NOT_TAMABLE.add(chosen.entity());
            TensuraNations.LOG.info("[Tensura Nations] {} can't be tamed, so it won't come as a refugee", chosen.entity());
            return null;
        }
        // Where: near (not inside) the core, on the nation's own land
        BlockPos at = null;
        for (int tries = 0; tries < 12 && at == null; tries++) {
            // Each axis gets an offset of 3 to 7 blocks in a random direction, so the spot is
            // never within 3 blocks of the core on either axis.
            int dx = (random.nextBoolean() ? 1 : -1) * (3 + random.nextInt(5));
            int dz = (random.nextBoolean() ? 1 : -1) * (3 + random.nextInt(5));
            int x = nation.core.getX() + dx, z = nation.core.getZ() + dz;
            // Places the creature on the highest motion-blocking block at that column, ignoring
            // leaves.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            // Rejects spots whose land this nation does not own.
            if (NationData.get(level.getServer()).ownerAt(level, pos) != nation) continue;
            // The spot is accepted only if the creature's bounding box, centred on the block, hits
            // nothing there.
            if (level.noCollision(mob, mob.getType().getDimensions().makeBoundingBox(
                pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5))) at = pos;
        }
        // After 12 failed tries the creature is placed directly above the core.
        if (at == null) at = nation.core.above();
        mob.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, random.nextFloat() * 360f, 0);
        // Finalised before addFreshEntity, using the difficulty at the chosen spot.
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.EVENT, null);
        mob.setPersistenceRequired(); // it must not despawn while waiting
        // This tag makes the target and join listeners treat the creature as a waiting refugee of
        // this nation.
        mob.getPersistentData().putString(TAG, nation.id.toString());
        mob.setInvulnerable(true);   // nothing can hurt it while it waits
        mob.setTarget(null);         // it starts without a target
        // It waits in a ~6-block pen around where it spawned.
        if (mob instanceof PathfinderMob pathfinder) pathfinder.restrictTo(at, 6);
        // The creature enters the world only after the tag and settings are in place.
        level.addFreshEntity(mob);
        level.sendParticles(ParticleTypes.END_ROD, at.getX() + 0.5, at.getY() + 1, at.getZ() + 0.5, 20, 0.4, 0.8, 0.4, 0.02);
        return mob;
    }

    /** Sends a refugee off with a puff of smoke. */
    static void leave(ServerLevel level, Entity entity) {
        // Shows the smoke at the creature's last position, before discard removes it.
        level.sendParticles(ParticleTypes.CLOUD, entity.getX(), entity.getY() + 0.6, entity.getZ(), 16, 0.3, 0.4, 0.3, 0.02);
        entity.discard();
    }

    /**
     * Returns null when the core's level is missing or the creature is not currently loaded.
     */
    static Entity find(MinecraftServer server, Nation nation, UUID id) {
        ServerLevel level = NationService.levelOf(server, nation);
        return level == null ? null : level.getEntity(id);
    }

    // Refugees being called from unloaded chunks around the core: the chunks are kept loaded and
    // the call is given up after 10 seconds.
    private record Pending(UUID refugee, UUID player, UUID nation, int askedAt) {}
    /**
     * Keyed by refugee UUID, so each refugee has at most one call in progress.
     */
    private static final Map<UUID, Pending> pending = new HashMap<>();

    private static void forceCore(ServerLevel level, Nation nation, boolean on) {
        // Shifting right by 4 gives chunk coordinates; the loop toggles the 3×3 chunk block
        // centred on the core's chunk.
        int cx = nation.core.getX() >> 4, cz = nation.core.getZ() >> 4;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) TempForce.set(level, cx + dx, cz + dz, on);
    }

    /**
     * Runs only while calls are pending. It finishes each call whose refugee has loaded, whose 10
     * seconds are up, or whose caller has logged off.
     */
    private static void pendingTick(MinecraftServer server) {
        for (Pending item : new ArrayList<>(pending.values())) {
            Nation nation = NationData.get(server).byId(item.nation());
            ServerLevel level = nation == null ? null : NationService.levelOf(server, nation);
            ServerPlayer player = server.getPlayerList().getPlayer(item.player());
            Entity loaded = level == null ? null : level.getEntity(item.refugee());
            // 200 ticks is 10 seconds at 20 ticks per second.
            boolean expired = server.getTickCount() - item.askedAt() > 200; // 10s to answer
            if (loaded != null || expired || player == null) {
                pending.remove(item.refugee());
                // The core chunks are released only when no other call for the same nation is
                // still waiting, since those calls share the forced chunks.
                if (level != null && pending.values().stream().noneMatch(p -> p.nation().equals(item.nation()))) {
                    forceCore(level, nation, false);
                }
                if (nation != null && nation.refugees.containsKey(item.refugee())) {
                    // The creature is taken only if it is still listed and its caller is online;
                    // otherwise it stays waiting.
                    if (loaded instanceof LivingEntity living && player != null) {
                        take(player, nation, living);
                    } else if (loaded == null && expired) {
                        Nation.Waiting waiting = nation.refugees.remove(item.refugee());
                        NationData.get(server).setDirty();
                        if (player != null) NationService.say(player, NationService.err(
                            "The " + waiting.name() + " couldn't be found at your core. It must have wandered off."));
                    }
                }
            }
        }
    }

    /** Takes a waiting refugee into the player's service, calling it from the core if it isn't loaded. */
    public static int accept(ServerPlayer player, UUID id) {
        MinecraftServer server = player.getServer();
        // The nation is found from the caller's membership, so only refugees of the player's own
        // nation can be accepted.
        Nation nation = NationData.get(server).of(player.getUUID());
        if (nation == null || !nation.refugees.containsKey(id)) {
            NationService.say(player, NationService.err("That refugee isn't waiting anymore."));
            return 0;
        }
        // Checked before any call is queued, so a failed lectern check leaves no pending entry or
        // forced chunks.
        if (!CitizenService.requireLectern(player)) return 0;
        // A second accept during a call returns 0 quietly.
        if (pending.containsKey(id)) return 0; // one taking is enough
        if (find(server, nation, id) instanceof LivingEntity living) return take(player, nation, living);
        // Not loaded: keep the core chunks loaded and take it once it shows up
        ServerLevel level = NationService.levelOf(server, nation);
        if (level == null) return 0;
        // Forces the chunks before the entry is added so pendingTick can see the creature once its
        // chunk loads.
        forceCore(level, nation, true);
        pending.put(id, new Pending(id, player.getUUID(), nation.id, server.getTickCount()));
        NationService.say(player, NationService.info("Calling the refugee from your core..."));
        // Returns 1 while the call is only queued; the taking itself happens later in pendingTick.
        return 1;
    }

    private static int take(ServerPlayer player, Nation nation, LivingEntity living) {
        MinecraftServer server = player.getServer();
        UUID id = living.getUUID();
        // Tames through Tensura's ISubordinate when the creature has it, otherwise through the
        // vanilla TamableAnimal.
        if (living instanceof ISubordinate subordinate) subordinate.tame(player);
        else if (living instanceof TamableAnimal animal) animal.tame(player);
        // No longer a refugee: it can take damage and move freely again
        living.getPersistentData().remove(RefugeeService.TAG);
        // Clears the tag and invulnerability set by spawn, so the listeners stop treating it as a
        // refugee.
        living.setInvulnerable(false);
        if (living instanceof PathfinderMob pathfinder) pathfinder.clearRestriction();
        // The entry is removed before the creature is registered as a citizen, so it is no longer
        // counted against free beds.
        nation.refugees.remove(id);
        CitizenService.register(living, true);
        NationData.get(server).setDirty();
        NationService.say(player, NationService.ok(living.getName().getString()
            + " is now yours. Give it a name with Tensura's naming to make it stronger."));
        return 1;
    }

    public static int sendAway(ServerPlayer player, UUID id) {
        MinecraftServer server = player.getServer();
        Nation nation = NationData.get(server).of(player.getUUID());
        if (nation == null || !nation.refugees.containsKey(id)) {
            NationService.say(player, NationService.err("That refugee isn't waiting anymore."));
            return 0;
        }
        // Only members whose power canManage may turn refugees away.
        if (!nation.powerOf(player.getUUID()).canManage()) {
            NationService.say(player, NationService.err("Only the Ruler, Co-Ruler, a General or a Steward can turn refugees away."));
            return 0;
        }
        if (!CitizenService.requireLectern(player)) return 0;
        // The record is removed even if the creature is unloaded; the join listener discards it
        // when its chunk loads.
        Nation.Waiting waiting = nation.refugees.remove(id);
        Entity entity = find(server, nation, id);
        // Uses the creature's own level for the smoke and removal.
        if (entity != null) leave((ServerLevel) entity.level(), entity);
        NationData.get(server).setDirty();
        NationService.say(player, NationService.info("The " + waiting.name() + " went on its way."));
        return 1;
    }
}
