// Stand-in for net.minecraft.world.entity.player.Player (Minecraft): a living entity with a game profile, inventory, abilities, hunger, experience and an open menu.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Hands and armour are the inventory's selected, offhand and armour slots. {@code containerMenu}
 * is the open menu, or null while only the player's own inventory is open. A dead player drops
 * its inventory (unless keepInventory) and stays in the level until respawned.
 */
public abstract class Player extends LivingEntity {
    static {
        DefaultAttributes.put(EntityType.PLAYER, AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH, 20.0).add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1).add(Attributes.ATTACK_SPEED, 4.0).add(Attributes.LUCK, 0.0)
                .add(Attributes.BLOCK_INTERACTION_RANGE).build());
    }

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    protected int containerCounter;

    protected Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    protected Player(Level level, GameProfile gameProfile) {
        this(level, BlockPos.ZERO, 0.0F, gameProfile);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.getName();
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public boolean isCreative() {
        return abilities.instabuild;
    }

    @Override
    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    @Override
    public boolean isSpectator() {
        // Always false in this stub; Minecraft's server player answers true in spectator game
        // mode.
        return false;
    }

    /** Messages shown to this player; the server player records them. */
    public void displayClientMessage(Component message, boolean actionBar) {
    }

    /** Sneaking: uses the item instead of the block. */
    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public boolean hasPermissions(int level) {
        return false;
    }

    /** Within the block interaction range (plus distance) of the block's box, from the eyes. */
    public boolean canInteractWithBlock(BlockPos pos, double distance) {
        double range = getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE) + distance;
        return new net.minecraft.world.phys.AABB(pos).distanceToSqr(getEyePosition()) < range * range;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // This stub ignores the drowningDamage, fallDamage, fireDamage and freezeDamage game
        // rules, which Minecraft checks here to make the player immune to those damage kinds.
        return super.isInvulnerableTo(source) || abilities.invulnerable
                && !source.is(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD)
                && !source.is(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL);
    }

    // ---- equipment through the inventory -----------------------------------------------------

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.getIndex());
            case BODY -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack value = stack == null ? ItemStack.EMPTY : stack;
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, value);
            case OFFHAND -> inventory.offhand.set(0, value);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.getIndex(), value);
            case BODY -> {
                return;
            }
        }
        inventory.setChanged();
        detectEquipmentUpdates();
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return inventory.armor;
    }

    /** The LUCK attribute (raised by the Luck effect). */
    public float getLuck() {
        return (float) getAttributeValue(Attributes.LUCK);
    }

    public boolean addItem(ItemStack stack) {
        return inventory.add(stack);
    }

    /** Drops the stack in front of the player as an item entity in the level. */
    public ItemEntity drop(ItemStack stack, boolean includeThrower) {
        return drop(stack, false, includeThrower);
    }

    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrower) {
        if (stack.isEmpty() || level() == null) {
            return null;
        }
        // Unlike Minecraft, this stub gives the dropped item no throw velocity and ignores
        // dropAround, which there scatters the item in a random direction.
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (includeThrower) {
            item.setThrower(this);
        }
        level().addFreshEntity(item);
        return item;
    }

    // ---- menus ---------------------------------------------------------------------------------

    /** Opens a menu; only the server player can. */
    public OptionalInt openMenu(MenuProvider provider) {
        return OptionalInt.empty();
    }

    public void closeContainer() {
        doCloseContainer();
    }

    public void doCloseContainer() {
        if (containerMenu != null) {
            containerMenu.removed(this);
        }
        // Minecraft never leaves containerMenu null: it hands the menu's state to the player's own
        // inventory menu and makes that the current one.
        containerMenu = null;
    }

    // ---- experience ----------------------------------------------------------------------------

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) {
            return 112 + (experienceLevel - 30) * 9;
        }
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public void giveExperiencePoints(int points) {
        // NeoForge: PlayerXpEvent.XpChange may change or cancel the gain.
        var xpEvent = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerXpEvent.XpChange(this, points));
        if (xpEvent.isCanceled()) return;
        points = xpEvent.getAmount();
        // Unlike Minecraft, this stub does not add the points to the player's score.
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = Math.max(0, Math.min(Integer.MAX_VALUE, totalExperience + points));
        while (experienceProgress < 0.0F) {
            float f = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1.0F + f / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        // This stub posts no PlayerXpEvent.LevelChange and plays no level-up sound, both of which
        // Minecraft's version does.
        experienceLevel += levels;
        if (experienceLevel < 0) {
            experienceLevel = 0;
            experienceProgress = 0.0F;
            totalExperience = 0;
        }
    }

    // ---- death and ticking ---------------------------------------------------------------------

    @Override
    protected void dropAllDeathLoot(DamageSource source) {
        // This stub replaces the whole death loot: it drops only the inventory, without destroying
        // curse-of-vanishing items first as Minecraft does.
        if (level() != null && !level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            inventory.dropAll();
        }
    }

    /** A dead player is not removed; the player list respawns it. */
    @Override
    protected void onDied() {
    }

    /** Posts PlayerTickEvent.Pre and .Post around the living tick; closes a menu no longer valid. */
    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        // Unlike Minecraft's player tick, this stub does not tick the hunger bar.
        super.tick();
        if (containerMenu != null && !containerMenu.stillValid(this)) {
            closeContainer();
        }
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    // ---- saving --------------------------------------------------------------------------------

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (level() != null) {
            tag.put("Inventory", inventory.save(new ListTag()));
        }
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("XpLevel", experienceLevel);
        tag.putInt("XpTotal", totalExperience);
        foodData.addAdditionalSaveData(tag);
        abilities.addSaveData(tag);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (level() != null && tag.contains("Inventory", Tag.TAG_LIST)) {
            inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        }
        inventory.selected = tag.getInt("SelectedItemSlot");
        experienceProgress = tag.getFloat("XpP");
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
        foodData.readAdditionalSaveData(tag);
        abilities.loadSaveData(tag);
    }
}
