package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.data.Levels;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;

import it.unimi.dsi.fastutil.longs.LongPredicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Treasury Vault blocks: a nation can have several out in the world; each is where members reach the treasury
 * and outsiders donate. They're limited by level and can't stand on rented land.
 */
public final class VaultService {
    private VaultService() {}

    /** Squared reach for deposits/withdrawals at a vault. */
    public static final int REACH_SQ = 8 * 8;

    /** Why placing a Treasury Vault here won't work, or null if it will. Called before the block is set. */
    public static Component checkPlace(ServerPlayer player, ServerLevel level, BlockPos pos) {
        NationData data = NationData.get(level.getServer());
        var nation = data.of(player.getUUID());
        if (nation == null) return NationService.err("Found or join a nation before placing a Treasury Vault.");
        if (!nation.powerOf(player.getUUID()).canManage())
            return NationService.err("Only the Ruler, Co-Ruler, a General or a Steward can place a Treasury Vault.");
        // Checks run in order, so the first failing rule is the one reported.
        if (data.ownerAt(level, pos) != nation)
            return NationService.err("A Treasury Vault has to stand inside your nation's land.");
        if (LandService.rentedBy(data, nation, pos))
            return NationService.err("Treasury Vaults can't go on rented land.");
        int cap = Levels.vaultCap(nation);
        // The cap is inclusive: with a cap of 3 and 3 vaults, a fourth is refused.
        if (nation.vaults.size() >= cap)
            return NationService.err("A " + Levels.nameOf(nation) + " can have " + cap + " vault"
                    + (cap == 1 ? "" : "s") + ". Level up to build more, or pack one up (sneak + right-click it).");
        return null;
    }

    /** Called after the block is set, record it on the nation. */
    public static void placed(ServerPlayer player, ServerLevel level, BlockPos pos) {
        NationData data = NationData.get(level.getServer());
        Nation nation = data.of(player.getUUID());
        // A player without a nation gets no record.
        if (nation == null) return;
        // Positions are stored packed as longs and unpacked with BlockPos.of.
        nation.vaults.add(pos.asLong());
        data.setDirty();
        level.playSound(null, pos, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 1f, 0.8f);
        NationService.tellMembers(level.getServer(), nation, NationService.ok(
                "A Treasury Vault stands at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()
                        + " (" + nation.vaults.size() + "/" + Levels.vaultCap(nation) + ")."));
    }

    /** A player used a vault-block: open its bank, let a stranger donate, or (sneaking, as a leader) pack it up. */
    public static void use(ServerPlayer player, BlockPos pos, boolean sneaking) {
        ServerLevel level = player.serverLevel();
        NationData data = NationData.get(level.getServer());
        Nation nation = data.vaultAt(level, pos);
        // Anyone using a vault with no owner removes it and receives the item.
        if (nation == null) { // an orphan vault block, owner gone, clean it up
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            give(player, new ItemStack(TensuraNations.TREASURY_VAULT_ITEM.get()));
            player.sendSystemMessage(NationService.info("This vault belonged to no nation, so you packed it up."));
            return;
        }
        if (nation.members.containsKey(player.getUUID())) {
            // Sneaking packs up only for leaders. Other members open the treasury as usual.
            if (sneaking && nation.powerOf(player.getUUID()).canLead()) { packUp(player, nation, pos); return; }
            MenuService.openFor(player, "TREASURY");
        } else {
            MenuService.openDonate(player, nation, pos);
        }
    }

    static void packUp(ServerPlayer player, Nation nation, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        // The treasury balance is left untouched. Only the block and its record go.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        nation.vaults.remove(pos.asLong());
        NationData.get(level.getServer()).setDirty();
        give(player, new ItemStack(TensuraNations.TREASURY_VAULT_ITEM.get()));
        player.sendSystemMessage(NationService.info("Packed up the Treasury Vault. The money stays in the treasury."));
    }

    static void give(ServerPlayer player, ItemStack stack) {
        // If the inventory can't take the stack, it is dropped at the player.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    /** Drops the nation's vault records that lie in the given chunk. */
    static void forgetVaultsIn(Nation nation, ChunkPos pos) {
        // The cast picks the primitive long overload of removeIf. Each packed position is unpacked
        // and compared by chunk.
        nation.vaults.removeIf((LongPredicate) l -> new ChunkPos(BlockPos.of(l)).equals(pos));
    }

    /** Is any of {@code nation}'s vaults standing inside {@code pos}'s chunk? */
    static boolean hasVaultIn(Nation nation, ChunkPos pos) {
        for (long l : nation.vaults) if (new ChunkPos(BlockPos.of(l)).equals(pos)) return true;
        return false;
    }

    /** Remove every placed vault for a nation. */
    static void removeAll(ServerLevel level, Nation nation) {
        // With no level, nothing happens, and the records are kept too.
        if (level == null) return;
        for (long l : nation.vaults) {
            BlockPos p = BlockPos.of(l);
            // Only a block that is still a Treasury Vault is cleared, so anything else now at that
            // spot is left alone. The records are cleared either way.
            if (level.getBlockState(p).is(TensuraNations.TREASURY_VAULT.get()))
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
        }
        nation.vaults.clear();
    }

    /** Near one of the nation's vaults? */
    public static boolean nearVault(ServerPlayer player) {
        var nation = NationData.get(player.getServer()).of(player.getUUID());
        // Vault records carry no dimension, so they only count when the player is in the nation's
        // own dimension.
        if (nation == null || !player.level().dimension().location().toString().equals(nation.dimension))
            return false;
        // This checks squared distance within REACH_SQ (64), i.e. 8 blocks. For example, an offset
        // of 5, 5, 3 gives 25+25+9 = 59, which is in reach.
        for (long l : nation.vaults) if (player.blockPosition().distSqr(BlockPos.of(l)) <= REACH_SQ) return true;
        return false;
    }

    /** Have to be at a vault to do bank things (players with bypass exempt). */
    static boolean requireVault(ServerPlayer player) {
        var nation = NationData.get(player.getServer()).of(player.getUUID());
        // A player with no nation, or with bypass, passes this check.
        if (nation == null || Protection.BYPASS.contains(player.getUUID())) return true;
        if (nearVault(player)) return true;
        NationService.say(player, NationService.err(nation.vaults.isEmpty()
                ? "Your nation has no Treasury Vault yet. Build one in your land to deposit and withdraw."
                : "Deposit and withdraw at one of your Treasury Vaults."));
        return false;
    }

    /** A player donates {@code amount} (or all carried, for "all") at the vault. */
    public static int donate(ServerPlayer player, BlockPos pos, String amountArg) {
        ServerLevel level = player.serverLevel();
        Nation nation = NationData.get(level.getServer()).vaultAt(level, pos);
        // Reach is checked again on every donation, not only when the menu opens.
        if (nation == null || player.blockPosition().distSqr(pos) > REACH_SQ) {
            NationService.say(player, NationService.err("Stand next to the vault to donate.")); return 0;
        }
        long amount;
        if (amountArg.equalsIgnoreCase("all")) {
            amount = TensuraNations.money.takeAll(player);
            if (amount <= 0) { NationService.say(player, NationService.err("You aren't carrying any money.")); return 0; }
        } else {
            amount = NationService.parseAmount(amountArg);
            if (amount <= 0) { NationService.say(player, NationService.err("Type an amount like 5s or 1g.")); return 0; }
            if (!TensuraNations.money.take(player, amount)) {
                NationService.say(player, NationService.err("You only have "
                        + NationService.fmt(TensuraNations.money.carried(player)) + ".")); return 0;
            }
        }
        // Money reaches the treasury only after it was taken from the player.
        nation.treasury += amount;
        nation.addLog(player.getGameProfile().getName(), amount, "Donation");
        NationData.get(level.getServer()).setDirty();
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1f, 1.4f);
        NationService.say(player, NationService.ok("You donated " + NationService.fmt(amount) + " to "
                + nation.name + ". Thank you!"));
        NationService.tellMembers(level.getServer(), nation, Component.literal(
                player.getGameProfile().getName() + " donated " + NationService.fmt(amount)
                        + " to the treasury.").withStyle(ChatFormatting.GOLD));
        // Returns 1 on success and 0 on any refusal.
        return 1;
    }

    // ---- coin intake: item handlers (hoppers etc.) inserting into a vault feed the treasury ----

    public static void registerCaps(RegisterCapabilitiesEvent event) {
        // On the client no handler is exposed. On the server a fresh view is built per query.
        event.registerBlock(Capabilities.ItemHandler.BLOCK, (level, pos, state, be, side) ->
                level.isClientSide ? null : new Intake(level, pos), TensuraNations.TREASURY_VAULT.get());
    }

    /** A view over a Treasury Vault that accepts only coin items, and converts each into treasury money. */
    record Intake(Level level, BlockPos pos) implements IItemHandler {
        public int getSlots() { return 1; }
        public ItemStack getStackInSlot(int slot) { return ItemStack.EMPTY; }
        /**
         * Extraction always yields nothing, so coins can't be pulled back out of a vault.
         */
        public ItemStack extractItem(int slot, int amount, boolean simulate) { return ItemStack.EMPTY; }
        public int getSlotLimit(int slot) { return 64; }
        public boolean isItemValid(int slot, ItemStack stack) { return TensuraNations.money.valueOf(stack) > 0; }
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            long value = TensuraNations.money.valueOf(stack);
            // Returning the stack unchanged means nothing was accepted.
            if (value <= 0 || level.getServer() == null) return stack;
            NationData data = NationData.get(level.getServer());
            Nation nation = data.vaultAt(level, pos);
            if (nation == null) return stack; // an orphan vault takes nothing
            // A simulated insert also reports the whole stack as taken, but touches neither the
            // treasury nor the log.
            if (!simulate) {
                nation.treasury += value;
                long now = System.currentTimeMillis();
                // Consolidate a burst of machine deposits within a minute into one log entry.
                if (!nation.log.isEmpty() && nation.log.get(0).what().equals("Machine deposit")
                        && now - nation.log.get(0).time() < 60_000L) {
                    // The newest entry is at index 0. The merged entry keeps its original time, so
                    // the minute counts from the first deposit of a burst. With an entry at 0s,
                    // deposits at 30s and 59s merge into it, and one at 61s starts a new entry.
                    Nation.LogEntry last = nation.log.remove(0);
                    nation.log.add(0, new Nation.LogEntry(last.time(), last.who(), last.amount() + value, last.what()));
                } else {
                    nation.addLog("Vault intake", value, "Machine deposit");
                }
                data.setDirty();
            }
            // The whole stack is always consumed, so the slot never fills and machines can keep
            // pushing.
            return ItemStack.EMPTY;
        }
    }
}
