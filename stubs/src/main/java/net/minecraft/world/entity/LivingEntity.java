// Stand-in for net.minecraft.world.entity.LivingEntity (Minecraft): an entity with health, attributes, effects and equipment; damage and death post NeoForge's events.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Health is clamped to the MAX_HEALTH attribute. {@link #hurt} posts LivingIncomingDamageEvent,
 * reduces by armor and Resistance, posts LivingDamageEvent.Pre, lowers health (absorption first),
 * posts LivingDamageEvent.Post, and kills at zero ({@link #die} posts LivingDeathEvent). A dead
 * mob is removed at once; a dead player stays until the player list respawns it. Attribute
 * modifiers of worn and held items follow the equipment each tick (and when set through
 * {@link #setItemSlot}).
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    /** A copy of what each slot's item modifiers were last applied from. */
    private final Map<EquipmentSlot, ItemStack> appliedEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    protected boolean dead;
    public int deathTime;
    public int hurtTime;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private Entity lastHurtMob;
    private DamageSource lastDamageSource;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type), this::onAttributesChanged);
        this.health = getMaxHealth();
    }

    // ---- attributes ------------------------------------------------------------------------

    public AttributeMap getAttributes() {
        return attributes;
    }

    /** Every attribute is present on every living entity here (at the type's base value). */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        return attributes.getBaseValue(attribute);
    }

    private void onAttributesChanged() {
        float max = getMaxHealth();
        if (health > max) {
            health = max;
        }
        float maxAbsorption = (float) attributes.getValue(Attributes.MAX_ABSORPTION);
        if (absorptionAmount > maxAbsorption) {
            absorptionAmount = maxAbsorption;
        }
    }

    public int getArmorValue() {
        return Mth.floor(getAttributeValue(Attributes.ARMOR));
    }

    // ---- health ------------------------------------------------------------------------------

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Mth.clamp(health, 0.0F, getMaxHealth());
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    /**
     * The game first posts NeoForge's LivingHealEvent, which may change or cancel the amount; here
     * no event is posted and the amount is used as given.
     */
    public void heal(float amount) {
        if (health > 0.0F && amount > 0.0F) {
            setHealth(health + amount);
        }
    }

    public float getAbsorptionAmount() {
        return absorptionAmount;
    }

    public void setAbsorptionAmount(float amount) {
        this.absorptionAmount = Mth.clamp(amount, 0.0F, (float) getAttributeValue(Attributes.MAX_ABSORPTION));
    }

    /** Whether using items costs nothing (a creative player). */
    public boolean hasInfiniteMaterials() {
        return false;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    // ---- damage and death ----------------------------------------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Unlike the game, there is no invulnerability window after a hit, no shield blocking and
        // no knockback, so hits in quick succession each do their full reduced damage.
        if (isInvulnerableTo(source) || isDeadOrDying() || level() != null && level().isClientSide) {
            return false;
        }
        LivingIncomingDamageEvent incoming = new LivingIncomingDamageEvent(this, source, amount);
        NeoForge.EVENT_BUS.post(incoming);
        if (incoming.isCanceled()) {
            return false;
        }
        float reduced = Math.max(0.0F, incoming.getAmount());
        reduced = afterArmor(source, reduced);
        reduced = afterResistance(source, reduced);
        LivingDamageEvent.Pre pre = new LivingDamageEvent.Pre(this, source, reduced);
        NeoForge.EVENT_BUS.post(pre);
        float damage = Math.max(0.0F, pre.getNewDamage());
        float absorbed = Math.min(absorptionAmount, damage);
        setAbsorptionAmount(absorptionAmount - absorbed);
        float toHealth = damage - absorbed;
        if (toHealth > 0.0F) {
            setHealth(health - toHealth);
        }
        hurtTime = 10;
        lastDamageSource = source;
        if (source.getEntity() instanceof LivingEntity attacker && attacker != this) {
            setLastHurtByMob(attacker);
            attacker.lastHurtMob = this;
        }
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, reduced, damage));
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    /**
     * A fixed list of types stands in for the game's bypasses-armor damage type tag, so any type
     * not named here is reduced by armor.
     */
    private static boolean bypassesArmor(DamageSource source) {
        return source.is(DamageTypes.FELL_OUT_OF_WORLD) || source.is(DamageTypes.GENERIC_KILL)
                || source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC)
                || source.is(DamageTypes.STARVE) || source.is(DamageTypes.DROWN) || source.is(DamageTypes.FALL)
                || source.is(DamageTypes.WITHER) || source.is(DamageTypes.ON_FIRE) || source.is(DamageTypes.IN_WALL);
    }

    /** The game's armor formula: armor minus damage over (2 + toughness / 4), 20% to 20 points, 4% each. */
    protected float afterArmor(DamageSource source, float damage) {
        if (bypassesArmor(source)) {
            return damage;
        }
        float armor = (float) getAttributeValue(Attributes.ARMOR);
        float toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        float f = 2.0F + toughness / 4.0F;
        float effective = Mth.clamp(armor - damage / f, armor * 0.2F, 20.0F);
        // Worn armour takes no durability loss here, unlike the game, which wears the pieces down
        // in this step.
        return damage * (1.0F - effective / 25.0F);
    }

    /** Resistance takes 20% per level. */
    protected float afterResistance(DamageSource source, float damage) {
        if (source.is(DamageTypes.FELL_OUT_OF_WORLD) || source.is(DamageTypes.GENERIC_KILL)) {
            return damage;
        }
        // After Resistance the game also lowers the damage for protection enchantments on worn
        // items; this stub stops at the effect.
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance == null) {
            return damage;
        }
        int reduction = (resistance.getAmplifier() + 1) * 5;
        return Math.max(damage * (25 - reduction) / 25.0F, 0.0F);
    }

    /** Posts LivingDeathEvent; unless cancelled the entity dies (a mob is removed). */
    public void die(DamageSource source) {
        if (isRemoved() || dead) {
            return;
        }
        LivingDeathEvent event = new LivingDeathEvent(this, source);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) {
            return;
        }
        // The game keeps a dying mob for 20 ticks of deathTime before removing it, and also awards
        // kill score and drops experience; none of that happens here.
        dead = true;
        lastDamageSource = source;
        dropAllDeathLoot(source);
        onDied();
    }

    /** What the death leaves behind (players drop their inventory); mobs have no loot here. */
    protected void dropAllDeathLoot(DamageSource source) {
    }

    /** After death: a mob leaves the level. */
    protected void onDied() {
        remove(RemovalReason.KILLED);
    }

    public boolean isDead() {
        return dead;
    }

    @Override
    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    public DamageSource getLastDamageSource() {
        return lastDamageSource;
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    /**
     * The game forgets the attacker once it is no longer alive or 100 ticks after this timestamp;
     * nothing here clears lastHurtByMob, so it stays until a later hit replaces it.
     */
    public void setLastHurtByMob(LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    public Entity getLastHurtMob() {
        return lastHurtMob;
    }

    public void setLastHurtMob(Entity entity) {
        this.lastHurtMob = entity;
    }

    public LivingEntity getKillCredit() {
        return lastHurtByMob;
    }

    // ---- effects -------------------------------------------------------------------------------

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    /** Adds the effect, or merges it into the active one of the same kind. */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        // No MobEffectEvent.Applicable or MobEffectEvent.Added is posted here, whereas NeoForge
        // lets listeners refuse or observe a new effect.
        if (!canBeAffected(effect)) {
            return false;
        }
        MobEffect kind = effect.getEffect().value();
        MobEffectInstance current = activeEffects.get(kind);
        if (current == null) {
            activeEffects.put(kind, effect);
            onEffectAdded(effect);
            return true;
        }
        if (current.update(effect)) {
            onEffectUpdated(current);
            return true;
        }
        return false;
    }

    /** Adds or replaces without merging. */
    public void forceAddEffect(MobEffectInstance effect, Entity source) {
        MobEffect kind = effect.getEffect().value();
        MobEffectInstance old = activeEffects.put(kind, effect);
        if (old != null) {
            kind.removeAttributeModifiers(attributes);
        }
        onEffectAdded(effect);
    }

    public boolean canBeAffected(MobEffectInstance effect) {
        // Always true here; the game refuses some effects for some entity types.
        return true;
    }

    protected void onEffectAdded(MobEffectInstance effect) {
        MobEffect kind = effect.getEffect().value();
        kind.addAttributeModifiers(attributes, effect.getAmplifier());
        if (kind == MobEffects.ABSORPTION.value()) {
            setAbsorptionAmount(Math.max(absorptionAmount, 4.0F * (effect.getAmplifier() + 1)));
        }
    }

    protected void onEffectUpdated(MobEffectInstance effect) {
        MobEffect kind = effect.getEffect().value();
        kind.removeAttributeModifiers(attributes);
        onEffectAdded(effect);
    }

    protected void onEffectRemoved(MobEffectInstance effect) {
        effect.getEffect().value().removeAttributeModifiers(attributes);
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect.value());
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect.value());
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return Collections.unmodifiableCollection(activeEffects.values());
    }

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() {
        Map<Holder<MobEffect>, MobEffectInstance> out = new LinkedHashMap<>();
        for (MobEffectInstance inst : activeEffects.values()) {
            out.put(inst.getEffect(), inst);
        }
        return out;
    }

    public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) {
        return activeEffects.remove(effect.value());
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        // NeoForge posts MobEffectEvent.Remove, which can cancel the removal; here removal always
        // goes ahead.
        MobEffectInstance removed = removeEffectNoUpdate(effect);
        if (removed == null) {
            return false;
        }
        onEffectRemoved(removed);
        return true;
    }

    public boolean removeAllEffects() {
        if (activeEffects.isEmpty()) {
            return false;
        }
        List<MobEffectInstance> removed = new ArrayList<>(activeEffects.values());
        activeEffects.clear();
        for (MobEffectInstance inst : removed) {
            onEffectRemoved(inst);
        }
        return true;
    }

    protected void tickEffects() {
        Iterator<MobEffectInstance> it = new ArrayList<>(activeEffects.values()).iterator();
        while (it.hasNext()) {
            MobEffectInstance inst = it.next();
            if (!inst.tick(this)) {
                // An expiring effect posts MobEffectEvent.Expired in NeoForge; here it is just
                // dropped.
                activeEffects.remove(inst.getEffect().value());
                onEffectRemoved(inst);
            }
        }
    }

    // ---- equipment -----------------------------------------------------------------------------

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.EMPTY : stack);
        detectEquipmentUpdates();
    }

    public boolean hasItemInSlot(EquipmentSlot slot) {
        return !getItemBySlot(slot).isEmpty();
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** Feet, legs, chest, head. */
    public Iterable<ItemStack> getArmorSlots() {
        List<ItemStack> out = new ArrayList<>(4);
        out.add(getItemBySlot(EquipmentSlot.FEET));
        out.add(getItemBySlot(EquipmentSlot.LEGS));
        out.add(getItemBySlot(EquipmentSlot.CHEST));
        out.add(getItemBySlot(EquipmentSlot.HEAD));
        return out;
    }

    /** Arm swing: an animation only. */
    public void swing(InteractionHand hand) {
    }

    public void swing(InteractionHand hand, boolean updateSelf) {
    }

    /** Moves the item attribute modifiers along with what is worn and held. */
    public void detectEquipmentUpdates() {
        // No LivingEquipmentChangeEvent is posted here, though NeoForge posts one for each slot
        // whose item changed.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = getItemBySlot(slot);
            ItemStack before = appliedEquipment.getOrDefault(slot, ItemStack.EMPTY);
            if (ItemStack.matches(now, before)) {
                continue;
            }
            forEachModifier(before, slot, false);
            forEachModifier(now, slot, true);
            appliedEquipment.put(slot, now.copy());
        }
    }

    private void forEachModifier(ItemStack stack, EquipmentSlot slot, boolean add) {
        if (stack.isEmpty()) {
            return;
        }
        ItemAttributeModifiers mods = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        for (ItemAttributeModifiers.Entry entry : mods.modifiers()) {
            if (!entry.slot().test(slot)) {
                continue;
            }
            AttributeInstance inst = attributes.getInstance(entry.attribute());
            if (add) {
                inst.addOrUpdateTransientModifier(entry.modifier());
            } else {
                inst.removeModifier(entry.modifier().id());
            }
        }
    }

    // ---- ticking -------------------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (dead) {
            deathTime++;
            return;
        }
        tickEffects();
        detectEquipmentUpdates();
    }

    // ---- saving --------------------------------------------------------------------------------

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // HurtTime and HurtByTimestamp, which the game saves, are not written, so hurtTime starts
        // at zero after a reload.
        tag.putFloat("Health", health);
        tag.putFloat("AbsorptionAmount", absorptionAmount);
        tag.putShort("DeathTime", (short) deathTime);
        tag.put("attributes", attributes.save());
        if (!activeEffects.isEmpty()) {
            ListTag effects = new ListTag();
            for (MobEffectInstance inst : activeEffects.values()) {
                effects.add(inst.save());
            }
            tag.put("active_effects", effects);
        }
        HolderLookup.Provider registries = level() == null ? null : registryAccess();
        if (registries != null && !(this instanceof net.minecraft.world.entity.player.Player)) {
            CompoundTag items = new CompoundTag();
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = getItemBySlot(slot);
                if (!stack.isEmpty()) {
                    items.put(slot.getName(), stack.save(registries));
                }
            }
            tag.put("Equipment", items);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("attributes", Tag.TAG_LIST)) {
            attributes.load(tag.getList("attributes", Tag.TAG_COMPOUND));
        }
        if (tag.contains("active_effects", Tag.TAG_LIST)) {
            ListTag effects = tag.getList("active_effects", Tag.TAG_COMPOUND);
            for (int i = 0; i < effects.size(); i++) {
                MobEffectInstance inst = MobEffectInstance.load(effects.getCompound(i));
                if (inst != null) {
                    // Unlike the game, which puts loaded effects straight into the map, this
                    // applies each effect's attribute modifiers and absorption again; the saved
                    // AbsorptionAmount read below then overrides that absorption.
                    forceAddEffect(inst, null);
                }
            }
        }
        if (tag.contains("Health", Tag.TAG_ANY_NUMERIC)) {
            setHealth(tag.getFloat("Health"));
        }
        setAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
        deathTime = tag.getShort("DeathTime");
        HolderLookup.Provider registries = level() == null ? null : registryAccess();
        if (registries != null && tag.contains("Equipment", Tag.TAG_COMPOUND)) {
            CompoundTag items = tag.getCompound("Equipment");
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (items.contains(slot.getName(), Tag.TAG_COMPOUND)) {
                    setItemSlot(slot, ItemStack.parseOptional(registries, items.getCompound(slot.getName())));
                }
            }
        }
    }
}
