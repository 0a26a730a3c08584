/*
 * Loads a table of weapon and armor stats keyed by item id from a JSON file in the config
 * directory, writing built-in defaults there when the file is absent, and replaces each listed
 * item's default attribute-modifier component through the component-modification event. onModify
 * is the entry point: it picks where the two maps come from, then passes each entry to weapon or
 * armor, which both resolve ids through item(). Any exception while reading or writing the file
 * falls back to the built-in tables for both maps. Entries whose id is not registered or whose
 * array is too short are skipped and not counted.
 */
package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.TensuraNations;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.ModifyDefaultComponentsEvent;

/**
 * Server-tunable weapon/armor stats for the boss-tier gear (Cataclysm, Elite Tensura and
 * Ice and Fire dragonsteel). On first run it writes the file with the built-in defaults;
 * later runs read and apply it, overriding the default attribute modifiers.
 * <p>
 * tensura_nations_gear_stats.json (restart to apply changes)
 * weapons: "item.id": [damage per hit, attacks per second]
 * armor:   "item.id": [armor points, toughness, knockback resistance]
 */
public final class GearStats {
    /**
     * Pretty printing keeps the generated file readable for hand editing; the same instance also
     * parses it back.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Values are [damage per hit, attacks per second]; a LinkedHashMap keeps insertion order, so
     * the written file lists items in the order given here.
     */
    private static Map<String, double[]> defaultWeapons() {
        Map<String, double[]> m = new LinkedHashMap<>();
        m.put("cataclysm:the_incinerator", new double[]{80, 1.5});
        m.put("cataclysm:the_annihilator", new double[]{52, 1.0});
        m.put("cataclysm:the_immolator", new double[]{83, 1.0});
        m.put("cataclysm:soul_render", new double[]{80, 1.4});
        m.put("cataclysm:ancient_spear", new double[]{78, 1.5});
        m.put("cataclysm:meat_shredder", new double[]{72, 1.0});
        m.put("cataclysm:ceraunus", new double[]{82, 1.0});
        m.put("cataclysm:astrape", new double[]{80, 1.4});
        m.put("cataclysm:infernal_forge", new double[]{52, 1.2});
        m.put("cataclysm:void_forge", new double[]{78, 1.2});
        m.put("cataclysm:brontes", new double[]{82, 1.2});
        m.put("cataclysm:tidal_claws", new double[]{76, 1.8});
        m.put("cataclysm:gauntlet_of_guard", new double[]{48, 1.8});
        m.put("cataclysm:gauntlet_of_bulwark", new double[]{78, 1.6});
        m.put("cataclysm:gauntlet_of_maelstrom", new double[]{78, 1.6});

        m.put("elitetensura:void_edge", new double[]{120, 1.6});
        m.put("elitetensura:astral_edge", new double[]{120, 1.6});
        m.put("elitetensura:fenrir_sword", new double[]{120, 1.6});

        // Three elements times five tools gives fifteen ids such as
        // iceandfire:dragonsteel_ice_axe.
        for (String e : new String[]{"fire", "ice", "lightning"}) {
            String id = "iceandfire:dragonsteel_" + e + "_";
            m.put(id + "sword", new double[]{79, 1.6});
            m.put(id + "axe", new double[]{81, 1.3});
            m.put(id + "pickaxe", new double[]{77, 1.2});
            m.put(id + "shovel", new double[]{78.5, 1.0});
            m.put(id + "hoe", new double[]{52, 1.0});
        }
        return m;
    }

    /**
     * Values are [armor, toughness, knockback resistance], one row per piece and reused across
     * every set.
     */
    private static Map<String, double[]> defaultArmor() {
        Map<String, double[]> m = new LinkedHashMap<>();
        // helmet, chestplate, leggings, boots
        double[][] prot = {{12, 10, 1}, {17, 10, 1}, {15, 10, 1}, {12, 10, 1}};
        String[] pieces = {"helmet", "chestplate", "leggings", "boots"};
        // Index i pairs pieces[i] with prot[i], so every set's helmet gets {12, 10, 1} and every
        // chestplate gets {17, 10, 1}.
        for (int i = 0; i < 4; i++) {
            m.put("cataclysm:ignitium_" + pieces[i], prot[i]);
            m.put("cataclysm:cursium_" + pieces[i], prot[i]);
            for (String e : new String[]{"fire", "ice", "lightning"}) {
                m.put("iceandfire:dragonsteel_" + e + "_" + pieces[i], prot[i]);
            }
        }
        // ignitium elytra also carries chest protection -> match the chestplate set
        m.put("cataclysm:ignitium_elytra_chestplate", prot[1]);
        return m;
    }

    /**
     * A missing section yields an empty map, so that whole category is left untouched rather than
     * defaulted. Arrays are copied at whatever length they have; onModify checks the length. A
     * section that is not an object, a value that is not an array or a non-numeric element throws,
     * and onModify catches it.
     */
    private static Map<String, double[]> read(JsonObject root, String key) {
        Map<String, double[]> out = new LinkedHashMap<>();
        if (root.has(key)) {
            JsonObject section = root.getAsJsonObject(key);
            for (Map.Entry<String, JsonElement> en : section.entrySet()) {
                JsonArray a = en.getValue().getAsJsonArray();
                double[] v = new double[a.size()];
                for (int i = 0; i < v.length; i++) v[i] = a.get(i).getAsDouble();
                out.put(en.getKey(), v);
            }
        }
        return out;
    }

    public static void onModify(ModifyDefaultComponentsEvent event) {
        Path file = FMLPaths.CONFIGDIR.get().resolve("tensura_nations_gear_stats.json");
        Map<String, double[]> weapons, armor;
        try {
            // An existing file replaces the defaults entirely; items it omits keep their
            // mod-provided stats.
            if (Files.exists(file)) {
                JsonObject root = GSON.fromJson(Files.readString(file), JsonObject.class);
                weapons = read(root, "weapons");
                armor = read(root, "armor");
            } else {
                weapons = defaultWeapons();
                armor = defaultArmor();
                JsonObject out = new JsonObject();
                out.add("_note", GSON.toJsonTree("weapons: [damage per hit, attacks per second]. "
                        + "armor: [armor, toughness, knockback resistance]. Restart the game after editing."));
                out.add("weapons", GSON.toJsonTree(weapons));
                out.add("armor", GSON.toJsonTree(armor));
                Files.writeString(file, GSON.toJson(out));
            }
        } catch (Exception e) {
            TensuraNations.LOG.warn("Gear stats file unreadable, using defaults: {}", e.toString());
            weapons = defaultWeapons();
            armor = defaultArmor();
        }

        // applied counts only items actually rewritten, so ids from mods that are not installed
        // lower the logged number.
        int applied = 0;
        for (Map.Entry<String, double[]> e : weapons.entrySet()) {
            // Arrays with fewer than two values are skipped silently; values past the second are
            // ignored.
            if (e.getValue().length >= 2 && weapon(event, e.getKey(), e.getValue()[0], e.getValue()[1])) applied++;
        }
        for (Map.Entry<String, double[]> e : armor.entrySet()) {
            // Armor needs at least three values; any extra values are ignored.
            if (e.getValue().length >= 3 && armor(event, e.getKey(), e.getValue())) applied++;
        }
        TensuraNations.LOG.info("Gear stats applied to {} items", applied);
    }

    private static Item item(String id) {
        // tryParse returns null for a malformed id. The containsKey check makes an unregistered id
        // return null instead of whatever the registry's get yields for a missing key.
        ResourceLocation key = ResourceLocation.tryParse(id);
        return key == null || !BuiltInRegistries.ITEM.containsKey(key) ? null : BuiltInRegistries.ITEM.get(key);
    }

    private static boolean weapon(ModifyDefaultComponentsEvent event, String id, double damage, double attackSpeed) {
        final Item item = item(id);
        if (item == null) return false;
        // Starts from the item's current default modifiers so that unrelated attributes survive.
        final ItemAttributeModifiers orig = item.components().get(DataComponents.ATTRIBUTE_MODIFIERS);
        final List<ItemAttributeModifiers.Entry> mods = new ArrayList<>();
        if (orig != null) {
            for (var entry : orig.modifiers()) {
                // Old damage and speed entries are dropped so that the new ones replace them
                // instead of stacking.
                if (!entry.attribute().equals(Attributes.ATTACK_DAMAGE)
                        && !entry.attribute().equals(Attributes.ATTACK_SPEED)) {
                    mods.add(entry);
                }
            }
        }
        // The config gives totals, so the player base values are subtracted: the_incinerator [80,
        // 1.5] becomes +79 damage and 1.5 − 4.0 = −2.5 speed, giving 80 damage and 1.5 attacks per
        // second in the main hand.
        mods.add(new ItemAttributeModifiers.Entry(Attributes.ATTACK_DAMAGE,
                new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, damage - 1.0, AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND));
        mods.add(new ItemAttributeModifiers.Entry(Attributes.ATTACK_SPEED,
                new AttributeModifier(Item.BASE_ATTACK_SPEED_ID, attackSpeed - 4.0, AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND));
        // The tooltip flag is carried over from the original; with no original it defaults to
        // shown.
        final ItemAttributeModifiers updated = new ItemAttributeModifiers(mods, orig == null || orig.showInTooltip());
        event.modify(item, builder -> builder.set(DataComponents.ATTRIBUTE_MODIFIERS, updated));
        return true;
    }

    private static boolean armor(ModifyDefaultComponentsEvent event, String id, double[] values) {
        final Item item = item(id);
        if (item == null) return false;
        // This is the part after the namespace; an id with no colon has indexOf −1 and keeps the
        // whole string.
        final String path = id.substring(id.indexOf(':') + 1);
        // The slot comes from the id suffix. Anything else, including chestplate and
        // ignitium_elytra_chestplate, falls to CHEST.
        final EquipmentSlotGroup slot = path.endsWith("helmet") ? EquipmentSlotGroup.HEAD
                : path.endsWith("leggings") ? EquipmentSlotGroup.LEGS
                : path.endsWith("boots") ? EquipmentSlotGroup.FEET : EquipmentSlotGroup.CHEST;
        // The result is minecraft:armor.<piece>. All three entries below share this id and differ
        // only by attribute.
        final ResourceLocation modId = ResourceLocation.withDefaultNamespace("armor." + switch (slot) {
            case HEAD -> "helmet";
            case LEGS -> "leggings";
            case FEET -> "boots";
            default -> "chestplate";
        });
        final ItemAttributeModifiers orig = item.components().get(DataComponents.ATTRIBUTE_MODIFIERS);
        final List<ItemAttributeModifiers.Entry> mods = new ArrayList<>();
        if (orig != null) {
            for (var entry : orig.modifiers()) {
                var a = entry.attribute();
                // Existing armor, toughness and knockback entries are removed so the configured
                // ones replace them.
                if (!a.equals(Attributes.ARMOR) && !a.equals(Attributes.ARMOR_TOUGHNESS)
                        && !a.equals(Attributes.KNOCKBACK_RESISTANCE)) {
                    mods.add(entry);
                }
            }
        }
        // Armor values are added as-is, with no base offset. A chestplate row {17, 10, 1} gives
        // +17 armor, +10 toughness and +1 knockback resistance while it is worn in the chest slot.
        mods.add(new ItemAttributeModifiers.Entry(Attributes.ARMOR,
                new AttributeModifier(modId, values[0], AttributeModifier.Operation.ADD_VALUE), slot));
        mods.add(new ItemAttributeModifiers.Entry(Attributes.ARMOR_TOUGHNESS,
                new AttributeModifier(modId, values[1], AttributeModifier.Operation.ADD_VALUE), slot));
        mods.add(new ItemAttributeModifiers.Entry(Attributes.KNOCKBACK_RESISTANCE,
                new AttributeModifier(modId, values[2], AttributeModifier.Operation.ADD_VALUE), slot));
        // As with weapons, the tooltip visibility of the original component is kept.
        final ItemAttributeModifiers updated = new ItemAttributeModifiers(mods, orig == null || orig.showInTooltip());
        event.modify(item, builder -> builder.set(DataComponents.ATTRIBUTE_MODIFIERS, updated));
        return true;
    }
}
