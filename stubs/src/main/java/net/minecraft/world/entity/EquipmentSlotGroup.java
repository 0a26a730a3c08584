// Stand-in for net.minecraft.world.entity.EquipmentSlotGroup (Minecraft): a set of equipment slots an item's attribute modifier applies in.
package net.minecraft.world.entity;

public enum EquipmentSlotGroup {
    ANY(0, "any") {
        @Override
        public boolean test(EquipmentSlot slot) {
            return true;
        }
    },
    MAINHAND(1, "mainhand", EquipmentSlot.MAINHAND),
    OFFHAND(2, "offhand", EquipmentSlot.OFFHAND),
    HAND(3, "hand") {
        @Override
        public boolean test(EquipmentSlot slot) {
            return slot.getType() == EquipmentSlot.Type.HAND;
        }
    },
    FEET(4, "feet", EquipmentSlot.FEET),
    LEGS(5, "legs", EquipmentSlot.LEGS),
    CHEST(6, "chest", EquipmentSlot.CHEST),
    HEAD(7, "head", EquipmentSlot.HEAD),
    ARMOR(8, "armor") {
        @Override
        public boolean test(EquipmentSlot slot) {
            // Only humanoid armour matches here, so BODY is left out; the game's ARMOR group uses
            // EquipmentSlot.isArmor, which also takes the BODY slot.
            return slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR;
        }
    },
    BODY(9, "body", EquipmentSlot.BODY);

    private final int id;
    private final String key;
    private final EquipmentSlot single;

    EquipmentSlotGroup(int id, String key) {
        this(id, key, null);
    }

    EquipmentSlotGroup(int id, String key, EquipmentSlot single) {
        this.id = id;
        this.key = key;
        this.single = single;
    }

    public boolean test(EquipmentSlot slot) {
        return slot == single;
    }

    public int getId() {
        return id;
    }

    public String getSerializedName() {
        return key;
    }

    public static EquipmentSlotGroup bySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> MAINHAND;
            case OFFHAND -> OFFHAND;
            case FEET -> FEET;
            case LEGS -> LEGS;
            case CHEST -> CHEST;
            case HEAD -> HEAD;
            case BODY -> BODY;
        };
    }
}
