package com.evsalia.tensuranations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.server.LinkService;
import host.Launcher;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Webhook announcements and the live board, and account linking through the bot. */
class DiscordTest {
    @Test
    void seasonBoardIsPostedThenEditedInPlace(@TempDir Path run) throws InterruptedException {
        Launcher host = new Launcher(Dist.DEDICATED_SERVER, run, Set.of()).web().start();
        // Enough ticks for the live board to be posted; its message id is then found among the
        // messages the webhook stored.
        host.run("tick 1300");
        DonorTest.await(host, () -> host.webhook.log().stream().anyMatch(l -> l.contains("Season 1 - live")));
        String id = host.webhook.messages().entrySet().stream().filter(e -> e.getValue().toString().contains("Season 1 - live"))
                .findFirst().orElseThrow().getKey();
        Thread.sleep(300);
        host.run("tick");   // the board's id is kept on the server thread
        host.run("season end confirm");
        DonorTest.await(host, () -> host.webhook.log().size() >= 4);
        // The final board has to be a PATCH of the same id rather than a new post, while the end
        // announcement is a separate POST.
        assertTrue(host.webhook.log().stream().anyMatch(l -> l.startsWith("PATCH " + id + " Season 1 - final")), host.webhook.log()::toString);
        assertTrue(host.webhook.log().stream().anyMatch(l -> l.startsWith("POST ") && l.contains("Season 1 has ended")), host.webhook.log()::toString);
        assertTrue(host.webhook.messages().get(id).toString().contains("Final standings"));
    }

    @Test
    void codeLinksThroughTheBotAndTitlesComeBack(@TempDir Path run, @TempDir Path off) throws InterruptedException {
        Launcher host = new Launcher(Dist.DEDICATED_SERVER, run, Set.of()).web().start();
        host.run("@alice give nation_core");
        host.run("@alice place nation_core 5 65 5");
        String said = String.join("\n", host.run("@alice action discord_link"));
        // The code is six capital letters or digits, read from alice's message so it can be handed
        // to the bot.
        Matcher m = Pattern.compile("Your Discord code is ([A-Z0-9]{6})\\. In Discord, type /link").matcher(said);
        assertTrue(m.find(), said);
        DonorTest.await(host, () -> host.bot.lastSync().has("codes"));
        assertTrue(host.bot.lastSync().getAsJsonArray("members").toString().contains("alice's Nation"));
        // A code other than the one issued links nobody, while the issued code links alice.
        assertNull(host.bot.link("AAAAAA"));
        assertEquals("alice", host.bot.link(m.group(1)));
        // The next sync (forced by another player's request) brings the link back.
        host.run("@bob action discord_link");
        DonorTest.await(host, () -> linked(host, "alice"));
        assertTrue(host.run("@alice action discord_link").contains("[alice] Your Discord is already linked. Use /unlink in Discord to remove it."));

        // The bot records alice's title choice, and another player's sync request carries it back
        // to the server.
        assertTrue(host.bot.choose(host.player("alice").getUUID(), "none"));
        host.run("@bob action discord_link");
        List<String> out = DonorTest.await(host, () -> "none".equals(NationData.get(host.server).titleChoice.get(host.player("alice").getUUID())));
        // One more tick collects the in-game notice that follows the stored choice.
        out.addAll(host.run("tick"));
        assertTrue(out.contains("[alice] Your title was changed from Discord."), out::toString);
        host.run("stop");

        // A second launcher started without web() has no link service, so the action explains that
        // linking isn't set up.
        Launcher plain = new Launcher(Dist.DEDICATED_SERVER, off, Set.of()).start();
        assertTrue(plain.run("@alice action discord_link").contains("[alice] Discord linking isn't set up on this server."));
    }

    private static boolean linked(Launcher host, String name) {
        // Fills a fresh tag the way a client sync would, then reads the linked flag from its
        // "discord" part.
        CompoundTag tag = new CompoundTag();
        LinkService.addToSync(tag, host.player(name));
        return tag.getCompound("discord").getBoolean("linked");
    }
}
