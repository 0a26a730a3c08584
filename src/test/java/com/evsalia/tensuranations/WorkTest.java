/*
 * Runs a whole game through the host Launcher and checks nation workstations, jobs and guard posts
 * by the text lines each command prints back. Every test starts a fresh Launcher over a JUnit temp
 * directory, then citizens founds a nation, tames goblins and returns their roster UUIDs, and
 * nation reads that one Nation back from NationData. The tests read and even set its fields
 * (level, treasury) directly, and later commands see the change. Commands act where alice stands,
 * so she is moved beside a core before using it and back beside the lectern at 4 65 12 before
 * setjob. Time passes only through host.tick.
 */
package com.evsalia.tensuranations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import host.Launcher;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Workstations and jobs and guard posts, through the launcher. */
class WorkTest {
    /**
     * Packed block positions of the cores the tests place; they must match the coordinates in the
     * place commands, because the same long is both the key into n.stations and the argument of
     * ws_build, setjob and the other actions.
     */
    static final long MINE = new BlockPos(0, 65, 0).asLong();
    static final long FORGE = new BlockPos(-10, 65, -10).asLong();
    static final long POST = new BlockPos(16, 65, 0).asLong();
    static final long FARM = new BlockPos(24, 65, -10).asLong();

    /**
     * True when any output line contains text anywhere in it, so prefixes such as "[alice sync]"
     * don't matter; an empty output gives false.
     */
    private static boolean said(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    /** A nation with a lectern and n tamed goblins; alice stands at the lectern. */
    static List<String> citizens(Launcher host, int count) {
        host.run("@alice give nation_core");
        host.run("@alice place nation_core 8 65 8");
        host.run("@alice give command_lectern");
        host.run("@alice place command_lectern 4 65 12");
        List<String> mobs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Goblins spawn in a row at x 5, 6, 7 and so on, z -14; the handle for tame is cut
            // from the '#' up to just before " at " in the first reply line, and a reply missing
            // either marker makes substring throw.
            String line = host.run("spawn tensura:goblin " + (5 + i) + " 65 -14").get(0);
            mobs.add(line.substring(line.indexOf('#'), line.indexOf(" at ")));
        }
        host.tick(41);
        // Alice moves beside the row of goblins at z -14 to tame them.
        host.run("@alice tp 5 65 -12");
        for (String mob : mobs) host.run("@alice tame " + mob);
        // Back beside the lectern at 4 65 12, where setjob must be given;
        // placingAndBuildingFollowTheRules shows it refused elsewhere.
        host.run("@alice tp 4 65 11");
        List<String> ids = new ArrayList<>();
        // The ids are the roster's UUID keys, not the spawn handles, so tests can look the mobs up
        // with getEntity; their order is whatever order the roster map gives.
        nation(host).roster.keySet().forEach(id -> ids.add(id.toString()));
        return ids;
    }

    /**
     * The first nation is alice's because each test founds only one; with none, next() throws
     * NoSuchElementException.
     */
    static Nation nation(Launcher host) {
        return NationData.get(host.server).all().iterator().next();
    }

    @Test
    void stationsBuildWorkAndUpgrade(@TempDir Path run) {
        Launcher host = new Launcher(Dist.CLIENT, run, Set.of()).start();
        // Four goblins: two fill the level-1 Mine, the third is refused there and goes to the
        // Forge, the fourth works the Farm.
        List<String> ids = citizens(host, 4);
        Nation n = nation(host);
        host.run("@alice give mine_core");
        assertTrue(said(host.run("@alice place mine_core 0 65 0"), "sync] build"));
        assertTrue(said(host.run("@alice action ws_rotate " + MINE), "sync] build"));
        assertTrue(said(host.run("@alice action ws_build " + MINE), "The Mine is built."));
        Nation.Station mine = n.stations.get(MINE);
        assertTrue(mine.built && mine.blocks.size() > 20);
        // Every block the build recorded must really stand in the world, not just be listed.
        assertTrue(mine.blocks.longStream().allMatch(b -> !host.server.overworld().getBlockState(BlockPos.of(b)).isAir()));
        host.run("@alice give iron_pickaxe");
        // Using the core with the pickaxe in hand makes it the Mine's tool; its wear is checked
        // after the long tick.
        assertTrue(said(host.run("@alice use 0 65 0"), "The Mine now uses Iron Pickaxe (tier 2)."));
        assertTrue(said(host.run("@alice action setjob " + ids.get(0) + " " + MINE), "Goblin is now a Miner."));
        host.run("@alice action setjob " + ids.get(1) + " " + MINE);
        // Capacity at level 1 is 2 workers, so the third setjob is refused and ids.get(2) stays
        // free for the Forge.
        assertTrue(said(host.run("@alice action setjob " + ids.get(2) + " " + MINE), "That spot is full (2 workers)."));

        host.run("@alice give forge_core");
        host.run("@alice place forge_core -10 65 -10");
        host.run("@alice action ws_build " + FORGE);
        host.run("@alice tp -9 65 -9");
        host.run("@alice give raw_iron 5");
        // All 5 raw iron go into the input, which makes the exact ingot count below possible.
        assertTrue(said(host.run("@alice use -10 65 -10"), "Put 5 in the Forge's input."));
        host.run("@alice tp 4 65 11");
        host.run("@alice action setjob " + ids.get(2) + " " + FORGE);

        host.run("@alice give farm_core");
        host.run("@alice place farm_core 24 65 -10");
        host.run("@alice action ws_build " + FARM);
        host.run("@alice tp 23 65 -9");
        host.run("@alice give wheat_seeds 4");
        assertTrue(said(host.run("@alice use 24 65 -10"), "Put 4 in the Farm's input."));
        host.run("@alice give iron_hoe");
        host.run("@alice use 24 65 -10");
        host.run("@alice tp 4 65 11");
        host.run("@alice action setjob " + ids.get(3) + " " + FARM);

        // 6000 ticks give all three stations time to work through their input.
        host.tick(6000);
        assertTrue(n.stations.get(FARM).storage.slots.stream().anyMatch(s -> s.item.is(Items.WHEAT) && s.count > 0));
        assertTrue(mine.storage.slots.stream().anyMatch(s -> s.count > 0), "the miners' loot");
        assertTrue(mine.tool.getDamageValue() > 0, "tool wear");
        // Exactly 5 ingots: one per raw iron put in, so all the input was smelted and nothing
        // extra appeared.
        assertEquals(5, n.stations.get(FORGE).storage.slots.stream()
                .filter(s -> s.item.is(Items.IRON_INGOT)).mapToInt(s -> s.count).sum());
        // Workers walk to their station by day.
        Mob miner = (Mob) host.server.overworld().getEntity(UUID.fromString(ids.get(0)));
        // Within 8 blocks (64 squared) of the centre of the block above the mine core.
        assertTrue(miner.distanceToSqr(BlockPos.of(MINE).above().getCenter()) <= 8 * 8);
        // ...and home (no bed yet: the core) at night.
        host.server.overworld().setDayTime(13000);
        host.tick(400);
        assertTrue(miner.distanceToSqr(new BlockPos(8, 66, 8).getCenter()) <= 8 * 8);
        // Back to day so the rest of the test runs with workers at their stations.
        host.server.overworld().setDayTime(1000);

        // Sneaking with an empty hand packs a station up: the core comes back as an item.
        host.run("@alice tp -9 65 -9");
        // Alice's hand is empty here because all of the raw iron went into the Forge.
        host.run("@alice sneak on");
        assertTrue(said(host.run("@alice use -10 65 -10"), "Packed up the workstation"));
        assertFalse(n.stations.containsKey(FORGE));
        // Sneak must be off again, or using the Mine would pack it up instead of opening its menu.
        host.run("@alice sneak off");
        host.run("@alice tp 1 65 1");
        assertTrue(said(host.run("@alice use 0 65 0"), "sync] work"));
        host.run("@alice action ws_take " + MINE + " all");
        // ws_take with "all" leaves every storage slot at count 0.
        assertTrue(mine.storage.slots.stream().allMatch(s -> s.count == 0));

        // The upgrade checks nation level first, then the treasury, then materials; each step of
        // the test satisfies one of them.
        assertTrue(said(host.run("@alice action ws_upgrade " + MINE), "your nation isn't a high enough level yet"));
        n.level = 2;
        assertTrue(said(host.run("@alice action ws_upgrade " + MINE), "the treasury needs"));
        n.treasury = 6000;
        host.run("@alice give oak_planks 32");
        host.run("@alice give cobblestone 32");
        assertTrue(said(host.run("@alice action ws_upgrade " + MINE), "The Mine is now level 2: 4 workers"));
        // 6000 minus 1000 left means the level-2 upgrade took 5000 from the treasury.
        assertEquals(1000, n.treasury);
    }

    @Test
    void theForgeRepairsDamagedGear(@TempDir Path run) {
        Launcher host = new Launcher(Dist.DEDICATED_SERVER, run, Set.of()).start();
        List<String> ids = citizens(host, 1);
        host.run("@alice give forge_core");
        host.run("@alice place forge_core -10 65 -10");
        host.run("@alice action ws_build " + FORGE);
        // Alice is still beside the lectern from citizens, so setjob works before she moves to the
        // Forge.
        host.run("@alice action setjob " + ids.get(0) + " " + FORGE);
        host.run("@alice tp -9 65 -9");
        // An iron sword that already carries 200 damage through its damage component, put in as
        // the thing to repair, with 4 ingots after it.
        host.run("@alice give iron_sword[minecraft:damage=200]");
        host.run("@alice use -10 65 -10");
        host.run("@alice give iron_ingot 4");
        host.run("@alice use -10 65 -10");
        host.tick(6000);
        // Passes only if a sword in storage has no damage left.
        assertTrue(nation(host).stations.get(FORGE).storage.slots.stream()
                .anyMatch(s -> s.item.is(Items.IRON_SWORD) && !s.item.isDamaged()));
    }

    @Test
    void placingAndBuildingFollowTheRules(@TempDir Path run) {
        Launcher host = new Launcher(Dist.DEDICATED_SERVER, run, Set.of()).start();
        List<String> ids = citizens(host, 1);
        // Alice stands far from the lectern, which the first setjob below relies on.
        host.run("@alice tp 40 65 40");
        host.run("@alice give chest");
        // Chests two blocks out on each side of 0 65 0 lie where the Mine would be built, so
        // ws_build is refused.
        host.run("@alice place chest 0 65 2");
        host.run("@alice place chest 1 65 -2");
        host.run("@alice place chest 2 65 0");
        host.run("@alice place chest -2 65 0");
        // Three cores cover four placements because the two refused ones use none: 0 65 0 and -12
        // 65 26 succeed.
        host.run("@alice give mine_core 3");
        host.run("@alice place mine_core 0 65 0");
        assertTrue(said(host.run("@alice action ws_build " + MINE), "Can't build yet: Chest in the way"));
        assertTrue(said(host.run("@alice action setjob " + ids.get(0) + " " + MINE), "Do this at one of your Command Lecterns."));
        host.run("@alice tp 4 65 11");
        assertTrue(said(host.run("@alice action setjob " + ids.get(0) + " " + MINE), "Build the Mine first."));
        // 5 65 -5 is about 7 blocks from the Mine at 0 65 0, under the 24-block gap.
        assertTrue(said(host.run("@alice place mine_core 5 65 -5"), "Keep the same kind of workstation at least 24 blocks apart."));
        assertTrue(said(host.run("@alice place mine_core 100 65 100"), "Place a workstation inside your nation's land."));
        host.run("@bob give mine_core");
        // Bob has no nation, and that is reported ahead of any land check.
        assertTrue(said(host.run("@bob place mine_core 100 65 100"), "Found or join a nation before placing a workstation."));

        // Custom building: the ground's stone and four torches make a mine.
        long custom = new BlockPos(-12, 65, 26).asLong();
        host.run("@alice place mine_core -12 65 26");
        host.run("@alice give station_port");
        // A port needs a custom station, and the core at -12 65 26 is not one yet.
        assertTrue(said(host.run("@alice place station_port -11 65 27"), "There's no workstation you built yourself"));
        assertTrue(said(host.run("@alice action ws_custom " + custom + " x"), "doesn't meet every requirement yet"));
        host.run("@alice give torch 4");
        // Torches two blocks out north, south, east and west of the core complete the custom
        // Mine's requirements.
        for (String at : List.of("-14 65 26", "-10 65 26", "-12 65 28", "-12 65 24")) host.run("@alice place torch " + at);
        assertTrue(said(host.run("@alice action ws_custom " + custom + " x"), "is now a workstation"));
        assertTrue(said(host.run("@alice place station_port -11 65 27"), "Linked to your Mine."));
        Nation.Station st = nation(host).stations.get(custom);
        // The custom station counts as built, is flagged custom and records the port's packed
        // position.
        assertTrue(st.built && st.custom && st.ports.contains(new BlockPos(-11, 65, 27).asLong()));
    }

    @Test
    void guardsDefendTheirPost(@TempDir Path run) {
        Launcher host = new Launcher(Dist.CLIENT, run, Set.of()).start();
        List<String> ids = citizens(host, 1);
        Nation n = nation(host);
        host.run("@alice give guard_post");
        assertTrue(said(host.run("@alice place guard_post 16 65 0"), "Guard post placed."));
        assertTrue(said(host.run("@alice action setjob " + ids.get(0) + " " + POST), "Goblin is now a Guard."));
        // The zombie stands 6 blocks east and 4 south of the post, and 80 ticks are given for the
        // guard to pick it as target.
        host.run("spawn minecraft:zombie 22 65 4");
        host.tick(80);
        Mob guard = (Mob) host.server.overworld().getEntity(UUID.fromString(ids.get(0)));
        assertNotNull(guard.getTarget());
        assertEquals("minecraft:zombie", net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .getKey(guard.getTarget().getType()).toString());

        // Alice stands at the post so using it opens the post screen.
        host.run("@alice tp 16 66 1");
        assertTrue(said(host.run("@alice use 16 65 0"), "sync] post"));
        assertTrue(said(host.run("@alice action post_upgrade " + POST), "The treasury needs"));
        n.treasury = 5000;
        // Treasury 5000 goes to 0, so the level-2 post upgrade costs exactly 5000.
        assertTrue(said(host.run("@alice action post_upgrade " + POST), "The guard post is now level 2 and holds 6 guards."));
        assertEquals(0, n.treasury);
    }
}
