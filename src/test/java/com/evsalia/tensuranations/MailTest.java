/*
 * Covers mail sent from a Mailbox and letters written on paper. A Mailbox message costs postage in
 * emeralds and reaches another player, who is told of it right away and again after quitting. That
 * player reads and deletes it through the NationData mail list. A letter written on paper becomes
 * a Letter item, and delivering it in the right place puts it in the nation's inbox.
 */
package com.evsalia.tensuranations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsalia.tensuranations.data.Mail;
import com.evsalia.tensuranations.data.NationData;
import host.Launcher;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Mailbox, postage, letters, and the player's and the nation's inboxes. */
class MailTest {
    private static boolean said(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void mailIsPaidDeliveredNoticedReadAndDeleted(@TempDir Path run) {
        Launcher host = new Launcher(Dist.DEDICATED_SERVER, run, Set.of()).start();
        ServerPlayer bob = host.player("bob");
        ServerPlayer alice = host.player("alice");
        host.run("@alice give emerald 20");
        host.run("@alice give mailbox");
        host.run("@alice place mailbox 2 65 2");
        assertTrue(said(host.run("@alice use 2 65 2"), "[alice sync] mail"));
        // The quoted argument is recipient|subject|body. The recipient is told at once through the
        // "[bob]" line.
        assertTrue(said(host.run("@alice action mail_send 0,0 \"bob|Hello|Hi there\""),
                "[bob] You've got mail from alice: \"Hello\". Check a Mailbox."));
        // The emeralds are only checked to be fewer than 20, so the exact price is not fixed here.
        assertTrue(alice.getInventory().countItem(Items.EMERALD) < 20);
        host.run("@bob quit");
        // After quitting, bob's next command brings up the unread count.
        assertTrue(said(host.run("@bob nation"), "[bob] You have 1 unread letter waiting."));
        NationData data = NationData.get(host.server);
        // A null second argument asks for the player's own mail without a nation inbox.
        Mail mail = data.mailFor(bob.getUUID(), null).get(0);
        host.run("@bob action mail_read " + mail.id);
        assertTrue(mail.read);
        host.run("@bob action mail_delete " + mail.id);
        assertTrue(data.mailFor(bob.getUUID(), null).isEmpty());
        // An unknown recipient leaves the mail list empty, because bob's letter was already
        // deleted above.
        host.run("@alice action mail_send 0,0 \"nobody|x|y\"");
        assertEquals(0, data.mail.size());
        host.stop();
    }

    @Test
    void lettersAreWrittenOnPaperAndReachTheNationInbox(@TempDir Path run) {
        Launcher host = new Launcher(Dist.DEDICATED_SERVER, run, Set.of()).start();
        host.run("@alice give nation_core");
        host.run("@alice place nation_core 8 65 8");
        ServerPlayer bob = host.player("bob");
        host.run("@bob action mail_write 0,0 \"alice's Nation|Hi|To your nation\"");
        // Bob has no paper, so no letter is written.
        assertTrue(bob.getInventory().countItem(TensuraNations.LETTER.get()) == 0);
        host.run("@bob give paper");
        host.run("@bob action mail_write 1,0 \"alice's Nation|Hi|To your nation\"");
        assertEquals(1, bob.getInventory().countItem(TensuraNations.LETTER.get()));
        // Using the sealed letter away from its nation only shows whom it is for.
        assertTrue(said(host.run("@bob use 100 64 100"), "A sealed letter for alice's Nation. Only they can open it."));
        host.run("@bob tp 100 65 100");
        // Delivering from 100 65 100 does nothing, and the letter stays in the inventory.
        host.run("@bob action mail_deliver");
        assertEquals(1, bob.getInventory().countItem(TensuraNations.LETTER.get()));
        // 0.5 65 0.5 is in chunk 0,0, the same chunk as the core at 8 65 8.
        host.run("@bob tp 0.5 65 0.5");
        assertTrue(said(host.run("@bob action mail_deliver"), "[alice] alice's Nation got mail from bob: \"Hi\". Check a Mailbox."));
        NationData data = NationData.get(host.server);
        // Passing alice's nation id brings that nation's inbox into her list.
        assertEquals(1, data.mailFor(host.player("alice").getUUID(), data.of(host.player("alice").getUUID()).id).size());
        assertEquals(0, bob.getInventory().countItem(TensuraNations.LETTER.get()));
    }
}
