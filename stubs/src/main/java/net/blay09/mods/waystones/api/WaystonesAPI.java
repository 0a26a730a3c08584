// Stand-in for net.blay09.mods.waystones.api.WaystonesAPI (Waystones): waystones, which players activated them, and teleports to them; in memory.
package net.blay09.mods.waystones.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.datafixers.util.Either;

import net.blay09.mods.waystones.api.error.WaystoneTeleportError;
import net.blay09.mods.waystones.api.requirement.WarpRequirement;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The waystones by id and, per player, the waystones they activated (in activation order).
 * A teleport costs experience levels: one per {@value #BLOCKS_PER_LEVEL} blocks, at most
 * {@value #MAX_LEVELS}; {@value #DIMENSIONAL_LEVELS} to another dimension; creative players pay
 * nothing. The traveller lands on the block north of the waystone.
 */
public final class WaystonesAPI {
    private WaystonesAPI() {}

    public static final int BLOCKS_PER_LEVEL = 1000;
    public static final int MAX_LEVELS = 3;
    public static final int DIMENSIONAL_LEVELS = 3;

    private static final Map<UUID, WaystoneImpl> WAYSTONES = new LinkedHashMap<>();
    private static final Map<UUID, Set<UUID>> ACTIVATED = new HashMap<>();

    // ---- waystones ----

    /** Places a new waystone (what placing the block does). */
    public static synchronized Waystone createWaystone(ResourceKey<Level> dimension, BlockPos pos, String name) {
        WaystoneImpl waystone = new WaystoneImpl(UUID.randomUUID(), dimension, pos, name);
        WAYSTONES.put(waystone.uid, waystone);
        return waystone;
    }

    /** Removes the waystone (what breaking the block does); it stops being valid. */
    public static synchronized void removeWaystone(UUID uid) {
        WaystoneImpl waystone = WAYSTONES.remove(uid);
        if (waystone != null) waystone.valid = false;
        for (Set<UUID> known : ACTIVATED.values()) known.remove(uid);
    }

    /**
     * The server argument is ignored: every lookup goes to one static map that all servers share
     * and that is lost on restart, where Waystones keeps its waystones in the server's saved world
     * data.
     */
    public static synchronized Optional<Waystone> getWaystone(MinecraftServer server, UUID uid) {
        return Optional.ofNullable(WAYSTONES.get(uid));
    }

    public static synchronized List<Waystone> getAllWaystones() {
        return List.copyOf(WAYSTONES.values());
    }

    // ---- activation ----

    public static synchronized void activateWaystone(Player player, Waystone waystone) {
        // Activations live only in this static map and are not saved with the player, unlike
        // Waystones, which persists them.
        ACTIVATED.computeIfAbsent(player.getUUID(), id -> new LinkedHashSet<>()).add(waystone.getWaystoneUid());
    }

    public static synchronized boolean isWaystoneActivated(Player player, Waystone waystone) {
        Set<UUID> known = ACTIVATED.get(player.getUUID());
        return known != null && known.contains(waystone.getWaystoneUid());
    }

    /** The waystones the player activated, in activation order. */
    public static synchronized List<Waystone> getActivatedWaystones(Player player) {
        List<Waystone> out = new ArrayList<>();
        for (UUID uid : ACTIVATED.getOrDefault(player.getUUID(), Set.of())) {
            WaystoneImpl waystone = WAYSTONES.get(uid);
            if (waystone != null) out.add(waystone);
        }
        return out;
    }

    // ---- teleports ----

    /**
     * A teleport of {@code entity} to {@code waystone} with the default cost, after
     * {@code init} had its say; an error if the waystone is gone.
     */
    public static Either<WaystoneTeleportContext, WaystoneTeleportError> createDefaultTeleportContext(
            Entity entity, Waystone waystone, Consumer<WaystoneTeleportContext> init) {
        if (!waystone.isValid()) return Either.right(new WaystoneTeleportError.InvalidWaystone());
        ContextImpl context = new ContextImpl(entity, waystone);
        context.setRequirements(resolveRequirements(context));
        init.accept(context);
        return Either.left(context);
    }

    /** The experience-level cost of the teleport. */
    public static WarpRequirement resolveRequirements(WaystoneTeleportContext context) {
        int levels;
        if (context.isDimensionalTeleport()) {
            levels = DIMENSIONAL_LEVELS;
        } else {
            Entity entity = context.getEntity();
            BlockPos pos = context.getDestination().getPos();
            double dx = entity.getX() - (pos.getX() + 0.5);
            double dy = entity.getY() - (pos.getY() + 0.5);
            double dz = entity.getZ() - (pos.getZ() + 0.5);
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Fixed constants stand in for the cost that Waystones derives from its configuration;
            // the cast truncates, so 2,500 blocks gives min(3, 2.5) = 2 levels, and anything under
            // 1,000 blocks gives 0 levels and so no cost.
            levels = (int) Math.min(MAX_LEVELS, distance / BLOCKS_PER_LEVEL);
        }
        return levels <= 0 ? WarpRequirement.NONE : new LevelCost(levels);
    }

    /**
     * Pays the cost and moves the entity and those it takes along to the waystone.
     *
     * @return the entities moved, or the reason nothing moved
     */
    public static Either<List<Entity>, WaystoneTeleportError> tryTeleport(WaystoneTeleportContext context) {
        Entity entity = context.getEntity();
        Waystone destination = context.getDestination();
        if (!destination.isValid()) return Either.right(new WaystoneTeleportError.InvalidWaystone());
        MinecraftServer server = entity.getServer();
        if (server == null) return Either.right(new WaystoneTeleportError.NotOnServer());
        ServerLevel level = server.getLevel(destination.getDimension());
        if (level == null) return Either.right(new WaystoneTeleportError.DimensionNotFound());
        WarpRequirement cost = context.getRequirements();
        if (entity instanceof Player player) {
            if (!cost.canAfford(player)) return Either.right(new WaystoneTeleportError.NotEnoughXp());
            cost.consume(player);
        }
        BlockPos pos = destination.getPos();
        double x = pos.getX() + 0.5;
        double y = pos.getY();
        // Travellers always land at the centre of the block north of the waystone, whatever its
        // facing; Waystones places them on the side the waystone faces.
        double z = pos.getZ() - 0.5;
        List<Entity> moved = new ArrayList<>();
        for (Entity traveller : travellers(context)) {
            traveller.teleportTo(level, x, y, z, Set.of(), traveller.getYRot(), traveller.getXRot());
            moved.add(traveller);
        }
        return Either.left(moved);
    }

    private static List<Entity> travellers(WaystoneTeleportContext context) {
        List<Entity> out = new ArrayList<>();
        out.add(context.getEntity());
        for (Entity extra : context.getAdditionalEntities()) {
            if (!out.contains(extra)) out.add(extra);
        }
        return out;
    }

    private static final class WaystoneImpl implements Waystone {
        private final UUID uid;
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private final String name;
        private boolean valid = true;

        WaystoneImpl(UUID uid, ResourceKey<Level> dimension, BlockPos pos, String name) {
            this.uid = uid;
            this.dimension = dimension;
            this.pos = pos;
            this.name = name == null ? "" : name;
        }

        @Override public UUID getWaystoneUid() { return uid; }
        @Override public Component getName() { return Component.literal(name); }

        @Override
        public Component getEffectiveName() {
            return Component.literal(name.isEmpty() ? "Unnamed Waystone" : name);
        }

        @Override public ResourceKey<Level> getDimension() { return dimension; }
        @Override public BlockPos getPos() { return pos; }
        @Override public boolean isValid() { return valid; }

        @Override
        public String toString() {
            return "Waystone[" + name + " at " + pos + " in " + dimension.location() + "]";
        }
    }

    private static final class ContextImpl implements WaystoneTeleportContext {
        private final Entity entity;
        private final Waystone destination;
        private final List<Entity> additional = new ArrayList<>();
        private WarpRequirement requirements = WarpRequirement.NONE;

        ContextImpl(Entity entity, Waystone destination) {
            this.entity = entity;
            this.destination = destination;
        }

        @Override public Entity getEntity() { return entity; }
        @Override public Waystone getDestination() { return destination; }
        @Override public void addAdditionalEntity(Entity extra) { additional.add(extra); }
        @Override public List<Entity> getAdditionalEntities() { return Collections.unmodifiableList(additional); }
        @Override public WarpRequirement getRequirements() { return requirements; }
        @Override public void setRequirements(WarpRequirement requirements) { this.requirements = requirements; }

        @Override
        public boolean isDimensionalTeleport() {
            return !entity.level().dimension().equals(destination.getDimension());
        }
    }

    /** A cost in experience levels. */
    private record LevelCost(int levels) implements WarpRequirement {
        @Override
        public boolean canAfford(Player player) {
            return player.isCreative() || player.experienceLevel >= levels;
        }

        @Override
        public void consume(Player player) {
            if (!player.isCreative()) player.giveExperienceLevels(-levels);
        }

        @Override
        public void appendHoverText(Player player, List<Component> tooltip) {
            tooltip.add(Component.literal(levels + (levels == 1 ? " level" : " levels")));
        }

        @Override
        public boolean isEmpty() {
            return false;
        }
    }
}
