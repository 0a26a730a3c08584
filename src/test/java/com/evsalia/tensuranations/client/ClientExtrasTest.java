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

/** J46: the war HUD drawn from the warhud sync, and the map terrain sampled and saved by the client. */
class ClientExtrasTest {
    private static boolean said(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void warHudShowsTheWarAndTerrainIsSaved(@TempDir Path run) {
        Launcher host = new Launcher(Dist.CLIENT, run, Set.of()).start();
        host.run("op alice");
        host.run("@alice give nation_core");
        host.run("@alice place nation_core 8 65 8");
        assertTrue(host.run("screen").equals(List.of("[screen] none, HUD")));
        host.run("@alice tp 200 65 -300");
        host.run("@alice action admin_war_rival");
        host.run("@alice tp 4 65 3");
        Nation alice = NationData.get(host.server).of(host.player("alice").getUUID());
        host.run("@alice action admin_war_start " + alice.id + " attack");
        host.run("@alice action admin_war_skip " + NationData.get(host.server).warsFor(alice.id).get(0).id);
        assertTrue(said(host.run("tick 40"), "[alice sync] warhud"));
        List<String> hud = host.run("screen");
        assertTrue(said(hud, "Test Rivals"), hud.toString());
        host.run("@alice nation menu");
        host.run("tick 40");
        host.run("close");
        File[] maps = run.resolve("tensura_nations_map").toFile().listFiles();
        assertTrue(maps != null && maps.length > 0);
    }

    @Test
    void ghostBlueprintFollowsTheGhostSync(@TempDir Path run) throws ReflectiveOperationException {
        Launcher host = new Launcher(Dist.CLIENT, run, Set.of()).start();
        host.run("@alice give nation_core");
        host.run("@alice place nation_core 8 65 8");
        host.run("@alice give teleport_focus");
        assertTrue(said(host.run("@alice place teleport_focus 5 65 5"), "[alice sync] ghost"));
        java.lang.reflect.Field ghosts = GhostRender.class.getDeclaredField("GHOSTS");
        ghosts.setAccessible(true);
        assertTrue(!((List<?>) ghosts.get(null)).isEmpty());
    }
}
