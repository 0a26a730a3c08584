/*
 * Exposes each placed Storage Interface block as a standard item handler over its nation's shared
 * storage, and serves that interface's filter screen. registerCaps builds a Net for each
 * capability query on a server level. Net looks up the owning nation at most once per game tick
 * and passes inserts and extracts through the interface's in/out flags and filter. use checks
 * ownership and membership before open sends the filter and modes as a sync tag. act checks the
 * player again, changes the Iface, marks the data dirty and sends the tag again with refresh set.
 */
package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.net.NationNet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The {@link Capabilities.ItemHandler#BLOCK} capability, exposed by a placed Storage Interface. Any
 * pipe, hopper, or mod that understands the standard item-handler capability sees the nation's shared
 * inventory through it, with the interface's item filter applied in both directions.
 */
public final class StorageNetService {
	private StorageNetService() {
	}

	/** Slots the filter editor offers. */
	public static final int FILTER_SIZE = 9;

	public static void registerCaps(RegisterCapabilitiesEvent event) {
		// Client levels get null, so the capability only exists on the server. Net keeps the
		// position, so it is frozen with immutable() in case the caller passes a mutable one.
		event.registerBlock(Capabilities.ItemHandler.BLOCK,
				(level, pos, state, be, side) -> level instanceof ServerLevel server
						? new Net(server, pos.immutable()) : null,
				TensuraNations.STORAGE_INTERFACE.get());
	}

	/**
	 * Right-click on the block. Members open the interface screen, outsiders a short note.
	 */
	public static void use(ServerPlayer player, BlockPos pos) {
		NationData data = NationData.get(player.getServer());
		Nation nation = data.ownerAt(player.level(), pos);
		// Both checks are needed: the land must belong to a nation, and that nation must have this
		// exact position listed as an interface.
		if (nation == null || !nation.storageInterfaces.containsKey(pos.asLong())) {
			player.sendSystemMessage(NationService.info(
					"This Storage Interface isn't part of a nation. Break it and place it again in your land."));
			return;
		}
		// Players outside the nation only learn whose interface it is.
		if (!nation.members.containsKey(player.getUUID())) {
			player.sendSystemMessage(
					NationService.info("A Storage Interface of ").append(nation.displayName()));
			return;
		}
		open(player, nation, pos, false);
	}

	/** Sync this interface - its filter and modes - to the client. */
	static void open(ServerPlayer player, Nation nation, BlockPos pos, boolean refresh) {
		Nation.Iface iface = nation.storageInterfaces.get(pos.asLong());
		if (iface == null)
			return;
		CompoundTag root = new CompoundTag();
		root.putString("kind", "iface");
		root.putBoolean("refresh", refresh);
		root.putLong("pos", pos.asLong());
		root.putBoolean("blacklist", iface.blacklist);
		root.putBoolean("in", iface.in);
		root.putBoolean("out", iface.out);
		// The player's rights travel with the sync, but act checks them again on the server before
		// any change.
		root.putBoolean("canManage", nation.powerOf(player.getUUID()).canManage());
		root.putInt("max", FILTER_SIZE);
		ListTag list = new ListTag();
		// Without registry access the filter list goes out empty. Each entry is saved with a count
		// of 1.
		if (Nation.REG != null) {
			for (ItemStack stack : iface.filter)
				list.add(stack.copyWithCount(1).save(Nation.REG));
		}
		root.put("filter", list);
		PacketDistributor.sendToPlayer(player, new NationNet.Sync(root));
	}

	/**
	 * One control on the filter screen. {@code value} is a player inventory slot (iface_filter), a
	 * filter slot index (iface_remove) or unused. Re-checks ownership, distance and rights on every
	 * action.
	 */
	static void act(ServerPlayer player, String action, String posStr, String value) {
		long packedPos;
		try {
			packedPos = Long.parseLong(posStr);
		} catch (NumberFormatException e) {
			return;
		}
		BlockPos pos = BlockPos.of(packedPos);
		NationData data = NationData.get(player.getServer());
		// The nation comes from the player's membership, not the block, so a player can only act
		// on their own nation's interfaces.
		Nation nation = data.of(player.getUUID());
		if (nation == null || !nation.storageInterfaces.containsKey(packedPos))
			return;
		// Squared distance is compared with 144, which keeps the player within 12 blocks of the
		// block's centre.
		if (player.distanceToSqr(pos.getCenter()) > 12 * 12) {
			NationService.say(player, NationService.err("Stand closer to the Storage Interface."));
			return;
		}
		if (!nation.powerOf(player.getUUID()).canManage()) {
			NationService.say(player, NationService.err(
					"Only the Ruler, Co-Ruler, a General or a Steward can change a Storage Interface."));
			return;
		}
		Nation.Iface iface = nation.storageInterfaces.get(packedPos);
		switch (action) {
			case "iface_filter" -> {
				int slot;
				try {
					slot = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					return;
				}
				// Indices 0 to 35 cover the hotbar and main inventory; armour and offhand slots
				// are refused.
				if (slot < 0 || slot >= 36)
					return;
				ItemStack held = player.getInventory().getItem(slot);
				if (held.isEmpty())
					return;
				// Add the item, or remove it when its kind is already listed.
				if (!iface.filter.removeIf(e -> ItemStack.isSameItem(e, held))) {
					// Reached only when adding. With 9 kinds listed, a tenth is refused, but a
					// listed kind can still be toggled off.
					if (iface.filter.size() >= FILTER_SIZE) {
						NationService.say(player,
								NationService.err("The filter is full (" + FILTER_SIZE + " items)."));
						return;
					}
					// Only the kind matters to the filter, so a single-item copy is stored.
					iface.filter.add(held.copyWithCount(1));
				}
			}
			case "iface_remove" -> {
				try {
					// An out-of-range index removes nothing, but the data is still marked dirty
					// and the screen is refreshed.
					int idx = Integer.parseInt(value);
					if (idx >= 0 && idx < iface.filter.size())
						iface.filter.remove(idx);
				} catch (NumberFormatException e) {
					return;
				}
			}
			case "iface_clear" -> iface.filter.clear();
			case "iface_mode" -> iface.blacklist = !iface.blacklist;
			case "iface_in" -> iface.in = !iface.in;
			case "iface_out" -> iface.out = !iface.out;
			// Unknown actions return before setDirty, so nothing is saved or sent.
			default -> {
				return;
			}
		}
		data.setDirty();
		open(player, nation, pos, true);
	}

	/** The nation's storage as seen through one interface, with its filter and modes applied. */
	static final class Net implements IItemHandler {
		private final ServerLevel level;
		private final BlockPos pos;
		/** Resolved once per game tick. */
		private Nation cached;
		/**
		 * No game time equals Long.MIN_VALUE, so the first call always does a lookup.
		 */
		private long cachedAt = Long.MIN_VALUE;

		Net(ServerLevel level, BlockPos pos) {
			this.level = level;
			this.pos = pos;
		}

		/** The nation owning this position, if one of its interfaces stands there. */
		private Nation nation() {
			// Many handler calls from a pipe in the same tick share one lookup. For example, every
			// call at tick 100 reuses the result, and tick 101 looks up again. A null result is
			// cached as well.
			long now = level.getGameTime();
			if (now == cachedAt)
				return cached;
			cachedAt = now;
			cached = null;
			// cached was already reset, so a missing server gives null for the rest of this tick.
			if (level.getServer() == null)
				return null;
			Nation owner = NationData.get(level.getServer()).ownerAt(level, pos);
			if (owner != null && owner.storageInterfaces.containsKey(pos.asLong()))
				cached = owner;
			return cached;
		}

		private void dirty() {
			NationData.get(level.getServer()).setDirty();
		}

		@Override
		public int getSlots() {
			Nation nation = nation();
			return nation == null ? 0 : nation.storage.getSlots();
		}

		@Override
		public ItemStack getStackInSlot(int slot) {
			Nation nation = nation();
			if (nation == null)
				return ItemStack.EMPTY;
			Nation.Iface iface = nation.storageInterfaces.get(pos.asLong());
			ItemStack stack = nation.storage.getStackInSlot(slot);
			// A slot the filter hides, or any slot when output is off, reads as empty, while
			// getSlots still reports the full storage size.
			return !stack.isEmpty() && iface.out && iface.allows(stack) ? stack : ItemStack.EMPTY;
		}

		@Override
		public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
			Nation nation = nation();
			if (nation == null || stack.isEmpty())
				return stack;
			Nation.Iface iface = nation.storageInterfaces.get(pos.asLong());
			if (!iface.in || !iface.allows(stack))
				return stack;
			// The requested slot is ignored: storage.add places the stack where it fits and
			// returns the remainder.
			ItemStack left = nation.storage.add(stack, simulate);
			// The data is marked dirty only if something moved. Inserting 64 and getting 64 back
			// leaves it clean.
			if (!simulate && left.getCount() != stack.getCount())
				dirty();
			return left;
		}

		@Override
		public ItemStack extractItem(int slot, int amount, boolean simulate) {
			Nation nation = nation();
			if (nation == null)
				return ItemStack.EMPTY;
			Nation.Iface iface = nation.storageInterfaces.get(pos.asLong());
			if (!iface.out)
				return ItemStack.EMPTY;
			// The filter is tested against the stored stack before anything is taken.
			ItemStack peek = nation.storage.getStackInSlot(slot);
			if (peek.isEmpty() || !iface.allows(peek))
				return ItemStack.EMPTY;
			ItemStack taken = nation.storage.take(slot, amount, simulate);
			if (!simulate && !taken.isEmpty())
				dirty();
			return taken;
		}

		@Override
		public int getSlotLimit(int slot) {
			Nation nation = nation();
			return nation == null ? 0 : nation.storage.getSlotLimit(slot);
		}

		@Override
		public boolean isItemValid(int slot, ItemStack stack) {
			Nation nation = nation();
			if (nation == null)
				return false;
			Nation.Iface iface = nation.storageInterfaces.get(pos.asLong());
			// Uses the same in-mode and filter test as insertItem, but says nothing about free
			// space.
			return iface.in && iface.allows(stack);
		}
	}
}
