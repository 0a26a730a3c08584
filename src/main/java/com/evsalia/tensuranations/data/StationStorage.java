package com.evsalia.tensuranations.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/** Slot-based item storage whose stacks may exceed the normal stack size by a multiplier; extract-only as an item handler. */
public final class StationStorage implements IItemHandler {
    /**
     * count holds the real amount; item is only a one-count template. A slot is empty when count
     * is 0 or less.
     */
    public static final class Slot {
        public ItemStack item = ItemStack.EMPTY;
        public int count;
    }

    public final List<Slot> slots = new ArrayList<>();
    /** Factor applied to each item's normal max stack size. */
    public int multiplier = 1;
    /** How many slots, counted from the front, accept added items. */
    public int capacity = Integer.MAX_VALUE;
    public Runnable onChange = () -> {};

    /**
     * Only grows the list, never shrinks it. The multiplier is floored at 1.
     */
    public void resize(int size, int multiplier) {
        while (slots.size() < size) slots.add(new Slot());
        this.multiplier = Math.max(1, multiplier);
    }

    public int cap(ItemStack stack) {
        // Example: a multiplier of 4 gives 256 for a 64-stack item and 64 for a 16-stack item.
        return stack.getMaxStackSize() * multiplier;
    }

    /** Number of occupied slots. */
    public int used() {
        int n = 0;
        for (Slot s : slots) if (s.count > 0) n++;
        return n;
    }

    /** Fold as much as fits, topping off matching stacks first. Returns the leftover. */
    public ItemStack add(ItemStack incoming) {
        return add(incoming, false);
    }

    /** Would these stacks all fit together? */
    public boolean fitsAll(java.util.List<ItemStack> stacks) {
        // Probe on a copy so the real packing math decides.
        var dupe = new StationStorage();
        dupe.multiplier = multiplier;
        dupe.capacity = capacity;
        for (Slot s : slots) {
            var copy = new Slot();
            copy.item = s.item;
            copy.count = s.count;
            dupe.slots.add(copy);
        }
        for (ItemStack st : stacks) {
            if (!dupe.add(st, false).isEmpty()) return false;
        }
        return true;
    }

    public ItemStack add(ItemStack incoming, boolean simulate) {
        if (incoming.isEmpty()) return ItemStack.EMPTY;
        int left = incoming.getCount();
        // Top off what is there
        for (int i = 0; i < slots.size() && i < capacity; i++) {
            Slot s = slots.get(i);
            if (left <= 0) break;
            // Stacks merge only when item and components both match.
            if (s.count > 0 && ItemStack.isSameItemSameComponents(s.item, incoming)) {
                int move = Math.min(left, cap(s.item) - s.count);
                if (move > 0) { if (!simulate) s.count += move; left -= move; }
            }
        }
        // Then open slots
        for (int i = 0; i < slots.size() && i < capacity; i++) {
            Slot s = slots.get(i);
            if (left <= 0) break;
            if (s.count == 0) {
                int move = Math.min(left, cap(incoming));
                if (!simulate) {
                    // The slot keeps a one-count copy, so later changes to the caller's stack do
                    // not reach it.
                    s.item = incoming.copyWithCount(1); s.count = move;
                }
                left -= move;
            }
        }
        // Listeners fire only on a real change.
        if (left != incoming.getCount() && !simulate) onChange.run();
        return left <= 0 ? ItemStack.EMPTY : incoming.copyWithCount(left);
    }

    /** How many of this item the slots hold in total. */
    public long countOf(ItemStack like) {
        long n = 0;
        for (Slot s : slots) if (s.count > 0 && ItemStack.isSameItemSameComponents(s.item, like)) n += s.count;
        return n;
    }

    /** Take up to want of an item. Returns how many were removed. */
    public int remove(ItemStack like, int want) {
        // A want of 0 or less removes nothing and skips onChange.
        int took = want;
        for (Slot s : slots) {
            if (took <= 0) break;
            if (s.count > 0 && ItemStack.isSameItemSameComponents(s.item, like)) {
                int move = Math.min(took, s.count);
                s.count -= move; took -= move;
                if (s.count <= 0) { s.count = 0; s.item = ItemStack.EMPTY; }
            }
        }
        if (took != want) onChange.run();
        return want - took;
    }

    // === Upgrade functions ==========================================

    /** Repack the shelves: mergeable stacks climb to the ceiling, front to back. Returns slots freed. */
    public int restack() {
        int before = used();
        // Gather each distinct item and its total count first.
        var types = new java.util.ArrayList<ItemStack>();
        var totals = new java.util.ArrayList<Long>();
        for (Slot s : slots) {
            if (s.count <= 0) continue;
            int t = -1;
            for (int i = 0; i < types.size(); i++) if (ItemStack.isSameItemSameComponents(types.get(i), s.item)) { t = i; break; }
            if (t < 0) { types.add(s.item.copyWithCount(1)); totals.add((long) s.count); }
            else totals.set(t, totals.get(t) + s.count);
        }
        // Every slot is cleared before refilling, and the capacity limit is not applied here.
        for (Slot s : slots) { s.item = ItemStack.EMPTY; s.count = 0; }
        int si = 0;
        for (int i = 0; i < types.size(); i++) {
            long left = totals.get(i);
            int stackCap = Math.max(1, cap(types.get(i)));
            while (left > 0) {
                // Grows the list when slots held more than the current cap, for example after the
                // multiplier was lowered.
                if (si >= slots.size()) slots.add(new Slot());
                Slot s = slots.get(si++);
                int move = (int) Math.min(left, stackCap);
                s.item = types.get(i).copyWithCount(1); s.count = move;
                left -= move;
            }
        }
        // Runs even when nothing moved.
        onChange.run();
        // Example: three slots of 100 cobblestone with a cap of 256 pack into one, so this returns
        // 2.
        return before - used();
    }

    /** Remove up to max items from one slot, no more than the item's normal stack size. */
    public ItemStack take(int slot, int max, boolean simulate) {
        if (slot < 0 || slot >= slots.size()) return ItemStack.EMPTY;
        Slot s = slots.get(slot);
        if (s.count <= 0) return ItemStack.EMPTY;
        // Example: 200 held and a max of 100 extracts 64, one normal stack.
        int move = Math.min(Math.min(max, s.count), s.item.getMaxStackSize());
        ItemStack out = s.item.copyWithCount(move);
        if (!simulate) {
            s.count -= move;
            if (s.count <= 0) { s.count = 0; s.item = ItemStack.EMPTY; }
            onChange.run();
        }
        return out;
    }

    // IItemHandler: extract only
    @Override
    public int getSlots() {
        return slots.size();
    }
    public ItemStack getStackInSlot(int i) {
        if (i < 0 || i >= slots.size()) return ItemStack.EMPTY;
        Slot s = slots.get(i);
        return s.count <= 0 ? ItemStack.EMPTY : s.item.copyWithCount(s.count);
    }
    /**
     * Insertion is refused by returning the input unchanged; items enter only through add.
     */
    public ItemStack insertItem(int i, ItemStack stack, boolean sim) { return stack; }
    @Override
    public ItemStack extractItem(int i, int max, boolean sim) { return take(i, max, sim); }
    public int getSlotLimit(int i) {
        // Returns 64 for an out-of-range slot. An empty slot reports 64 × multiplier whatever item
        // might later go there.
        if (i < 0 || i >= slots.size()) return 64;
        Slot s = slots.get(i);
        return s.count <= 0 ? 64 * multiplier : cap(s.item);
    }
    public boolean isItemValid(int i, ItemStack s) { return false; }

    // === NBT ========================================================

    public ListTag save(HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (int i = 0; i < slots.size(); i++) {
            Slot s = slots.get(i);
            if (s.count <= 0) continue;
            CompoundTag t = new CompoundTag();
            t.putInt("slot", i);
            // The item is stored as a single; the real count is kept separately.
            t.put("item", s.item.copyWithCount(1).save(provider));
            t.putInt("count", s.count);
            list.add(t);
        }
        return list;
    }

    public void load(ListTag list, HolderLookup.Provider provider) {
        for (Tag t : list) {
            CompoundTag tag = (CompoundTag) t;
            // The saved index puts stacks back in place, keeping gaps. Slots missing from the list
            // keep whatever they held before load.
            int i = tag.getInt("slot");
            while (slots.size() <= i) slots.add(new Slot());
            Slot s = slots.get(i);
            s.item = ItemStack.parseOptional(provider, tag.getCompound("item"));
            // An item that fails to parse loads as an empty slot, and its count is discarded.
            s.count = s.item.isEmpty() ? 0 : tag.getInt("count");
        }
    }
}
