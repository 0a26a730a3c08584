// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeInstance (Minecraft): one attribute of one entity: base value plus modifiers, value computed by operation.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<ResourceLocation> permanent = new LinkedHashSet<>();
    private final Consumer<AttributeInstance> onDirty;
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public Holder<Attribute> getAttribute() {
        return attribute;
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double value) {
        if (value != baseValue) {
            baseValue = value;
            changed();
        }
    }

    public Set<AttributeModifier> getModifiers() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(modifiers.values()));
    }

    public Set<AttributeModifier> getPermanentModifiers() {
        Set<AttributeModifier> out = new LinkedHashSet<>();
        for (ResourceLocation id : permanent) {
            out.add(modifiers.get(id));
        }
        return out;
    }

    public AttributeModifier getModifier(ResourceLocation id) {
        return modifiers.get(id);
    }

    public boolean hasModifier(ResourceLocation id) {
        return modifiers.containsKey(id);
    }

    /** Adds a modifier that is not saved; like the game, a second one with the same id is an error. */
    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.containsKey(modifier.id())) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        modifiers.put(modifier.id(), modifier);
        changed();
    }

    public void addOrUpdateTransientModifier(AttributeModifier modifier) {
        permanent.remove(modifier.id());
        modifiers.put(modifier.id(), modifier);
        changed();
    }

    public void addPermanentModifier(AttributeModifier modifier) {
        addTransientModifier(modifier);
        permanent.add(modifier.id());
    }

    public void addOrReplacePermanentModifier(AttributeModifier modifier) {
        modifiers.put(modifier.id(), modifier);
        permanent.add(modifier.id());
        changed();
    }

    public boolean removeModifier(ResourceLocation id) {
        permanent.remove(id);
        if (modifiers.remove(id) == null) {
            return false;
        }
        changed();
        return true;
    }

    public void removeModifier(AttributeModifier modifier) {
        removeModifier(modifier.id());
    }

    public void removeModifiers() {
        modifiers.clear();
        permanent.clear();
        changed();
    }

    public Collection<AttributeModifier> getModifiersOrEmpty(AttributeModifier.Operation op) {
        return modifiers.values().stream().filter(m -> m.operation() == op).toList();
    }

    /** base + additions, then + base-multiplied parts, then each total multiplier; clamped by the attribute. */
    public double getValue() {
        double added = baseValue;
        for (AttributeModifier m : getModifiersOrEmpty(AttributeModifier.Operation.ADD_VALUE)) {
            added += m.amount();
        }
        double value = added;
        for (AttributeModifier m : getModifiersOrEmpty(AttributeModifier.Operation.ADD_MULTIPLIED_BASE)) {
            value += added * m.amount();
        }
        for (AttributeModifier m : getModifiersOrEmpty(AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)) {
            value *= 1.0 + m.amount();
        }
        return attribute.value().sanitizeValue(value);
    }

    /** Copies base value and permanent modifiers from another instance of the same attribute. */
    public void replaceFrom(AttributeInstance other) {
        baseValue = other.baseValue;
        // Transient modifiers are dropped here; the game's replaceFrom copies every modifier,
        // keeping the same ones permanent.
        modifiers.clear();
        permanent.clear();
        for (AttributeModifier m : other.getPermanentModifiers()) {
            modifiers.put(m.id(), m);
            permanent.add(m.id());
        }
        changed();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("base", baseValue);
        ListTag list = new ListTag();
        for (AttributeModifier m : getPermanentModifiers()) {
            list.add(m.save());
        }
        if (!list.isEmpty()) {
            tag.put("modifiers", list);
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        baseValue = tag.getDouble("base");
        if (tag.contains("modifiers", Tag.TAG_LIST)) {
            ListTag list = tag.getList("modifiers", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                AttributeModifier m = AttributeModifier.load(list.getCompound(i));
                if (m != null) {
                    modifiers.put(m.id(), m);
                    permanent.add(m.id());
                }
            }
        }
        changed();
    }

    private void changed() {
        if (onDirty != null) {
            onDirty.accept(this);
        }
    }
}
