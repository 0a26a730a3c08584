/*
 * Checks client-side features by running a Launcher as a client and reading what it reports: the
 * screen command lists what is drawn as text lines, click presses at GUI coordinates, and tick
 * advances the game. One test follows an admin-started war into the HUD and the nation map,
 * reading MapTiles' private TILES cache by reflection and looking for map files under the temp
 * directory. Another watches the ghost blueprint around a teleport focus, and the last reads item
 * tooltips straight from the stack.
 */
package com.evsalia.tensuranations.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import host.Launcher;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The war HUD, the map terrain and tiles, ghost blueprints and item tooltips on the client. */
class ClientExtrasTest {
    /**
     * True when any output line contains text; an empty output gives false.
     */
    private static boolean said(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void warHudShowsTheWarAndTerrainIsSaved(@TempDir Path run) throws ReflectiveOperationException {
        Launcher host = new Launcher(Dist.CLIENT, run, Set.of()).start();
        // Alice is made an operator so the admin_war actions below are allowed.
        host.run("op alice");
        host.run("@alice give nation_core");
        host.run("@alice place nation_core 8 65 8");
        // Before any war or menu, the screen reports exactly one line: no screen open, only the
        // HUD.
        assertTrue(host.run("screen").equals(List.of("[screen] none, HUD")));
        // admin_war_rival runs with alice far from her core, and she returns to it before the war
        // is started.
        host.run("@alice tp 200 65 -300");
        host.run("@alice action admin_war_rival");
        host.run("@alice tp 4 65 3");
        Nation alice = NationData.get(host.server).of(host.player("alice").getUUID());
        host.run("@alice action admin_war_start " + alice.id + " attack");
        host.run("@alice action admin_war_skip " + NationData.get(host.server).warsFor(alice.id).get(0).id);
        // The 40 ticks must push a warhud sync to alice before the HUD can name the rival.
        assertTrue(said(host.run("tick 40"), "[alice sync] warhud"));
        List<String> hud = host.run("screen");
        assertTrue(said(hud, "Test Rivals"), hud.toString());
        host.run("@alice nation menu");
        host.run("tick 40");
        // The menu line ending in " Land" carries its position as "(x,y)" with no space after the
        // comma, or parseInt fails; for "(120,40)" the click lands at 125 43, inside that button.
        // orElseThrow fails the test if no such line exists.
        String land = host.run("screen").stream().filter(l -> l.endsWith(" Land")).findFirst().orElseThrow();
        String[] at = land.substring(land.indexOf('(') + 1, land.indexOf(')')).split(",");
        host.run("click " + (Integer.parseInt(at[0]) + 5) + " " + (Integer.parseInt(at[1]) + 3));
        assertTrue(said(host.run("screen"), "Claim mode"));
        // TILES is private and static, so it is opened with setAccessible and read with get(null);
        // opening claim mode must have filled it.
        java.lang.reflect.Field tiles = MapTiles.class.getDeclaredField("TILES");
        tiles.setAccessible(true);
        assertTrue(!((java.util.Map<?, ?>) tiles.get(null)).isEmpty());
        host.run("close");
        // listFiles gives null when the folder doesn't exist, which the check below treats as a
        // failure.
        File[] maps = run.resolve("tensura_nations_map").toFile().listFiles();
        assertTrue(maps != null && maps.length > 0);
    }

    @Test
    void ghostBlueprintIsDrawnUntilBuilt(@TempDir Path run) {
        Launcher host = new Launcher(Dist.CLIENT, run, Set.of()).start();
        host.run("@alice give nation_core");
        host.run("@alice place nation_core 8 65 8");
        host.run("@alice give teleport_focus");
        host.run("@alice place teleport_focus 5 65 5");
        // The focus at 5 65 5 draws ghost stone bricks two blocks out, one of them at 5 65 3.
        assertTrue(host.run("screen").contains("[world] model minecraft:stone_bricks at 5, 65, 3"));
        for (String at : new String[] {"5 65 3", "3 65 5", "7 65 5", "5 65 7"}) host.run("setblock " + at + " minecraft:stone_bricks");
        host.run("screen");
        // With all four bricks placed the focus counts as built, so removing one again brings no
        // ghost back and no [world] line is drawn.
        host.run("setblock 5 65 3 minecraft:air");
        assertTrue(!said(host.run("screen"), "[world]"));
    }

    @Test
    void tooltipsTellChargeAndReadiness(@TempDir Path run) {
        Launcher host = new Launcher(Dist.CLIENT, run, Set.of()).start();
        // 500 EP out of a maximum of 1000, so 500 more is needed to fill it, shown as "500  (500 /
        // 1,000)".
        host.run("@alice give tensura:pure_magisteel_sword[tensura:ep=500,tensura:max_ep=1000]");
        var alice = host.player("alice");
        var sword = alice.getInventory().getItem(0);
        List<String> tip = sword.getTooltipLines(net.minecraft.world.item.Item.TooltipContext.of(alice.level()),
                host.mc.player, net.minecraft.world.item.TooltipFlag.NORMAL).stream().map(c -> c.getString()).toList();
        assertTrue(tip.contains("EP to full charge: 500  (500 / 1,000)"), tip.toString());
        host.run("op alice");
        host.run("@alice nation admin gear charge");
        host.run("tick 40");
        // Slot 0 is read again instead of reusing sword, so the tooltip comes from whatever stack
        // the charge command left there.
        tip = alice.getInventory().getItem(0).getTooltipLines(net.minecraft.world.item.Item.TooltipContext.of(alice.level()),
                host.mc.player, net.minecraft.world.item.TooltipFlag.NORMAL).stream().map(c -> c.getString()).toList();
        assertTrue(tip.contains("Charged: ready to evolve at an Evolution Altar"), tip.toString());
    }
}
