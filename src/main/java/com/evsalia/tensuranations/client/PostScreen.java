/*
 * Shows one guard post from the server's info tag: level, guard count against capacity, defence
 * range and a row per guard with health bar and state. When the post can be upgraded and the
 * viewer may manage it, an Upgrade button sends post_upgrade with the post's position and the next
 * level's capacity and cost are shown beside it.
 */
package com.evsalia.tensuranations.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Guard-post panel: post level, guard capacity, each guard's health and
 *  state, plus an upgrade button. Read-only roster — guards are
 *  managed in the Jobs tab. */
final class PostScreen extends PanelScreen {
    PostScreen(CompoundTag info) {
        super("Guard Post", info, 340, 230);
    }

    @Override
    protected void body(GuiGraphics g, long now) {
        int cx = x + 18, cy = y + 30;
        // The packed position is sent back as text so the server can identify this post.
        String pos = Long.toString(info.getLong("pos"));
        int level = info.getInt("level"), maxLevel = info.getInt("maxLevel");
        ListTag guards = info.getList("guards", Tag.TAG_COMPOUND);
        small(g, "Level " + level + "/" + maxLevel + " · " + guards.size() + "/"
                + info.getInt("cap") + " guards · they fight monsters within "
                + info.getInt("range") + " blocks", cx, cy, Draw.argb(220, 0x9FE0FF));
        if (level < maxLevel && info.getBoolean("canManage")) {
            button(g, "Upgrade", x + w - 18 - 56, y + 8, 56, 14, true,
                    () -> send("post_upgrade", pos, ""), 0x7CF2A8);
            // Right-aligned so the text ends 4 units left of the button; its width is multiplied
            // by 0.75 because small draws at that scale.
            small(g, "Lv " + (level + 1) + ": " + info.getInt("nextCap")
                            + " guards · " + info.getString("nextCost"),
                    x + w - 18 - 56 - 4 - (int) (font.width("Lv " + (level + 1) + ": "
                            + info.getInt("nextCap") + " guards · "
                            + info.getString("nextCost")) * 0.75f),
                    y + 12, Draw.argb(200, 0xFFCE6E));
        }
        cy += 14;
        if (guards.isEmpty())
            para(g, "No guards yet. At a Command Lectern, open the Jobs tab and press"
                    + " Add next to this guard post, or give a citizen the Guard job from"
                    + " its info card. Guards are the only workers that can get hurt, so"
                    + " pick strong ones.", cx, cy, w - 36, Draw.argb(190, 0x8C9BB4));
        for (Tag t : guards) {
            CompoundTag gtag = (CompoundTag) t;
            // Stops before the footer at y + h - 36; with h 230 rows start at y + 44 and step 26,
            // so at most six guards fit.
            if (cy > y + h - 44) break;
            Draw.clippedPanel(g, cx, cy, w - 36, 24, 3, 0.65f);
            g.drawString(font, clip(gtag.getString("name"), 110), cx + 6, cy + 3,
                    Draw.argb(255, 0xE6ECF5), false);
            String type = gtag.getString("type");
            // Strips any prefix up to a colon and turns underscores into spaces, e.g.
            // "abc:stone_golem" becomes "stone golem"; without a colon the whole type is kept.
            small(g, (type.isEmpty() ? "" : type.substring(type.indexOf(':') + 1).replace('_', ' ')
                            + " · ") + NationScreen.ep(gtag.getDouble("ep")) + " EP"
                            + (gtag.getString("bonus").isEmpty() ? "" : " · " + gtag.getString("bonus")),
                    cx + 6, cy + 14, Draw.argb(200, 0x9FE0FF));
            // A floor of 1 on max health prevents division by zero in the bar and ratio below.
            float hp = gtag.getFloat("health"), mhp = Math.max(1, gtag.getFloat("maxHealth"));
            int bx = cx + 150, bw = w - 36 - 156;
            g.fill(bx, cy + 5, bx + bw, cy + 8, Draw.argb(80, 0xFF6B6B));
            // The fill is capped at full width and turns red once health is at or below half.
            g.fill(bx, cy + 5, bx + (int) (bw * Math.min(1f, hp / mhp)), cy + 8,
                    Draw.argb(224, hp / mhp > 0.5f ? 0x7CF2A8 : 0xFF6B6B));
            String state = gtag.getString("state");
            small(g, Math.round(hp) + "/" + Math.round(mhp) + " HP · "
                    + Math.round(gtag.getFloat("attack")) + " attack", bx, cy + 10, Draw.argb(210, 0xE6ECF5));
            // States starting with "fighting" are highlighted in red.
            small(g, state, bx, cy + 17, Draw.argb(220, state.startsWith("fighting") ? 0xFFFF9090 : 0x8C9BB4));
            cy += 26;
        }
        small(g, "Assign and remove guards in the Jobs tab at a Command Lectern.",
                cx, y + h - 36, Draw.argb(180, 0x8C9BB4));
        button(g, "Close", x + w / 2 - 25, y + h - 24, 50, 16, true, this::onClose);
    }
}
