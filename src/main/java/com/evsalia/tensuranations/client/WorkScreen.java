/*
 * Draws a client-side panel for one workshop building from the CompoundTag snapshot in info, and
 * turns clicks into send(...) commands keyed by the building's packed position. body is the
 * per-frame entry point: it shows the potions page when the potions flag is set and the snapshot
 * reports hasBrew, the recipe picker when picking is set and canPick holds, and otherwise the main
 * page (level line, tool, work clock, optional potions and recipe rows, workers, input and a paged
 * storage grid). Each page adds its clickable Hit areas to the inherited hits list as it draws, so
 * a click acts on what was drawn. Keystrokes are taken over by charTyped and keyPressed only while
 * both picking and searching are on.
 */
package com.evsalia.tensuranations.client;

import com.evsalia.tensuranations.data.Dishes;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Panel for a workshop: its tool, work clock, workers, input and storage, with extra pages
 *  for picking a recipe and for potions. */
final class WorkScreen extends PanelScreen {
    /**
     * Storage page index; body clamps it each frame, so it stays in range when the item list
     * shrinks.
     */
    private int page;
    /** Recipe-pick mode: a searchable, paged grid of the dishes the building can be set to make. */
    private boolean picking;
    /**
     * True while the search box has focus; it only matters when picking is also set, which
     * charTyped and keyPressed check together.
     */
    private boolean searching;
    /**
     * Search text, lowercased and trimmed in pickBody before matching; charTyped caps it at 32
     * characters.
     */
    private String query = "";
    /**
     * Picker page index, clamped in pickBody after each filter, so a shorter result list never
     * leaves it past the end.
     */
    private int pickPage;
    /**
     * Lazily filled cache of selectable dishes; the Choose button sets it back to null so the next
     * picker visit rebuilds it from the current dishTypes.
     */
    private List<ItemStack> candidates;
    /** The potions page, opened from the main page when the building can brew. */
    private boolean potions;

    /**
     * The panel title comes from the snapshot's "name" string.
     */
    WorkScreen(CompoundTag info) { super(info.getString("name"), info, 380, 290); }

    /**
     * Tiers 1 to 6 have names; any other value, including 0 or a negative, shows as "None".
     */
    static String tierName(int tier) {
        return switch (tier) {
            case 1 -> "Basic";
            case 2 -> "Iron";
            case 3 -> "Diamond";
            case 4 -> "Netherite";
            case 5 -> "Magisteel";
            case 6 -> "Ascended";
            default -> "None";
        };
    }

    /** Short form of a stack count: thousands are shown with a "k". */
    static String count(int count) {
        // From 10000 up the thousands are truncated by integer division, so 12345 gives "12k".
        if (count >= 10000) return (count / 1000) + "k";
        // From 1000 to 9999 one decimal is shown in the default locale, so 1500 gives "1.5k" and
        // 9999 rounds to "10.0k".
        if (count >= 1000) return String.format("%.1fk", count / 1000.0);
        // Anything under 1000, negatives included, is shown as the plain number.
        return Integer.toString(count);
    }

    /**
     * Returns the cached list when there is one. Without a client level it returns an empty list
     * without caching it, so a later call tries again. Otherwise it collects the "dishTypes"
     * strings, hands them to Dishes.get with the level's recipe manager and registry access,
     * filters that result through Dishes.selectable and stores it.
     */
    private List<ItemStack> candidates() {
        if (candidates != null) return candidates;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return List.of();
        List<String> types = new ArrayList<>();
        for (Tag tag : info.getList("dishTypes", Tag.TAG_STRING)) types.add(tag.getAsString());
        return (candidates = Dishes.selectable(Dishes.get(level.getRecipeManager(), level.registryAccess(), types)));
    }

    /** Recipe mode: a search box plus a paged grid of results. */
    private void pickBody(GuiGraphics g, long now) {
        // The building position as a decimal string; every send from this page passes it as the
        // first argument.
        int left = x + 18, top = y + 30;
        String pos = Long.toString(info.getLong("pos"));
        g.drawString(font, "Choose what the Kitchen makes", left, top, Draw.argb(255, 0xE6ECF5), false);
        small(g, "It will make only this, from the food in its input, and cook or craft any missing ingredient itself.", left, top + 12, Draw.argb(190, 0x8C9BB4));
        top += 26;

        // The search box: clicking it catches the typing until Enter or Escape.
        int boxWidth = 170;
        // The box is drawn at full strength while focused and at 0.6 otherwise, with a blue
        // outline added only while focused.
        Draw.clippedPanel(g, left, top, boxWidth, 14, 3, searching ? 1f : 0.6f);
        if (searching) Draw.outline(g, left, top, boxWidth, 14, 3, Draw.argb(224, 0x5CC8FF));
        // The grey "search..." placeholder shows only when the query is empty and the box is
        // unfocused. While focused, a trailing underscore blinks: now / 500 % 2 flips every 500
        // units of now, so now = 1200 gives 2, which is even, and the cursor shows.
        String text = query.isEmpty() && !searching ? "search..." : query + (searching && now / 500 % 2 == 0 ? "_" : "");
        g.drawString(font, text, left + 4, top + 3, query.isEmpty() && !searching ? Draw.argb(150, 0x8C9BB4) : -1, false);
        // Clicking the box only sets focus; from then on typed characters reach the query through
        // charTyped.
        hits.add(new Hit(left, top, boxWidth, 14, () -> searching = true));
        top += 20;

        // An empty needle, including a query of only spaces, matches every candidate.
        String needle = query.toLowerCase(Locale.ROOT).trim();
        List<ItemStack> matching = new ArrayList<>();
        // A dish matches on its lowercased display name or on its Dishes.idOf string; the id is
        // compared as it is, while the needle is always lowercase.
        for (ItemStack stack : candidates())
            if (needle.isEmpty() || stack.getHoverName().getString().toLowerCase(Locale.ROOT).contains(needle)
                    || Dishes.idOf(stack).toString().contains(needle))
                matching.add(stack);

        int cell = 22;
        // Columns fit the width minus 36 pixels of margin, with at least one; at w = 380 that is
        // 344 / 22 = 15 columns.
        int columns = Math.max(1, (w - 36) / cell);
        // Rows fit the height left between top and 34 pixels above the bottom, with at least one;
        // visible is the number of cells on one page.
        int visible = columns * Math.max(1, (y + h - 34 - top) / cell);
        // Rounds up: 31 matches with 30 visible cells give 2 pages, and zero matches still give 1
        // page.
        int pages = Math.max(1, (matching.size() + visible - 1) / visible);
        // Clamping here undoes a page that no longer exists after typing or deleting changed the
        // result count.
        pickPage = Math.max(0, Math.min(pickPage, pages - 1));
        String coming = null;
        // Every cell background is drawn even past the last match, so the grid keeps its shape on
        // a short last page.
        for (int i = 0; i < visible; i++) {
            int index = pickPage * visible + i;
            int cx = left + i % columns * cell, cy = top + i / columns * cell;
            g.fill(cx, cy, cx + cell - 2, cy + cell - 2, Draw.argb(64, 0x5CC8FF));
            if (index >= matching.size()) continue;
            ItemStack stack = matching.get(index);
            g.renderItem(stack, cx + 2, cy + 2);
            // Outlines the dish the building is currently set to. An empty "recipe" is looked up
            // as minecraft:air so that ResourceLocation.parse gets a valid id.
            if (stack.getItem() == BuiltInRegistries.ITEM.get(ResourceLocation.parse(
                    info.getString("recipe").isEmpty() ? "minecraft:air" : info.getString("recipe"))))
                Draw.outline(g, cx, cy, cell - 2, cell - 2, 2, Draw.argb(224, 0x7CF2A8));
            // Half-open hover test on the 20-pixel cell; the hovered name is kept for the tooltip
            // drawn after the whole grid.
            if (mxv >= cx && mxv < cx + cell - 2 && myv >= cy && myv < cy + cell - 2) {
                Draw.outline(g, cx, cy, cell - 2, cell - 2, 2, Draw.argb(224, 0xFFCE6E));
                coming = stack.getHoverName().getString();
            }
            // The id is captured per cell so each click handler sends the dish it was drawn for.
            String id = Dishes.idOf(stack).toString();
            // Choosing a dish sends ws_recipe with that id and drops back to the main page with
            // search focus cleared.
            hits.add(new Hit(cx, cy, cell - 2, cell - 2, () -> {
                send("ws_recipe", pos, id);
                picking = false;
                searching = false;
            }));
        }

        int buttonY = y + h - 24;
        // The page arrows and counter appear only when the matches fill more than one page; each
        // arrow is disabled at its end.
        if (pages > 1) {
            button(g, "<", left, buttonY, 16, 16, pickPage > 0, () -> pickPage--);
            small(g, (pickPage + 1) + "/" + pages, left + 20, buttonY + 5, Draw.argb(200, 0x8C9BB4));
            button(g, ">", left + 40, buttonY, 16, 16, pickPage < pages - 1, () -> pickPage++);
        }
        small(g, matching.size() + " recipes", left + 66, buttonY + 5, Draw.argb(160, 0x8C9BB4));
        // Sends an empty id, which the main page also uses for "Any", lifting the limit to a
        // single dish.
        button(g, "Any recipe", x + w / 2 + 10, buttonY, 70, 16, true, () -> {
            send("ws_recipe", pos, "");
            picking = false;
            searching = false;
        }, 0x7CF2A8);
        button(g, "Back", x + w / 2 + 84, buttonY, 50, 16, true, () -> {
            picking = false;
            searching = false;
        });
        // The tooltip is drawn last and pushed to z 300 so it covers rendered items. Its width is
        // three quarters of the font width plus 8 pixels of padding.
        if (coming != null) {
            int tw = (int) (font.width(coming) * 0.75f) + 8;
            PoseStack pose = g.pose();
            pose.pushPose();
            pose.translate(0, 0, 300);
            Draw.clippedPanel(g, mxv + 8, myv - 12, tw, 11, 2, 1f);
            small(g, coming, mxv + 12, myv - 10, Draw.argb(255, 0xE6ECF5));
            pose.popPose();
        }
    }

    @Override
    public boolean charTyped(char chr, int mods) {
        // Accepts only printable characters: codes below 32 and DEL (127) are refused, as is
        // anything past 32 characters. Each accepted character resets to the first results page
        // because the match list changes.
        if (picking && searching && chr >= 32 && chr != 127 && query.length() < 32) {
            query += chr;
            pickPage = 0;
            return true;
        }
        // Outside search mode, or for refused characters, the base screen handles the input.
        return super.charTyped(chr, mods);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // While searching, the keys handled below return true, so super.keyPressed never sees
        // them.
        if (picking && searching) {
            if (key == 259) { // backspace
                if (!query.isEmpty()) {
                    query = query.substring(0, query.length() - 1);
                    pickPage = 0;
                }
                return true;
            }
            if (key == 257 || key == 335) { // enter closes the search
                searching = false;
                return true;
            }
            if (key == 256) { // escape clears first, then leaves
                // A first Escape clears the query and a second removes focus; after that, Escape
                // falls through to super.keyPressed.
                if (!query.isEmpty()) query = "";
                else searching = false;
                pickPage = 0;
                return true;
            }
        }
        return super.keyPressed(key, scan, mods);
    }

    /** The potions page: the work clock and the brewing slots. */
    private void potionBody(GuiGraphics g) {
        int left = x + 18, top = y + 30;
        String pos = java.lang.Long.toString(info.getLong("pos"));
        g.drawString(font, "Potions", left, top, Draw.argb(255, 0xE6ECF5), false);
        // Usable width inside the 18-pixel margins; the intro lines and status text are clipped to
        // it.
        int clip = w - 36;
        String[] intro = {
                "Brews on its own while the Kitchen cooks.",
                "Right-click the core with glass bottles and brewing ingredients, or pipe them in.",
                "It fills bottles with water itself. Sugar can sit in the food input."};
        for (int i = 0; i < intro.length; i++)
            small(g, clipSmall(intro[i], clip), left, top + 12 + i * 10, Draw.argb(190, 0x8C9BB4));

        // Skips the title and the three intro lines below it.
        top += 44;
        // cycle is raised to at least 1 so the progress fraction and the time text never divide by
        // zero.
        int progress = info.getInt("progress"), cycle = Math.max(1, info.getInt("cycle"));
        g.drawString(font, "Work", left, top, Draw.argb(255, 0xE6ECF5), false);
        // Cycle seconds are shown as minutes plus any leftover seconds: 150 gives "2m 30s", 120
        // gives "2m" and 45 gives "45s".
        small(g, clipSmall(info.getString("status") + " \u00b7 every "
                + (cycle >= 60 ? (cycle / 60) + "m" + (cycle % 60 > 0 ? " " + (cycle % 60) + "s" : "") : cycle + "s"), clip - 30),
                left + 30, top + 1, Draw.argb(210, 0x9FE0FF));
        top += 11;
        g.fill(left, top, x + w - 18, top + 3, Draw.argb(80, 0xFFCE6E));
        // The filled part is progress / cycle of the bar, capped at full; with w = 380, progress
        // 30 and cycle 120 that is 344 × 0.25 = 86 pixels.
        g.fill(left, top, left + (int) (clip * Math.min(1f, (float) progress / cycle)), top + 3, Draw.argb(224, 0xFFCE6E));
        top += 9;

        // Each entry carries an item compound, count, cap and slot.
        ListTag brwInputs = info.getList("brewInputs", Tag.TAG_COMPOUND);
        int brwSize = info.getInt("brewSize");
        g.drawString(font, "Brewing slots " + brwInputs.size() + "/" + brwSize, left, top, Draw.argb(255, 0xE6ECF5), false);
        top += 12;
        int cell = 20, per = Math.max(1, (w - 36) / cell);
        String coming = null;
        // Cells are laid out for brewSize slots; entries past brewSize are not drawn, and empty
        // cells only get a background.
        for (int i = 0; i < brwSize; i++) {
            int cx = left + i % per * cell, cy = top + i / per * cell;
            g.fill(cx, cy, cx + cell - 2, cy + cell - 2, Draw.argb(64, 0x5CC8FF));
            if (i >= brwInputs.size()) continue;
            CompoundTag entry = brwInputs.getCompound(i);
            // With no client level the slot renders as an empty stack instead of parsing the item.
            ItemStack stack = Minecraft.getInstance().level == null ? ItemStack.EMPTY
                    : ItemStack.parseOptional(Minecraft.getInstance().level.registryAccess(), entry.getCompound("item"));
            g.renderItem(stack, cx + 1, cy + 1);
            PoseStack pose = g.pose();
            pose.pushPose();
            // The count text is raised to z 200 so it draws over the item icon.
            pose.translate(0, 0, 200);
            String count = count(entry.getInt("count"));
            small(g, count, cx + cell - 3 - (int) (font.width(count) * 0.75f), cy + cell - 9, -1);
            pose.popPose();
            if (mxv >= cx && mxv < cx + cell - 2 && myv >= cy && myv < cy + cell - 2) {
                Draw.outline(g, cx, cy, cell - 2, cell - 2, 2, Draw.argb(224, 0xFFCE6E));
                coming = stack.getHoverName().getString() + " \u00b7 " + entry.getInt("count") + "/" + entry.getInt("cap") + " \u00b7 click to take";
            }
            // The take key uses the entry's own slot number, not the cell index, prefixed with
            // "brew:".
            String key = "brew:" + entry.getInt("slot");
            hits.add(new Hit(cx, cy, cell - 2, cell - 2, () -> send("ws_take", pos, key)));
        }
        int buttonY = y + h - 24;
        small(g, info.getString("status"), left, buttonY - 12, Draw.argb(200, 0x9FE0FF));
        // Back only clears the flag; the next body call draws the main page.
        button(g, "Back", x + w / 2 - 25, buttonY, 50, 16, true, () -> potions = false);
        if (coming != null) {
            int tw = (int) (font.width(coming) * 0.75f) + 8;
            PoseStack pose = g.pose();
            pose.pushPose();
            pose.translate(0, 0, 300);
            Draw.clippedPanel(g, mxv + 8, myv - 12, tw, 11, 2, 1f);
            small(g, coming, mxv + 12, myv - 10, Draw.argb(255, 0xE6ECF5));
            pose.popPose();
        }
    }

    @Override
    protected void body(GuiGraphics g, long now) {
        // The potions page needs both the flag and a snapshot that still reports hasBrew;
        // otherwise the flag is cleared so the page does not reopen later on its own.
        if (potions && info.getBoolean("hasBrew")) {
            potionBody(g);
            return;
        }
        potions = false;
        // The picker follows the same rule: it shows only while canPick holds, and picking is
        // cleared as soon as it doesn't.
        if (picking && info.getBoolean("canPick")) {
            pickBody(g, now);
            return;
        }
        picking = false;
        int left = x + 18, top = y + 30;
        String pos = java.lang.Long.toString(info.getLong("pos"));
        String tool = info.getString("tool");
        int tier = info.getInt("tier");
        int levelBonus = info.getInt("levelBonus"), level = info.getInt("level"), maxLevel = info.getInt("maxLevel");
        int share = info.getInt("share");
        // The roll bonus is singular for 1 ("+1 roll each") and plural otherwise. The output share
        // appears only below 100%, and then the whole line turns amber.
        small(g, "Level " + level + "/" + maxLevel + " \u00b7 " + info.getString("job") + "s work here"
                        + (levelBonus > 0 ? " \u00b7 +" + levelBonus + " roll" + (levelBonus == 1 ? "" : "s") + " each" : "")
                        + (share < 100 ? " \u00b7 output " + share + "% (your #" + info.getInt("sameKind") + " of this kind)" : ""),
                left, top, Draw.argb(220, share < 100 ? 0xFFCE6E : 0x9FE0FF));
        // Only managers see the upgrade button; hovering it shows what the next level brings.
        if (level < maxLevel && info.getBoolean("canManage")) {
            // Tooltip text for the next level. The nation requirement is added only when
            // nextNationOk is false.
            String nextInfo = "Lv " + (level + 1) + ": " + info.getInt("nextSlots") + " workers, "
                    + info.getInt("nextStorage") + " slots \u00d7" + info.getInt("nextStack") + ", +"
                    + info.getInt("nextBonus") + " rolls \u00b7 " + info.getString("nextCost")
                    + (info.getBoolean("nextNationOk") ? "" : " \u00b7 needs " + info.getString("nextNationName"));
            // The button sends ws_upgrade_preview rather than an upgrade.
            button(g, "Upgrade", x + w - 18 - 56, y + 8, 56, 14, true,
                    () -> send("ws_upgrade_preview", pos, ""), 0x7CF2A8);
            // The hover test repeats the button's rectangle: x + w - 74 is x + w - 18 - 56, and y
            // + 8 to y + 22 covers its 14-pixel height.
            if (mxv >= x + w - 74 && mxv < x + w - 18 && myv >= y + 8 && myv < y + 22) {
                int tw = (int) (font.width(nextInfo) * 0.75f) + 8;
                PoseStack pose = g.pose();
                pose.pushPose();
                pose.translate(0, 0, 300);
                // The tooltip is right-aligned to the button's right edge and sits just below it.
                Draw.clippedPanel(g, x + w - 18 - tw, y + 24, tw, 11, 2, 1f);
                small(g, nextInfo, x + w - 14 - tw, y + 26, Draw.argb(255, 0xE6ECF5));
                pose.popPose();
            }
        }
        top += 12;
        if (info.getBoolean("custom")) {
            boolean on = info.getBoolean("customOk");
            small(g, on
                    ? "Your own building \u00b7 meets the rules (up to level " + info.getInt("customMax") + " this way)"
                    : "Your own building \u00b7 doesn't meet the rules: work has stopped", left, top,
                    on ? Draw.argb(220, 0x7CF2A8) : 0xFFFF9090);
            // The check button appears only when the building fails its rules.
            if (!on) button(g, "See what's missing", x + w - 18 - 100, top - 3, 100, 12, true,
                    () -> send("ws_custom_check", java.lang.Long.toString(info.getLong("pos")), ""));
            top += 12;
        }
        // The tool row shows when the building names a tool type or already holds a tool.
        // Otherwise top -= 16 cancels the top += 16 below, so the Work row moves up into its
        // place.
        boolean body = !info.getString("toolType").isEmpty() || !tool.isEmpty();
        if (body) g.drawString(font, "Tool", left, top, Draw.argb(255, 0xE6ECF5), false);
        if (!body) {
            top -= 16;
        } else if (tool.isEmpty()) {
            small(g, "none: right-click the core holding a " + info.getString("toolType")
                    + " (works slower without one)", left + 30, top + 1, Draw.argb(220, 0xFFCE6E));
        } else {
            // Wear is shown as the share left, and only when the snapshot has toolWear: a wear of
            // 0.25 reads "75% left".
            small(g, tool + " \u00b7 " + tierName(tier) + " tier"
                    + (info.contains("toolWear") ? " \u00b7 " + Math.round((1f - info.getFloat("toolWear")) * 100) + "% left" : ""),
                    left + 30, top + 1, Draw.argb(230, 0xE6ECF5));
            // Take sends ws_tool with an empty argument to take back the held tool.
            button(g, "Take", x + w - 18 - 40, top - 3, 40, 14, true, () -> send("ws_tool", pos, ""));
        }
        // The clock: how close the next roll of work is, against the building's own cycle time.
        top += 16;
        int progress = info.getInt("progress"), cycle = Math.max(1, info.getInt("cycle"));
        g.drawString(font, "Work", left, top, Draw.argb(255, 0xE6ECF5), false);
        small(g, info.getString("status") + " \u00b7 every "
                        + (cycle >= 60 ? (cycle / 60) + "m" + (cycle % 60 > 0 ? " " + (cycle % 60) + "s" : "") : cycle + "s"),
                left + 30, top + 1, Draw.argb(210, 0x9FE0FF));
        top += 11;
        g.fill(left, top, x + w - 18, top + 3, Draw.argb(80, 0xFFCE6E));
        // Same bar arithmetic as on the potions page, over the full inner width.
        g.fill(left, top, left + (int) ((w - 36) * Math.min(1f, (float) progress / cycle)), top + 3, Draw.argb(224, 0xFFCE6E));
        if (info.getBoolean("hasBrew")) {
            // Potions row: a summary of the brewing slots and a button to the potions page.
            top += 8;
            g.drawString(font, "Potions", left, top + 2, Draw.argb(255, 0xE6ECF5), false);
            // The summary is clipped to the width that remains after the label and the Open
            // button.
            small(g, clipSmall(info.getList("brewInputs", Tag.TAG_COMPOUND).size() + "/" + info.getInt("brewSize")
                    + " brewing slots used \u00b7 brews while it cooks", w - 36 - 52 - 52), left + 52, top + 3, Draw.argb(200, 0x8C9BB4));
            button(g, "Open", x + w - 18 - 48, top - 2, 48, 14, true, () -> potions = true, 0x5CC8FF);
            top += 12;
        }
        // Recipe row: the one dish this building is limited to, if any.
        if (info.getBoolean("canPick")) {
            top += 8;
            g.drawString(font, "Recipe", left, top + 2, Draw.argb(255, 0xE6ECF5), false);
            String recipe = info.getString("recipe");
            if (recipe.isEmpty()) {
                small(g, "any: cooks whatever is in the input", left + 36, top + 3, Draw.argb(200, 0x8C9BB4));
            } else {
                ItemStack picked = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(recipe)));
                g.renderItem(picked, left + 36, top - 2);
                small(g, picked.getHoverName().getString() + " only", left + 56, top + 3, Draw.argb(230, 0x7CF2A8));
            }
            // Choose starts the picker unfocused on its first page and drops the cached candidates
            // so the list is rebuilt.
            button(g, "Choose", x + w - 18 - 100, top - 2, 48, 14, true,
                    () -> {
                        picking = true;
                        searching = false;
                        pickPage = 0;
                        candidates = null;
                    }, 0x5CC8FF);
            // Any is disabled when no recipe is set, since there is nothing to clear.
            button(g, "Any", x + w - 18 - 48, top - 2, 48, 14, !recipe.isEmpty(), () -> send("ws_recipe", pos, ""), 0x7CF2A8);
            top += 12;
        }

        // The roster: who works here, and how many rolls each one brings.
        top += 9;
        ListTag workers = info.getList("workers", Tag.TAG_COMPOUND);
        g.drawString(font, "Workers " + workers.size() + "/" + info.getInt("slots"), left, top, Draw.argb(255, 0xE6ECF5), false);
        StringBuilder names = new StringBuilder();
        // getList with TAG_COMPOUND yields compound elements, which the cast relies on. Names are
        // joined with a dot separator, each followed by its roll count.
        for (Tag tag : workers) {
            CompoundTag worker = (CompoundTag) tag;
            if (names.length() > 0) names.append("  \u00b7  ");
            names.append(worker.getString("name")).append(" \u00d7").append(worker.getInt("rolls"));
        }
        small(g, clipSmall(workers.isEmpty()
                ? "none yet: assign some in the Jobs tab at a Command Lectern" : names.toString(), w - 36 - 70),
                left + 70, top + 1, Draw.argb(220, workers.isEmpty() ? 0x8C9BB4 : 0x7CF2A8));
        top += 14;

        if (info.getBoolean("process")) {
            ListTag inputs = info.getList("inputs", Tag.TAG_COMPOUND);
            // The caption defaults to "Input" and shows the multiplier as at least ×1, so with 3
            // inputs, inSize 9 and mult 0 it reads "Input 3/9 · ×1".
            String caption = (info.contains("inTitle") ? info.getString("inTitle") : "Input")
                    + " " + inputs.size() + "/" + info.getInt("inSize")
                    + " \u00b7 \u00d7" + Math.max(1, info.getInt("mult"));
            g.drawString(font, caption, left, top, Draw.argb(255, 0xE6ECF5), false);
            String hint = info.contains("inHint") ? info.getString("inHint")
                    : info.getBoolean("repair") ? "ores to smelt, worn gear + its repair material" : "raw food to cook";
            int hintX = left + font.width(caption) + 8;
            // The seed-drop switch sits on the input row, only where the building reports one.
            boolean harvester = info.contains("seedsBack");
            if (harvester && info.getBoolean("canManage")) {
                boolean back = info.getBoolean("seedsBack");
                button(g, back ? "Seed drops: on" : "Seed drops: off", x + w - 18 - 84, top - 3, 84, 13, true,
                        () -> send("ws_seeds", pos, ""), back ? 0x7CF2A8 : 0x5CC8FF);
            }
            // The hint loses 88 pixels for the seed button on any harvester, even when the viewer
            // cannot manage and the button is hidden. The pipe-in advice is added only when no
            // custom title is given.
            small(g, clipSmall(hint + (info.contains("inTitle") ? "" : " \u00b7 right-click the core with items, or pipe them in"),
                    x + w - 18 - hintX - (harvester ? 88 : 0)), hintX, top + 1, Draw.argb(190, 0x8C9BB4));
            top += 11;
            // Only one row of input cells is drawn: at least one empty cell when the input is
            // empty, and at most as many as fit the width.
            int per = (w - 36) / 20;
            for (int i = 0; i < Math.min(per, Math.max(inputs.size(), 1)); i++) {
                int cx = left + i * 20;
                g.fill(cx, top, cx + 18, top + 18, Draw.argb(64, 0xFFCE6E));
                if (i < inputs.size()) {
                    CompoundTag entry = inputs.getCompound(i);
                    g.renderItem(Minecraft.getInstance().level == null ? ItemStack.EMPTY
                            : ItemStack.parseOptional(Minecraft.getInstance().level.registryAccess(), entry.getCompound("item")), cx + 1, top + 1);
                    PoseStack pose = g.pose();
                    pose.pushPose();
                    pose.translate(0, 0, 200);
                    String count = count(entry.getInt("count"));
                    small(g, count, cx + 17 - (int) (font.width(count) * 0.75f), top + 11, -1);
                    pose.popPose();
                    // Input take keys carry an "in:" prefix, while storage keys are the bare slot
                    // number and "all" takes everything.
                    String key = "in:" + entry.getInt("slot");
                    hits.add(new Hit(cx, top, 18, 18, () -> send("ws_take", java.lang.Long.toString(info.getLong("pos")), key)));
                }
            }
            top += 22;
        }

        ListTag items = info.getList("items", Tag.TAG_COMPOUND);
        // Unlike the input caption, the storage multiplier is shown as is, without a floor of 1.
        int size = info.getInt("size"), mult = info.getInt("mult");
        g.drawString(font, "Storage", left, top, Draw.argb(255, 0xE6ECF5), false);
        small(g, info.getInt("used") + "/" + size + " slots \u00b7 stacks \u00d7" + mult
                + (info.getInt("ports") > 0 ? " \u00b7 pull from the core or its ports" : " \u00b7 pull from the core with hoppers or Create"),
                left + 46, top + 1, Draw.argb(190, 0x8C9BB4));
        top += 12;

        int cell = 20;
        int per = (w - 36) / cell;
        // Same paging as the picker, with 20-pixel cells and a 30-pixel bottom margin for the
        // button row.
        int visible = per * Math.max(1, (y + h - 30 - top) / cell);
        int pages = Math.max(1, (items.size() + visible - 1) / visible);
        // Clamps the storage page so it stays valid after items are taken.
        page = Math.max(0, Math.min(page, pages - 1));
        String coming = null;
        for (int i = 0; i < visible; i++) {
            int cx = left + i % per * cell, cy = top + i / per * cell;
            g.fill(cx, cy, cx + cell - 2, cy + cell - 2, Draw.argb(64, 0x5CC8FF));
            int index = page * visible + i;
            if (index >= items.size()) continue;
            CompoundTag entry = items.getCompound(index);
            ItemStack stack = Minecraft.getInstance().level == null ? ItemStack.EMPTY
                    : ItemStack.parseOptional(Minecraft.getInstance().level.registryAccess(), entry.getCompound("item"));
            g.renderItem(stack, cx + 1, cy + 1);
            PoseStack pose = g.pose();
            pose.pushPose();
            pose.translate(0, 0, 200);
            String count = count(entry.getInt("count"));
            small(g, count, cx + cell - 3 - (int) (font.width(count) * 0.75f), cy + cell - 9, -1);
            pose.popPose();
            boolean hover = mxv >= cx && mxv < cx + cell - 2 && myv >= cy && myv < cy + cell - 2;
            if (hover) {
                Draw.outline(g, cx, cy, cell - 2, cell - 2, 2, Draw.argb(224, 0xFFCE6E));
                coming = stack.getHoverName().getString() + " \u00b7 " + entry.getInt("count") + "/" + entry.getInt("cap") + " \u00b7 click to take a stack";
            }
            // The key is the entry's slot number, so a click takes from that slot even when pages
            // shift.
            String key = Integer.toString(entry.getInt("slot"));
            hits.add(new Hit(cx, cy, cell - 2, cell - 2, () -> send("ws_take", pos, key)));
        }
        int buttonY = y + h - 24;
        if (pages > 1) {
            button(g, "<", left, buttonY, 16, 16, page > 0, () -> page--);
            small(g, (page + 1) + "/" + pages, left + 20, buttonY + 5, Draw.argb(200, 0x8C9BB4));
            button(g, ">", left + 40, buttonY, 16, 16, page < pages - 1, () -> page++);
        }
        // Take everything is disabled while storage is empty.
        button(g, "Take everything", x + w / 2 - 70, buttonY, 90, 16, !items.isEmpty(), () -> send("ws_take", pos, "all"), 0x7CF2A8);
        button(g, "Close", x + w / 2 + 26, buttonY, 50, 16, true, this::onClose);
        // The storage tooltip is drawn last at z 300, above the items and counts.
        if (coming != null) {
            int tw = (int) (font.width(coming) * 0.75f) + 8;
            PoseStack pose = g.pose();
            pose.pushPose();
            pose.translate(0, 0, 300);
            Draw.clippedPanel(g, mxv + 8, myv - 12, tw, 11, 2, 1f);
            small(g, coming, mxv + 12, myv - 10, Draw.argb(255, 0xE6ECF5));
            pose.popPose();
        }
    }
}
