/*
 * Checks the integrations that run when the other mods are loaded. Each nation is copied into an
 * FTB team whose claims match its land. FTB Chunks claims are turned away, and they block founding
 * a nation nearby. Lightman's Currency coins move in and out of the treasury, and the Pet House
 * mixin cancels its teleport. Each test starts a dedicated-server launcher with the mod ids from
 * mods().
 */
package com.evsalia.tensuranations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import host.Launcher;
import io.github.manasmods.tensura.registry.item.TensuraItems;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The FTB Chunks mirror and Lightman's Currency money, with both mods loaded. */
class CompatTest {
    private static Set<String> mods() {
        // The mod ids the launcher treats as present, which turns on the compat code paths.
        return Set.of("ftbchunks", "ftbteams", "lightmanscurrency");
    }

    @Test
    void nationsAreMirroredAsFtbTeamsAndTheirClaims(@TempDir Path run) {
        Launcher host = new Launcher(Dist.DEDICATED_SERVER, run, mods()).start();
        host.run("@alice give nation_core");
        // A core at 8 65 8 sits in chunk 0,0 and gives the 3 by 3 chunks around it; the treasury
        // grant below pays for the extra chunk 2,0 claimed through the action.
        host.run("@alice place nation_core 8 65 8");
        host.run("@alice nation rename Tempest");
        host.run("nation admin treasury Tempest 100000");
        host.run("@alice tp 20 65 8");
        host.run("@alice action claim 2 0");
        List<String> teams = host.run("ftb");
        assertTrue(teams.contains("[host] ftb team Tempest: members [], claims [-1,-1, -1,0, -1,1, 0,-1, 0,0, 0,1, 1,-1, 1,0, 1,1, 2,0]"),
                teams.toString());
        host.run("@bob tp 100 65 100");
        // bob at 100 65 100 is in chunk 6,6 (100 / 16, rounded down); claiming through FTB Chunks
        // directly is refused with the nations message.
        assertTrue(host.run("@bob ftbclaim").contains("[host] bob claims chunk 6,6 through FTB Chunks: Land is claimed with a Nation Core."
                + " Found a nation, then buy land from the Land tab of the Nations menu."));
        Team other = FTBTeamsAPI.api().getManager().createServerTeam(host.server.createCommandSourceStack(),
                "Rivals", null, null, null);
        // Rivals claim chunk 20,20, which covers blocks 320 to 335, so bob's core at 328 65 328
        // falls inside it and is reported 0 chunks away.
        assertTrue(FTBChunksAPI.api().getManager().getOrCreateData(other).claim(host.server.createCommandSourceStack(),
                new ChunkDimPos(Level.OVERWORLD, 20, 20), false).isSuccess());
        host.run("@bob give nation_core");
        List<String> out = host.run("@bob place nation_core 328 65 328");
        assertTrue(out.contains("[bob] Too close to land claimed by Rivals (0 chunks away)."), out.toString());
        host.run("@alice nation disband");
        // Disbanding takes a second, confirming command; after it the mirrored team is gone.
        host.run("@alice nation disband confirm");
        assertFalse(host.run("ftb").stream().anyMatch(line -> line.contains("Tempest")));
    }

    @Test
    void treasuryTakesAndGivesCoins(@TempDir Path run) {
        Launcher host = new Launcher(Dist.DEDICATED_SERVER, run, mods()).start();
        host.run("@alice give nation_core");
        host.run("@alice place nation_core 8 65 8");
        host.run("@alice give treasury_vault");
        host.run("@alice place treasury_vault 4 65 4");
        // Only three coins are in hand, so asking to deposit 5g is refused before anything is
        // taken.
        host.run("@alice give tensura:gold_coin 3");
        assertTrue(host.run("@alice nation deposit 5g").contains("[alice] You only have 3g."));
        assertTrue(host.run("@alice nation deposit 2g").contains("[alice] Deposited 2g. The treasury has 2g."));
        ServerPlayer alice = host.player("alice");
        assertEquals(1, alice.getInventory().countItem(TensuraItems.GOLD_COIN));
        // 1g is 100s here: the 2g deposited is 200s, and taking 105s leaves 95s.
        assertTrue(host.run("@alice nation withdraw 1g5s").contains("[alice] Withdrew 1g5s. The treasury has 95s."));
    }

    @Test
    void petHouseMixinRefusesTheTeleport(@TempDir Path run) throws ReflectiveOperationException {
        Launcher host = new Launcher(Dist.DEDICATED_SERVER, run, mods()).start();
        ServerPlayer alice = host.player("alice");
        // Looks the injected handler up by its name and exact parameter types and calls it
        // directly on an empty subclass, so no real Pet House use is needed.
        var handler = com.evsalia.tensuranations.mixin.compat.PetHouseMixin.class.getDeclaredMethod(
                "tensura_nations$noTeleport", Level.class, net.minecraft.world.entity.player.Player.class,
                net.minecraft.world.InteractionHand.class,
                org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable.class);
        handler.setAccessible(true);
        var cir = new org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<
                net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack>>("use", true);
        handler.invoke(new com.evsalia.tensuranations.mixin.compat.PetHouseMixin() { }, alice.level(), alice,
                net.minecraft.world.InteractionHand.MAIN_HAND, cir);
        assertTrue(cir.isCancelled());
        assertEquals(net.minecraft.world.InteractionResult.FAIL, cir.getReturnValue().getResult());
        assertTrue(alice.messages.get(alice.messages.size() - 1).getString().contains("The Pet House no longer teleports."));
    }
}
