/*
 * Checks a nation's storage network: cells placed in its land, the terminal screen driven by
 * pixel-coordinate clicks, the crafting grid filled from stored items, and the interface block
 * that hoppers push into and pull from. nation builds the shared setup: a core at the origin,
 * renamed Tempest, and a cell at 3 65 0. tempest looks that nation up in NationData by name. Later
 * asserts read counts, levels and treasury from the Nation object, so they see the effect of each
 * action as it happens.
 */
package com.evsalia.tensuranations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.server.TerminalMenu;
import host.Launcher;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The storage network: cells, the terminal (screen, shift-click, crafting grid) and the interface. */
class StorageTest {
    /**
     * Block positions packed by BlockPos.asLong; the cell and interface actions take a block in
     * this long form.
     */
    static final long CELL = BlockPos.asLong(3, 65, 0), IFACE = BlockPos.asLong(5, 65, 0);

    /**
     * The core is placed before the cell because a cell is refused outside a nation, as bob's
     * attempt at the end of the cell test shows.
     */
    static Launcher nation(Path run) {
        Launcher host = new Launcher(Dist.CLIENT, run, Set.of()).start();
        host.run("@alice give nation_core");
        host.run("@alice give storage_cell");
        host.run("@alice place nation_core 0 65 0");
        host.run("@alice nation rename Tempest");
        host.run("@alice place storage_cell 3 65 0");
        return host;
    }

    static Nation tempest(Launcher host) {
        return NationData.get(host.server).byName("Tempest");
    }

    @Test
    void terminalScreenDepositsTakesAndCraftsFromTheNetwork(@TempDir Path run) {
        Launcher host = nation(run);
        host.run("@alice give storage_terminal");
        host.run("@alice place storage_terminal 4 65 0");
        host.run("@alice give stone 8");
        host.run("@alice give diamond 8");
        host.run("@alice give tensura:medium_quality_magic_crystal 2");
        // Using the terminal sends a storage sync line, opens StorageScreen on the client and
        // leaves a TerminalMenu as alice's open container.
        assertTrue(host.run("@alice use 4 65 0").stream().anyMatch(l -> l.startsWith("[alice sync] storage")));
        assertEquals("StorageScreen", host.mc.screen.getClass().getSimpleName());
        assertTrue(host.player("alice").containerMenu instanceof TerminalMenu);
        // shift-clicks on the first three hotbar slots store them (a new world: nothing saved yet)
        for (int x : new int[] {350, 368, 386}) host.run("click " + x + " 366 shift");
        // n is kept across the steps below, and the asserts expect it to show the changes made
        // after this lookup.
        Nation n = tempest(host);
        assertEquals(8, n.storage.countOf(new ItemStack(Items.DIAMOND)));
        assertTrue(host.player("alice").getInventory().getItem(0).isEmpty());
        // the grid filled from the network; a shift-click on the result crafts, the grid refills
        host.run("@alice action storage_grid_fill \"\" \"minecraft:stone;minecraft:diamond;minecraft:stone;"
                + "minecraft:diamond;tensura:medium_quality_magic_crystal;minecraft:diamond;minecraft:stone;"
                + "minecraft:diamond;minecraft:stone\"");
        // One tick lets the grid fill arrive before the result slot at 540 368 is shift-clicked.
        host.tick(1);
        host.run("click 540 368 shift");
        // Each craft uses 4 stone, 4 diamond and 1 crystal. With 8 diamonds, 8 stone and 2
        // crystals in storage, the shift-click crafts twice, so alice holds 2 cores (her first one
        // was placed) and no diamonds are left stored.
        assertEquals(2, host.player("alice").getInventory().countItem(TensuraNations.NATION_CORE_ITEM.get()));
        assertEquals(0, n.storage.countOf(new ItemStack(Items.DIAMOND)));
        // take back, then a cursor deposit
        host.run("@alice give wheat 5");
        // A plain click on hotbar slot 0 lifts the wheat onto the cursor, which
        // storage_deposit_cursor then stores.
        host.run("click 350 366");
        host.run("@alice action storage_deposit_cursor");
        assertEquals(5, n.storage.countOf(new ItemStack(Items.WHEAT)));
        // Crafting used up the stone, diamond and crystal, so the first slot with a positive count
        // holds the wheat, and taking it returns all 5.
        host.run("@alice action storage_take " + n.storage.slots.indexOf(n.storage.slots.stream()
                .filter(s -> s.count > 0).findFirst().orElseThrow()));
        assertEquals(5, host.player("alice").getInventory().countItem(Items.WHEAT));
        // too far from a terminal
        host.run("@alice tp 30 65 30");
        // At 30 65 30 no terminal is near, so the withdrawal is refused.
        assertTrue(host.run("@alice action storage_take 0").contains("[alice] Stand next to a Storage Terminal to withdraw."));
        // the terminal cap (2 by the config)
        host.run("@alice give storage_terminal 2");
        host.run("@alice place storage_terminal 6 65 0");
        // Two terminals already stand at x 4 and 6, so with the configured cap of 2 the third is
        // refused.
        assertTrue(host.run("@alice place storage_terminal 7 65 0").stream().anyMatch(l -> l.contains("Storage Terminals, the most")));
    }

    @Test
    void cellLevelKeptOnItsItemAndRefundedWhenLost(@TempDir Path run) {
        Launcher host = nation(run);
        // The upgrade costs 10 Emerald from the treasury, which is empty at first. The refund
        // below shows that 10 Emerald is 10_000 in treasury units.
        assertTrue(host.run("@alice action cell_upgrade " + CELL).contains("[alice] The treasury needs 10 Emerald to upgrade it."));
        host.run("nation admin treasury Tempest 100000");
        assertTrue(host.run("@alice action cell_upgrade " + CELL).contains("[alice] The Storage Cell is now level 2."));
        // At level 2 the network capacity reads 32.
        assertEquals(32, tempest(host).storage.capacity);
        host.run("@alice break 3 65 0");
        // picking the dropped item up and placing it again puts the cell back at level 2
        host.run("@alice tp 3.5 65 0.5");
        // Standing on the drop lets pickup collect it. The item keeps the cell's level, so placing
        // it at 3 65 1 records level 2.
        assertTrue(host.run("@alice pickup").contains("[host] alice picked up 1 tensura_nations:storage_cell"));
        host.run("@alice place storage_cell 3 65 1");
        assertEquals(2, tempest(host).storageLevels.get(BlockPos.asLong(3, 65, 1)));
        // a cell lost without a drop refunds its upgrade
        long before = tempest(host).treasury;
        // Setting the block to air with flag 3 removes the cell without a drop. Two ticks let the
        // nation notice, and it refunds the 10 Emerald upgrade.
        host.server.overworld().setBlock(new BlockPos(3, 65, 1), Blocks.AIR.defaultBlockState(), 3);
        host.tick(2);
        assertEquals(before + 10_000, tempest(host).treasury);
        host.run("@bob give storage_cell");
        // bob belongs to no nation, so his cell is refused.
        assertTrue(host.run("@bob place storage_cell 40 65 40").contains("[bob] Found or join a nation before placing a Storage Cell."));
    }

    @Test
    void interfaceFilterGuardsWhatPipesMove(@TempDir Path run) {
        Launcher host = nation(run);
        host.run("@alice give storage_interface");
        host.run("@alice place storage_interface 5 65 0");
        host.run("@alice give iron_ingot 5");
        host.run("@alice give wheat 5");
        // Opening the interface sends a sync line that lists its fields. iface_filter with slot 0
        // puts the iron from hotbar slot 0 into the filter.
        assertTrue(host.run("@alice use 5 65 0").contains("[alice sync] iface [refresh, pos, blacklist, in, out, canManage, max, filter]"));
        host.run("@alice action iface_filter " + IFACE + " 0");
        assertEquals(1, tempest(host).storageInterfaces.get(IFACE).filter.size());
        assertTrue(host.run("hopper 5 65 0 wheat 3").contains("[host] the hopper put 0 of 3 minecraft:wheat into 5, 65, 0"));      // whitelist: iron only
        assertTrue(host.run("hopper 5 65 0 iron_ingot 3").contains("[host] the hopper put 3 of 3 minecraft:iron_ingot into 5, 65, 0"));
        host.run("@alice action iface_mode " + IFACE);                                                                                 // blacklist iron
        assertTrue(host.run("hopper 5 65 0 wheat 3").contains("[host] the hopper put 3 of 3 minecraft:wheat into 5, 65, 0"));
        assertTrue(host.run("unhopper 5 65 0 6").contains("[host] the hopper took 3 minecraft:wheat from 5, 65, 0"));               // iron stays
        host.run("@alice action iface_out " + IFACE);
        // Clearing the filter means the empty pull below can only be caused by output being off.
        host.run("@alice action iface_clear " + IFACE);
        assertTrue(host.run("unhopper 5 65 0 3").contains("[host] the hopper took nothing from 5, 65, 0"));                          // output off
        host.run("@alice action iface_out " + IFACE);
        // Output is turned back on and input off, so the 3 iron still held can be pulled out while
        // wheat is refused.
        host.run("@alice action iface_in " + IFACE);
        assertTrue(host.run("unhopper 5 65 0 3").contains("[host] the hopper took 3 minecraft:iron_ingot from 5, 65, 0"));
        assertTrue(host.run("hopper 5 65 0 wheat 2").contains("[host] the hopper put 0 of 2 minecraft:wheat into 5, 65, 0"));      // input off
        // The filter was cleared, so adding slot 1 gives a single entry, and removing index 0
        // empties it again.
        host.run("@alice action iface_filter " + IFACE + " 1");
        host.run("@alice action iface_remove " + IFACE + " 0");
        assertTrue(tempest(host).storageInterfaces.get(IFACE).filter.isEmpty());
        // bob is not in Tempest, so his clear brings no iface sync reply.
        assertTrue(host.run("@bob action iface_clear " + IFACE).stream().noneMatch(l -> l.contains("iface")));
    }
}
