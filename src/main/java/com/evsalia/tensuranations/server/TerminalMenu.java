package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * The terminal menu: the player's inventory and a transient 3x3 crafting grid with its result. On
 * close, items left in the grid are handed back through WorkService.
 *
 * Slot layout (menu slot indices):
 *   0..26   player main inventory   (inventory slots 9..35)
 *   27..35  hotbar                  (inventory slots 0..8)
 *   36..44  transient crafting grid (3x3, row-major)
 *   45      crafting result
 */
public final class TerminalMenu extends AbstractContainerMenu {
	public static final int INV_X = 84, INV_Y = 214, GRID_X = 256, GRID_Y = 214, RESULT_X = 274, RESULT_Y = 274;

	/**
	 * INV_END is exclusive: menu slots 0..35 are the 36 inventory slots.
	 */
	public static final int INV_END = 36;
	public static final int GRID_FIRST = 36, GRID_END = 45;
	public static final int RESULT = 45;

	private final BlockPos pos;
	private final Player player;

	/** Transient 3x3 grid: not persistent block storage, fresh per open. */
	public final TransientCraftingContainer craft = new TransientCraftingContainer(this, 3, 3);
	/** Crafting output. */
	public final ResultContainer result = new ResultContainer();

	public TerminalMenu(int id, Inventory inv) {
		this(id, inv, BlockPos.ZERO);
	}

	public TerminalMenu(int id, Inventory inv, BlockPos pos) {
		super(TensuraNations.TERMINAL_MENU.get(), id);
		this.pos = pos;
		this.player = inv.player;

		// main inventory (slots 9..35)
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 9; c++)
				addSlot(new Slot(inv, 9 + c + r * 9, INV_X + c * 18, INV_Y + r * 18));
		// hotbar (slots 0..8)
		for (int c = 0; c < 9; c++)
			addSlot(new Slot(inv, c, INV_X + c * 18, INV_Y + 58));
		// crafting grid
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 3; c++)
				addSlot(new Slot(craft, c + r * 3, GRID_X + c * 18, GRID_Y + r * 18));
		// crafting result
		addSlot(new TerminalResultSlot(inv.player, craft, result, 0, RESULT_X, RESULT_Y));
	}

	/** Crafting result slot that also refills the grid after the craft consumed it. */
	private final class TerminalResultSlot extends ResultSlot {
		TerminalResultSlot(Player player, TransientCraftingContainer grid, Container result, int index, int x, int y) {
			super(player, grid, result, index, x, y);
		}

		@Override
		public void onTake(Player player, ItemStack stack) {
			// Snapshot the grid before the craft consumes it, so the refill knows what it held.
			ItemStack[] before = new ItemStack[craft.getContainerSize()];
			for (int i = 0; i < before.length; i++)
				before[i] = craft.getItem(i).copy();
			// super.onTake consumes the grid, so the snapshot must be taken before it.
			super.onTake(player, stack);
			if (player instanceof ServerPlayer sp)
				WorkService.refillGrid(sp, TerminalMenu.this, before);
		}
	}

	@Override
	public void slotsChanged(Container container) {
		if (container == craft)
			updateResult();
	}

	/** Recompute the crafting output from the grid and push it to the player's client. */
	void updateResult() {
		// The result is computed only on the server. The client gets it from the packet below.
		if (!(player instanceof ServerPlayer sp))
			return;
		CraftingInput input = craft.asCraftInput();
		ItemStack out = ItemStack.EMPTY;
		Optional<RecipeHolder<CraftingRecipe>> match = sp.server.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, sp.level());
		if (match.isPresent()) {
			RecipeHolder<CraftingRecipe> holder = match.get();
			// When setRecipeUsed refuses the recipe, the output stays empty.
			if (result.setRecipeUsed(sp.level(), sp, holder)) {
				ItemStack assembled = holder.value().assemble(input, sp.level().registryAccess());
				if (assembled.isItemEnabled(sp.level().enabledFeatures()))
					out = assembled;
			}
		}
		result.setItem(0, out);
		// Sync the result slot to the client directly.
		this.setRemoteSlot(RESULT, out);
		sp.connection.send(new ClientboundContainerSetSlotPacket(this.containerId, this.incrementStateId(), RESULT, out));
	}

	/** Items still allowed to shift-move out of the result slot in this one click. */
	private int quickCraftLeft;

	@Override
	public void clicked(int slotId, int button, ClickType clickType, Player player) {
		// A shift-click on the result crafts at most one stack's worth of the result item.
		if (slotId == RESULT && clickType == ClickType.QUICK_MOVE) {
			ItemStack preview = slots.get(RESULT).getItem();
			// The budget is one stack of the result item. For example, at 64 with 4 per craft, 16
			// crafts fit and the 17th stops, since 4 > 0.
			quickCraftLeft = preview.isEmpty() ? 0 : preview.getMaxStackSize();
			try {
				super.clicked(slotId, button, clickType, player);
			} finally {
				// The budget is reset in finally, so it never carries over to a later click.
				quickCraftLeft = 0;
			}
			return;
		}
		super.clicked(slotId, button, clickType, player);
	}

	/** Shift-clicking the crafting result crafts repeatedly, up to the click's item budget. */
	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		if (index < 0 || index >= this.slots.size())
			return ItemStack.EMPTY;
		Slot slot = this.slots.get(index);
		if (!slot.hasItem())
			return ItemStack.EMPTY;

		if (index == RESULT) {
			ItemStack stack = slot.getItem();
			// Stop once this click's budget is spent.
			if (stack.getCount() > quickCraftLeft)
				return ItemStack.EMPTY;
			ItemStack copy = stack.copy();
			stack.getItem().onCraftedBy(stack, player.level(), player);
			// Inventory only (0..35).
			if (!this.moveItemStackTo(stack, 0, INV_END, true))
				return ItemStack.EMPTY;
			slot.onQuickCraft(stack, copy);
			if (stack.isEmpty())
				slot.setByPlayer(ItemStack.EMPTY);
			else
				slot.setChanged();
			// If nothing moved, the inventory is full, so crafting stops.
			if (stack.getCount() == copy.getCount())
				return ItemStack.EMPTY;
			// Drop what did not fit.
			slot.onTake(player, stack);
			player.drop(stack, false);
			// The whole result count is charged against the budget, not just what fit.
			quickCraftLeft -= copy.getCount();
			return copy;
		}
		if (index >= GRID_FIRST && index < GRID_END) {
			ItemStack stack = slot.getItem();
			if (!this.moveItemStackTo(stack, 0, INV_END, false))
				return ItemStack.EMPTY;
			if (stack.isEmpty()) {
				slot.setByPlayer(ItemStack.EMPTY);
			} else {
				slot.setChanged();
				// What the inventory could not hold stays in the crafting grid.
			}
			// EMPTY ends the loop after a single move from the grid.
			return ItemStack.EMPTY;
		}
		// Shift-clicking an inventory slot deposits it.
		if (player instanceof ServerPlayer sp)
			WorkService.depositSlot(sp, slot.getContainerSlot());
		return ItemStack.EMPTY;
	}

	/** Collect-to-cursor never pulls from the crafting result. */
	@Override
	public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
		// This stops a double-click gather from crafting through the result slot.
		return slot.container != this.result && super.canTakeItemForPickAll(stack, slot);
	}

	@Override
	public void removed(Player player) {
		super.removed(player);
		// Hand back what is left in the grid.
		if (player instanceof ServerPlayer sp)
			WorkService.returnGrid(sp, this);
	}

	/** Stays open only while the player belongs to a nation and stands near their terminal. */
	@Override
	public boolean stillValid(Player player) {
		if (!(player instanceof ServerPlayer sp))
			return true;
		Nation nation = NationData.get(sp.getServer()).of(sp.getUUID());
		return nation != null && WorkService.nearTerminal(sp, nation);
	}
}
