/*
 * Tests pacts on a dedicated server. alice places a pact altar at 3, 65, 3 and works it through
 * menu actions that take the altar position as a BlockPos long: picking boons, offering items and
 * sealing. The /pact commands grant or clear a pact directly. Effects are checked after 100 ticks,
 * once the server has had time to apply them.
 */
package com.evsalia.tensuranations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;
import java.nio.file.Path;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A pact sealed at the Demon Lord's altar, its effects on the timer, death, and the /pact commands. */
class PactTest {
    /**
     * The altar position as the decimal BlockPos long that the pact actions take.
     */
    static final String ALTAR = Long.toString(new BlockPos(3, 65, 3).asLong());

    @Test
    void pactIsSealedAppliedAndEndedByDeath(@TempDir Path run) {
        Launcher host = new Launcher(Dist.DEDICATED_SERVER, run, Set.of()).start();
        ServerPlayer alice = host.player("alice");
        host.run("@alice give pact_altar");
        host.run("@alice place pact_altar 3 65 3");
        // Using the altar opens the pact menu through a sync line.
        assertTrue(host.run("@alice use 3 65 3").get(0).startsWith("[alice sync] pact"));
        host.run("@alice action pact_pick " + ALTAR + " might");
        host.run("@alice action pact_seal " + ALTAR);
        host.tick(100);
        // A seal with a boon picked but nothing offered gives no effect.
        assertFalse(alice.hasEffect(MobEffects.DAMAGE_BOOST));
        host.run("@alice action pact_pick " + ALTAR + " swiftness");
        host.run("@alice give diamond 10");
        host.run("@alice action pact_offer " + ALTAR + " \"minecraft:diamond|all\"");
        // An offer with |all takes every diamond from the inventory.
        assertEquals(0, alice.getInventory().countItem(Items.DIAMOND));
        host.run("@alice action pact_clear " + ALTAR);
        // Clearing the altar gives the offered diamonds back.
        assertEquals(10, alice.getInventory().countItem(Items.DIAMOND));
        host.run("@alice action pact_pick " + ALTAR + " might");
        host.run("@alice action pact_pick " + ALTAR + " swiftness");
        host.run("@alice action pact_offer " + ALTAR + " \"minecraft:diamond|all\"");
        host.run("@alice action pact_seal " + ALTAR);
        host.tick(100);
        // Both picked boons now apply.
        assertTrue(alice.hasEffect(MobEffects.DAMAGE_BOOST) && alice.hasEffect(MobEffects.MOVEMENT_SPEED));
        // Death ends the pact.
        assertTrue(host.run("kill @alice").contains("[alice] Your pact dies with you."));
    }

    @Test
    void pactCommandsGiveAndClear(@TempDir Path run) {
        Launcher host = new Launcher(Dist.DEDICATED_SERVER, run, Set.of()).start();
        ServerPlayer alice = host.player("alice");
        // The arguments are the player, three boon names with none for an empty slot, then two
        // numbers; haste shows up as DIG_SPEED.
        assertTrue(host.run("pact give alice might haste none 2 5").contains("[server] Gave a pact to 1 player(s)."));
        host.tick(100);
        assertTrue(alice.hasEffect(MobEffects.DIG_SPEED));
        assertTrue(host.run("pact clear alice").contains("[server] Cleared the pact of 1 player(s)."));
        host.tick(100);
        // Clearing removes the effect by the next pass.
        assertFalse(alice.hasEffect(MobEffects.DIG_SPEED));
    }
}
