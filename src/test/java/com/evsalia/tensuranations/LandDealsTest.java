/*
 * Sets up two nations and checks land trades between them: sales through offers, counters and
 * acceptance, and leases through listings that run out, pause for a war, or are ended early.
 * Treasury amounts are compared in units of 1,000 per Emerald, so a 15 Emerald price moves 15_000.
 * twoNations fills the host, data, alpha and beta fields, and every test calls it first. The tests
 * then read NationData's offers, listings, leases and chunk owners directly after each command.
 * The lease test also builds on a rented chunk to check that the builds are packed into Beta's
 * Lease Crate when the lease ends, and how that crate is emptied.
 */
package com.evsalia.tensuranations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsalia.tensuranations.data.Lands;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.data.War;
import host.Launcher;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Land sales and leases with the Lease Crate, between Alpha (core chunk 0,0) and Beta (core chunk 7,0). */
class LandDealsTest {
    /**
     * Set by twoNations. JUnit makes a new instance for each test method, so no state carries over
     * between tests.
     */
    Launcher host;
    NationData data;
    Nation alpha, beta;

    private static boolean said(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    /** Alpha owns x -1..3 on row 0; Beta owns x 4..8 on row 0 and 4,-1 (hanging from 4,0). 100 emeralds each before claims. */
    void twoNations(Path run) {
        host = new Launcher(Dist.DEDICATED_SERVER, run, Set.of()).start();
        host.run("@alice give nation_core");
        host.run("@alice place nation_core 8 65 8");
        host.run("@alice nation rename Alpha");
        host.run("@bob tp 120 65 8");
        host.run("@bob give nation_core");
        host.run("@bob place nation_core 120 65 8");
        host.run("@bob nation rename Beta");
        // 100,000 treasury units is 100 Emerald, which covers the claims and the small prices used
        // below.
        host.run("nation admin treasury Alpha 100000");
        host.run("nation admin treasury Beta 100000");
        host.run("@alice action claim_many \"2,0;3,0\"");
        host.run("@bob action claim_many \"5,0;4,0;4,-1\"");
        data = NationData.get(host.server);
        alpha = data.byName("Alpha");
        beta = data.byName("Beta");
        // The hanging chunk 4,-1 is reached only through 4,0, which makes 4,0 the chunk that would
        // split Beta's land.
        assertEquals(beta, data.ownerAt("minecraft:overworld", new ChunkPos(4, -1)));
    }

    /**
     * The action takes "price|chunks", with chunks given as "x,z" pairs separated by ';'. The
     * replies are joined into one string for contains checks.
     */
    private String offer(String chunks, String price) {
        return String.join("\n", host.run("@alice action land_offer " + beta.id + " \"" + price + "|" + chunks + "\""));
    }

    @Test
    void saleIsOfferedCounteredAndAccepted(@TempDir Path run) {
        twoNations(run);
        // Chunk 8,0 is one chunk from Beta's core chunk 7,0.
        assertTrue(offer("8,0", "10").contains("Land within 2 chunks of a core can't be sold."));
        // 4,-1 touches Alpha's 3,0 only at a corner, so on its own it doesn't join Alpha's land.
        assertTrue(offer("4,-1", "10").contains("Every chunk you buy has to join onto your land"));
        // Without 4,0, Beta's 4,-1 would have no link to the rest of Beta's land.
        assertTrue(offer("4,0", "10").contains("Selling that would cut Beta's land in two."));
        // 500 Emerald would be 500,000 units, more than Alpha's 100,000.
        assertTrue(offer("4,0;4,-1", "500").contains("Your treasury only has"));
        // None of the refused offers was stored.
        assertTrue(data.landOffers.isEmpty());

        long a0 = alpha.treasury, b0 = beta.treasury;
        List<String> out = host.run("@alice action land_offer " + beta.id + " \"10|4,0;4,-1\"");
        assertTrue(said(out, "[bob] \uD83C\uDFF3 Alpha offers 10 Emerald for 2 chunks of your land."));
        String id = data.landOffers.get(0).id.toString();
        // The side that made the latest offer can't accept it; it has to wait for the other side.
        assertTrue(said(host.run("@alice action land_accept " + id), "Wait for their answer."));
        // The counter makes Beta the side waiting for an answer, so Beta's accept is refused next
        // and Alpha's goes through.
        assertTrue(said(host.run("@bob action land_counter " + id + " 15"), "[alice] \uD83C\uDFF3 Beta counters the land offer with 15 Emerald."));
        assertTrue(said(host.run("@bob action land_accept " + id), "Wait for their answer."));
        out = host.run("@alice action land_accept " + id);
        assertTrue(said(out, "[bob] Alpha bought 2 chunks of land from Beta for 15 Emerald."));
        assertEquals(a0 - 15_000, alpha.treasury);
        assertEquals(b0 + 15_000, beta.treasury);
        // The whole two-chunk offer moved at once, hanging chunk included.
        assertEquals(alpha, data.ownerAt("minecraft:overworld", new ChunkPos(4, -1)));
        assertTrue(data.landOffers.isEmpty());

        // Either side may drop an offer: the seller declines, the buyer withdraws.
        host.run("@bob action claim_many \"5,1;4,1\"");
        // 4,1 borders the 4,0 that Alpha just bought, so this offer passes the joining rule.
        offer("4,1", "5");
        assertTrue(said(host.run("@bob action land_decline " + data.landOffers.get(0).id), "[alice] Beta declined the land offer."));
        offer("4,1", "5");
        assertTrue(said(host.run("@alice action land_cancel " + data.landOffers.get(0).id), "[bob] Alpha withdrew the land offer."));
        assertTrue(data.landOffers.isEmpty());
        assertEquals(beta, data.ownerAt("minecraft:overworld", new ChunkPos(4, 1)));
    }

    @Test
    void leaseRunsOutPausedByWarAndPacksIntoTheCrate(@TempDir Path run) {
        twoNations(run);
        // Chunk 2,0 is two chunks from Alpha's core chunk 0,0.
        assertTrue(said(host.run("@alice action land_list 2,0 \"2|3\""), "Land within 2 chunks of the core can't be rented out."));
        assertTrue(said(host.run("@alice action land_list 3,0 \"2|31\""), "A lease lasts 1 to 30 days."));
        assertTrue(said(host.run("@alice action land_list 3,0 \"2|3\""), "Listed chunk 3, 0 for 2 Emerald a day, 3 days."));
        long b0 = beta.treasury;
        List<String> out = host.run("@bob action land_rent " + data.listings.get(0).id);
        // 2 Emerald a day for 3 days is 6 Emerald, paid up front as 6_000 units.
        assertTrue(said(out, "[alice] Beta rented chunk 3, 0 for 3 days and paid 6 Emerald."));
        assertEquals(b0 - 6_000, beta.treasury);
        // While the lease runs, the renter is the owner of the chunk.
        assertEquals(beta, data.ownerAt("minecraft:overworld", new ChunkPos(3, 0)));

        // Beta builds on the rented chunk: a chest with diamonds and a guard post.
        host.run("@bob tp 52 65 8");
        host.run("@bob give chest");
        host.run("@bob place chest 52 65 8");
        ((Container) host.server.overworld().getBlockEntity(new BlockPos(52, 65, 8))).setItem(0, new ItemStack(Items.DIAMOND, 5));
        host.run("@bob give guard_post");
        assertTrue(said(host.run("@bob place guard_post 54 65 8"), "Guard post placed."));

        Lands.Lease lease = data.leases.get(0);
        // Moves the lease end to one hour away, which is inside the one-day warning window.
        lease.endsAt = System.currentTimeMillis() + 3_600_000L;
        host.tick(400);
        assertTrue(said(host.drain(), "[bob] Your lease on chunk 3, 0 from Alpha ends within a day."));
        // At war the lease is paused and doesn't end, even when its time is up.
        War war = new War();
        war.attacker = alpha.id;
        war.defender = beta.id;
        war.startsAt = System.currentTimeMillis() + 3_600_000L;
        data.wars.add(war);
        // The end time is set in the past while the war record is still open, so only the war
        // keeps the lease from ending.
        lease.endsAt = System.currentTimeMillis() - 1000;
        host.tick(400);
        // A non-zero pausedSince is how the pause shows on the lease.
        assertTrue(data.leases.contains(lease) && lease.pausedSince != 0);
        // Marking the war ENDED lets the next ticks finish the overdue lease.
        war.state = War.State.ENDED;
        host.tick(400);
        assertTrue(said(host.drain(), "[bob] The lease on chunk 3, 0 ended (the lease ran out). 2 things went into your Lease Crate by the core."));
        assertEquals(alpha, data.ownerAt("minecraft:overworld", new ChunkPos(3, 0)));
        BlockPos crate = BlockPos.of(beta.cratePos);
        assertTrue(host.server.overworld().getBlockState(crate).is(TensuraNations.LEASE_CRATE.get()));
        // The chest's block was removed from the world when the lease ended.
        assertTrue(host.server.overworld().getBlockState(new BlockPos(52, 65, 8)).isAir());

        // The crate opens for its nation; it gives only within 8 blocks and goes once empty.
        String at = crate.getX() + " " + crate.getY() + " " + crate.getZ();
        host.run("@bob tp 120 65 8");
        assertTrue(said(host.run("@bob use " + at), "[bob sync] crate [refresh, items]"));
        // 150 is 30 blocks from the core at 120, beyond the 8-block reach, so this take-all moves
        // nothing and all 3 used slots remain.
        host.run("@bob tp 150 65 8");
        host.run("@bob action crate_take all");
        assertEquals(3, beta.crate.used());
        host.run("@bob tp 120 65 8");
        // From beside the core, taking slot 0 empties one slot.
        host.run("@bob action crate_take 0");
        assertEquals(2, beta.crate.used());
        host.run("@bob action crate_take all");
        assertEquals(5, host.player("bob").getInventory().countItem(Items.DIAMOND));
        // Once the crate is empty its block is removed and cratePos is reset to 0.
        assertTrue(host.server.overworld().getBlockState(crate).isAir());
        assertEquals(0, beta.cratePos);
    }

    @Test
    void leaseEndsEarlyWithARefundOnlyFromTheOwner(@TempDir Path run) {
        twoNations(run);
        host.run("@alice action land_list 3,0 \"2|3\"");
        assertTrue(said(host.run("@alice action land_unlist " + data.listings.get(0).id), "Taken off the market."));
        assertTrue(data.listings.isEmpty());
        host.run("@alice action land_list 3,0 \"2|3\"");
        // The balances are read after the listing and before renting, so a full refund brings both
        // sides back to exactly these values.
        long a0 = alpha.treasury, b0 = beta.treasury;
        host.run("@bob action land_rent " + data.listings.get(0).id);
        // The owning nation ends the lease, which refunds all the rent.
        List<String> out = host.run("@alice action land_end " + data.leases.get(0).id);
        assertTrue(said(out, "[bob] The lease on chunk 3, 0 ended (Alpha ended it early and paid back all the rent)."));
        assertEquals(b0, beta.treasury);
        assertEquals(a0, alpha.treasury);
        assertEquals(alpha, data.ownerAt("minecraft:overworld", new ChunkPos(3, 0)));

        host.run("@alice action land_list 3,0 \"2|3\"");
        host.run("@bob action land_rent " + data.listings.get(0).id);
        // When the renter ends the lease, nothing is refunded, so the 6 Emerald stays with Alpha.
        assertTrue(said(host.run("@bob action land_end " + data.leases.get(0).id), "You gave the land back."));
        assertEquals(b0 - 6_000, beta.treasury);
        assertEquals(a0 + 6_000, alpha.treasury);
        assertTrue(data.leases.isEmpty());
        assertNotEquals(beta, data.ownerAt("minecraft:overworld", new ChunkPos(3, 0)));
    }
}
