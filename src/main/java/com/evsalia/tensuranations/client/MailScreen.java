/*
 * Client-side mailbox screen that keeps the latest server snapshot in a CompoundTag and redraws
 * everything from it each frame. Buttons are not widgets: button() paints them during render and
 * records a Hit with its action, and mouseClicked scans those hits, so a button can be clicked
 * only if it was drawn and enabled on the last frame. The three edit boxes are real widgets,
 * rebuilt by init with their text carried over. update() swaps in a new snapshot, may clear the
 * fields, and rebuilds the widgets when the held state flips. tick() debounces the recipient box
 * and asks for a postage quote, which renderCompose matches back through quoteKey.
 */
package com.evsalia.tensuranations.client;

import com.evsalia.tensuranations.net.NationNet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The mailbox GUI, one screen with a tab at a time.
 *
 * Write composes the whole letter (recipient, subject, body, who it is from) in one go and shows
 * the postage the server quotes for the recipient as you type. Inbox lists the letters that came in
 * and opens each one to read whole. Every button is sent as a NationNet.Action; the server
 * does the real work and sends fresh mailbox data back through update().
 */
public final class MailScreen extends Screen {
    /**
     * Snapshot from the server, replaced whole by update; every label, limit, quote and inbox row
     * is read from it at draw time.
     */
    private CompoundTag info;
    /**
     * Start time for the fade-in that render computes from it.
     */
    private final long openedAt = Util.getMillis();

    /**
     * Panel rectangle, recomputed by init each time the widgets are rebuilt.
     */
    private int x, y, w, h;
    /**
     * One scroll offset shared by the inbox list and an open letter; it is reset to 0 whenever the
     * view switches and clamped during render.
     */
    private double scroll;
    private boolean inboxTab = false; // start on compose
    private boolean toNation = false;
    private boolean asNation = false;
    /**
     * UUID string of the inbox entry being read; null means the list is shown.
     */
    private String openLetter;

    private EditBox toBox;
    private EditBox subjectBox;
    private MultiLineEditBox bodyBox;

    /**
     * Notice text and colour flag; the text is drawn for 8000 ms after noticeAt.
     */
    private String notice;
    private boolean noticeError;
    private long noticeAt;

    /**
     * Key of the last quote request; the empty start value never equals a real key, so the first
     * settled tick always sends a request, even for a blank box ("0|").
     */
    private String lastQuoteKey = "";
    /**
     * Stamped by the To box responder and the recipient toggle, so tick can wait for typing to
     * pause.
     */
    private long lastEdit;

    public MailScreen(CompoundTag info) {
        super(Component.literal("Mailbox"));
        this.info = info;
        takeNotice(info);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // Something is being held and waiting to be posted or delivered.
    private boolean held() {
        return !info.getString("heldTo").isEmpty();
    }

    @Override
    protected void init() {
        // Tell the server the mailbox is open.
        PacketDistributor.sendToServer(new NationNet.MenuState(true));
        // The panel is at most 380 by 270 but keeps an 8 px margin per side on small screens and
        // is centred; for example, a screen 300 wide gives w = 284 and x = 8.
        w = Math.min(380, width - 16);
        h = Math.min(270, height - 16);
        x = (width - w) / 2;
        y = (height - h) / 2;
        // Init runs again on resize and on rebuildWidgets, creating fresh boxes, so the typed text
        // is read from the old ones first and restored below.
        String keepTo = toBox == null ? "" : toBox.getValue();
        String keepSubject = subjectBox == null ? "" : subjectBox.getValue();
        String keepBody = bodyBox == null ? "" : bodyBox.getValue();

        // The width leaves room on the right for the 88 px recipient toggle and a gap; with w =
        // 380 the box is 380 - 58 - 12 - 92 = 218 px wide.
        toBox = new EditBox(font, x + 58, y + 32, w - 58 - 12 - 92, 16, Component.literal("To"));
        toBox.setMaxLength(32);
        // Rejects '|', which quoteKey and the send payload use as a separator.
        toBox.setFilter(s -> !s.contains("|"));
        toBox.setHint(Component.literal(toNation ? "nation name" : "player name").withColor(0x8C9BB4));
        toBox.setValue(keepTo);
        // Only the To box stamps lastEdit, because only the recipient drives the postage quote.
        toBox.setResponder(s -> lastEdit = Util.getMillis());
        addRenderableWidget(toBox);

        subjectBox = new EditBox(font, x + 58, y + 72, w - 58 - 12, 16, Component.literal("Subject"));
        // The limit comes from the server; the max with 1 keeps it positive when the key is
        // missing and reads as 0.
        subjectBox.setMaxLength(Math.max(1, info.getInt("subjectLen")));
        subjectBox.setFilter(s -> !s.contains("|"));
        subjectBox.setValue(keepSubject);
        addRenderableWidget(subjectBox);

        int bottom = y + h;
        // While something is held, 84 px are kept below the body for the holding line and its two
        // buttons, otherwise 44. With y = 0 and h = 270, the body is 92 px tall when held and 132
        // when not, and never less than 30.
        int bodyBottom = bottom - (held() ? 84 : 44);
        bodyBox = new MultiLineEditBox(font, x + 12, y + 94, w - 24, Math.max(30, bodyBottom - (y + 94)),
                Component.literal("Write your letter..."), Component.literal("Letter"));
        bodyBox.setCharacterLimit(Math.max(1, info.getInt("bodyLen")));
        bodyBox.setValue(keepBody);
        addRenderableWidget(bodyBox);

        // After a rebuild, the new boxes are hidden again if the inbox tab is open.
        showCompose(!inboxTab);
    }

    // Only the open tab's widgets take clicks and keystrokes.
    private void showCompose(boolean visible) {
        toBox.visible = visible;
        subjectBox.visible = visible;
        bodyBox.visible = visible;
        // Clearing focus stops a hidden box from still taking keystrokes.
        if (!visible) setFocused(null);
    }

    @Override
    public void removed() {
        PacketDistributor.sendToServer(new NationNet.MenuState(false));
    }

    /**
     * Called with each fresh snapshot from the server; the held state is read before the snapshot
     * is replaced so a change can be detected.
     */
    void update(CompoundTag info) {
        boolean heldBefore = held();
        this.info = info;
        takeNotice(info);
        // A clear flag empties all three fields, and resetting lastQuoteKey makes tick ask for a
        // new quote.
        if (info.getBoolean("clear")) {
            toBox.setValue("");
            subjectBox.setValue("");
            bodyBox.setValue("");
            lastQuoteKey = "";
        }
        // A letter that was taken out or thrown away disappears from the inbox, so the reading
        // view falls back to the list.
        if (openLetter != null && findLetter(openLetter) == null) openLetter = null;
        // Holding something changes the layout.
        if (heldBefore != held()) rebuildWidgets();
    }

    private void takeNotice(CompoundTag info) {
        // A snapshot without a notice leaves the previous notice and its timer untouched.
        if (info.contains("notice")) {
            notice = info.getString("notice");
            noticeError = info.getBoolean("noticeError");
            noticeAt = Util.getMillis();
        }
    }

    private void send(String op, String a, String b) {
        PacketDistributor.sendToServer(new NationNet.Action(op, a, b));
    }

    private String flags() {
        // Sent as the first action argument, for example "1,0" for a letter to a nation sent as
        // yourself.
        return (toNation ? "1" : "0") + "," + (asNation ? "1" : "0");
    }

    private String quoteKey() {
        // For example "1|Avalon"; the server echoes this key as quoteFor, so a quote can be
        // matched to the recipient it was worked out for.
        return (toNation ? "1" : "0") + "|" + toBox.getValue().trim();
    }

    @Override
    public void tick() {
        super.tick();
        String key = quoteKey();
        // Ask the server for the postage once the address has settled
        if (!key.equals(lastQuoteKey) && Util.getMillis() - lastEdit > 350L) {
            lastQuoteKey = key;
            send("mail_quote", flags(), toBox.getValue().trim());
        }
    }

    private CompoundTag findLetter(String id) {
        // Linear search by UUID string through the current snapshot; it returns null when no entry
        // matches.
        for (var t : info.getList("inbox", Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) t;
            if (e.getUUID("id").toString().equals(id)) return e;
        }
        return null;
    }

    /**
     * super.render, called at the end of render, invokes this, so leaving it empty keeps a default
     * backdrop from painting over the panel.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mx, int my, float partial) {
        // own tint is drawn in render
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        long now = Util.getMillis();
        // The argument reaches 1 at 300 ms after opening; the result scales the alpha of the
        // backdrop and panel.
        float appear = Draw.easeOut((now - openedAt) / 300f);

        g.fillGradient(0, 0, width, height,
                Draw.argb((int) (176 * appear), 0x050A16), Draw.argb((int) (208 * appear), 0x0B1630));

        // Hits are rebuilt every frame by the button calls below, so only what this frame drew can
        // be clicked.
        hits.clear();
        Draw.clippedPanel(g, x, y, w, h, 7, appear);
        Draw.outline(g, x, y, w, h, 7, Draw.argb((int) (144 * appear), 0x5CC8FF));
        Draw.star(g, x + 14, y + 13, 2.6f, 0x5CC8FF, appear);
        g.drawString(font, "Mailbox", x + 22, y + 9, Draw.argb(255, 0x9FE0FF), false);

        // Tabs: Write | Inbox (N)
        int unread = 0;
        for (var t : info.getList("inbox", Tag.TAG_COMPOUND)) {
            if (!((CompoundTag) t).getBoolean("read")) unread++;
        }
        String inboxLabel = "Inbox" + (unread > 0 ? " (" + unread + ")" : "");
        // The Inbox tab widens to fit its unread count, at least 56 px, and the Write tab sits 4
        // px to its left.
        int inboxW = Math.max(56, font.width(inboxLabel) + 14);
        int inboxX = x + w - 10 - inboxW;
        int writeX = inboxX - 4 - 56;
        button(g, mx, my, "Write", writeX, y + 6, 56, 14, true, () -> {
            inboxTab = false;
            openLetter = null;
            showCompose(true);
        });
        button(g, mx, my, inboxLabel, inboxX, y + 6, inboxW, 14, true, () -> {
            inboxTab = true;
            openLetter = null;
            scroll = 0;
            showCompose(false);
        });
        // The gold outline marks whichever tab is active.
        Draw.outline(g, inboxTab ? inboxX : writeX, y + 6, inboxTab ? inboxW : 56, 14, 3,
                Draw.argb(208, 0xFFCE6E));

        // One-shot notice line under the header.
        if (notice != null && now - noticeAt < 8000) {
            // small draws at 0.75 scale, so the clip width is divided by 0.75; with w = 380, the
            // 356 px on screen allow about 474 unscaled px of text.
            small(g, clip(notice, (int) ((w - 24) / 0.75f)), x + 12, y + 21,
                    Draw.argb(255, noticeError ? 0xFFB0B0 : 0xB8F5CF));
        }

        if (inboxTab) renderInbox(g, mx, my);
        else renderCompose(g, mx, my);

        // Drawn last, so the edit boxes appear on top of the custom panel.
        super.render(g, mx, my, pt);
    }

    private void renderCompose(GuiGraphics g, int mx, int my) {
        int fx = x + 12;
        int colX = x + 58;

        // Field labels.
        g.drawString(font, "To", fx, y + 36, Draw.argb(220, 0xE6ECF5), false);
        button(g, mx, my, toNation ? "A nation" : "A player", x + w - 12 - 88, y + 32, 88, 16, true, () -> {
            // Flipping the kind changes the quote key's prefix, and stamping lastEdit restarts the
            // debounce before a new quote is asked for.
            toNation = !toNation;
            lastEdit = Util.getMillis();
            toBox.setHint(Component.literal(toNation ? "nation name" : "player name").withColor(0x8C9BB4));
        });

        g.drawString(font, "From", fx, y + 56, Draw.argb(220, 0xE6ECF5), false);
        if (info.getBoolean("canSendAsNation")) {
            String fromLabel = asNation ? info.getString("nationName") + " (nation)" : "You";
            int fromW = Math.max(90, font.width(fromLabel) + 16);
            button(g, mx, my, fromLabel, colX, y + 52, fromW, 16, true, () -> asNation = !asNation);
            small(g, "click to switch", colX + fromW + 6, y + 57, Draw.argb(170, 0x8C9BB4));
        } else {
            // Sending as the nation isn't allowed, whatever was remembered
            asNation = false;
            g.drawString(font, "You", colX + 2, y + 56, Draw.argb(230, 0xE6ECF5), false);
        }

        g.drawString(font, "Subject", fx, y + 76, Draw.argb(220, 0xE6ECF5), false);

        // Postage quote line, shown only when it matches the current recipient
        String target = toBox.getValue().trim();
        String quoteText;
        int quoteColor;
        if (target.isEmpty()) {
            quoteText = "Type who it's going to and the postage shows here.";
            quoteColor = 0x8C9BB4;
        } else if (quoteKey().equals(info.getString("quoteFor"))) {
            quoteText = info.getString("quote");
            quoteColor = info.getBoolean("quoteOk") ? 0xFFCE6E : 0xFFB0B0;
        } else {
            quoteText = "Working out postage...";
            quoteColor = 0x8C9BB4;
        }
        g.drawString(font, clip(quoteText, w - 24), fx, y + h - 37, Draw.argb(240, quoteColor), false);

        // Holding something: choose how it is sent.
        if (held()) {
            String cost = info.getString("heldCost");
            String waitingFor = info.getString("heldTo");
            g.drawString(font, clip("Holding a letter for " + waitingFor, w - 24), fx, y + h - 78,
                    Draw.argb(220, 0x9FE0FF), false);
            int halfW = (w - 24 - 6) / 2;
            // The Post button stays disabled while the server gives no cost.
            button(g, mx, my, clip("Post it" + (cost.isEmpty() ? "" : " (" + cost + ")"), halfW - 10), fx, y + h - 66,
                    halfW, 16, !cost.isEmpty(), () -> send("mail_post_held", "", ""));
            button(g, mx, my, "Deliver by hand (free)", fx + halfW + 6, y + h - 66, halfW, 16, true,
                    () -> send("mail_deliver", "", ""));
        }

        // Sealing or posting needs a recipient and either a subject or a body
        String values = target + "|" + subjectBox.getValue() + "|" + bodyBox.getValue();
        // A blank subject with a blank body keeps both send buttons disabled.
        boolean ready = !target.isEmpty()
                && (!subjectBox.getValue().isBlank() || !bodyBox.getValue().isBlank());

        button(g, mx, my, "Seal as a letter (1 paper)", fx, y + h - 22, 150, 16, ready,
                () -> send("mail_write", flags(), values));
        small(g, "carry it by hand", fx + 154, y + h - 17, Draw.argb(160, 0x8C9BB4));

        button(g, mx, my, "Send by post", x + w - 12 - 96, y + h - 22, 96, 16, ready,
                () -> send("mail_send", flags(), values));
    }

    private void renderInbox(GuiGraphics g, int mx, int my) {
        if (openLetter != null) {
            CompoundTag letter = findLetter(openLetter);
            // If the letter vanished between frames, the view returns to the list for the next
            // frame.
            if (letter == null) {
                openLetter = null;
                return;
            }
            String subject = letter.getString("subject").isBlank() ? "(no subject)" : letter.getString("subject");
            g.drawString(font, clip(subject, w - 24), x + 12, y + 34, Draw.argb(255, 0xFFCE6E), false);
            small(g, "From " + letter.getString("from") + (letter.getBoolean("fromIsNation") ? " (nation)" : "")
                            + (letter.getBoolean("toNation") ? "  \u00b7  to " + letter.getString("to") : ""),
                    x + 12, y + 46, Draw.argb(220, 0x9FE0FF));

            int bodyTop = y + 60;
            int bodyBottom = y + h - 30;
            Draw.clippedPanel(g, x + 8, bodyTop - 4, w - 16, bodyBottom - bodyTop + 6, 3, 0.6f);
            List<FormattedCharSequence> lines = font.split(Component.literal(letter.getString("body")), w - 28);
            // Lines are 11 px apart; 30 lines need 330 px, and with an area of h - 90 = 180 px the
            // scroll can reach 150.
            double maxScroll = Math.max(0, lines.size() * 11 - (bodyBottom - bodyTop));
            scroll = Mth.clamp(scroll, 0, maxScroll);
            // The scissor hides lines scrolled above or below the body area.
            g.enableScissor(x + 8, bodyTop, x + w - 8, bodyBottom);
            int yy = bodyTop - (int) scroll;
            for (FormattedCharSequence line : lines) {
                g.drawString(font, line, x + 14, yy, Draw.argb(235, 0xE6ECF5), false);
                yy += 11;
            }
            g.disableScissor();

            // The id is captured once so the button lambdas refer to this letter.
            String id = letter.getUUID("id").toString();
            button(g, mx, my, "Back", x + 12, y + h - 22, 56, 16, true, () -> {
                openLetter = null;
                scroll = 0;
            });
            button(g, mx, my, "Take out as a letter", x + w / 2 - 62, y + h - 22, 124, 16, true, () -> {
                send("mail_take", id, "");
                openLetter = null;
            });
            button(g, mx, my, "Throw away", x + w - 12 - 76, y + h - 22, 76, 16, true, () -> {
                send("mail_delete", id, "");
                openLetter = null;
            });
            return;
        }

        int listTop = y + 34;
        int listBottom = y + h - 8;
        int rowH = 24;
        ListTag inbox = info.getList("inbox", Tag.TAG_COMPOUND);
        // Each row takes 24 px, so 12 letters in a 228 px list can scroll by 288 - 228 = 60.
        double maxScroll = Math.max(0, inbox.size() * rowH - (listBottom - listTop));
        scroll = Mth.clamp(scroll, 0, maxScroll);

        if (inbox.isEmpty()) {
            g.drawString(font, "No letters yet.", x + 14, listTop + 4, Draw.argb(200, 0x8C9BB4), false);
            return;
        }
        g.enableScissor(x + 4, listTop, x + w - 4, listBottom);
        int rowY = listTop - (int) scroll;
        for (var t : inbox) {
            CompoundTag entry = (CompoundTag) t;
            // Only rows overlapping the visible band are drawn and get a Read button; the others
            // only advance rowY.
            if (rowY > listTop - rowH && rowY < listBottom) {
                boolean unreadRow = !entry.getBoolean("read");
                Draw.clippedPanel(g, x + 10, rowY, w - 20, rowH - 4, 3, unreadRow ? 0.9f : 0.5f);
                if (unreadRow) g.fill(x + 11, rowY + 3, x + 13, rowY + rowH - 7, Draw.argb(255, 0xFFCE6E));
                String subject = entry.getString("subject").isBlank() ? "(no subject)" : entry.getString("subject");
                g.drawString(font, clip(subject, w - 90), x + 18, rowY + 2, Draw.argb(unreadRow ? 255 : 180, 0xE6ECF5), false);
                small(g, "from " + entry.getString("from") + (entry.getBoolean("fromIsNation") ? " (nation)" : "")
                                + (entry.getBoolean("toNation") ? "  \u00b7  to your nation" : ""),
                        x + 18, rowY + 12, Draw.argb(190, 0x9FE0FF));
                String id = entry.getUUID("id").toString();
                // Read is enabled only when the whole row is inside the list, so a clipped row's
                // button cannot be clicked where it is not visible.
                boolean fullyVisible = rowY >= listTop && rowY + rowH - 4 <= listBottom;
                button(g, mx, my, "Read", x + w - 14 - 46, rowY + 3, 42, 14, fullyVisible, () -> {
                    openLetter = id;
                    scroll = 0;
                    // mail_read is sent only the first time an unread letter is opened.
                    if (unreadRow) send("mail_read", id, "");
                });
            }
            rowY += rowH;
        }
        g.disableScissor();
    }

    private String clip(String s, int maxW) {
        if (font.width(s) <= maxW) return s;
        String t = s;
        while (t.length() > 1 && font.width(t + "...") > maxW) t = t.substring(0, t.length() - 1);
        return t + "...";
    }

    // Draws text at three quarters of the normal size.
    private void small(GuiGraphics g, String s, int sx, int sy, int color) {
        var pose = g.pose();
        pose.pushPose();
        pose.translate(sx, sy, 0);
        pose.scale(0.75f, 0.75f, 1f);
        g.drawString(font, s, 0, 0, color, false);
        pose.popPose();
    }

    private void button(GuiGraphics g, int mx, int my, String label, int bx, int by, int bw, int bh,
                        boolean enabled, Runnable action) {
        // Disabled buttons never show hover.
        boolean hover = enabled && mx >= bx && mx < bx + bw && my >= by && my < by + bh;
        Draw.clippedPanel(g, bx, by, bw, bh, 3, enabled ? 1f : 0.5f);
        if (hover) Draw.outline(g, bx, by, bw, bh, 3, Draw.argb(224, 0x5CC8FF));
        int labelColor = !enabled ? Draw.argb(120, 0x8C9BB4)
                : hover ? -1 : Draw.argb(240, 0xE6ECF5);
        // The label is centred horizontally and vertically for an 8 px text height.
        g.drawString(font, label, bx + (bw - font.width(label)) / 2, by + (bh - 8) / 2, labelColor, false);
        // Disabled buttons are drawn but not registered, so clicks pass through them.
        if (enabled) hits.add(new Hit(bx, by, bw, bh, action));
    }

    private record Hit(int x, int y, int w, int h, Runnable run) {
    }

    private final List<Hit> hits = new ArrayList<>();

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The first registered hit under the cursor wins, in drawing order, and the scan runs over
        // a copy of this frame's list.
        for (Hit hit : List.copyOf(hits)) {
            if (mx >= hit.x() && mx < hit.x() + hit.w() && my >= hit.y() && my < hit.y() + hit.h()) {
                // Focus is dropped before the action so an edit box does not keep typing focus
                // after a button press.
                setFocused(null);
                hit.run().run();
                return true;
            }
        }
        boolean widgetHandled = super.mouseClicked(mx, my, button);
        // A click on empty space also clears focus from the boxes.
        if (!widgetHandled) setFocused(null);
        return widgetHandled;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // On the compose tab, the wheel scrolls the letter body when the cursor is over it.
        if (!inboxTab && bodyBox.visible && bodyBox.isMouseOver(mx, my)) {
            return bodyBox.mouseScrolled(mx, my, scrollX, scrollY);
        }
        // 20 px per wheel notch; the value is not clamped here but on the next render, against the
        // current content height.
        scroll -= scrollY * 20;
        return true;
    }
}
