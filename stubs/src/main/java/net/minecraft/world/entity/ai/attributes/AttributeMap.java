// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeMap (Minecraft): an entity's attribute instances; any attribute asked for is created from the type's base values.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

public class AttributeMap {
    /** Keyed by the attribute itself, so any holder of the same attribute finds the same instance. */
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final AttributeSupplier supplier;
    private final Runnable onChange;

    public AttributeMap(AttributeSupplier supplier) {
        this(supplier, null);
    }

    /** @param onChange called after any base value or modifier changes (the entity re-clamps its health). */
    public AttributeMap(AttributeSupplier supplier, Runnable onChange) {
        this.supplier = supplier;
        this.onChange = onChange;
    }

    /**
     * The instance for the attribute. Every registered attribute is available on every living
     * entity here; it starts at the type's base value (or the attribute default).
     */
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        if (attribute == null) {
            return null;
        }
        AttributeInstance inst = attributes.get(attribute.value());
        if (inst == null) {
            inst = new AttributeInstance(attribute, i -> changed());
            attributes.put(attribute.value(), inst);
            inst.setBaseValue(supplier.getBaseValue(attribute));
        }
        return inst;
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        // True for any non-null holder; the game answers true only if an instance exists or the
        // type's supplier has the attribute.
        return attribute != null;
    }

    public boolean hasModifier(Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance inst = attribute == null ? null : attributes.get(attribute.value());
        return inst != null && inst.getModifier(id) != null;
    }

    public double getValue(Holder<Attribute> attribute) {
        return getInstance(attribute).getValue();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        return getInstance(attribute).getBaseValue();
    }

    public double getModifierValue(Holder<Attribute> attribute, ResourceLocation id) {
        AttributeModifier m = getInstance(attribute).getModifier(id);
        if (m == null) {
            throw new IllegalArgumentException("No modifier " + id + " on " + attribute);
        }
        return m.amount();
    }

    /** The instances created so far. */
    public Collection<AttributeInstance> getSyncableAttributes() {
        // Not filtered by isClientSyncable, unlike the game, which returns only syncable
        // attributes.
        return Collections.unmodifiableCollection(attributes.values());
    }

    /** Copies base values and permanent modifiers (a respawned player keeps them). */
    public void assignAllValues(AttributeMap other) {
        for (AttributeInstance inst : other.attributes.values()) {
            getInstance(inst.getAttribute()).replaceFrom(inst);
        }
    }

    /** Copies base values only (a player respawned after death). */
    public void assignBaseValues(AttributeMap other) {
        for (AttributeInstance inst : other.attributes.values()) {
            getInstance(inst.getAttribute()).setBaseValue(inst.getBaseValue());
        }
    }

    public ListTag save() {
        ListTag list = new ListTag();
        for (AttributeInstance inst : attributes.values()) {
            Optional<ResourceLocation> id = inst.getAttribute().unwrapKey().map(k -> k.location());
            if (id.isPresent()) {
                CompoundTag tag = inst.save();
                tag.putString("id", id.get().toString());
                list.add(tag);
            }
        }
        return list;
    }

    public void load(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
            // Unknown or malformed ids are skipped silently here, where the game logs a warning.
            if (id == null) {
                continue;
            }
            BuiltInRegistries.ATTRIBUTE.getHolder(id).ifPresent(h -> getInstance(h).load(tag));
        }
    }

    private void changed() {
        if (onChange != null) {
            onChange.run();
        }
    }
}
