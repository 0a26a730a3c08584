package com.evsalia.tensuranations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.server.DonorService;
import host.Launcher;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Donor tiers from FTB Ranks, the EP and XP bonus, boosts, and grants from the web store. */
class DonorTest {
    private static double epModifier(Launcher host, String name) {
        // Reads the donor modifier on the magicule-gain attribute and counts a missing modifier as
        // 0.
        var m = host.player(name).getAttribute(TensuraAttributes.MAGICULE_GAIN).getModifier(TensuraNations.id("donor_ep"));
        return m == null ? 0 : m.amount();
    }

    /** Ticks until the web stand-ins' answers are in (or 5 s pass); returns what was printed. */
    static List<String> await(Launcher host, BooleanSupplier done) throws InterruptedException {
        List<String> out = new ArrayList<>();
        // Runs at most 250 rounds of 20 ms, about 5 s. The condition is checked first, so one that
        // is already true returns an empty list. A timeout returns normally and leaves the
        // caller's assert to fail.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) { Thread.sleep(20); out.addAll(host.run("tick")); }
        return out;
    }

    @Test
    void tiersGiveEpAndXpAndBoostsAreAnnounced(@TempDir Path run) throws InterruptedException {
        Launcher host = new Launcher(Dist.DEDICATED_SERVER, run, Set.of("ftbranks")).web().start();
        assertTrue(host.run("@alice xp 10").contains("[host] alice has 10 xp"));
        assertTrue(host.run("donor give alice hobgoblin").contains("[server] Set 1 player(s) to Hobgoblin."));
        assertEquals(0.10, epModifier(host, "alice"), 1e-9);
        // The Hobgoblin tier's 10% makes the second 10 XP worth 11, so the total goes from 10 to
        // 21.
        assertTrue(host.run("@alice xp 10").contains("[host] alice has 21 xp"));
        // The EP share fades between 100,000 and 500,000 EP: at 300,000 half is left.
        TensuraStorages.getExistenceFrom(host.player("alice")).setMagicule(300_000);
        host.run("tick 40");
        assertEquals(0.05, epModifier(host, "alice"), 1e-3);

        assertTrue(host.run("boost start 50 2").contains("[server] Server-wide boost! Everyone gets +50% EP from kills and +50% XP for the next 2 hour(s)."));
        // With the boost on, 10 XP now gives 16, taking the total from 21 to 37.
        assertTrue(host.run("@alice xp 10").contains("[host] alice has 37 xp"));
        host.run("tick 40");
        // 0.55 is the faded 0.05 share plus the 0.50 boost.
        assertEquals(0.55, epModifier(host, "alice"), 1e-3);
        // Two hours are 120 minutes, and the time already spent shows as 119.
        assertTrue(host.run("boost status").contains("[server] Boost +50% for 119 more minutes."));
        // Putting the end just in the past lets the next ticks end the boost.
        NationData.get(host.server).boostUntil = System.currentTimeMillis() - 1;
        assertTrue(host.run("tick 40").contains("[server] The server-wide EP and XP boost has ended. Thank you, everyone!"));
        await(host, () -> host.webhook.log().size() >= 3);
        assertTrue(host.webhook.log().stream().anyMatch(l -> l.contains("Server-wide boost!: Everyone gets **+50% EP")));
        assertTrue(host.webhook.log().stream().anyMatch(l -> l.contains("Server-wide boost ended")));

        host.run("op admin");
        List<String> out = host.run("@admin action admin_p_donor " + host.player("alice").getUUID() + " none");
        assertTrue(out.contains("[admin] alice is no longer a donor."), out::toString);
        assertEquals(0, epModifier(host, "alice"));
        assertTrue(host.run("donor remove alice").contains("[server] Set 1 player(s) to no donor rank."));
    }

    @Test
    void perksAreOffInSingleplayer(@TempDir Path run) {
        Launcher host = new Launcher(Dist.CLIENT, run, Set.of("ftbranks")).start();
        host.run("donor give bob lord");
        assertTrue(host.run("@bob xp 10").contains("[host] bob has 10 xp"));
        // In single-player the donor rank adds no XP, and a boost is refused.
        assertTrue(host.run("boost start 50 2").contains("[server] Donor perks are off here (single-player, or turned off in the config)."));
    }

    @Test
    void storeGrantsAreAppliedAndAcknowledged(@TempDir Path run) throws InterruptedException {
        Launcher host = new Launcher(Dist.DEDICATED_SERVER, run, Set.of("ftbranks")).web().start();
        host.run("@carol nation");
        host.run("tick 330");
        await(host, () -> host.store.polls() >= 1);
        // An empty tier means no donor rank.
        assertEquals("", DonorService.tier(host.player("carol")));   // nothing was bought
        long id = host.store.grant(host.player("carol").getUUID(), "carol", DonorService.LORD);
        host.run("tick 1190");
        List<String> out = await(host, () -> !host.store.acked().isEmpty());
        assertTrue(out.contains("[carol] Thank you for supporting the server! You are now a Goblin Lord."), out::toString);
        // Only the applied grant's id is acknowledged back to the store.
        assertEquals(List.of(id), host.store.acked());
        assertEquals(DonorService.LORD, DonorService.tier(host.player("carol")));
        assertTrue(host.run("store").get(0).contains("0 grant(s) pending"));
    }
}
