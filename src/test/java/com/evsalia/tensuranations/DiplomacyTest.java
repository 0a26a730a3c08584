/*
 * Plays two nations through diplomacy actions sent as player commands, checking the message each
 * step prints and the stored relations and treasuries behind it. boot() founds alice's nation near
 * 0,0 and bob's near 400,400, puts each leader beside a War Table, funds both treasuries and keeps
 * the nation ids as text for action arguments. Operator-only actions run as alice, who is made
 * operator at boot. Time moves forward either by "tick" or by pulling stored timestamps into the
 * past, so that the next daily check fires.
 */
package com.evsalia.tensuranations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsalia.tensuranations.data.Diplomacy;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.data.War;
import host.Launcher;
import java.nio.file.Path;
import java.util.Set;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Alliances, pacts, trade, vassals and transfers between two nations, and the operator war tools. */
class DiplomacyTest {
    /**
     * Set by boot() for each test; the two id fields are alice's and bob's nation UUIDs in text
     * form.
     */
    Launcher host;
    String alice, bob;

    /** alice's nation at 0,0 and bob's at 400,400, each leader standing at a War Table. */
    void boot(Path run) {
        host = new Launcher(Dist.CLIENT, run, Set.of()).start();
        // With no warning period, a started war can go live after the skip and a few ticks.
        Config.WAR_WARNING_HOURS.set(0);
        run("op alice");
        for (String[] p : new String[][]{{"alice", "0"}, {"bob", "400"}}) {
            run("@" + p[0] + " give nation_core");
            run("@" + p[0] + " give war_table");
            run("@" + p[0] + " place nation_core " + p[1] + " 65 " + p[1]);
            // The War Table sits four blocks east of the core, and the leader then stands three
            // blocks south of the table.
            run("@" + p[0] + " place war_table " + (Integer.parseInt(p[1]) + 4) + " 65 " + p[1]);
            run("@" + p[0] + " tp " + (Integer.parseInt(p[1]) + 4) + " 65 " + (Integer.parseInt(p[1]) + 3));
            // The quotes are needed because the default nation name holds a space and an
            // apostrophe.
            run("nation admin treasury \"" + p[0] + "'s Nation\" 1000000");
        }
        alice = nation("alice").id.toString();
        bob = nation("bob").id.toString();
    }

    String run(String line) {
        // Joins all printed lines into one string so contains() can find a message anywhere in the
        // output.
        return String.join("\n", host.run(line));
    }

    NationData data() { return NationData.get(host.server); }
    /**
     * Resolves the player by name, then finds their nation by UUID; the player has to be online.
     */
    Nation nation(String player) { return data().of(host.server.getPlayerList().getPlayerByName(player).getUUID()); }

    @Test
    void alliancesAndTheOperatorWarTools(@TempDir Path run) {
        boot(run);
        // bob is not an operator, so admin actions are refused for him.
        assertTrue(run("@bob action admin_war_rival").contains("Only operators can do that."));
        run("nation admin level \"alice's Nation\" City");
        assertTrue(run("@alice action war_ally_offer " + bob).contains("bob's Nation has to be a City or bigger to make alliances."));
        run("nation admin level \"bob's Nation\" City");
        // Both nations are now Cities, so the next refusal is about standing; a standing of 30
        // clears it.
        assertTrue(run("@alice action war_ally_offer " + bob).contains("Your standing with bob's Nation is too low for an alliance."));
        assertTrue(run("@alice action admin_dip_standing " + bob + " 30").contains("Standing with bob's Nation is now 30."));
        run("@alice action war_ally_offer " + bob);
        assertTrue(run("@bob action war_ally_decline " + alice).contains("Declined."));
        assertTrue(run("@alice action war_ally_offer " + bob).contains("Alliance offered to bob's Nation."));
        assertTrue(run("@bob action war_ally_accept " + alice).contains("bob's Nation and alice's Nation are now allies."));
        // a test rival, a war on it, and bob asked to help
        run("@alice tp 200 65 -300");
        assertTrue(run("@alice action admin_war_rival").contains("Test Rivals"));
        run("@alice tp 4 65 3");
        assertTrue(run("@alice action admin_war_start " + alice + " attack").contains("War started."));
        War war = data().warsFor(nation("alice").id).get(0);
        String id = war.id.toString();
        // Skipping the waiting stage and ticking makes the war begin.
        run("@alice action admin_war_skip " + id);
        assertTrue(run("tick 20").contains("are now at war."));
        assertTrue(run("@alice action war_aid " + id).contains("Asked 1 ally for help."));
        assertTrue(run("@bob action war_join " + id + " " + alice).contains("You fight for alice's Nation now."));
        assertEquals(alice, war.sideOf(nation("bob").id).toString());
        assertTrue(run("@bob action war_leave " + id).contains("You left the war."));
        // The score argument is a nation id, a side word and the points, separated by '|'.
        assertTrue(run("@alice action admin_war_score " + id + " " + alice + "|us|30").contains("Score now alice's Nation 30"));
        assertTrue(run("@alice action admin_war_end " + id).contains("alice's Nation has defeated Test Rivals, a clear win, 30 to 0."));
        assertTrue(run("@alice action war_ally_break " + bob).contains("Alliance with bob's Nation broken."));
        assertTrue(run("@alice action war_declare " + bob).contains("former ally"));
    }

    @Test
    void pactsTradeVassalsAndTransfers(@TempDir Path run) {
        boot(run);
        run("nation admin level \"alice's Nation\" Town");
        assertTrue(run("@alice action dip_nap_offer " + bob).contains("Non-Aggression Pact offered to bob's Nation."));
        assertTrue(run("@bob action dip_nap_accept " + alice).contains("have signed a Non-Aggression Pact."));
        // A signed pact blocks a war declaration until it is broken.
        assertTrue(run("@alice action war_declare " + bob).contains("You can't declare on bob's Nation: Non-Aggression Pact."));
        assertTrue(run("@alice action dip_nap_break " + bob).contains("Pact broken."));
        assertTrue(run("@alice action dip_trade_offer " + bob).contains("too low for a Trade Agreement."));
        run("@alice action admin_dip_standing " + bob + " 30");
        run("@alice action dip_trade_offer " + bob);
        assertTrue(run("@bob action dip_trade_decline " + alice).contains("Declined."));
        run("@alice action dip_trade_offer " + bob);
        assertTrue(run("@bob action dip_trade_accept " + alice).contains("have signed a Trade Agreement."));
        // 1g converts to 10 Emerald, so 1g a day sends 10 Emerald, and each Emerald is 1,000 in
        // the treasury field, as the 10_000 gain below shows.
        assertTrue(run("@alice action dip_trade_trickle " + bob + " 1g").contains("Sending 10 Emerald a day to bob's Nation."));
        // the trade tax (4 %) on a transfer
        long before = nation("bob").treasury;
        // 10g is 100 Emerald; the 4% tax keeps 4 and 96 arrive, which is 96_000 in the treasury.
        assertTrue(run("@alice action dip_transfer " + bob + " 10g").contains("Sent 96 Emerald to bob's Nation; 4 Emerald tax taken."));
        assertEquals(before + 96_000, nation("bob").treasury);
        // the daily tick moves the trickle once a day has passed
        data().trades.get(0).lastTrickleAt -= 86_400_000L;
        before = nation("bob").treasury;
        run("tick 200");
        assertEquals(before + 10_000, nation("bob").treasury);
        assertTrue(run("@alice action dip_trade_break " + bob).contains("Trade Agreement broken."));
        // bob becomes alice's overlord; tribute is paid, then missed, and bob releases her
        assertTrue(run("@bob action dip_vassal_offer " + alice + " 5g").contains("Vassalage offered to alice's Nation at 50 Emerald tribute a day"));
        assertTrue(run("@alice action dip_vassal_accept " + bob).contains("You are now a vassal of bob's Nation."));
        Diplomacy.Vassalage v = data().vassalageOf(nation("alice").id);
        // Moving back 25 hours passes a full day since the last tribute, so 5g (50 Emerald, or
        // 50_000) is paid on the next ticks.
        v.lastPaidAt -= 25 * 3_600_000L;
        before = nation("bob").treasury;
        run("tick 200");
        assertEquals(before + 50_000, nation("bob").treasury);
        // Subtracts the whole treasury to bring it to zero, so the next tribute can't be paid.
        run("nation admin treasury \"alice's Nation\" " + -nation("alice").treasury);
        v.lastPaidAt -= 25 * 3_600_000L;
        assertTrue(run("tick 200").contains("couldn't pay tribute"));
        assertTrue(run("@bob action dip_vassal_decide " + alice + " release").contains("has been released from vassalage under bob's Nation over unpaid tribute."));
    }
}
