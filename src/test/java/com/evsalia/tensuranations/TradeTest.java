/*
 * Sets up two nations, each with a cell, a terminal and a Trading Post, and drives trades through
 * action commands. The tests cover listings bought with tax, trade blocked by a war, and listings
 * taken down when cancelled or when the last post is broken. They also cover barter offers held in
 * escrow, the inbox, and sales and purchases on the server market. The market test uses the same
 * Market helpers the mod uses to compute prices, so its expected totals follow the market data
 * rather than fixed numbers. Nation and storage lookups read live NationData, so asserts see each
 * action's effect.
 */
package com.evsalia.tensuranations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsalia.tensuranations.data.Market;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.data.Trade;
import com.evsalia.tensuranations.data.War;
import host.Launcher;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Trading Post: listings, barter, the inbox and the Dwargon market from the market data. */
class TradeTest {
    /** Tempest (alice, the client) with 20 iron stored, Blumund (bob) far off; both with a cell and a post. */
    static Launcher twoNations(Path run) {
        Launcher host = new Launcher(Dist.CLIENT, run, Set.of()).start();
        // Each pair gives a player and one coordinate used for both x and z, so Blumund stands 200
        // blocks away on each axis. The cell, terminal and post sit 3, 4 and 6 blocks east of each
        // core.
        for (String[] who : new String[][] {{"alice", "0"}, {"bob", "200"}}) {
            String p = "@" + who[0] + " ", x = who[1];
            host.run(p + "tp " + x + " 65 " + x);
            for (String b : List.of("nation_core", "storage_cell", "storage_terminal", "trading_post")) host.run(p + "give " + b);
            host.run(p + "place nation_core " + x + " 65 " + x);
            host.run(p + "nation rename " + (x.equals("0") ? "Tempest" : "Blumund"));
            host.run(p + "place storage_cell " + (Integer.parseInt(x) + 3) + " 65 " + x);
            host.run(p + "place storage_terminal " + (Integer.parseInt(x) + 4) + " 65 " + x);
            host.run(p + "place trading_post " + (Integer.parseInt(x) + 6) + " 65 " + x);
        }
        host.run("@alice give iron_ingot 20");
        // The iron in hotbar slot 0 is stored, and both treasuries are set to 50000 units, which
        // is 50 Emerald each.
        host.run("@alice action storage_deposit_slot 0");
        host.run("nation admin treasury Tempest 50000");
        host.run("nation admin treasury Blumund 50000");
        // alice opens her post so that her later trade actions come from an open post.
        host.run("@alice use 6 65 0");
        return host;
    }

    static Nation nation(Launcher host, String name) {
        return NationData.get(host.server).byName(name);
    }

    /**
     * Linear scan for the first storage slot that holds the item; returns -1 when there is none.
     */
    static int slotOf(Nation n, Item item) {
        for (int i = 0; i < n.storage.slots.size(); i++) if (n.storage.slots.get(i).item.is(item)) return i;
        return -1;
    }

    @Test
    void listingIsBoughtWithTaxRefusedAtWarAndTakenDownWithTheLastPost(@TempDir Path run) {
        Launcher host = twoNations(run);
        Nation tempest = nation(host, "Tempest"), blumund = nation(host, "Blumund");
        host.run("@alice action trade_pick " + slotOf(tempest, Items.IRON_INGOT));
        assertTrue(host.run("@alice action trade_list 10 3").contains("[alice] Listed 10x Iron Ingot at 3 Emerald each."));
        // Index 0 is the only listing so far, and its id is the one bob buys from.
        String id = NationData.get(host.server).tradeListings.get(0).id.toString();
        // the screen asks for the market page once, not again after each reply
        host.run("@alice action trade_tab market");
        host.run("screen");
        assertTrue(host.run("screen").stream().noneMatch(l -> l.startsWith("[alice sync] trade")));
        host.run("@bob use 206 65 200");
        // 4 at 3 Emerald is 12 Emerald, or 12_000 units, plus 1_200 tax. The buyer pays 13_200 and
        // falls to 36_800, while the seller gains only the 12_000 and rises to 62_000.
        assertTrue(host.run("@bob action trade_buy " + id + " 4").contains("[bob] Bought 4x Iron Ingot for 12 Emerald + 1 Emerald tax."));
        assertEquals(50_000 - 12_000 - 1_200, blumund.treasury);
        assertEquals(62_000, tempest.treasury);
        assertEquals(4, blumund.storage.countOf(new ItemStack(Items.IRON_INGOT)));
        // Only 6 of the 10 remain, so an amount of 7 is out of range.
        assertTrue(host.run("@bob action trade_buy " + id + " 7").contains("[bob] Pick an amount from 1 to 6."));
        // A War built by hand and added to the list is enough to block trade between the pair.
        // Clearing the list lifts the block.
        War war = new War();
        war.attacker = tempest.id;
        war.defender = blumund.id;
        NationData.get(host.server).wars.add(war);
        assertTrue(host.run("@bob action trade_buy " + id + " 1").contains(
                "[bob] You're at war with Tempest. No trading until the war is over."));
        NationData.get(host.server).wars.clear();
        host.run("@alice action trade_pick " + slotOf(tempest, Items.IRON_INGOT));
        host.run("@alice action trade_list 2 1");
        // The second listing sits at index 1 and takes 2 more iron. bob's cancel prints no
        // cancelled line, while alice's returns the 2 iron.
        String second = NationData.get(host.server).tradeListings.get(1).id.toString();
        assertTrue(host.run("@bob action trade_cancel " + second).stream().noneMatch(l -> l.contains("cancelled")));
        assertTrue(host.run("@alice action trade_cancel " + second).contains(
                "[alice] Listing cancelled. The items went back to your storage."));
        host.run("@alice break 6 65 0");
        // Breaking the only post removes the remaining listing and returns its 6 unsold iron, so
        // storage holds 20 - 4 = 16.
        assertTrue(NationData.get(host.server).tradeListings.isEmpty());
        assertEquals(16, tempest.storage.countOf(new ItemStack(Items.IRON_INGOT)));
    }

    @Test
    void barterOffersAndTheInbox(@TempDir Path run) {
        Launcher host = twoNations(run);
        Nation tempest = nation(host, "Tempest"), blumund = nation(host, "Blumund");
        NationData data = NationData.get(host.server);
        host.run("@alice action trade_pick " + slotOf(tempest, Items.IRON_INGOT));
        assertTrue(host.run("@alice action trade_list_barter 5").contains(
                "[alice] Listed 5x Iron Ingot for barter. Other nations can now put up offers."));
        String listing = data.tradeListings.get(0).id.toString();
        host.run("@bob give wheat 10");
        host.run("@bob action storage_deposit_slot 0");
        host.run("@bob use 206 65 200");
        // A barter listing cannot be bought outright.
        assertTrue(host.run("@bob action trade_buy " + listing + " 1").contains("[bob] That listing is for barter. Make an offer instead."));
        // The same 10-wheat offer is made three times: alice declines it, bob withdraws it, and
        // alice accepts it. The first two rounds must give all 10 wheat back, or the next offer
        // could not be made.
        for (int round = 0; round < 3; round++) {
            host.run("@bob action trade_offermode " + listing);
            host.run("@bob action trade_pick " + slotOf(blumund, Items.WHEAT) + " 10");
            host.run("@bob action trade_offer");
            assertEquals(0, blumund.storage.countOf(new ItemStack(Items.WHEAT)));   // held in escrow
            // Only one offer exists at a time, so index 0 is the current one.
            String offer = data.tradeOffers.get(0).id.toString();
            if (round == 0) host.run("@alice action trade_decline " + offer);
            if (round == 1) host.run("@bob action trade_withdraw " + offer);
            if (round == 2) host.run("@alice action trade_accept " + offer);
            if (round < 2) assertEquals(10, blumund.storage.countOf(new ItemStack(Items.WHEAT)));
        }
        assertEquals(10, tempest.storage.countOf(new ItemStack(Items.WHEAT)));
        assertEquals(5, blumund.storage.countOf(new ItemStack(Items.IRON_INGOT)));
        assertTrue(data.tradeOffers.isEmpty() && data.tradeListings.isEmpty());
        // the inbox holds what had no room; Collect moves it into storage
        Trade.Stack held = new Trade.Stack(new ItemStack(Items.DIAMOND), 3);
        // An inbox entry is added by hand under Tempest's id; computeIfAbsent creates the list
        // when Tempest has none.
        data.tradeInbox.computeIfAbsent(tempest.id, k -> new java.util.ArrayList<>()).add(held);
        assertTrue(host.run("@alice action trade_collect").contains("[alice] Moved 3 items into your storage."));
        assertEquals(3, tempest.storage.countOf(new ItemStack(Items.DIAMOND)));
    }

    @Test
    void dwargonMarketFromTheDataClosesWhenTheSeasonEnds(@TempDir Path run) throws IOException {
        // The first boot and stop only write the config. seasonMode is then switched from auto to
        // server before twoNations boots again in the same folder.
        new Launcher(Dist.CLIENT, run, Set.of()).start().stop();
        Path config = run.resolve("config/tensura_nations-server.toml");
        Files.writeString(config, Files.readString(config).replace("seasonMode = \"auto\"", "seasonMode = \"server\""));
        Launcher host = twoNations(run);
        Nation tempest = nation(host, "Tempest");
        host.run("@alice action trade_tab server");
        long expected = Market.sellTotal(Market.priceOf(new ItemStack(Items.IRON_INGOT)), Items.IRON_INGOT, 4, "terminal");
        host.run("@alice action trade_msell minecraft:iron_ingot 4");
        assertEquals(50_000 + expected, tempest.treasury);
        assertEquals(16, tempest.storage.countOf(new ItemStack(Items.IRON_INGOT)));
        // Picks the first buyable item that is in stock; orElseThrow fails the test when none is.
        Item stocked = Market.buyable().stream().filter(Market::inStock).findFirst().orElseThrow();
        long before = tempest.treasury;
        host.run("@alice action trade_mbuy " + BuiltInRegistries.ITEM.getKey(stocked) + " 2");
        assertEquals(before - Market.buyTotal(Market.priceOf(new ItemStack(stocked)), stocked, 2, "terminal"), tempest.treasury);
        assertEquals("metals", Market.categoryOf(new ItemStack(Items.IRON_INGOT)));
        assertTrue(host.run("@alice action trade_mbuy minecraft:rotten_flesh 1").contains("[alice] Dwargon doesn't sell that."));
        // Ending the season from the console closes market trading.
        host.run("season end confirm");
        assertTrue(host.run("@alice action trade_msell minecraft:iron_ingot 1").contains(
                "[alice] The season has ended. Trading opens again next season."));
    }
}
