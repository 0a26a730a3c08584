/*
 * Drives a whole server through Launcher: commands run as named players ("@alice ...") or as the
 * server, and the tests check the printed lines, each prefixed with its receiver in brackets,
 * along with the Nation records in NationData. Every test starts from founded, which places
 * alice's core at 8, 65, 8, so her nation owns chunks -1..1 on both axes around chunk 0, 0. Later
 * steps build on that land and treasury. Several tests set Nation fields directly (treasury,
 * timestamps, lastSeen) to reach states that would take days, then run "tick" so the server's
 * timers act on them. Money is held in thousandths of an Emerald, so 35 Emerald deposited reads as
 * 35000.
 */
package com.evsalia.tensuranations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.data.Rank;
import com.evsalia.tensuranations.server.NationTicker;
import host.Launcher;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Nations: founding, queries, land, treasury, membership, settings, levels, the core, disbanding, upkeep, saving. */
class NationsTest {
    /**
     * Matches one whole output line exactly; the supplier builds the failure text only when the
     * assertion fails.
     */
    private static void has(List<String> out, String line) {
        assertTrue(out.contains(line), () -> "missing <" + line + "> in " + out);
    }

    /**
     * Used where the end of a line holds a price, a list or other text that varies.
     */
    private static void starts(List<String> out, String prefix) {
        assertTrue(out.stream().anyMatch(l -> l.startsWith(prefix)), () -> "no line starting <" + prefix + "> in " + out);
    }

    /**
     * A fresh client-side server in the given folder. alice stands two blocks south of the spot,
     * and the assertion makes every test stop early if founding itself fails.
     */
    private static Launcher founded(Path run) {
        Launcher host = new Launcher(Dist.CLIENT, run, Set.of()).start();
        host.run("@alice tp 8 65 10");
        host.run("@alice give tensura_nations:nation_core");
        has(host.run("@alice place tensura_nations:nation_core 8 65 8"),
                "[alice] You founded alice's Nation! The 3x3 chunks around the core are yours.");
        return host;
    }

    /**
     * The tests keep this reference and read it after later commands, so they rely on it being the
     * same record that the server changes.
     */
    private static Nation nation(Launcher host, String name) {
        return NationData.get(host.server).byName(name);
    }

    @Test
    void foundingItsRefusalsAndTheQueries(@TempDir Path run) {
        Launcher host = founded(run);
        host.run("@alice give tensura_nations:nation_core");
        // A second core is refused while alice already belongs to a nation, even far from her
        // land.
        starts(host.run("@alice place tensura_nations:nation_core 8 65 200"), "[alice] You're already in alice's Nation");
        host.run("@bob tp 40 65 40");
        host.run("@bob give tensura_nations:nation_core");
        // bob at chunk 2, 2 is refused by distance, since a new nation needs 5 chunks of free land
        // around it.
        has(host.run("@bob place tensura_nations:nation_core 40 65 40"),
                "[bob] Too close to alice's Nation: its land is 3 chunks away. A new nation needs 5 chunks of free land around it.");
        // carol is moved with teleportTo and the Nether ServerLevel so that the dimension rule is
        // what gets tested.
        host.player("carol").teleportTo(host.server.getLevel(Level.NETHER), 0, 65, 0, 0, 0);
        host.run("@carol give tensura_nations:nation_core");
        has(host.run("@carol place tensura_nations:nation_core 0 65 0"), "[carol] Nations can only be founded in the Overworld.");
        // Using her own core sends alice the menu sync line instead of printing info.
        starts(host.run("@alice use 8 65 8"), "[alice sync] menu");

        host.run("@bob tp 500 65 500");
        host.run("@bob give tensura_nations:nation_core");
        // At 500, 500 this core is far enough away for the distance rule to pass.
        host.run("@bob place tensura_nations:nation_core 500 65 500");
        // Raising bob's nation to Town puts it first in the level-sorted list, ahead of alice's
        // Settlement, while name order puts alice first.
        host.run("nation admin level \"bob's Nation\" Town");
        List<String> byLevel = host.run("nation list level");
        assertTrue(byLevel.indexOf("[server]  1. bob's Nation  Town  0 EP  1/5 players, 9 chunks, Ruler bob") >= 0, byLevel::toString);
        // The first output line comes before the entries, so get(1) is the first entry.
        assertTrue(host.run("nation list name").get(1).startsWith("[server]  1. alice's Nation"));
        has(host.run("@alice nation"), "[alice] Core: 8, 65, 8");
        has(host.run("@alice nation info \"bob's Nation\""), "[alice] Ruler: bob");
        has(host.run("@alice nation here"), "[alice] This chunk belongs to alice's Nation");
        List<String> level = host.run("@alice nation level");
        has(level, "[alice] To become a Village:");
        // Land 9 of 9 is met straight after founding because the starting square is 3x3 chunks.
        has(level, "[alice]   ✔ Land: 9 / 9");
        has(host.run("@alice nation log"), "[alice] Nothing has moved yet.");
    }

    @Test
    void outsiderAtTheCoreGetsTheInfoLines(@TempDir Path run) {
        Launcher host = founded(run);
        host.run("@bob tp 8 65 12");
        // bob stands at the core without being a member, so using it prints the info lines instead
        // of opening the menu.
        has(host.run("@bob use 8 65 8"), "[bob] Ruler: alice");
    }

    @Test
    void claimBuysTheChunkStoodIn(@TempDir Path run) {
        Launcher host = founded(run);
        host.run("nation admin treasury \"alice's Nation\" 100000");
        // Block x 40 lies in chunk 2, 0, which touches the east edge of the starting square, so a
        // claim with no coordinates buys it and the land grows to 9 + 1 = 10 chunks.
        host.run("@alice tp 40 65 8");
        starts(host.run("@alice nation claim"), "[alice] Bought this chunk for ");
        assertEquals(10, nation(host, "alice's Nation").chunks.size());
    }

    @Test
    void landAndTreasury(@TempDir Path run) {
        Launcher host = founded(run);
        host.run("@alice give tensura_nations:treasury_vault");
        // The (1/1) means one vault built of the one a Settlement allows.
        has(host.run("@alice place tensura_nations:treasury_vault 12 65 8"), "[alice] A Treasury Vault stands at 12, 65, 8 (1/1).");
        host.run("@alice give tensura_nations:treasury_vault");
        has(host.run("@alice place tensura_nations:treasury_vault 14 65 8"),
                "[alice] A Settlement can have 1 vault. Level up to build more, or pack one up (sneak + right-click it).");
        host.run("@alice give minecraft:dirt");
        host.run("@alice place minecraft:dirt 20 65 20"); // empties the hand again
        host.run("@alice give minecraft:emerald 40");
        host.run("@alice tp 300 65 300");
        // At 300, 300 no vault is near, so the deposit is refused.
        has(host.run("@alice nation deposit 10"), "[alice] Deposit and withdraw at one of your Treasury Vaults.");
        host.run("@alice tp 12 65 10");
        // 1g50s comes to 15 Emerald, which leaves 25 of the 40 in the inventory.
        has(host.run("@alice nation deposit 1g50s"), "[alice] Deposited 15 Emerald. The treasury has 15 Emerald.");
        // 3g is 30 Emerald, more than the 25 left.
        has(host.run("@alice nation deposit 3g"), "[alice] You only have 25 Emerald.");
        // Brings the treasury to 35 Emerald, the 35000 that the sum check below starts from.
        host.run("@alice nation deposit 20");
        // the price (season-scaled) grows with each chunk bought, and is logged
        starts(host.run("@alice action claim 2 0"), "[alice] Bought this chunk for ");
        // claim_many takes a semicolon-separated list of x,z chunk pairs, and the checks below
        // read one log entry per chunk bought.
        starts(host.run("@alice action claim_many \"3,0;4,0\""), "[alice] Bought 2 chunks for ");
        Nation n = nation(host, "alice's Nation");
        // The log is newest first and purchase amounts are negative, so 35000 plus the three
        // purchases equals what remains.
        assertEquals(35000 + n.log.get(0).amount() + n.log.get(1).amount() + n.log.get(2).amount(), n.treasury);
        // Each later purchase is more negative, so the price rose with every chunk.
        assertTrue(n.log.get(0).amount() < n.log.get(1).amount() && n.log.get(1).amount() < n.log.get(2).amount());
        // 1 Emerald is set directly on the record, below the next chunk's price.
        n.treasury = 1000;
        starts(host.run("@alice action claim 5 0"), "[alice] The next chunk costs ");
        // Chunk 9, 9 shares no edge with the land.
        has(host.run("@alice action claim 9 9"), "[alice] You can only buy a chunk that touches your land.");
        // Chunk 0, 0 holds the core and is part of the starting square.
        has(host.run("@alice action unclaim 0 0"), "[alice] The land around the core can't be released.");
        // Releasing 3, 0 would leave 4, 0 joined to nothing.
        has(host.run("@alice action unclaim 3 0"), "[alice] Releasing this chunk would cut off part of your land from the core.");
        // Chunk 4, 0 is the end of the strip, so it can be released.
        starts(host.run("@alice action unclaim 4 0"), "[alice] Released this chunk and got ");
        // After the release, log 0 is the refund and log 1 is the purchase of 4, 0. The refund is
        // half that negated price, rounded.
        assertEquals(Math.round(-n.log.get(1).amount() * 0.5), n.log.get(0).amount(), "half the last price back");
        assertEquals(1000 + n.log.get(0).amount(), n.treasury);
        // Baseline for the donations, read after the refund.
        long before = n.treasury;

        // an outsider donates at the vault; a machine feeds it through the item capability
        host.run("@bob tp 12 65 10");
        host.run("@bob give minecraft:emerald 5");
        // A non-member using the vault gets the donate menu.
        starts(host.run("@bob use 12 65 8"), "[bob sync] donate");
        // The vault position is passed as BlockPos.asLong, and the donation notice goes to alice,
        // not to bob.
        has(host.run("@bob action donate " + new BlockPos(12, 65, 8).asLong() + " 3"), "[alice] bob donated 3 Emerald to the treasury.");
        // The host's hopper command inserts through the vault's item capability, and all 4 are
        // accepted.
        has(host.run("hopper 12 65 8 emerald 4"), "[host] the hopper put 4 of 4 minecraft:emerald into 12, 65, 8");
        // 3 donated plus 4 from the hopper is 7 Emerald, which is 7000.
        assertEquals(before + 7000, n.treasury);
        starts(host.run("@alice nation withdraw 100"), "[alice] The treasury only has");

        // a Steward's daily limit, then the Ruler packs the vault up (empty hand, sneaking)
        host.run("nation admin treasury \"alice's Nation\" 200000");
        host.run("@alice nation invite bob");
        host.run("@bob nation join alice's Nation");
        host.run("@alice nation rank bob Steward");
        // 60 is more than the 50 a Steward may take in a day.
        has(host.run("@bob nation withdraw 60"), "[bob] Generals and Stewards can withdraw 50 Emerald a day. You have 50 Emerald left today.");
        // No amount is given. Of the 40 Emerald given to alice, 15 and 20 were deposited, so 5
        // remain for this call.
        host.run("@alice nation deposit");
        host.run("@alice sneak on");
        // Sneaking with an empty hand on her own vault packs it up instead of opening it.
        has(host.run("@alice use 12 65 8"), "[alice] Packed up the Treasury Vault. The money stays in the treasury.");
    }

    @Test
    void membershipAndSettings(@TempDir Path run) {
        Launcher host = founded(run);
        host.run("@bob tp 10 65 10");
        // Joining fails without an invite.
        has(host.run("@bob nation join alice's Nation"), "[bob] You don't have an invite from that nation.");
        // The invite line goes to bob, the invitee.
        has(host.run("@alice nation invite bob"), "[bob] You've been invited to join alice's Nation. [Join]");
        has(host.run("@bob nation join alice's Nation"), "[alice] bob joined alice's Nation");
        // A Ruler can't leave while no Co-Ruler is there to take over.
        starts(host.run("@alice nation leave"), "[alice] The Ruler can't leave without a Co-Ruler");
        // bob is a plain member, so his kick is refused.
        has(host.run("@bob nation kick alice"), "[bob] Only the Ruler or Co-Ruler can kick.");
        host.run("@carol tp 10 65 12");
        // The action forms of invite and join work like the nation commands; join takes the nation
        // name in quotes.
        host.run("@alice action invite carol");
        has(host.run("@carol action join \"alice's Nation\""), "[alice] carol joined alice's Nation");
        host.run("@alice nation rank bob Co-Ruler");
        host.run("@alice nation rank carol Co-Ruler");
        // Only one Co-Ruler is allowed, so naming carol demotes bob to Citizen.
        assertEquals(Rank.CITIZEN, nation(host, "alice's Nation").members.get(host.player("bob").getUUID()), "one Co-Ruler");
        // Makes bob Co-Ruler again for the transfer below.
        host.run("@alice nation rank bob Co-Ruler");
        // A Co-Ruler can't change the Ruler's rank.
        has(host.run("@bob nation rank alice Citizen"), "[bob] You can't give that rank.");
        has(host.run("@alice nation banish carol"), "[alice] carol is banished and can't rejoin until you lift it with /nation unbanish.");
        has(host.run("@alice nation invite carol"), "[alice] carol is banished. Lift it with /nation unbanish first.");
        // With confirm, the transfer happens at once and alice becomes Co-Ruler, which is what
        // lets her leave.
        has(host.run("@alice nation transfer bob confirm"), "[bob] bob is now the Ruler of alice's Nation. alice is Co-Ruler.");
        has(host.run("@alice nation leave"), "[bob] alice left the nation.");

        // Ab has 2 characters, under the minimum of 3.
        has(host.run("@bob nation rename Ab"), "[bob] Names must be 3 to 32 characters.");
        has(host.run("@bob nation rename Tempest"), "[bob] Your nation is now called Tempest");
        // dave founds a second nation far away so that name and tag clashes can be tested.
        host.run("@dave tp 500 65 500");
        host.run("@dave give tensura_nations:nation_core");
        host.run("@dave place tensura_nations:nation_core 500 65 500");
        // Tempest is already taken by bob's nation.
        has(host.run("@dave nation rename Tempest"), "[dave] Another nation already has that name.");
        has(host.run("@bob nation color nope"), "[bob] Use a color name like gold or aqua, or a hex code like #5FD8FF.");
        has(host.run("@bob nation color #FF8800"), "[bob] New color: Tempest");
        // The hex code is stored as an int RGB value.
        assertEquals(0xFF8800, nation(host, "Tempest").color);
        has(host.run("@bob nation tag TMP"), "[bob] Your nation tag is now [TMP].");
        has(host.run("@dave nation tag TMP"), "[dave] Another nation already uses [TMP].");
        // X is a single letter, under the minimum of 2.
        has(host.run("@dave nation tag X"), "[dave] A tag is 2 to 4 letters or digits, with no spaces or symbols.");
        // tagblock is a server command. The blocked tag is refused, and tagunblock makes BAD free
        // again.
        host.run("nation tagblock BAD");
        assertFalse(host.run("@dave nation tag BAD").contains("[dave] Your nation tag is now [BAD]."));
        host.run("nation tagunblock BAD");
        has(host.run("@dave nation tag BAD"), "[dave] Your nation tag is now [BAD].");
        // 2 Emerald per member is stored as 2000 in dailyTax.
        has(host.run("@bob nation settings tax 2"), "[bob] The daily tax is now 2 Emerald per member.");
        has(host.run("@bob nation settings visitors on"), "[bob] Visitors can now use doors, gates, buttons and levers.");
    }

    @Test
    void levelsEvolveAndQuests(@TempDir Path run) {
        Launcher host = founded(run);
        // Right after founding, not every Village requirement is met.
        has(host.run("@alice nation evolve"), "[alice] Your nation doesn't meet everything a Village needs yet.");
        host.run("nation admin treasury \"alice's Nation\" 20000");
        // With 20 Emerald in the treasury, setting the citizens stat to 3 completes the Village
        // requirements, and the ready notice goes to alice.
        has(host.run("nation admin stat \"alice's Nation\" citizens 3"),
                "[alice] ✦ alice's Nation is ready to become a Village! The Ruler or Co-Ruler can evolve it at the Nation Core.");
        host.run("@alice tp 100 65 100");
        // Evolving needs the player at the core.
        has(host.run("@alice nation evolve"), "[alice] Stand at the Nation Core to evolve your nation.");
        host.run("@alice tp 8 65 10");
        List<String> out = host.run("@alice action evolve");
        has(out, "[alice] ✦ alice's Nation is now a Village! Land cap: 75 chunks.");
        // The action form also sends the sync line for the evolve screen, carrying the fields
        // named in the brackets.
        starts(out, "[alice sync] evolve [nation, color, from, to, announce, unlocks]");
        // 100 ticks give the advancement grants time to print.
        out = host.run("tick 100");
        has(out, "[server] alice has made the advancement [A Nation Is Born]");
        has(out, "[server] alice has made the advancement [Village]");
        has(host.run("@alice nation level"), "[alice] To become a Town:");
        // Admin level jumps straight to the top level.
        host.run("nation admin level \"alice's Nation\" Great Nation");
        has(host.run("@alice nation level"), "[alice] This is the highest level.");
    }

    @Test
    void movingTheCoreAndDisbanding(@TempDir Path run) {
        Launcher host = founded(run);
        host.run("@alice tp 200 65 200");
        // At 200, 200 alice is far from the core.
        has(host.run("@alice nation relocate"), "[alice] Stand next to the Nation Core to move it.");
        host.run("@alice tp 8 65 10");
        // Relocating seals the core and leaves alice holding the Core Seal, which she places next.
        has(host.run("@alice nation relocate"),
                "[alice] The core is sealed. Place the Core Seal inside your land within 10 minutes, or it returns here.");
        // 20, 4 lies in chunk 1, 0, a border chunk of the 3x3 square, so it is refused.
        has(host.run("@alice place tensura_nations:core_seal 20 65 4"), "[alice] Place the core inside your land, at least 1 chunk from the border.");
        // 4, 4 lies in chunk 0, 0, one chunk from every border.
        has(host.run("@alice place tensura_nations:core_seal 4 65 4"), "[alice] The Nation Core now stands at 4, 65, 4.");
        // A second move right away is refused by a cooldown.
        starts(host.run("@alice nation relocate"), "[alice] The core was moved recently.");
        // 72000 ticks, an hour at 20 ticks a second, runs out the cooldown.
        host.run("tick 72000");
        host.run("@alice tp 4 65 6");
        host.run("@alice nation relocate");
        // 12000 ticks is ten minutes at 20 a second, the time allowed for sealing, so the core
        // goes back where it stood.
        has(host.run("tick 12000"), "[alice] The Core Seal wasn't placed in time. The Nation Core returned to 4, 65, 4.");
        host.run("tick 72000");
        host.run("@alice nation relocate");
        // Dying while carrying the seal also sends the core back.
        has(host.run("kill @alice"), "[alice] alice fell while carrying the Core Seal. The Nation Core returned to 4, 65, 4.");
        // alice respawns so she can run the disband commands.
        host.run("@alice respawn");

        // Without confirm, disband only warns.
        has(host.run("@alice nation disband"),
                "[alice] This deletes your nation and frees all its land. Type /nation disband confirm to do it.");
        has(host.run("@alice nation disband confirm"), "[alice] alice's Nation has been disbanded. Its land is free again.");
        // Disbanding removes the core block from the world.
        assertTrue(host.server.overworld().getBlockState(new BlockPos(4, 65, 4)).isAir());
        has(host.run("@alice nation here"), "[alice] This chunk is wilderness.");
        host.run("@bob tp 300 65 300");
        host.run("@bob give tensura_nations:nation_core");
        host.run("@bob place tensura_nations:nation_core 300 65 300");
        // Admin disband works by name from the server.
        has(host.run("nation admin disband \"bob's Nation\""), "[server] Disbanded bob's Nation.");
        has(host.run("nation list"), "[server] No nations have been founded yet.");
    }

    @Test
    void dailyTaxUpkeepInactivityAndSaving(@TempDir Path run) {
        Launcher host = founded(run);
        host.run("@bob tp 10 65 10");
        host.run("@alice nation invite bob");
        host.run("@bob nation join alice's Nation");
        host.run("@alice nation rank bob Co-Ruler");
        host.run("@alice nation settings tax 2");
        host.run("@bob give minecraft:emerald 5");
        // bob holds 5 Emerald, so the first ticker pass takes 2.
        has(host.run("tick 1200"), "[bob] Paid 2 Emerald in daily tax to alice's Nation.");
        // A second pass on the same day takes nothing more.
        host.run("tick 1200");
        Nation n = nation(host, "alice's Nation");
        assertEquals(2000, n.treasury, "once a day");
        var alice = host.player("alice").getUUID();
        var bob = host.player("bob").getUUID();
        // bob logs out so that the next command run as bob brings him back, and the tax is charged
        // at login.
        host.run("@bob quit");
        n.lastTaxed.put(bob, System.currentTimeMillis() - NationTicker.DAY); // a day later: charged at login
        has(host.run("@bob nation"), "[bob] Paid 2 Emerald in daily tax to alice's Nation.");
        // 2000 plus 2000 from the charge at login.
        assertEquals(4000, n.treasury);

        // upkeep: 2% of the bought land's price, with grace days before land is released
        host.run("nation admin treasury \"alice's Nation\" 100000");
        host.run("@alice tp 12 65 10");
        host.run("@alice action claim 2 0");
        long before = n.treasury;
        // A due time 1 ms in the past makes the next pass charge upkeep.
        n.upkeepDueAt = System.currentTimeMillis() - 1;
        host.run("tick 1200");
        // upkeepOf gives the exact amount charged.
        assertEquals(before - NationTicker.upkeepOf(n), n.treasury);
        n.treasury = 0;
        // Two days are already missed. The empty treasury makes a third, which releases the bought
        // chunk 2, 0.
        n.upkeepMissedDays = 2;
        n.upkeepDueAt = System.currentTimeMillis() - 1;
        has(host.run("tick 1200"), "[alice] The treasury couldn't pay upkeep for 3 days, so the chunk at 2, 0 was released.");

        // the Ruler away: acting ruler after 14 days, replaced after 28; nobody for 30 days: dormant,
        // for 60 days: the land beyond the free square released
        n.treasury = 100000;
        // Buys 2, 0 again so there is land beyond the free square, 10 chunks in all.
        host.run("@alice action claim 2 0");
        // Both log out so neither is online while lastSeen is set back.
        host.run("@alice quit");
        host.run("@bob quit");
        long now = System.currentTimeMillis();
        n.lastSeen.put(alice, now - 15 * NationTicker.DAY);
        n.lastSeen.put(bob, now - 15 * NationTicker.DAY);
        // 15 days away passes the 14-day mark, so bob, the Co-Ruler, becomes acting ruler. 15 is
        // under 30, so the nation is not dormant.
        host.run("tick 1200");
        assertEquals(bob, n.actingRuler);
        assertFalse(n.dormant);
        n.lastSeen.put(alice, now - 31 * NationTicker.DAY);
        // alice at 31 days is past 28, so bob takes the Ruler rank.
        host.run("tick 1200");
        assertEquals(Rank.RULER, n.members.get(bob));
        n.lastSeen.put(bob, now - 31 * NationTicker.DAY);
        // With both at 31 days, past 30, the nation turns dormant but keeps all 10 chunks.
        host.run("tick 1200");
        assertEquals(Rank.RULER, n.members.get(bob)); // both away: no swap back
        assertTrue(n.dormant);
        assertEquals(10, n.chunks.size());
        n.lastSeen.put(alice, now - 61 * NationTicker.DAY);
        n.lastSeen.put(bob, now - 61 * NationTicker.DAY);
        // 61 days passes 60, so only the 9 chunks of the free square remain.
        host.run("tick 1200");
        assertEquals(9, n.chunks.size());
        // A member's command wakes the nation.
        has(host.run("@bob nation"), "[bob] alice's Nation is awake again.");
        assertFalse(n.dormant);

        // stop saves, and a new Launcher on the same folder loads the saved data.
        host.run("stop");
        Launcher again = new Launcher(Dist.CLIENT, run, Set.of()).start();
        Nation back = nation(again, "alice's Nation");
        assertEquals(2, back.members.size());
        assertEquals(Rank.RULER, back.members.get(bob));
        // The tax of 2 Emerald comes back as 2000.
        assertEquals(2000, back.dailyTax);
        has(again.run("@alice nation here"), "[alice] This chunk belongs to alice's Nation");
    }
}
