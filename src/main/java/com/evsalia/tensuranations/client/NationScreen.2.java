package com.evsalia.tensuranations.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The nation screen.
 */
public final class NationScreen extends Screen {

    /** The latest nation data. */
    public static CompoundTag data = new CompoundTag();

    // Panel geometry of the current frame
    private int px, py, pw, ph;
    private EditBox inviteBox;
    private String selectedMember;

    enum Tab {
        OVERVIEW("Overview"), MEMBERS("Members"), CITIZENS("Citizens"),
        PARTY("Party"), JOBS("Jobs"), LAND("Land"),
        TREASURY("Treasury"), NATIONS("Nations"), SEASON("Season"),
        TITLES("Titles"), SETTINGS("Settings"), GUIDE("Guide"), ADMIN("Admin");

        final String label;

        Tab(String label) {
            this.label = label;
        }
    }

    // =========================================================================
    // Overview
    // =========================================================================

    private void overview(GuiGraphics graphics, long time) {
        int x = px + 14;
        int y = py + 12;
        int w = pw - 28;

        // Without a nation the tab shows invites and the guide and returns early, so none of the
        // nation fields below are read.
        if (!has()) {
            heading(graphics, "You're not in a nation yet", x, y, 0xFFCE6E);
            y += 20;
            y = para(graphics, "Craft a Nation Core (stone in the corners, diamonds on the edges, a Medium Quality Magic Crystal in the middle) and place it in the Overworld. It claims the 3x3 chunks around it and makes you the Ruler.", x, y, w, 0xE6ECF5);
            y = para(graphics, "Or join a nation: its Ruler, Co-Ruler, a General or a Steward can invite you.", x, y + 6, w, 0x8C9BB4);
            y += 10;

            // Tag type 8 is NBT string and 10 is compound. getList returns an empty list when the
            // key is missing or holds another type, so a missing "invites" key simply shows no
            // invites.
            ListTag invites = data.getList("invites", 8);
            if (!invites.isEmpty()) {
                text(graphics, "Invites", x, y, 0xFFCE6E);
                y += 14;
                for (Tag t : invites) {
                    String name = t.getAsString();
                    text(graphics, name, x + 4, y + 4, 0xE6ECF5);
                    button(graphics, "Join", x + 150, y, 60, 16, true,
                            () -> ClientSetup.send("join", name, ""));
                    y += 20;
                }
            }

            // This button is anchored to the panel bottom, not to the end of the invite list.
            button(graphics, "Read the guide", x, py + ph - 40, 110, 16, true,
                    () -> switchTab(Tab.GUIDE));
            return;
        }

        String rank = data.getString("rank");
        small(graphics, data.getString("level") + " · you are " + rankTitle(rank),
              x, y, Draw.argb(230, rankColor(rank)));
        y += 12;

        // The four numbers, as a row of chips — scaled to the panel's width.
        int chipW = (w - 18) / 4;
        String[][] stats = {
                {"Treasury", data.getString("treasury")},
                {"Land", data.getInt("chunks") + " / " + data.getInt("cap") + " chunks"},
                {"Total EP", ep(data.getDouble("ep"))},
                {"Players", data.getList("members", 10).size() + " / " + data.getInt("maxPlayers")},
        };
        for (int i = 0; i < 4; i++) {
            // Four chips share the width with three 6 px gaps, which is where the 18 comes from.
            // For w = 272, chipW = 63, the chips start at x, x+69, x+138 and x+207, and the last
            // one ends at x+270.
            int cx = x + i * (chipW + 6);
            Draw.clippedPanel(graphics, cx, y, chipW, 30, 3, 1f);
            small(graphics, stats[i][0], cx + 6, y + 5, Draw.argb(200, 0x8C9BB4));
            text(graphics, clipText(stats[i][1], chipW - 10), cx + 6, y + 15,
                 i == 0 ? 0xFFCE6E : i == 2 ? 0xD8A8FF : 0xE6ECF5);
        }
        y += 38;

        small(graphics, "Upkeep " + data.getString("upkeep") + " a day"
                + " · Tax " + data.getString("tax")
                + " · Core at " + data.getString("core"), x, y, Draw.argb(210, 0x8C9BB4));
        y += 10;
        // getString returns "" for a missing key, so an empty value means nobody is acting as
        // Ruler.
        if (!data.getString("acting").isEmpty()) {
            small(graphics, data.getString("acting") + " is acting as Ruler.",
                  x, y, Draw.argb(230, 0xFFCE6E));
            y += 10;
        }
        if (data.getBoolean("dormant")) {
            small(graphics, "This nation is dormant: nobody has been online for a long time.",
                  x, y, Draw.argb(230, 0xFF6B6B));
            y += 10;
        }
        if (data.getBoolean("sealOut")) {
            small(graphics, "The core is sealed for moving. Place the Core Seal inside your land.",
                  x, y, Draw.argb(230, 0xFFCE6E));
            y += 10;
        }
        y += 4;

        // The evolution requirements, in a panel filling the rest of the body.
        String nextName = data.getString("nextLevel");
        // The box fills down to 44 px above the panel bottom, which leaves room for the button row
        // drawn at py + ph - 36. Each extra notice line above shrinks it by 10 px.
        int boxH = ph - (y - py) - 44;
        Draw.clippedPanel(graphics, x, y, pw - 28, boxH, 4, 1f);
        y += 8;
        // An empty next level means there is nothing left to evolve into.
        if (nextName.isEmpty()) {
            text(graphics, "✦ Your nation is at the highest level.", x + 10, y, 0xFFCE6E);
        } else {
            text(graphics, "Next level: " + nextName, x + 10, y, 0xFFCE6E);
            y += 14;
            for (Tag r : data.getList("req", 10)) {
                CompoundTag req = (CompoundTag) r;
                boolean ok = req.getBoolean("ok");
                // A bright star for a met requirement, a dimmed one otherwise.
                Draw.star(graphics, x + 14, y + 3, 2f, ok ? 0x7CF2A8 : 0x8C9BB4, ok ? 1f : 0.6f);
                small(graphics, req.getString("text"), x + 22, y, Draw.argb(ok ? 200 : 240, ok ? 0xA8E6C0 : 0xE6ECF5));
                y += 10;
            }
            y += 4;
            paraSmall(graphics, "Unlocks: " + data.getString("unlocks"), x + 10, y, pw - 48, Draw.argb(200, 0x9FE0FF));
        }

        int by = py + ph - 36;
        if (lead() && home()) {
            // Moving is disabled while the core is sealed out; the seal has to be placed first.
            button(graphics, "Move core", x, by, 80, 16, !data.getBoolean("sealOut"),
                    () -> ClientSetup.send("relocate", "", ""));
        }
        button(graphics, "Refresh", x + pw - 28 - 60, by, 60, 16, true,
                () -> ClientSetup.send("refresh", "", ""));

        if (data.getBoolean("canEvolve")) {
            String text = "✦ Evolve into " + data.getString("nextLevel");
            int ew = font.width(text) + 20;
            int ex = x + (pw - 28 - ew) / 2;
            // Evolving needs both a leading rank and standing at the core. Everyone else only sees
            // a hint telling them what is missing.
            if (lead() && data.getBoolean("atCore")) {
                // A slow golden alpha pulse around the evolve button.
                float pulse = 0.5f + 0.5f * Mth.sin(time / 260f);
                Draw.outline(graphics, ex - 2, by - 2, ew + 4, 20, 4,
                        Draw.argb((int) (96 + 159 * pulse), 0xFFCE6E));
                button(graphics, text, ex, by, ew, 16, true,
                        () -> ClientSetup.send("evolve", "", ""));
            } else {
                String hint = lead()
                        ? "Ready! Go to the Nation Core to evolve."
                        : "Ready! The Ruler or Co-Ruler can evolve it at the core.";
                // The hint is centred using three-quarters of its full font width, the same factor
                // used to right-align the small EP label in the member rows.
                small(graphics, hint, x + (pw - 28 - (int) (font.width(hint) * 0.75f)) / 2,
                      by + 4, Draw.argb(230, 0xFFCE6E));
            }
        }
    }

    // =========================================================================
    // Members
    // =========================================================================

    private void members(GuiGraphics graphics, long time) {
        int x = px + 14;
        int y = py + 12;
        int w = pw - 28;
        if (!has()) {
            notInNation(graphics, x, y);
            return;
        }

        heading(graphics, "Members", x, y, 0xFFCE6E);
        small(graphics, data.getList("members", 10).size() + " of "
                        + data.getInt("maxPlayers") + " players",
                x + w - 70, y + 3, Draw.argb(200, 0x8C9BB4));
        y += 18;

        // One row per member; clicking a row selects it and shows its actions below.
        ListTag members = data.getList("members", 10);
        for (Tag t : members) {
            CompoundTag m = (CompoundTag) t;
            String name = m.getString("name");
            boolean selected = name.equals(selectedMember);
            boolean hovered = over(x, y, w, 18);
            Draw.clippedPanel(graphics, x, y, w, 18, 3, selected ? 1f : hovered ? 0.85f : 0.6f);
            if (selected) Draw.outline(graphics, x, y, w, 18, 3, Draw.argb(192, 0xFFCE6E));
            graphics.fill(x + 7, y + 7, x + 11, y + 11,
                    Draw.argb(255, m.getBoolean("online") ? 0x7CF2A8 : 0x4A5668));
            text(graphics, name + (m.getBoolean("me") ? " (you)" : ""), x + 16, y + 5, 0xE6ECF5);
            String rank = m.getString("rank");
            text(graphics, rankTitle(rank), x + 150, y + 5, rankColor(rank));
            String epStr = ep(m.getDouble("ep")) + " EP";
            small(graphics, epStr, x + w - 8 - (int) (font.width(epStr) * 0.75f), y + 6,
                      Draw.argb(220, 0xD8A8FF));
            // The click toggles the row. `selected` is captured as drawn this frame, so clicking
            // the selected row clears the selection and clicking any other row selects it.
            hit(x, y, w, 18, () -> selectedMember = selected ? null : name);
            y += 21;
        }
        y += 4;

        if (selectedMember != null) {
            CompoundTag found = null;
            // The loop has no break, so if two entries share a name the last one wins.
            for (Tag t : members) {
                if (((CompoundTag) t).getString("name").equals(selectedMember)) found = (CompoundTag) t;
            }
            // The selected member is gone from the latest data, for example after leaving or being
            // kicked. The selection is dropped instead of showing actions for them.
            if (found == null) {
                selectedMember = null;
            } else if (!home() && !found.getBoolean("me")) {
                awayNote(graphics, "Manage members", x, y + 3);
                y += 18;
            } else if (found.getBoolean("me")) {
                text(graphics, "You", x, y + 4, 0x8C9BB4);
                button(graphics, "Leave nation", x + 60, y, 90, 16, true,
                        () -> ask("Leave " + data.getString("name")
                                + "? You'll need a new invite to come back.",
                                () -> ClientSetup.send("leave", "", "")));
                y += 22;
            } else {
                // The name is copied because the button callbacks run later, when the
                // selectedMember field may already point elsewhere or be null.
                String target = selectedMember;
                text(graphics, target + ":", x, y + 4, 0xE6ECF5);
                // Rank buttons after the target, wrapping so they never run off the panel.
                int ax = x + 70;
                if (lead()) {
                    for (String r : new String[]{"CO_RULER", "GENERAL",
                            "WARLORD", "STEWARD", "CITIZEN"}) {
                        // Only the Ruler can appoint a Co-Ruler. A Co-Ruler sees every other rank.
                        if (r.equals("CO_RULER") && !ruler()) continue;
                        int bw = font.width(rankTitle(r)) + 14;
                        // A button wraps to a new line only when it would pass the panel's inner
                        // right edge and is not already first in its line. A single over-wide
                        // title stays put rather than wrapping forever.
                        if (ax + bw > px + pw - 14 && ax > x + 70) {
                            ax = x + 70;
                            y += 20;
                        }
                        String rkey = r;
                        button(graphics, rankTitle(r), ax, y, bw, 16,
                                !r.equals(found.getString("rank")),
                                () -> ClientSetup.send("rank", target, rkey));
                        ax += bw + 4;
                    }
                    y += 20;
                    int lx = x + 70;
                    button(graphics, "Kick", lx, y, 50, 16, true,
                            () -> ask("Remove " + target + " from the nation?",
                                    () -> ClientSetup.send("kick", target, "")));
                    button(graphics, "Banish", lx + 54, y, 60, 16, true,
                            () -> ask("Banish " + target
                                    + "? They're removed and can't rejoin until you lift it.",
                                    () -> ClientSetup.send("banish", target, "")));
                    if (ruler()) {
                        button(graphics, "Make Ruler", lx + 118, y, 76, 16, true,
                                () -> ask("Make " + target + " the Ruler? You'll become Co-Ruler.",
                                        () -> ClientSetup.send("transfer", target, "")));
                    }
                    y += 22;
                } else {
                    small(graphics, "Only the Ruler and Co-Ruler can change ranks.",
                            ax, y + 4, Draw.argb(200, 0x8C9BB4));
                    y += 18;
                }
            }
        } else {
            small(graphics, "Click a member to manage them.", x, y + 2, Draw.argb(180, 0x8C9BB4));
            y += 14;
        }
        y += 4;

        if (manage() && home()) {
            text(graphics, "Invite", x, y + 2, 0xFFCE6E);
            place(inviteBox, x + 50, y + 2, 120);
            button(graphics, "Send invite", x + 186, y - 1, 80, 16, true, () -> {
                ClientSetup.send("invite", inviteBox.getValue(), "");
                inviteBox.setValue("");
            });
            y += 22;
        }
        ListTag banished = data.getList("banished", 8);
        if (!banished.isEmpty() && lead() && home()) {
            small(graphics, "Banished:", x, y + 4, Draw.argb(200, 0xFF6B6B));
            int bx = x + 50;
            for (Tag t : banished) {
                String name = t.getAsString();
                int bw = font.width(name + " ✖") + 12;
                button(graphics, name + " ✖", bx, y, bw, 14, true,
                        () -> ClientSetup.send("unbanish", name, ""));
                bx += bw + 4;
            }
        }
    }

    /**
     * Returns the raw id if it does not parse as a resource location. If it parses but is not a
     * registered entity type, the path part is used, so "mod:foo" gives "foo".
     */
    static String typeName(String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null) return id;
        return BuiltInRegistries.ENTITY_TYPE
                .getOptional(location)
                .map(t -> t.getDescription().getString())
                .orElse(location.getPath());
    }
}
