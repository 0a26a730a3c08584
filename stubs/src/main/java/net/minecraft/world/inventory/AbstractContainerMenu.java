// Stand-in for net.minecraft.world.inventory.AbstractContainerMenu (Minecraft): an open menu's slots, the carried stack and the click rules.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Clicks follow the game's rules for PICKUP, QUICK_MOVE (shift-click, repeated while the slot
 * keeps the same item), SWAP (hotbar keys), CLONE, THROW and PICKUP_ALL; drag-splitting
 * (QUICK_CRAFT) is not modelled. Slot sync is kept as the last values sent ({@link #setRemoteSlot});
 * there is no network.
 */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public static final int CARRIED_SLOT_SIZE = Integer.MAX_VALUE;

    public final List<Slot> slots = new ArrayList<>();
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private ItemStack remoteCarried = ItemStack.EMPTY;
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public List<ItemStack> getItems() {
        List<ItemStack> out = new ArrayList<>(slots.size());
        for (Slot slot : slots) {
            out.add(slot.getItem());
        }
        return out;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    // ---- sync bookkeeping ----------------------------------------------------------

    /** Records the current slot contents as sent to the client. */
    public void broadcastChanges() {
        // Besides recording slots, the game's broadcastChanges also syncs data slots and notifies
        // slot listeners; this stub has neither.
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(remoteSlots.get(i), now)) {
                remoteSlots.set(i, now.copy());
            }
        }
        if (!ItemStack.matches(remoteCarried, carried)) {
            remoteCarried = carried.copy();
        }
    }

    public void broadcastFullState() {
        for (int i = 0; i < slots.size(); i++) {
            remoteSlots.set(i, slots.get(i).getItem().copy());
        }
        remoteCarried = carried.copy();
    }

    public void sendAllDataToRemote() {
        broadcastFullState();
    }

    public void setRemoteSlot(int slot, ItemStack stack) {
        remoteSlots.set(slot, stack.copy());
    }

    public void setRemoteSlotNoCopy(int slot, ItemStack stack) {
        if (slot >= 0 && slot < remoteSlots.size()) {
            remoteSlots.set(slot, stack);
        }
    }

    public void setRemoteCarried(ItemStack stack) {
        remoteCarried = stack.copy();
    }

    /** What was last sent for a slot. */
    public ItemStack getRemoteSlot(int slot) {
        return remoteSlots.get(slot);
    }

    public int getStateId() {
        return stateId;
    }

    public int incrementStateId() {
        stateId = stateId + 1 & 32767;
        return stateId;
    }

    /** The client side applying a slot update from the server. */
    public void setItem(int slot, int stateId, ItemStack stack) {
        getSlot(slot).set(stack);
        this.stateId = stateId;
    }

    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size(); i++) {
            getSlot(i).set(items.get(i));
        }
        this.carried = carried;
        this.stateId = stateId;
    }

    // ---- clicks --------------------------------------------------------------------

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public boolean isValidSlotIndex(int index) {
        return index == -1 || index == SLOT_CLICKED_OUTSIDE || index < slots.size();
    }

    /**
     * Exceptions thrown while handling a click reach the caller unchanged here, whereas the game's
     * clicked catches them and rethrows them as a crash report for the container click.
     */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        doClick(slotId, button, clickType, player);
    }

    private void doClick(int slotId, int button, ClickType clickType, Player player) {
        Inventory inventory = player.getInventory();
        switch (clickType) {
            // Unlike the game, PICKUP and QUICK_MOVE run here for any button, and every button but
            // 0 acts as a right click; the game ignores both click types unless the button is 0 or
            // 1.
            case PICKUP -> clickPickup(slotId, button, player);
            case QUICK_MOVE -> {
                if (slotId < 0) {
                    return;
                }
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) {
                    return;
                }
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                    moved = quickMoveStack(player, slotId);
                }
            }
            case SWAP -> {
                if (slotId < 0 || !(button >= 0 && button < 9 || button == 40)) {
                    return;
                }
                Slot slot = slots.get(slotId);
                ItemStack other = inventory.getItem(button);
                ItemStack inSlot = slot.getItem();
                if (other.isEmpty() && inSlot.isEmpty()) {
                    return;
                }
                if (other.isEmpty()) {
                    if (slot.mayPickup(player)) {
                        inventory.setItem(button, inSlot);
                        slot.onSwapCraft(inSlot.getCount());
                        slot.setByPlayer(ItemStack.EMPTY);
                        slot.onTake(player, inSlot);
                    }
                } else if (inSlot.isEmpty()) {
                    if (slot.mayPlace(other)) {
                        int max = slot.getMaxStackSize(other);
                        if (other.getCount() > max) {
                            slot.setByPlayer(other.split(max));
                        } else {
                            inventory.setItem(button, ItemStack.EMPTY);
                            slot.setByPlayer(other);
                        }
                    }
                } else if (slot.mayPickup(player) && slot.mayPlace(other)) {
                    int max = slot.getMaxStackSize(other);
                    if (other.getCount() > max) {
                        slot.setByPlayer(other.split(max));
                        slot.onTake(player, inSlot);
                        inventory.add(inSlot);
                        if (!inSlot.isEmpty()) {
                            player.drop(inSlot, true);
                        }
                    } else {
                        inventory.setItem(button, inSlot);
                        slot.setByPlayer(other, inSlot);
                        slot.onTake(player, inSlot);
                    }
                }
            }
            case CLONE -> {
                if (slotId < 0 || !player.hasInfiniteMaterials() || !carried.isEmpty()) {
                    return;
                }
                Slot slot = slots.get(slotId);
                if (slot.hasItem()) {
                    ItemStack stack = slot.getItem();
                    setCarried(stack.copyWithCount(stack.getMaxStackSize()));
                }
            }
            case THROW -> {
                if (slotId < 0 || !carried.isEmpty()) {
                    return;
                }
                Slot slot = slots.get(slotId);
                int count = button == 0 ? 1 : slot.getItem().getCount();
                ItemStack thrown = slot.safeTake(count, Integer.MAX_VALUE, player);
                if (!thrown.isEmpty()) {
                    player.drop(thrown, true);
                }
            }
            case PICKUP_ALL -> {
                if (slotId < 0) {
                    return;
                }
                Slot clickedSlot = slots.get(slotId);
                if (carried.isEmpty() || clickedSlot.hasItem() && clickedSlot.mayPickup(player)) {
                    return;
                }
                int start = button == 0 ? 0 : slots.size() - 1;
                int step = button == 0 ? 1 : -1;
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = start; i >= 0 && i < slots.size() && carried.getCount() < carried.getMaxStackSize();
                            i += step) {
                        Slot slot = slots.get(i);
                        if (slot.hasItem() && canItemQuickReplace(slot, carried, true) && slot.mayPickup(player)
                                && canTakeItemForPickAll(carried, slot)) {
                            ItemStack there = slot.getItem();
                            if (pass != 0 || there.getCount() != there.getMaxStackSize()) {
                                ItemStack taken = slot.safeTake(there.getCount(),
                                        carried.getMaxStackSize() - carried.getCount(), player);
                                carried.grow(taken.getCount());
                            }
                        }
                    }
                }
            }
            case QUICK_CRAFT -> {
                // Drag-splitting over several slots is not modelled.
            }
        }
    }

    /**
     * The game first lets the carried and clicked items handle the click themselves (as bundles
     * do) before these rules apply; this stub never asks them.
     */
    private void clickPickup(int slotId, int button, Player player) {
        boolean all = button == 0;
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) {
                if (all) {
                    player.drop(carried, true);
                    setCarried(ItemStack.EMPTY);
                } else {
                    player.drop(carried.split(1), true);
                }
            }
            return;
        }
        if (slotId < 0) {
            return;
        }
        Slot slot = slots.get(slotId);
        ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty()) {
            if (!carried.isEmpty()) {
                int n = all ? carried.getCount() : 1;
                setCarried(slot.safeInsert(carried, n));
            }
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int n = all ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                slot.tryRemove(n, Integer.MAX_VALUE, player).ifPresent(taken -> {
                    setCarried(taken);
                    slot.onTake(player, taken);
                });
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    int n = all ? carried.getCount() : 1;
                    setCarried(slot.safeInsert(carried, n));
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack held = carried;
                    setCarried(inSlot);
                    slot.setByPlayer(held);
                }
            } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                slot.tryRemove(inSlot.getCount(), carried.getMaxStackSize() - carried.getCount(), player)
                        .ifPresent(taken -> {
                            carried.grow(taken.getCount());
                            slot.onTake(player, taken);
                        });
            }
        }
        slot.setChanged();
    }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return true;
    }

    public boolean canDragTo(Slot slot) {
        return true;
    }

    /** True when the stack could be put onto the slot's stack (or the slot is empty). */
    public static boolean canItemQuickReplace(Slot slot, ItemStack stack, boolean stackSizeMatters) {
        boolean empty = slot == null || !slot.hasItem();
        if (!empty && ItemStack.isSameItemSameComponents(stack, slot.getItem())) {
            return slot.getItem().getCount() + (stackSizeMatters ? 0 : stack.getCount()) <= stack.getMaxStackSize();
        }
        return empty;
    }

    /**
     * Moves the stack into the slots [start, end): first onto matching stacks, then into empty
     * slots; the passed stack keeps what did not fit. True when anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        int i = reverse ? end - 1 : start;
        if (stack.isStackable()) {
            while (!stack.isEmpty() && (reverse ? i >= start : i < end)) {
                Slot slot = slots.get(i);
                ItemStack there = slot.getItem();
                if (!there.isEmpty() && ItemStack.isSameItemSameComponents(stack, there)) {
                    int total = there.getCount() + stack.getCount();
                    int max = slot.getMaxStackSize(there);
                    if (total <= max) {
                        stack.setCount(0);
                        there.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (there.getCount() < max) {
                        stack.shrink(max - there.getCount());
                        there.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = slots.get(i);
                ItemStack there = slot.getItem();
                if (there.isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }

    public void slotsChanged(Container container) {
        broadcastChanges();
    }

    /** The menu closes: the carried stack goes back to the player's inventory (or is dropped). */
    public void removed(Player player) {
        if (player instanceof ServerPlayer && !carried.isEmpty()) {
            ItemStack stack = carried;
            setCarried(ItemStack.EMPTY);
            player.getInventory().add(stack);
            if (!stack.isEmpty()) {
                player.drop(stack, false);
            }
        }
    }

    /** Gives the container's items back to the player (dropping what does not fit). */
    protected void clearContainer(Player player, Container container) {
        // Unlike the game, which drops every item when the player is dead or disconnected, this
        // stub never checks either and always tries the inventory first.
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.removeItemNoUpdate(i);
            if (stack.isEmpty()) {
                continue;
            }
            player.getInventory().add(stack);
            if (!stack.isEmpty()) {
                player.drop(stack, false);
            }
        }
    }
}
