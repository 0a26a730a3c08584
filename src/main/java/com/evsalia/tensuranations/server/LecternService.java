package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.data.Levels;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;

/** Placement rules, pick-up, and the GUI-on-use behaviour of Command Lecterns. */
public final class LecternService {
    private LecternService() {}

    // ---- placement ---------------------------------------------------------------------------

    /** Server-side veto on placing a lectern. Returns a reason, else {@code null} to allow. */
    public static Component checkPlace(ServerPlayer player, ServerLevel level, BlockPos pos) {
        NationData data = NationData.get(level.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null) {
            return NationService.err("Found or join a nation before placing a Command Lectern.");
        }
        if (!nation.powerOf(player.getUUID()).canManage()) {
            return NationService.err("Only the Ruler, Co-Ruler, a General or a Steward can place a Command Lectern.");
        }
        // Compared by identity, so the chunk must belong to this same Nation object.
        if (data.ownerAt(level, pos) != nation) {
            return NationService.err("A Command Lectern has to stand inside your nation's land.");
        }
        int cap = Levels.lecternCap(nation);
        // Existing lecterns count toward the cap, so the placement that would exceed it is
        // refused.
        if (nation.lecterns.size() >= cap) {
            return NationService.err("A " + Levels.nameOf(nation) + " can have " + cap + " lectern"
                    + (cap == 1 ? "" : "s") + ". Level up to build more, or pack one up (sneak + right-click it).");
        }
        return null;
    }

    /**
     * Records the lectern under the placer's nation. The placement rules live in checkPlace.
     */
    public static void placed(ServerPlayer player, ServerLevel level, BlockPos pos) {
        NationData data = NationData.get(level.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null) return;
        nation.lecterns.add(pos.asLong());
        data.setDirty();
        // A null player plays the sound for everyone nearby, placer included.
        level.playSound(null, pos, SoundEvents.BOOK_PAGE_TURN,
                SoundSource.BLOCKS, 1f, 0.9f);
        NationService.tellMembers(level.getServer(), nation,
                NationService.ok("A Command Lectern stands at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()
                        + " (" + nation.lecterns.size() + "/" + Levels.lecternCap(nation) + ")."));
    }

    // ---- interaction -------------------------------------------------------------------------

    /**
     * Right-click: open the nation's citizens menu. Non-members are told which nation owns it instead.
     * Sneak + right-click by a member who can lead: pack it up.
     */
    public static void use(ServerPlayer player, BlockPos pos, boolean sneaking) {
        ServerLevel level = player.serverLevel();
        NationData data = NationData.get(level.getServer());
        Nation nation = data.lecternAt(level, pos);
        // A lectern that no nation claims is packed up into the inventory of whoever uses it.
        if (nation == null) {
            // Flag 3 notifies neighbours and sends the change to clients.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            give(player);
            player.sendSystemMessage(NationService.info("This lectern belonged to no nation, so you packed it up."));
            return;
        }
        if (!nation.members.containsKey(player.getUUID())) {
            player.sendSystemMessage(NationService.info("This lectern belongs to ").append(nation.displayName()));
            return;
        }
        // Packing needs canLead, a stricter bar than canManage for placing. A sneaking member who
        // cannot lead gets the menu.
        if (sneaking && nation.powerOf(player.getUUID()).canLead()) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            // Dropping the record frees a slot under the nation's lectern cap.
            nation.lecterns.remove(pos.asLong());
            data.setDirty();
            give(player);
            player.sendSystemMessage(NationService.info("Packed up the Command Lectern."));
            return;
        }
        MenuService.openFor(player, "CITIZENS");
    }

    static void give(ServerPlayer player) {
        ItemStack stack = new ItemStack(TensuraNations.COMMAND_LECTERN_ITEM.get());
        // If the inventory is full, the item is dropped in the world.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    /** True if any lectern of the nation sits inside the given chunk. */
    static boolean hasLecternIn(Nation nation, ChunkPos chunk) {
        for (long packed : nation.lecterns) {
            if (new ChunkPos(BlockPos.of(packed)).equals(chunk)) return true;
        }
        return false;
    }

    /**
     * Removes every recorded lectern block that still stands and clears the nation's lectern record.
     * The lectern *items* are not returned.
     */
    static void removeAll(ServerLevel level, Nation nation) {
        // With no level nothing is removed, and the record is kept.
        if (level == null) return;
        for (long packed : nation.lecterns) {
            BlockPos pos = BlockPos.of(packed);
            // Only blocks that are still Command Lecterns are removed. Anything else at a recorded
            // position is left alone.
            if (level.getBlockState(pos).is(TensuraNations.COMMAND_LECTERN.get())) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        nation.lecterns.clear();
    }
}
