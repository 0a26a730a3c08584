/*
 * Exercises the boss altar ritual, boss scaling and damage caps, EP attunement, and the gear stats
 * file, all through a launched dedicated server. The gear file must be written before the first
 * load, because the mod reads it once per JVM. The ritual test places altars by setblock with NBT,
 * then drives them with use and tick commands and checks replies, altar state, lightning and the
 * spawned boss. The scaling test edits the generated server config so a Tensura mob counts as a
 * boss, and then checks health, damage limits and EP durability refill against worked formulas.
 */
package com.evsalia.tensuranations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsalia.tensuranations.block.BossAltarBlock;
import com.evsalia.tensuranations.block.BossAltarEntity;
import host.Launcher;
import io.github.manasmods.tensura.registry.entity.TensuraEntityTypes;
import io.github.manasmods.tensura.registry.item.TensuraItems;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The boss altar ritual, boss scaling, EP attunement and the gear stats file. */
class BossTest {
    @TempDir
    static Path first;

    /** The mod loads once per JVM: the gear stats file of the first run folder is applied then. */
    @BeforeAll
    static void gearStatsFile() throws Exception {
        Files.createDirectories(first.resolve("config"));
        Files.writeString(first.resolve("config/tensura_nations_gear_stats.json"),
                "{\"weapons\": {\"minecraft:diamond_sword\": [10, 2.0], \"none:such\": [1, 1]}}");
        // load() only loads the mod without starting a server, which is enough to apply the gear
        // file.
        new Launcher(Dist.DEDICATED_SERVER, first, Set.of()).load();
    }

    @Test
    void gearStatsOverrideDefaults() {
        var mods = Items.DIAMOND_SWORD.components().get(DataComponents.ATTRIBUTE_MODIFIERS).modifiers();
        // A total of 10 becomes a modifier of 9, because the player's base attack damage is 1.
        assertTrue(mods.stream().anyMatch(e -> e.attribute().equals(Attributes.ATTACK_DAMAGE) && e.modifier().amount() == 9));
        // Attack speed 2.0 becomes a modifier of -2 against the player's base of 4.
        assertTrue(mods.stream().anyMatch(e -> e.attribute().equals(Attributes.ATTACK_SPEED) && e.modifier().amount() == -2));
    }

    @Test
    void ritualSummonsTheBossAndAbortReturnsTheOffering(@TempDir Path run) {
        Launcher host = new Launcher(Dist.DEDICATED_SERVER, run, Set.of()).start();
        BlockPos at = new BlockPos(40, 65, 40);
        // The altar's boss, wanted offering and cooldown are set through block entity NBT. A
        // cooldown of 2400 ticks is the "2 minutes" reported later.
        host.run("setblock 40 65 40 tensura_nations:boss_altar {boss:\"tensura:horned_bear\",crystal:\"tensura_nations:veldora_sigil\",cooldown:2400L}");
        // The second altar names a boss id that is not installed, to reach the "isn't part of this
        // pack" reply.
        host.run("setblock 50 65 40 tensura_nations:boss_altar {boss:\"none:such\",crystal:\"tensura_nations:milim_crystal\"}");
        ServerPlayer bob = host.player("bob");
        host.run("@bob tp 45 66 41");
        // With an empty hand the altar states what it wants. Holding the wrong crystal at 367
        // gives the same reply.
        assertTrue(host.run("@bob use 40 65 40").contains("[bob] The altar asks for Veldora Sigil."));
        host.run("@bob give milim_crystal");
        assertTrue(host.run("@bob use 40 65 40").contains("[bob] The altar asks for Veldora Sigil."));
        // Here bob holds the very crystal this altar wants, so the refusal can only come from the
        // unknown boss.
        assertTrue(host.run("@bob use 50 65 40").contains("[bob] Nothing answers: that boss isn't part of this pack."));
        assertEquals("An offering that calls Milim at a Boss Altar.", bob.getMainHandItem().getTooltipLines(
                Item.TooltipContext.of(bob.level()), bob, net.minecraft.world.item.TooltipFlag.NORMAL).get(1).getString());
        bob.getInventory().clearContent();
        host.run("@bob give veldora_sigil");
        List<LightningBolt> bolts = new java.util.ArrayList<>();
        // The listener is added just before the ritual, so only the ritual's bolts are counted.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.EntityJoinLevelEvent e) -> {
            if (e.getEntity() instanceof LightningBolt b) bolts.add(b);
        });
        assertTrue(host.run("@bob use 40 65 40").contains("[bob] The air around the altar begins to hum..."));
        BossAltarEntity altar = (BossAltarEntity) host.server.overworld().getBlockEntity(at);
        // Starting the ritual clears READY, records a use time of at least 0, and takes the sigil
        // out of the inventory.
        assertFalse(host.server.overworld().getBlockState(at).getValue(BossAltarBlock.READY));
        assertTrue(altar.usedAt >= 0);
        assertTrue(bob.getInventory().isEmpty());
        // The ritual runs over time: a warning after 100 ticks, then the summon by 180 ticks in
        // total.
        assertTrue(host.run("tick 100").contains("[bob] The sky darkens. Something vast turns its gaze to the shrine."));
        assertTrue(host.run("tick 80").contains("[bob] <<Voice of the World>> Warning. Horned Bear has been summoned."));
        AABB around = new AABB(at).inflate(20);
        assertEquals(3, bolts.size());
        // Of the three bolts, the third is visual only and strikes just above the altar.
        assertTrue(bolts.get(2).isVisualOnly() && bolts.get(2).blockPosition().equals(at.above()));
        List<? extends LivingEntity> bears = host.server.overworld().getEntities(TensuraEntityTypes.HORNED_BEAR, around, e -> true);
        assertEquals(1, bears.size());

        host.run("@bob give veldora_sigil");
        // 2400 ticks at 20 per second is 120 seconds, which is reported as 2 minutes.
        assertTrue(host.run("@bob use 40 65 40").contains("[bob] The altar is still gathering its power. Try again in 2 minutes."));
        host.tick(2400);
        // Once the cooldown has passed, a living boss from this altar still blocks a new ritual.
        assertTrue(host.run("@bob use 40 65 40").contains("[bob] Horned Bear is already here."));
        bears.get(0).discard();
        // With the bear gone, the ritual starts again and takes the new sigil.
        host.run("@bob use 40 65 40");
        assertEquals(0, bob.getInventory().countItem(host.server.overworld().registryAccess()
                .registryOrThrow(Registries.ITEM).get(TensuraNations.id("veldora_sigil"))));
        // Stopping the server mid-ritual gives the offering back, sets READY again, and resets
        // usedAt to -1.
        host.run("stop");
        assertEquals(1, bob.getInventory().countItem(altar.offering()));
        assertTrue(host.server.overworld().getBlockState(at).getValue(BossAltarBlock.READY));
        assertEquals(-1, altar.usedAt);
    }

    @Test
    void bossesScaleToNearbyEpAndAreKeptOutOfClaims(@TempDir Path run) throws Exception {
        // The first start and stop only writes the default server config, so it can be edited on
        // disk.
        new Launcher(Dist.DEDICATED_SERVER, run, Set.of()).start().stop();
        Path toml = run.resolve("config/tensura_nations-server.toml");
        // The bosses list is changed so the horned bear counts as a boss for scaling and for claim
        // rules.
        Files.writeString(toml, Files.readString(toml).replace("bosses = [\"cataclysm:ignis\"", "bosses = [\"tensura:horned_bear\""));
        Launcher host = new Launcher(Dist.DEDICATED_SERVER, run, Set.of()).start();
        ServerPlayer alice = host.player("alice");
        host.run("@alice give nation_core");
        host.run("@alice place nation_core 0 65 0");
        // The spawn point 5,65,5 lies in alice's nation land around the core at 0,0, so a boss
        // spawn there is refused.
        assertTrue(host.run("spawn tensura:horned_bear 5 65 5").contains("[host] the spawn of tensura:horned_bear was refused"));
        alice.getAttribute(io.github.manasmods.tensura.registry.attribute.TensuraAttributes.MAX_MAGICULE).setBaseValue(200_000);
        TensuraStorages.getExistenceFrom(alice).setMagicule(200_000);
        host.run("@alice tp 100 65 100");
        // Far from the claim, the bear scales to the EP of the players near it.
        host.run("spawn tensura:horned_bear 102 65 100");
        LivingEntity bear = host.server.overworld().getEntities(TensuraEntityTypes.HORNED_BEAR, new AABB(new BlockPos(102, 65, 100)).inflate(3), e -> true).get(0);
        double ep = TensuraStorages.getExistenceFrom(alice).getEP();
        // Health 100k=4 .. 400k=15 on log EP.
        double mul = 4 + 11 * Math.log(ep / 100_000) / Math.log(4);
        assertEquals(bear.getAttribute(Attributes.MAX_HEALTH).getBaseValue() * mul, bear.getMaxHealth(), 1e-3);
        // Health starts full at the scaled maximum, not at the base value.
        assertEquals(bear.getMaxHealth(), bear.getHealth(), 1e-3);

        // A full-armored player takes at most 40% of max health a hit; resistance can stop at most 75%.
        alice.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
        alice.setHealth(100);
        // Armor 20 is the full-armor level at which the 40% cap applies.
        alice.getAttribute(Attributes.ARMOR).setBaseValue(20);
        alice.hurt(alice.damageSources().mobAttack(bear), 100);
        // A 100 hit on 100 max health is cut to the cap of 40, leaving 60.
        assertEquals(60, alice.getHealth(), 1e-3);
        alice.setHealth(100);
        // Amplifier 4 is level V, which in vanilla would stop every hit. Here at most 75% is
        // stopped, so a quarter of 100 (25) still lands, leaving 75.
        alice.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 200, 4));
        alice.hurt(alice.damageSources().mobAttack(bear), 100);
        assertEquals(75, alice.getHealth(), 1e-3);
        // The floor (a quarter of 200) never lifts a hit over the cap (40).
        alice.setHealth(100);
        // The resistance effect is still active: a quarter of 200 is 50, which the 40 cap cuts
        // back, leaving 60 again.
        alice.hurt(alice.damageSources().mobAttack(bear), 200);
        assertEquals(60, alice.getHealth(), 1e-3);

        // EP attunement refills EP durability from the area's magicule: 100 × 0.01 × 20 × 2 = 40 a second.
        Registry<Enchantment> enchantments = host.server.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        // The enchantment is registered at test time under the ascension id, which is enough for
        // the attunement check to see it.
        Holder<Enchantment> attunement = Registry.registerForHolder(enchantments,
                ResourceLocation.fromNamespaceAndPath("ascension", "ep_attunement"), new Enchantment(Component.literal("EP Attunement"), 1));
        ItemStack sword = new ItemStack(TensuraItems.ADAMANTITE_SWORD);
        // EP 50 is the sword's ceiling for EP durability. The stack starts with no durability
        // value.
        sword.set(TensuraDataComponents.EP.get(), 50.0);
        ItemEnchantments.Mutable ench = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        ench.set(attunement, 1);
        sword.set(DataComponents.ENCHANTMENTS, ench.toImmutable());
        alice.setItemSlot(EquipmentSlot.MAINHAND, sword);
        host.tick(20);
        // After one second, 40 has been added from the area's magicule.
        assertEquals(40, sword.get(TensuraDataComponents.EP_DURABILITY.get()), 1e-9);
        host.tick(20);
        // A second 40 would reach 80, but the value stops at the sword's EP of 50.
        assertEquals(50, sword.get(TensuraDataComponents.EP_DURABILITY.get()), 1e-9);
    }
}
