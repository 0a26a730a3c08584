// Stand-in for net.minecraft.world.entity.EntityType (Minecraft): an entity kind: a plain factory, spawn category and size; vanilla types register in BuiltInRegistries.ENTITY_TYPE.
package net.minecraft.world.entity;

import net.minecraft.world.level.entity.EntityTypeTest;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Vanilla mobs have no classes of their own here: passive ones are plain {@link PathfinderMob}s,
 * tameable ones {@link TamableAnimal}s and hostile ones {@link Monster}s, with the type's health.
 */
public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand",
            Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F));
    public static final EntityType<ItemEntity> ITEM = register("item",
            Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt",
            Builder.of(LightningBolt::new, MobCategory.MISC).sized(0.0F, 0.0F).noSave());
    public static final EntityType<Player> PLAYER = register("player",
            Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).noSave());

    public static final EntityType<PathfinderMob> CHICKEN = passive("chicken", 0.4F, 0.7F, 4.0);
    public static final EntityType<PathfinderMob> COW = passive("cow", 0.9F, 1.4F, 10.0);
    /**
     * Horse health is a fixed 15 here, while the game rolls each horse's maximum health at random.
     */
    public static final EntityType<PathfinderMob> HORSE = passive("horse", 1.4F, 1.6F, 15.0);
    public static final EntityType<PathfinderMob> IRON_GOLEM = passive("iron_golem", 1.4F, 2.7F, 100.0);
    public static final EntityType<PathfinderMob> PIG = passive("pig", 0.9F, 0.9F, 10.0);
    public static final EntityType<PathfinderMob> SHEEP = passive("sheep", 0.9F, 1.3F, 8.0);
    public static final EntityType<PathfinderMob> VILLAGER = passive("villager", 0.6F, 1.95F, 20.0);
    public static final EntityType<PathfinderMob> WANDERING_TRADER = passive("wandering_trader", 0.6F, 1.95F, 20.0);
    public static final EntityType<TamableAnimal> CAT = tamable("cat", 0.6F, 0.7F, 10.0);
    public static final EntityType<TamableAnimal> PARROT = tamable("parrot", 0.5F, 0.9F, 6.0);
    public static final EntityType<TamableAnimal> WOLF = tamable("wolf", 0.6F, 0.85F, 8.0);
    public static final EntityType<Monster> CREEPER = monster("creeper", 0.6F, 1.7F, 20.0, 2.0);
    public static final EntityType<Monster> ENDERMAN = monster("enderman", 0.6F, 2.9F, 40.0, 7.0);
    /**
     * The ender dragon, wither and warden are built without fireImmune here, though the game's
     * types for all three are fire-immune, so fireImmune() gives false for them.
     */
    public static final EntityType<Monster> ENDER_DRAGON = monster("ender_dragon", 16.0F, 8.0F, 200.0, 6.0);
    public static final EntityType<Monster> EVOKER = monster("evoker", 0.6F, 1.95F, 24.0, 2.0);
    public static final EntityType<Monster> PILLAGER = monster("pillager", 0.6F, 1.95F, 24.0, 5.0);
    public static final EntityType<Monster> SKELETON = monster("skeleton", 0.6F, 1.99F, 20.0, 2.0);
    public static final EntityType<Monster> SPIDER = monster("spider", 1.4F, 0.9F, 16.0, 2.0);
    public static final EntityType<Monster> VINDICATOR = monster("vindicator", 0.6F, 1.95F, 24.0, 5.0);
    public static final EntityType<Monster> WARDEN = monster("warden", 0.9F, 2.9F, 500.0, 30.0);
    public static final EntityType<Monster> WITCH = monster("witch", 0.6F, 1.95F, 26.0, 2.0);
    public static final EntityType<Monster> WITHER = monster("wither", 0.9F, 3.5F, 300.0, 2.0);
    public static final EntityType<Monster> ZOMBIE = monster("zombie", 0.6F, 1.95F, 20.0, 3.0);

    static {
        // The common "bosses" entity tag as the game's data ships it.
        TagKey<EntityType<?>> bosses = TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("c", "bosses"));
        TagKey.addMember(bosses, getKey(ENDER_DRAGON));
        TagKey.addMember(bosses, getKey(WITHER));
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean serialize;
    private final boolean fireImmune;
    private String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean serialize,
                      boolean fireImmune) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.serialize = serialize;
        this.fireImmune = fireImmune;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), builder.build(name));
    }

    /**
     * Every passive mob gets the same movement speed here; the game gives each species its own
     * speed, and likewise for the tameable and monster groups.
     */
    private static EntityType<PathfinderMob> passive(String name, float width, float height, double health) {
        EntityType<PathfinderMob> type = register(name,
                Builder.<PathfinderMob>of(PathfinderMob::new, MobCategory.CREATURE).sized(width, height));
        DefaultAttributes.put(type, AttributeSupplier.builder().add(Attributes.MAX_HEALTH, health)
                .add(Attributes.MOVEMENT_SPEED, 0.25).build());
        return type;
    }

    private static EntityType<TamableAnimal> tamable(String name, float width, float height, double health) {
        EntityType<TamableAnimal> type = register(name,
                Builder.<TamableAnimal>of(TamableAnimal::new, MobCategory.CREATURE).sized(width, height));
        DefaultAttributes.put(type, AttributeSupplier.builder().add(Attributes.MAX_HEALTH, health)
                .add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.ATTACK_DAMAGE, 4.0).build());
        return type;
    }

    private static EntityType<Monster> monster(String name, float width, float height, double health, double damage) {
        EntityType<Monster> type = register(name,
                Builder.<Monster>of(Monster::new, MobCategory.MONSTER).sized(width, height));
        DefaultAttributes.put(type, AttributeSupplier.builder().add(Attributes.MAX_HEALTH, health)
                .add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.ATTACK_DAMAGE, damage).build());
        return type;
    }

    // ---- the type ------------------------------------------------------------------------

    /** A new entity of this type in the level (not yet added to it); null for types without a factory. */
    public T create(Level level) {
        return factory.create(this, level);
    }

    /**
     * Creates, places at the block (centre, on top of its floor), prepares a mob for spawning and
     * adds it to the level. Null when the type cannot be created.
     */
    public T spawn(ServerLevel level, BlockPos pos, MobSpawnType reason) {
        T entity = create(level);
        if (entity == null) {
            return null;
        }
        entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        if (entity instanceof Mob mob) {
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), reason, null);
        }
        level.addFreshEntity(entity);
        return entity;
    }

    /** Whether the type's id is a member of the tag. */
    public boolean is(TagKey<EntityType<?>> tag) {
        ResourceLocation id = getKey(this);
        return id != null && tag.contains(id);
    }

    public MobCategory getCategory() {
        return category;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public float getWidth() {
        return dimensions.width();
    }

    public float getHeight() {
        return dimensions.height();
    }

    public boolean canSerialize() {
        return serialize;
    }

    public boolean fireImmune() {
        return fireImmune;
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = getKey(this);
            descriptionId = id == null ? "entity.unregistered" : "entity." + id.getNamespace() + "." + id.getPath();
        }
        return descriptionId;
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    public String toShortString() {
        ResourceLocation id = getKey(this);
        return id == null ? "unregistered" : id.getPath();
    }

    @Override
    public String toString() {
        return getDescriptionId();
    }

    // ---- lookups and loading ---------------------------------------------------------------

    /** The entity as T when it is of this type, else null (an entity type is an EntityTypeTest). */
    @Override
    @SuppressWarnings("unchecked")
    public T tryCast(Entity entity) {
        return entity.getType() == this ? (T) entity : null;
    }

    @Override
    public Class<? extends Entity> getBaseClass() {
        return Entity.class;
    }

    public static ResourceLocation getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public static Optional<EntityType<?>> byString(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(rl)) {
            return Optional.empty();
        }
        return Optional.of(BuiltInRegistries.ENTITY_TYPE.get(rl));
    }

    /** The type named by the tag's "id". */
    public static Optional<EntityType<?>> by(CompoundTag tag) {
        return byString(tag.getString("id"));
    }

    /** A new entity from saved data ("id" plus the entity's fields); empty for unknown types. */
    public static Optional<Entity> create(CompoundTag tag, Level level) {
        return by(tag).map(type -> type.create(level)).map(entity -> {
            entity.load(tag);
            return entity;
        });
    }

    /**
     * Loads an entity and its passengers; {@code onLoaded} may adjust or replace each (the caller
     * adds it to the level). Null when the type is unknown or the function returns null.
     */
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> onLoaded) {
        Entity entity = create(tag, level).map(onLoaded).orElse(null);
        if (entity == null) {
            return null;
        }
        if (tag.contains("Passengers", Tag.TAG_LIST)) {
            ListTag passengers = tag.getList("Passengers", Tag.TAG_COMPOUND);
            for (int i = 0; i < passengers.size(); i++) {
                Entity passenger = loadEntityRecursive(passengers.getCompound(i), level, onLoaded);
                if (passenger != null) {
                    passenger.startRiding(entity);
                }
            }
        }
        return entity;
    }

    // ---- making types ----------------------------------------------------------------------

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean serialize = true;
        private boolean fireImmune;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        /** A type that cannot be created from its factory (players). */
        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> noSave() {
            this.serialize = false;
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        /**
         * The range is ignored here; the game's builder stores it as the type's client tracking
         * range.
         */
        public Builder<T> clientTrackingRange(int range) {
            return this;
        }

        /**
         * The interval is ignored here; the game's builder stores it as the type's tracking update
         * interval.
         */
        public Builder<T> updateInterval(int interval) {
            return this;
        }

        /**
         * The id is unused here, while the game's builder uses it to look up the data-fixer type
         * for saved entities.
         */
        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, dimensions, serialize, fireImmune);
        }
    }
}
