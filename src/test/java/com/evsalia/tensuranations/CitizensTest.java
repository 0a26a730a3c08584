/*
 * Drives a launched game through text commands to check that tamed or named mobs inside a nation's
 * land join its roster, obey Command Lectern actions and rest while their leader is offline, and
 * that lecterns and forced chunks keep their placement and release rules. The helpers set up
 * alice's nation with one lectern, spawn mobs, and turn the "#n" references printed by the spawn
 * command back into live entities. Each test builds its own launcher in a fresh temporary folder,
 * but Config values are static, so a changed value outlives the test that set it.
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
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Citizens and the Command Lectern, through the launcher. */
class CitizensTest {
    /**
     * True when any printed line contains the text as a substring, so callers can match a fragment
     * of a longer message.
     */
    static boolean said(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    /** alice's nation with its core at 0 65 0 and a lectern at 3 65 3. */
    static Nation found(Launcher host) {
        // The core has to be placed before the lectern, because a lectern is refused until the
        // player belongs to a nation; the second lectern given stays in the inventory.
        host.run("@alice give nation_core");
        host.run("@alice give command_lectern 2");
        host.run("@alice place nation_core 0 65 0");
        assertTrue(said(host.run("@alice place command_lectern 3 65 3"), "A Command Lectern stands at 3, 65, 3 (1/1)."));
        // Only one nation exists at this point, so the first one in the data is alice's.
        return NationData.get(host.server).all().iterator().next();
    }

    /** Spawns a mob and returns its "#n". */
    static String spawn(Launcher host, String type, int x, int z) {
        // Takes the fourth space-separated word of the first output line, which is the "#n"
        // reference; any change to the spawn message wording would shift it.
        return host.run("spawn " + type + " " + x + " 65 " + z).get(0).split(" ")[3];
    }

    static Mob mob(Launcher host, String ref) {
        // Drops the leading '#' and looks the number up as an entity id in the overworld only, so
        // a mob in another level is not found here.
        return (Mob) host.server.overworld().getEntity(Integer.parseInt(ref.substring(1)));
    }

    @Test
    void tamedOrNamedInLandBecomeCitizensAndTakeOrders(@TempDir Path run) {
        Launcher host = new Launcher(Dist.CLIENT, run, Set.of()).start();
        Nation nation = found(host);
        String goblin = spawn(host, "tensura:goblin", 2, 2), orc = spawn(host, "tensura:orc", 5, 5);
        host.tick(45);
        assertTrue(said(host.run("@alice tame " + goblin), "✦ Goblin (Goblin) is now a citizen of alice's Nation"));
        host.run("@alice name " + orc + " Gobta"); // untamed: naming makes it alice's subordinate
        assertTrue(said(host.run("tick 10"), "✦ Gobta (Orc) is now a citizen of alice's Nation"));
        UUID gob = mob(host, goblin).getUUID();
        assertEquals(2, nation.roster.size());
        host.run("@alice use 3 65 3"); // the lectern opens the Citizens tab with the roster
        assertTrue(said(host.run("screen"), "Gobta"));

        assertTrue(said(host.run("@alice action follow " + goblin), "Goblin answered your call."));
        assertTrue(nation.roster.get(gob).follower);
        assertTrue(said(host.run("@alice action stayall"), "Goblin stays home now."));
        host.run("@alice tp 40 65 40");
        // After stayall the goblin is back at the core, and alice is at 40,40. The distance is
        // √(40² + 40²) ≈ 56.6, printed as 56, and lower x and z read as west and north.
        assertTrue(said(host.run("@alice action locate " + goblin), "Goblin is at 0, 66, 0, 56 blocks north-west"));
        // alice is far from the lectern at 3 65 3 here, so the summon is refused; from 1 65 1 it
        // succeeds.
        assertTrue(said(host.run("@alice action summon " + goblin), "Do this at one of your Command Lecterns."));
        host.run("@alice tp 1 65 1");
        assertTrue(said(host.run("@alice action summon " + goblin), "Goblin answered your call."));
        assertTrue(said(host.run("@alice action renamecit " + goblin + " Rigur"), "Goblin hasn't been named yet."));
        assertTrue(said(host.run("@alice action renamecit " + orc + " Rigurd"), "Gobta is now called Rigurd."));
        assertEquals("Rigurd", mob(host, orc).getCustomName().getString());
        // Setting an expedition id directly marks the goblin as away, which blocks sending it home
        // until the id is cleared.
        nation.roster.get(gob).expedition = UUID.randomUUID();
        assertTrue(said(host.run("@alice action sendhome " + goblin), "Goblin is away on an expedition."));
        nation.roster.get(gob).expedition = null;
        assertTrue(said(host.run("@alice action sendhome " + goblin), "Goblin went home to alice's Nation."));
        // Releasing the goblin before the orc dies is what leaves the roster empty, with only the
        // orc recorded among the fallen.
        assertTrue(said(host.run("@alice action release " + goblin), "Goblin is no longer a citizen."));
        assertTrue(said(host.run("kill " + orc), "† Rigurd has fallen. Their name is kept in the memorial."));
        assertTrue(nation.roster.isEmpty());
        assertEquals("Rigurd", nation.fallen.get(0).name());
    }

    @Test
    void followersAreCappedAndCitizensRestWhileNobodyIsOn(@TempDir Path run) {
        Launcher host = new Launcher(Dist.DEDICATED_SERVER, run, Set.of()).start();
        Nation nation = found(host);
        String a = spawn(host, "tensura:goblin", 2, 2), b = spawn(host, "tensura:goblin", 2, 4);
        host.tick(45);
        host.run("@alice tame " + a);
        host.run("@alice tame " + b);
        // With the cap at 1, a fills the only slot and b is refused; the value is then set back
        // because Config outlives the test.
        Config.MAX_FOLLOWERS.set(1);
        host.run("@alice action follow " + a);
        assertTrue(said(host.run("@alice action follow " + b), "You already have 1 citizens following you."));
        Config.MAX_FOLLOWERS.set(15);
        host.run("@alice action stayall");
        mob(host, b).setHealth(5);
        // With alice offline and both goblins staying home, they are frozen and made invulnerable
        // within the following 40 ticks.
        host.run("@alice quit");
        host.tick(40);
        assertTrue(mob(host, a).isNoAi() && mob(host, a).isInvulnerable());
        assertTrue(mob(host, b).getHealth() > 5); // resting at home heals
        assertEquals(800, nation.citizenEp);
        // Once alice acts again, the rest state is lifted within 40 ticks.
        host.run("@alice nation");
        host.tick(40);
        assertFalse(mob(host, a).isNoAi() || mob(host, a).isInvulnerable());
    }

    @Test
    void lecternRulesAndPackingUp(@TempDir Path run) {
        Launcher host = new Launcher(Dist.DEDICATED_SERVER, run, Set.of()).start();
        host.run("@alice give command_lectern");
        // No nation exists yet, so this lectern is refused and stays in the inventory.
        assertTrue(said(host.run("@alice place command_lectern 3 65 3"), "Found or join a nation before placing"));
        Nation nation = found(host);
        // A Settlement allows one lectern, and found() has already placed it at 3 65 3.
        assertTrue(said(host.run("@alice place command_lectern 5 65 5"), "A Settlement can have 1 lectern."));
        // 60 65 60 lies outside the land around the core at 0 65 0.
        assertTrue(said(host.run("@alice place command_lectern 60 65 60"), "has to stand inside your nation's land"));
        host.player("alice").getInventory().clearContent(); // an empty hand, or sneaking places the held block
        host.run("@alice sneak on");
        // Sneaking with an empty hand on the lectern removes it from the nation and gives the item
        // back.
        assertTrue(said(host.run("@alice use 3 65 3"), "Packed up the Command Lectern."));
        assertTrue(nation.lecterns.isEmpty());
        assertTrue(host.player("alice").getInventory().contains(
                new net.minecraft.world.item.ItemStack(TensuraNations.COMMAND_LECTERN_ITEM.get())));
        host.run("@alice sneak off");
        // With no lectern left, the action that needs one reports that the nation has none.
        assertTrue(said(host.run("@alice action rescan"), "Your nation has no Command Lectern yet."));
    }

    /** Forced land chunks are released in the level they were forced in. */
    @Test
    void forcedLandIsReleasedInTheNationsLevel(@TempDir Path run) {
        Launcher host = new Launcher(Dist.DEDICATED_SERVER, run, Set.of()).start();
        // Only the nether is allowed for nations, so the core placed there founds one.
        Config.ALLOWED_DIMENSIONS.set(List.of("minecraft:the_nether"));
        Config.FORCE_LOAD_LAND.set(true);
        var nether = host.server.getLevel(Level.NETHER);
        host.player("alice").teleportTo(nether, 0.5, 65, 0.5, 0, 0);
        host.run("@alice give nation_core");
        assertTrue(said(host.run("@alice place nation_core 0 65 0"), "You founded"));
        // Advances to the next multiple of 1200 server ticks, when forced land is brought up to
        // date; chunk 0,0 holds the core at 0 65 0.
        host.tick(1200 - host.server.getTickCount() % 1200);
        assertTrue(nether.getForcedChunks().contains(ChunkPos.asLong(0, 0)));
        Config.FORCE_LOAD_LAND.set(false);
        // A further 1200 ticks reaches the next update, which has to unforce the chunk in the
        // nether itself.
        host.tick(1200);
        assertTrue(nether.getForcedChunks().isEmpty());
    }
}
