/*
 * Drives the Evolution Altar end to end on a client launcher with JEI. Magicule is infused into
 * held gear up to a fill limit and taken off the player's max magicule as a debt. A charged item
 * evolves only when the nation-level and catalyst rules allow, and the debt regrows each minute
 * and on kills. A held Hihi'Irokane piece adds gain bonuses, and the tooltips and the JEI category
 * show the evolution paths. Altar actions name the altar by its packed block position and the item
 * by inventory slot.
 */
package com.evsalia.tensuranations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsalia.tensuranations.compat.NationsJei;
import host.Launcher;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.item.TensuraItems;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Infusion, charging, evolution at the altar with its nation-level and catalyst rules, debt regrowth, Hihi'Irokane bonus, JEI and tooltips. */
class EvolutionTest {
    /**
     * The altar's position packed into a long and written as text, which is the form the altar
     * actions take.
     */
    static final String ALTAR = Long.toString(new BlockPos(3, 65, 3).asLong());

    static List<String> screen(Launcher host) {
        return host.run("screen");
    }

    @Test
    void gearIsInfusedChargedAndEvolved(@TempDir Path run) throws Exception {
        Launcher host = new Launcher(Dist.CLIENT, run, Set.of("jei")).start();
        // The gear stats file is written with its defaults when missing.
        assertTrue(java.nio.file.Files.readString(run.resolve("config/tensura_nations_gear_stats.json")).contains("\"cataclysm:the_incinerator\""));
        ServerPlayer alice = host.player("alice");
        host.run("op alice");
        host.run("@alice give nation_core");
        host.run("@alice place nation_core 0 65 0");
        host.run("@alice give evolution_altar");
        host.run("@alice place evolution_altar 3 65 3");
        host.run("@alice give tensura:pure_magisteel_sword[tensura:ep=100,tensura:max_ep=1000]");
        host.run("@alice give tensura:high_quality_magic_crystal 4");
        // Using the altar sends an "evo" sync to alice's client.
        assertTrue(host.run("@alice use 3 65 3").get(0).startsWith("[alice sync] evo "));
        // Max magicule 100 is under the floor: nothing can be given.
        host.run("@alice action evo_infuse " + ALTAR + " 0");
        assertTrue(String.join("\n", screen(host)).contains("You have given all you can for now."));
        alice.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(100_000);
        host.run("@alice action evo_infuse " + ALTAR + " 0");
        ItemStack sword = alice.getInventory().getItem(0);
        // Room to the 90% fill limit is 800 EP = 1600 magicule at 0.5 EP each.
        assertEquals(900, sword.get(TensuraDataComponents.EP.get()));
        // The 1600 magicule given comes off the 100,000 max, leaving 98,400, and that 1600 is the
        // debt still to regrow.
        assertEquals(98_400, alice.getAttribute(TensuraAttributes.MAX_MAGICULE).getBaseValue());
        // Slot 0, where the sword sits, followed by the form it should evolve into.
        host.run("@alice action evo_go " + ALTAR + " \"0|tensura:adamantite_sword\"");
        assertTrue(String.join("\n", screen(host)).contains("That item is not charged yet."));

        assertTrue(host.run("@alice nation admin gear charge").contains("[alice] Held gear charged to its max EP."));
        // Charged gear is announced on the next ticks and gets the enchantment glint.
        assertTrue(host.run("tick 40").stream().anyMatch(l -> l.contains("The Pure Magisteel Sword is vibrating with Magicules.")));
        assertEquals(Boolean.TRUE, sword.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE));
        host.run("@alice action evo_go " + ALTAR + " \"0|tensura:adamantite_sword\"");
        assertTrue(String.join("\n", screen(host)).contains("Your nation must be a City or greater to do this."));
        host.run("nation admin level \"alice's Nation\" City");
        assertTrue(host.run("@alice action evo_go " + ALTAR + " \"0|tensura:adamantite_sword\"")
                .contains("[alice] Pure Magisteel Sword evolved into Adamantite Sword."));
        assertTrue(alice.getInventory().getItem(0).is(TensuraItems.ADAMANTITE_SWORD));
        // The evolution used up all four crystals.
        assertEquals(0, alice.getInventory().countItem(TensuraItems.HIGH_QUALITY_MAGIC_CRYSTAL));

        // The debt (1600) regrows on the minute: 0.0003 × (98400 + 1600) = 30.
        host.tick(1200);
        assertEquals(98_430, alice.getAttribute(TensuraAttributes.MAX_MAGICULE).getBaseValue(), 1e-6);
        // A kill returns 3% of what is still owed (1570).
        host.run("spawn tensura:goblin 2 65 2");
        var goblin = alice.serverLevel().getEntities(io.github.manasmods.tensura.registry.entity.TensuraEntityTypes.GOBLIN,
                alice.getBoundingBox().inflate(5), e -> true).get(0);
        goblin.hurt(alice.damageSources().playerAttack(alice), 1000);
        assertEquals(98_430 + 47.1, alice.getAttribute(TensuraAttributes.MAX_MAGICULE).getBaseValue(), 1e-6);

        // The client got the paths: the tooltip names the next form, or none.
        List<Component> tip = alice.getInventory().getItem(0).getTooltipLines(Item.TooltipContext.of(alice.level()), host.mc.player, TooltipFlag.NORMAL);
        assertTrue(tip.stream().anyMatch(c -> c.getString().startsWith("Evolves into: Hihi")), tip.toString());

        // A Hihi'Irokane piece in hand adds the magicule gain and regeneration bonuses.
        ItemStack hihi = new ItemStack(TensuraItems.HIHIIROKANE_SWORD);
        // The EP component is set to zero; the bonus appears after the next ticks.
        hihi.set(TensuraDataComponents.EP.get(), 0.0);
        alice.getInventory().setItem(alice.getInventory().selected, hihi);
        host.tick(40);
        assertEquals(0.05, alice.getAttribute(TensuraAttributes.MAGICULE_GAIN).getModifier(TensuraNations.id("hihi_gain")).amount(), 1e-9);

        tip = hihi.copy().getTooltipLines(Item.TooltipContext.of(alice.level()), host.mc.player, TooltipFlag.NORMAL);
        assertTrue(tip.stream().anyMatch(c -> c.getString().equals("Final form")));

        // JEI: the category, the shipped paths, the altar as catalyst and the terminal transfer.
        assertNotNull(host.jei.getCategory(NationsJei.TYPE));
        assertEquals(2, host.jei.getRecipes(NationsJei.TYPE).size());
        assertEquals(BuiltInRegistries.ITEM.get(TensuraNations.id("evolution_altar")),
                host.jei.getCatalysts(NationsJei.TYPE).get(0).getItem());
        assertEquals(1, host.jei.getTransfers().size());
    }
}
