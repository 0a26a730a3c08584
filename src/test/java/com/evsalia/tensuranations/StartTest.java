/*
 * Boots a client host and checks that a console line and a player line both reach the mod's
 * commands. It then stops the server, raises maxPlayers from 5 to 7 in the generated server
 * config, and boots again in the same folder to show the value is read back.
 */
package com.evsalia.tensuranations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start: a server from typed lines, and the config file read back on the next boot. */
class StartTest {
    @Test
    void typedLinesReachTheModAndTheConfigIsReadBack(@TempDir Path run) throws IOException {
        Launcher host = new Launcher(Dist.CLIENT, run, Set.of()).start();
        assertTrue(host.run("nation list").contains("[server] No nations have been founded yet."));
        assertTrue(host.run("@alice nation").contains(
                "[alice] You're not in a nation. Craft a Nation Core and place it to found one."));
        host.run("stop");
        // The file exists only after the first boot, so the edit must come after stop. If the
        // default text differs, replace changes nothing and the final assert fails.
        Path file = run.resolve("config/tensura_nations-server.toml");
        Files.writeString(file, Files.readString(file).replace("maxPlayers = 5", "maxPlayers = 7"));
        new Launcher(Dist.CLIENT, run, Set.of()).start();
        assertEquals(7, Config.MAX_PLAYERS.get());
    }
}
