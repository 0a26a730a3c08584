/*
 * Builds two nations with War Tables and a fast war config, then runs whole wars through action
 * commands and ticks. The host field is set by boot and used by every helper, so each test must
 * call boot first. declare raises alice to Town and declares on bob, and later steps rely on its
 * forty ticks to open the window. The tests cover table placement and removal, a free declaration
 * earned by a killed citizen, kill scoring and item keeping, banner captures, vault raids, mended
 * war damage, peace offers and payments, truce and protection cooldowns, and spoils.
 */
package com.evsalia.tensuranations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.data.War;
import host.Launcher;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** War: the War Table, a war from declaration to its end, banners, raids and damage, peace and spoils. */
class WarTest {
    Launcher host;

    /** Two nations (alice's at 0,0, bob's at 400,400), each with a War Table, and a quick war config. */
    void boot(Path run) {
        // The config is changed after start: no warning hours, so windows open at once, no weekend
        // days, and 5-second banner captures and raids.
        host = new Launcher(Dist.CLIENT, run, Set.of()).start();
        Config.WAR_WARNING_HOURS.set(0);
        Config.WAR_WEEKEND_DAYS.set(List.of());
        Config.BANNER_SECONDS.set(5);
        Config.RAID_SECONDS.set(5);
        run("op alice");
        for (String who : List.of("@alice", "@bob")) {
            run(who + " give nation_core");
            run(who + " give war_table 2");
            run(who + " give war_banner 2");
        }
        run("@alice place nation_core 0 65 0");
        run("@bob place nation_core 400 65 400");
        run("@alice place war_table 4 65 0");
        run("@bob place war_table 404 65 400");
        // Each treasury gets 1000000 units, which is 1000 Emerald.
        run("nation admin treasury \"alice's Nation\" 1000000");
        run("nation admin treasury \"bob's Nation\" 1000000");
    }

    String run(String line) {
        // Joins the reply lines with newlines so asserts can use contains and a regex over the
        // whole reply.
        return String.join("\n", host.run(line));
    }

    NationData data() { return NationData.get(host.server); }
    ServerPlayer player(String name) { return host.server.getPlayerList().getPlayerByName(name); }
    Nation nation(String name) { return data().of(player(name).getUUID()); }
    /**
     * The live war between alice's and bob's nations; the tests expect null once it has ended.
     */
    War war() { return data().liveWarBetween(nation("alice").id, nation("bob").id); }

    /** alice (a Town) declares on bob at her table; the window opens on the next seconds. */
    String declare() {
        // Raising alice's nation to Town meets the level a declaration needs, and forty ticks let
        // the window open.
        run("nation admin level \"alice's Nation\" Town");
        String out = run("@alice action war_declare " + nation("bob").id);
        run("tick 40");
        return out;
    }

    @Test
    void warTableIsPlacedUsedPackedAndForgotten(@TempDir Path run) {
        boot(run);
        run("@carol give war_table");
        // carol has no nation, and 100 65 100 lies outside alice's land, so both placements are
        // refused; 4 65 8 becomes alice's second table.
        assertTrue(run("@carol place war_table 200 65 200").contains("Found or join a nation before placing a War Table."));
        assertTrue(run("@alice place war_table 100 65 100").contains("Place the War Table inside your nation's land."));
        assertTrue(run("@alice place war_table 4 65 8").contains("War Table placed."));
        run("@bob give war_table");
        run("@bob place war_table 404 65 408");
        // bob's second table fits, but with 2 already placed the third is refused.
        assertTrue(run("@bob place war_table 408 65 408").contains("already has 2 War Tables"));
        assertTrue(run("@alice use 4 65 0").contains("[alice sync] war "));
        run("op carol");
        // admin_bypass lets op carol use a foreign table and see whose it is, instead of opening
        // its screen.
        run("@carol action admin_bypass");
        assertTrue(run("@carol use 4 65 0").contains("[carol] A War Table of alice's Nation"));
        run("@alice sneak on");
        // Using the table while sneaking packs it into the inventory and leaves air where it
        // stood.
        assertTrue(run("@alice use 4 65 8").contains("Packed up the War Table."));
        assertTrue(player("alice").getInventory().contains(new net.minecraft.world.item.ItemStack(TensuraNations.WAR_TABLE_ITEM.get())));
        assertTrue(host.server.overworld().getBlockState(new BlockPos(4, 65, 8)).isAir());
        run("@alice sneak off");
        run("@alice break 4 65 0");
        assertEquals(0, nation("alice").warTables.size());
        // Breaking the last table leaves the nation with none. The block next to it in the
        // direction alice faces must be air too, so no part of the table is left behind.
        BlockPos head = new BlockPos(4, 65, 0).relative(player("alice").getDirection());
        assertTrue(host.server.overworld().getBlockState(head).isAir());
    }

    @Test
    void aWarRunsFromDeclarationToItsEnd(@TempDir Path run) {
        boot(run);
        String bob = nation("bob").id.toString();
        // alice's nation is not yet Town, so the declaration is refused.
        assertTrue(run("@alice action war_declare " + bob).contains("You can't declare on bob's Nation: needs Town."));
        // bob kills alice's citizen outside any war: alice gets a free declaration
        String goblin = run("spawn tensura:goblin 6 65 6").replaceAll("(?s).*#(\\d+).*", "$1");
        run("tick 40");
        run("@alice tp 4 65 3");
        run("@alice tame #" + goblin);
        // bob attacks up to 40 times, stopping as soon as a kill is reported; the loop body is
        // empty on purpose.
        for (int i = 0; i < 40 && !run("@bob attack #" + goblin).contains("killed"); i++) { }
        // At 100 65 100 alice is away from her tables, so she is refused. At 4 65 3, beside the
        // table at 4 65 0, the declaration goes through for free.
        run("@alice tp 100 65 100");
        assertTrue(run("@alice action war_declare " + bob).contains("War is declared at one of your War Tables."));
        run("@alice tp 4 65 3");
        String out = run("@alice action war_declare " + bob);
        assertTrue(out.contains("War declared on bob's Nation (free: they killed your citizen)."), out);
        assertTrue(run("tick 40").contains("A war window has opened"));
        run("@alice give diamond 3");
        out = "";
        // bob attacks up to 25 times until alice dies; the kill scores 4 for his nation.
        for (int i = 0; i < 25 && !out.contains("alice died"); i++) out = run("@bob attack @alice");
        assertTrue(out.contains("+4 bob's Nation: bob killed alice (tier 1 player)"), out);
        assertTrue(out.contains("Killed in a war: you keep your items."));
        assertTrue(run("@alice respawn").contains("[alice sync] respawn"));
        // A war death keeps items, so the 3 diamonds survive.
        assertTrue(player("alice").getInventory().countItem(Items.DIAMOND) == 3);
        run("@alice tp 200 65 200");
        // war_respawn core sends alice to her core at 0 65 0, within Manhattan distance 4 of 0 66
        // 0.
        run("@alice action war_respawn core");
        assertTrue(player("alice").blockPosition().distManhattan(new BlockPos(0, 66, 0)) < 4);
        assertTrue(run("tick 20").contains("[alice sync] warhud"));
        // activeAt is moved back by 8 days in milliseconds, so the next ticks end the war and bob
        // wins 4 to 0.
        war().activeAt -= 8 * 86_400_000L;
        out = run("tick 20");
        assertTrue(out.contains("bob's Nation has defeated alice's Nation, a narrow win, 4 to 0."), out);
        assertNull(war());
    }

    @Test
    void bannersRaidsAndWarDamage(@TempDir Path run) {
        boot(run);
        // Chunks 2 and 3 cover x 32 to 63. A banner at x 40 lies in chunk 2, next to the core, and
        // is refused, while x 56 and x 52 lie in chunk 3.
        run("@alice action claim 2 0");
        run("@alice action claim 3 0");
        run("@alice give treasury_vault");
        run("@alice place treasury_vault 8 65 8");
        assertTrue(declare().contains("War declared on bob's Nation for 50 Emerald."));
        // After the declaration, the standing between the pair is -15.
        assertEquals(-15, data().standingBetween(nation("alice").id, nation("bob").id));
        String warId = war().id.toString();
        run("@alice tp 0 65 -12");
        run("@bob tp 56 65 10");
        assertTrue(run("@bob place war_banner 40 65 8").contains("Land this close to their core can never be captured."));
        run("@bob place war_banner 56 65 8");
        // 120 ticks are 6 seconds, longer than the 5-second banner, so bob captures chunk 3 and
        // can then break blocks in it.
        assertTrue(run("tick 120").contains("+15 bob's Nation captured a chunk of alice's Nation (3, 0)."));
        assertTrue(run("@bob break 60 64 4").isEmpty());
        assertTrue(host.server.overworld().getBlockState(new BlockPos(60, 64, 4)).isAir());
        // alice takes her chunk back while bob raids her vault
        run("@bob tp 10 65 10");
        run("@alice tp 50 65 0");
        run("@alice place war_banner 52 65 4");
        String out = run("tick 120");
        assertTrue(out.contains("alice's Nation took back its chunk (3, 0)"), out);
        assertTrue(out.contains("+10 bob's Nation raided a vault and took"), out);
        // a banner still up when the window closes comes down and goes back to its planter
        run("@bob tp 60 65 12");
        run("@bob place war_banner 58 65 12");
        // The count is taken before the window closes; afterwards it must be one higher, because
        // the standing banner goes back to bob.
        int banners = player("bob").getInventory().countItem(TensuraNations.WAR_BANNER_ITEM.get());
        // After two admin_war_window calls, the next ticks report that window 1 has closed.
        run("@alice action admin_war_window " + warId);
        run("@alice action admin_war_window " + warId);
        assertTrue(run("tick 20").contains("The war window closed (window 1)."));
        assertTrue(host.server.overworld().getBlockState(new BlockPos(58, 65, 12)).isAir());
        assertEquals(banners + 1, player("bob").getInventory().countItem(TensuraNations.WAR_BANNER_ITEM.get()));
        run("@alice tp 4 65 3");
        // The surrender mends the one block bob broke at 60 64 4, which is back after 200 ticks.
        assertTrue(run("@alice action war_surrender " + warId).contains("The land scarred by the war is mended: 1 block restored."));
        run("tick 200");
        assertFalse(host.server.overworld().getBlockState(new BlockPos(60, 64, 4)).isAir());
    }

    @Test
    void peaceSurrenderAndSpoils(@TempDir Path run) {
        boot(run);
        run("@alice action claim 2 0");
        run("@alice action claim 3 0");
        run("@alice tp 4 65 3");
        run("@bob tp 404 65 403");
        // With 24 warning hours the war has not begun yet. bob cannot surrender, alice's surrender
        // calls the war off, and a 6-day truce follows. Clearing pairCooldown drops the truce for
        // the next declaration.
        Config.WAR_WARNING_HOURS.set(24);
        declare();
        String warId = war().id.toString();
        assertTrue(run("@bob action war_surrender " + warId).contains("The war hasn't begun. Offer peace instead."));
        assertTrue(run("@alice action war_surrender " + warId).contains("War called off."));
        String bob = nation("bob").id.toString();
        assertTrue(run("@alice action war_declare " + bob).contains("You can't declare on bob's Nation: truce, 6 days left."));
        data().pairCooldown.clear();
        Config.WAR_WARNING_HOURS.set(0);
        declare();
        warId = war().id.toString();
        assertTrue(run("@alice action war_peace " + warId + " 10").contains("Peace offered, paying "));
        assertTrue(run("@bob action war_peace " + warId + " 0").contains("They already offered peace."));
        assertTrue(run("@bob action war_decline " + warId).contains("Peace offer declined."));
        run("@alice action war_peace " + warId + " pay:1g");
        assertTrue(run("@alice action war_unpeace " + warId).contains("Peace offer withdrawn."));
        assertTrue(run("@bob action war_peace " + warId + " ask:2000").contains("Peace offered, asking 2000 Emerald."));
        // The treasury holds 1000 Emerald, less what the declaration cost, so an ask of 2000
        // cannot be met.
        assertTrue(run("@alice action war_accept " + warId).contains("They ask 2000 Emerald and your treasury has"));
        run("@bob action war_peace " + warId + " ask:2g");
        // An ask is stored as a negative peacePay, so its negation is what alice loses; the end
        // message expects 20 Emerald.
        long before = nation("alice").treasury, asked = -war().peacePay;
        String out = run("@alice action war_accept " + warId);
        assertTrue(out.contains("has ended with no winner (peace, alice's Nation paid 20 Emerald)."), out);
        assertEquals(before - asked, nation("alice").treasury);
        // a third war: bob holds a chunk when alice gives up, and keeps it as his spoils
        data().pairCooldown.clear();
        declare();
        warId = war().id.toString();
        run("@alice tp 0 65 -12");
        run("@bob tp 56 65 10");
        run("@bob place war_banner 56 65 8");
        run("tick 120");
        run("@alice tp 4 65 3");
        run("@bob tp 404 65 403");
        assertTrue(run("@alice action war_surrender " + warId).contains("Choose your spoils at a War Table within 24 hours"));
        assertTrue(run("@alice action war_spoils " + warId + " land").contains("There are no spoils to choose."));
        assertTrue(run("@bob action war_spoils " + warId + " land").contains("You keep 1 captured chunk of alice's Nation's land."));
        assertEquals(nation("bob"), data().ownerAt(host.server.overworld(), new BlockPos(56, 65, 8)));
        data().pairCooldown.clear();
        assertTrue(run("@bob action war_declare " + nation("alice").id).contains("You can't declare on alice's Nation: protected, 6 days left."));
    }
}
