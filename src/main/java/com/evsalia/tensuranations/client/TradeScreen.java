/*
 * Draws a six-tab trading screen from the CompoundTag info supplied by the server, and turns
 * clicks into send calls that carry a command string and two string arguments. body picks the tab
 * from info and hands off to one drawing method per tab, and each method adds its hit regions and
 * hover state as it draws. Paged tabs show only the slice that starts at info's offset. When the
 * scrolled view leaves that slice they request a new page, and wantedOffset suppresses repeat
 * requests until update clears it. Search, quantity and price text are kept here on the client:
 * search edits re-request page 0 and quantity edits re-request a quote.
 */
package com.evsalia.tensuranations.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/** Trading post: market, selling, own listings, barter offers, collection and trading with Dwargon. */
final class TradeScreen extends PanelScreen {
    /**
     * scroll is shared by whichever tab is showing and counts rows, or grid lines in the Sell and
     * server-market grids. It is clamped only when a tab draws, so scrolling can push it past the
     * end until the next frame. offerScroll counts rows of the offers list under the Listings tab.
     */
    private int scroll, offerScroll;
    /**
     * lastTab detects tab switches in body. query, qty and price hold the text of focus boxes 1, 2
     * and 3.
     */
    private String lastTab = "", query = "", qty = "1", price = "";
    /** 0 none, 1 search, 2 quantity, 3 price. */
    private int focus;
    /** The offset last requested from the server; -1 means none is pending. */
    private int wantedOffset = -1;
    /**
     * Set during drawing by whatever item the pointer is over and cleared at the start of each
     * body call, so the tooltip drawn last in body reflects only the current frame.
     */
    private ItemStack hoverStack;
    /**
     * Extra tooltip line for hoverStack; it is null when a row is hovered on the Listings tab.
     */
    private String hoverExtra;

    TradeScreen(CompoundTag info) { super("Trading Post", info, 390, 346); }

    /**
     * Rebuilds the ItemStack stored under "item" in an entry using the client level's registries.
     * With no level loaded it returns ItemStack.EMPTY, which the hover checks treat as nothing to
     * show.
     */
    private ItemStack itemOf(CompoundTag ci) {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? ItemStack.EMPTY
                : ItemStack.parseOptional(level.registryAccess(), ci.getCompound("item"));
    }

    /**
     * Shortens a stack count for an icon corner using truncating division: 2500 gives "2k",
     * 1_499_999 gives "1m" and 37 stays "37". A count of 1, 0 or below gives an empty string, so
     * no label is drawn.
     */
    private static String abbrev(int n) {
        return n >= 1_000_000 ? (n / 1_000_000) + "m" : n >= 1000 ? (n / 1000) + "k"
                : n > 1 ? Integer.toString(n) : "";
    }

    /** A storage item as a compact icon cell. */
    private void icon(GuiGraphics g, CompoundTag ci, int x, int y, String tip) {
        // Draws one 18-pixel cell with its item and abbreviated count, and records it as the
        // hovered stack when the pointer is inside. tip replaces the default "N in total" tooltip
        // line.
        ItemStack st = itemOf(ci);
        boolean over = mxv >= x && mxv < x + 18 && myv >= y && myv < y + 18;

        Draw.clippedPanel(g, x, y, 18, 18, 2, over ? 1f : 0.6f);
        g.renderItem(st, x + 1, y + 1);
        String a = abbrev(ci.getInt("count"));
        if (!a.isEmpty()) {
            var pose = g.pose();
            pose.pushPose();
            // Pushes the count 200 units forward so it draws over the rendered item; the pose is
            // popped straight after so later drawing is unaffected.
            pose.translate(0, 0, 200);
            // Right-aligns the label against the cell edge using 0.75 of the font width, the
            // factor this screen uses wherever it measures small text.
            small(g, a, x + 17 - (int)(font.width(a) * 0.75f), y + 12, 0xFFFFFFFF);
            pose.popPose();
        }
        // An empty stack never becomes the hovered stack, so a cell whose item could not be
        // rebuilt shows no tooltip.
        if (over && !st.isEmpty()) {
            hoverStack = st;
            hoverExtra = tip != null ? tip : ci.getInt("count") + " in total";
        }
    }

    /** A typing box; id is the focus id it represents. */
    private void field(GuiGraphics g, int id, String lbl, String text, int x, int y, int w, long now) {
        // Draws a labelled one-line box for focus id 1 (search), 2 (quantity) or 3 (price).
        // Clicking it only moves focus; the text itself changes in charTyped and keyPressed.
        boolean on = focus == id;
        small(g, lbl, x, y - 9, Draw.argb(190, 0x8C9BB4));
        Draw.clippedPanel(g, x, y, w, 14, 3, on ? 1f : 0.6f);
        if (on) Draw.outline(g, x, y, w, 14, 3, Draw.argb(224, 0x5CC8FF));
        // An unfocused empty box shows "..."; a focused box appends an underscore on alternate
        // 500-step intervals of now. For example, now 1200 gives 2, which is even, so the cursor
        // shows.
        String show = text.isEmpty() && !on ? "..." : text + (on && (now / 500) % 2 == 0 ? "_" : "");
        g.drawString(font, clip(show, w - 8), x + 4, y + 3,
                text.isEmpty() && !on ? Draw.argb(150, 0x8C9BB4) : 0xFFFFFFFF, false);
        // Registers the box as a click area whose action makes it the focused box.
        hits.add(new Hit(x, y, w, 14, () -> focus = id));
    }

    /** A tab button: the highlighted one carries a rule beneath it. */
    private void tabButton(GuiGraphics g, String id, String label, int x, int w, String tab) {
        // Clicking a tab asks the server to switch and drops local focus. The tab actually shown
        // still comes from info, so the screen changes only once new info arrives.
        button(g, label, x, y + 28, w, 14, true, () -> { send("trade_tab", id, ""); focus = 0; }, 0x5CC8FF);
        // The rule sits one pixel below the 14-pixel button and is drawn only under the tab that
        // matches info's current tab.
        if (id.equals(tab))
            g.fill(x, y + 28 + 15, x + w, y + 28 + 16, Draw.argb(255, 0xFFCE6E));
    }

    /**
     * Clears the hover state and resets per-tab state on a tab switch. It then draws the tab
     * strip, the treasury, the selected tab and the Close button, and finally the tooltip so that
     * it sits over everything drawn before it.
     */
    @Override
    protected void body(GuiGraphics g, long now) {
        hoverStack = null;
        String tab = info.getString("tab");
        // A new tab restarts scrolling and paging and takes the search text the server reports for
        // that tab, discarding any local query.
        if (!tab.equals(lastTab)) {
            lastTab = tab; scroll = 0; offerScroll = 0; wantedOffset = -1;
            focus = 0;
            query = info.getString("query");
        }

        // tx walks the tab strip from left to right, advancing each time by the button width plus
        // a 4-pixel gap.
        int x = this.x + 18, tx = x;
        tabButton(g, "market", "Market", tx, 50, tab); tx += 54;
        tabButton(g, "sell", "Sell", tx, 40, tab); tx += 44;
        tabButton(g, "listings", "Listings " + info.getInt("myListings") + "/" + info.getInt("maxListings"), tx, 74, tab); tx += 78;
        tabButton(g, "offers", "Offers " + info.getInt("myOffers"), tx, 56, tab); tx += 60;
        tabButton(g, "collect", "Collect" + (info.getInt("inbox") > 0 ? " " + info.getInt("inbox") : ""), tx, 60, tab); tx += 64;
        tabButton(g, "server", "Dwargon", tx, 54, tab);

        String tl = "Treasury: " + info.getString("treasury");
        // Right-aligned 18 pixels in from the panel's right edge.
        small(g, tl, this.x + w - 18 - (int)(font.width(tl) * 0.75f), this.y + 14, Draw.argb(230, 0xFFCE6E));

        // Any unknown or empty tab falls back to the market.
        switch (tab) {
            case "sell" -> sell(g, x, now);
            case "listings" -> listings(g, x);
            case "offers" -> offersOut(g, x);
            case "collect" -> collect(g, x);
            case "server" -> server(g, x, now);
            default -> market(g, x, now);
        }

        button(g, "Close", this.x + w / 2 - 25, this.y + h - 22, 50, 16, true, this::onClose);

        if (hoverStack != null && !hoverStack.isEmpty())
            itemTooltip(g, hoverStack, hoverExtra);
    }

    /**
     * Gates only the action buttons; browsing, searching and selecting stay available without the
     * canTrade flag.
     */
    private boolean canManage() {
        return info.getBoolean("canTrade");
    }

    /**
     * The search box is focus id 1. When it is empty and unfocused, its "..." placeholder is
     * painted over and replaced with "Search...".
     */
    private void searchBox(GuiGraphics g, int x, int y, int w, long now) {
        field(g, 1, "", query, x, y, w, now);
        if (query.isEmpty() && focus != 1) {
            g.fill(x + 3, y + 2, x + w - 3, y + 12, Draw.argb(255, 0x101E3A));
            g.drawString(font, "Search...", x + 4, y + 3, Draw.argb(150, 0x8C9BB4), false);
        }
    }

    // --- Market ----------------------------------------------------------

    private void market(GuiGraphics g, int x, long now) {
        // Market rows arrive as one page: entry k of listings is overall row offset + k, and total
        // counts rows across all pages.
        ListTag list = info.getList("listings", Tag.TAG_COMPOUND);
        int total = info.getInt("total"), offset = info.getInt("offset");
        int y = this.y + 52;

        searchBox(g, x, y, 150, now);
        small(g, clipSmall(total + " listings"
                + (canManage() ? "" : " \u00b7 you can browse; Rulers, Co-Rulers, Generals and Stewards trade"),
                w - 36 - 156), x + 156, y + 4, Draw.argb(190, 0x8C9BB4));
        y += 20;

        // Rows are 20 pixels high and stop 100 pixels above the panel's bottom, which leaves room
        // for the detail panel.
        int rowH = 20, bottom = this.y + h - 100;
        int visible = Math.max(1, (bottom - y) / rowH);
        // Clamps scroll to the range 0 through total - visible; for example, total 12 with 9
        // visible rows allows scroll 0 to 3.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, total - visible)));

        // Ask the server for another page when the visible rows fall outside what it sent.
        if (total > 0 && (scroll < offset || Math.min(total, scroll + visible) > offset + list.size())) {
            // The page is requested five rows before the view so that small scrolls upward stay
            // covered. wantedOffset stops the same request from being resent every frame. For
            // example, scroll 40 with a 30-row page at offset 0 asks once for offset 35.
            if (wantedOffset != Math.max(0, scroll - 5)) {
                wantedOffset = Math.max(0, scroll - 5);
                send("trade_view", Integer.toString(wantedOffset), query);
            }
        }
        // With no results, an empty query means nothing is listed at all; otherwise the search
        // matched nothing.
        if (total == 0) {
            para(g, query.isEmpty() ? "Nothing is for sale yet. List something in the Sell tab."
                    : "Nothing matches that search.", x, y, w - 36, Draw.argb(200, 0x8C9BB4));
        }

        // selId is the UUID string of the selected listing; an empty string means nothing is
        // selected, and the detail panel then shows a hint.
        String sel = info.getString("selId");
        for (int i = scroll; i < total && i < scroll + visible; i++) {
            int idx = i - offset;
            // Rows inside the view but outside the received page stay blank until the requested
            // page arrives.
            if (idx < 0 || idx >= list.size()) continue;
            CompoundTag l = list.getCompound(idx);
            int ry = y + (i - scroll) * rowH;
            boolean isSel = l.getUUID("id").toString().equals(sel);
            // The hover region covers the whole row width of w - 36 and 18 of the 20 pixels of row
            // height.
            boolean hov = mxv >= x && mxv < x + w - 36 && myv >= ry && myv < ry + 18;

            Draw.clippedPanel(g, x, ry, w - 36, 18, 2, isSel || hov ? 1f : 0.6f);
            if (isSel) Draw.outline(g, x, ry, w - 36, 18, 2, Draw.argb(224, 0xFFCE6E));
            ItemStack st = itemOf(l);
            g.renderItem(st, x + 1, ry + 1);
            g.drawString(font, clip(l.getInt("count") + "x " + st.getHoverName().getString(), 150),
                    x + 22, ry + 5, 0xFFFFFFFF, false);

            // The price on the right, the seller beneath it:
            String price = l.getBoolean("barter") ? "Barter"
                    : l.getString("unit") + " each";
            // Right-aligned 6 pixels in from the row's end. Barter listings show a label instead
            // of a unit price.
            small(g, price, x + w - 36 - (int)(font.width(price) * 0.75f) - 6, ry + 3,
                    Draw.argb(255, l.getBoolean("barter") ? 0x5CC8FF : 0xFFCE6E));
            // Rows flagged mine show "Yours" instead of the seller, and the war flag adds a note
            // and switches the colour.
            small(g, clipSmall((l.getBoolean("mine") ? "Yours" : l.getString("seller"))
                    + (l.getBoolean("war") ? " \u00b7 at war" : ""), 110), x + w - 36 - 116, ry + 11,
                    Draw.argb(200, l.getBoolean("war") ? 0xFF6B6B : 0x8C9BB4));

            // Clicking a row selects it and sends the typed quantity, so the server can quote that
            // amount.
            String id = l.getUUID("id").toString();
            hits.add(new Hit(x, ry, w - 36, 18, () ->
                    send("trade_select", id, Integer.toString(parseQty()))));
            if (hov && !st.isEmpty()) {
                hoverStack = st;
                hoverExtra = "Seller: " + l.getString("seller")
                        + (l.getBoolean("barter") ? " \u00b7 barter"
                            : " \u00b7 " + l.getString("unit") + " each, tax " + l.getInt("tax") + "%");
            }
        }

        // The detail + action panel:
        int py = bottom + 4;
        // The detail panel appears only once the server reports a selection. quote and quoteOk
        // also come from the server, and Buy stays disabled unless quoteOk is set and canManage
        // allows trading.
        if (!sel.isEmpty()) {
            Draw.clippedPanel(g, x, py - 4, w - 36, 64, 3, 0.7f);
            small(g, clipSmall(info.getString("quote"), w - 50), x + 6, py + 1,
                    Draw.argb(240, info.getBoolean("quoteOk") ? 0x7CF2A8 : 0xE6ECF5));

            field(g, 2, "Amount (1-" + info.getInt("selCount") + ")", qty, x + 6, py + 22, 70, now);
            boolean can = canManage();
            button(g, "Buy", x + 84, py + 22, 50, 14, can && info.getBoolean("quoteOk"),
                    () -> send("trade_buy", sel, Integer.toString(parseQty())), 0x7CF2A8);
            // All copies the server's selCount into the quantity box and re-requests the quote at
            // that amount. It stays enabled even without trading rights.
            button(g, "All", x + 138, py + 22, 34, 14, true,
                    () -> { qty = Integer.toString(info.getInt("selCount"));
                            send("trade_select", sel, qty); }, 0x5CC8FF);
            // Offer mode is offered only for listings that selBarter marks as barter.
            if (info.getBoolean("selBarter"))
                button(g, "Make an offer...", x + 180, py + 22, 96, 14, can,
                        () -> send("trade_offermode", sel, ""), 0x5CC8FF);

            small(g, clipSmall("Sales are final. Price + tax comes from your treasury; the items go straight into your storage.",
                    w - 50), x + 6, py + 44, Draw.argb(160, 0x8C9BB4));
        } else {
            small(g, "Pick a listing to see its price with tax.", x, py + 2, Draw.argb(170, 0x8C9BB4));
        }
    }

    /**
     * Reads the quantity box as at least 1: empty or non-numeric text gives 1, and "0" also gives
     * 1. charTyped allows at most nine digits, so the parse cannot overflow an int.
     */
    private int parseQty() {
        try { return Math.max(1, Integer.parseInt(qty.trim())); }
        catch (NumberFormatException e) { return 1; }
    }

    // --- Sell ------------------------------------------------------------

    private void sell(GuiGraphics g, int x, long now) {
        // When info holds a target, the Sell tab shows the offer panel and offer instructions
        // instead of the listing panel. Item clicks send trade_pick in either mode.
        boolean showingOffer = info.contains("target");
        ListTag list = info.getList("items", Tag.TAG_COMPOUND);
        int total = info.getInt("total"), offset = info.getInt("offset");
        int y = this.y + 52;

        searchBox(g, x, y, 150, now);
        small(g, clipSmall(showingOffer ? "Click items from your storage to add them to the offer (amount below)."
                : "Click an item from your storage to list it.", w - 36 - 156),
                x + 156, y + 4, Draw.argb(190, 0x8C9BB4));
        y += 20;

        // The grid uses 20-pixel cells, so cols is how many fit in the inner width; scroll here
        // counts grid lines, not items.
        int cols = (w - 36) / 20;
        int top = this.y + 52 + 20, bottom = this.y + h - 106;
        // Visible lines are capped so that rows * cols stays within 120 items; for example, 17
        // columns give 120 / 17 = 7 lines, or 119 cells.
        int rows = Math.max(1, Math.min(120 / cols, (bottom - top) / 20));
        // Number of grid lines, rounded up; for example, 35 items in 17 columns need 3 lines.
        int line = (total + cols - 1) / cols;
        scroll = Math.max(0, Math.min(scroll, Math.max(0, line - rows)));
        // from and to bound the visible item indices, with to cut off at total.
        int from = scroll * cols, to = Math.min(total, (scroll + rows) * cols);
        if (total > 0 && (from < offset || to > offset + list.size())) {
            // Starts the requested page three rows before the first visible item, but late enough
            // that the server's 126-item page still reaches the last visible one.
            if (wantedOffset != Math.max(0, Math.max(from - cols * 3, to - 126))) {
                // Example with 17 columns at scroll 10: from is 170 and to is 289, so max(119,
                // 163) requests offset 163, whose page covers items 163 to 288.
                wantedOffset = Math.max(0, Math.max(from - cols * 3, to - 126));
                send("trade_view", Integer.toString(wantedOffset), query);
            }
        }
        // The message depends only on whether a search is active.
        if (total == 0) {
            para(g, "Your storage has nothing" + (query.isEmpty() ? "." : " matching that."),
                    x, y, w - 36, Draw.argb(200, 0x8C9BB4));
        }

        for (int i = from; i < to; i++) {
            int idx = i - offset;
            if (idx < 0 || idx >= list.size()) continue;
            CompoundTag ci = list.getCompound(idx);
            // Items fill the grid row by row, starting from the first visible index.
            int ix = x + ((i - from) % cols) * 20, iy = y + ((i - from) / cols) * 20;
            icon(g, ci, ix, iy, "Stored: " + ci.getInt("count"));
            // The pick message carries the entry's storage slot number, not the item index, along
            // with the typed quantity.
            String slot = Integer.toString(ci.getInt("slot"));
            hits.add(new Hit(ix, iy, 18, 18, () ->
                    send("trade_pick", slot, Integer.toString(parseQty()))));
        }

        // Both modes share the bottom panel; offerPanel and sellPanel draw into it.
        int py = this.y + h - 98;
        Draw.clippedPanel(g, x, py, w - 36, 70, 3, 0.7f);

        if (showingOffer) offerPanel(g, x, py, now);
        else sellPanel(g, x, py, now);
    }

    /**
     * Until a sellItem is chosen this panel only explains listing. Once one is chosen it shows the
     * item, its stored count, and the quantity and price boxes.
     */
    private void sellPanel(GuiGraphics g, int x, int y, long now) {
        if (!info.contains("sellItem")) {
            para(g, "List items for coins or for barter. Anything you list leaves your storage and is held safely until it sells or you cancel.",
                    x + 6, y + 6, w - 48, Draw.argb(190, 0x8C9BB4));
            return;
        }
        CompoundTag ci = info.getCompound("sellItem");
        ItemStack st = itemOf(ci);
        g.renderItem(st, x + 6, y + 4);
        g.drawString(font, clip(st.getHoverName().getString(), 190), x + 28, y + 5, 0xFFFFFFFF, false);
        small(g, "In storage: " + ci.getInt("count"), x + 28, y + 15, Draw.argb(200, 0x8C9BB4));

        field(g, 2, "How many", qty, x + 6, y + 36, 60, now);
        // The price is sent as typed text and is not checked on this side.
        field(g, 3, "Price each (like 5s, 2g, 1g 50s)", price, x + 74, y + 36, 110, now);
        boolean can = canManage();
        // Both listing buttons send the parsed quantity; the barter button sends no price.
        button(g, "List for sale", x + 194, y + 36, 78, 14, can,
                () -> send("trade_list", Integer.toString(parseQty()), price), 0x7CF2A8);
        button(g, "List for barter", x + 276, y + 36, 78, 14, can,
                () -> send("trade_list_barter", Integer.toString(parseQty()), ""), 0x5CC8FF);
        small(g, clipSmall("Barter listings take offers from other nations instead of coins.",
                w - 50), x + 6, y + 56, Draw.argb(160, 0x8C9BB4));
    }

    private void offerPanel(GuiGraphics g, int x, int y, long now) {
        // target is the listing being bid on, and lines holds the items put into the offer so far.
        CompoundTag t = info.getCompound("target");
        ItemStack st = itemOf(t);
        small(g, clipSmall("Offering for " + t.getInt("count") + "x " + st.getHoverName().getString()
                + " from " + t.getString("seller"), w - 60), x + 6, y + 5, Draw.argb(240, 0xFFCE6E));

        ListTag lines = info.getList("lines", Tag.TAG_COMPOUND);
        for (int i = 0; i < lines.size(); i++) {
            CompoundTag ci = lines.getCompound(i);
            // Offer items sit in a single row 22 pixels apart, with no wrapping or scrolling.
            int ix = x + 6 + i * 22;
            icon(g, ci, ix, y + 16, "Click to remove from the offer");
            String n = Integer.toString(i);
            // Clicking an item removes that offer line by its position in lines.
            hits.add(new Hit(ix, y + 16, 18, 18, () -> send("trade_unpick", n, "")));
        }
        if (lines.isEmpty())
            small(g, "Nothing yet. Click items above.", x + 6, y + 22, Draw.argb(170, 0x8C9BB4));

        field(g, 2, "Amount to add", qty, x + 6, y + 48, 70, now);
        // Sending needs trading rights and at least one offered item. Cancel is always enabled and
        // sends trade_offermode with an empty id.
        button(g, "Send offer", x + 90, y + 48, 70, 14, canManage() && !lines.isEmpty(),
                () -> send("trade_offer", "", ""), 0x7CF2A8);
        button(g, "Cancel", x + 164, y + 48, 50, 14, true,
                () -> send("trade_offermode", "", ""), 0xFF6B6B);
        small(g, clipSmall("Held safely until answered; pull back any time.",
                w - 36 - 232), x + 222, y + 52, Draw.argb(160, 0x8C9BB4));
    }

    // --- Server trading --------------------------------------------------

    private static final String[] CAT_LABEL = { "All", "Crops", "Ores", "Metals", "Gems",
            "Drops", "Fish", "Food", "Rare" };
    /**
     * CAT_ID pairs with CAT_LABEL by index, and the chip loop runs over CAT_ID's length, so both
     * arrays must keep the same length and order. The empty id belongs to All.
     */
    private static final String[] CAT_ID = { "", "crops", "ore", "metals", "gems",
            "drops", "fish", "food", "rare" };

    private void server(GuiGraphics g, int x, long now) {
        // Any mode other than "buy", including a missing one, counts as selling to the server
        // market.
        boolean selling = !info.getString("mk").equals("buy");
        String cat = info.getString("cat");
        ListTag list = info.getList("items", Tag.TAG_COMPOUND);
        int total = info.getInt("total"), offset = info.getInt("offset");
        int y = this.y + 52;
        // right is the inner right edge, used to fit the rate text and the count text.
        int right = this.x + w - 18;

        // Mode + the current rate:
        button(g, "Sell to Dwargon", x, y - 2, 92, 14, !selling, () -> {
            // Each mode button is enabled only while the other mode is shown. Switching clears
            // scroll, the pending page and the local search, so the new list starts fresh.
            send("trade_mode", "sell", ""); scroll = 0; wantedOffset = -1; query = "";
        }, 0x7CF2A8);
        button(g, "Buy from Dwargon", x + 96, y - 2, 96, 14, selling, () -> {
            send("trade_mode", "buy", ""); scroll = 0; wantedOffset = -1; query = "";
        }, 0x5CC8FF);
        small(g, clipSmall(selling
                        ? "Pays " + info.getString("rateSell") + " of value, changes daily"
                        : "Costs " + info.getString("rateBuy") + " of value, changes daily",
                right - (x + 198)), x + 198, y + 2, Draw.argb(190, 0x8C9BB4));

        // Category chips:
        y += 18;
        int cx = x;
        for (int i = 0; i < CAT_ID.length; i++) {
            // Each chip is the label's small-text width plus 14 pixels of padding, and chips sit 3
            // pixels apart.
            int cw = (int)(font.width(CAT_LABEL[i]) * 0.75f) + 14;
            String id = CAT_ID[i];
            // The chip for the current category is drawn disabled, which marks it as chosen.
            // Clicking another chip resets scroll and the pending page.
            button(g, CAT_LABEL[i], cx, y, cw, 12, !id.equals(cat), () -> {
                send("trade_cat", id, ""); scroll = 0; wantedOffset = -1;
            }, 0x5CC8FF);
            cx += cw + 3;
        }
        y += 16;

        searchBox(g, x, y, 150, now);
        small(g, clipSmall(total + (selling ? " items you could sell" : " in stock today")
                        + (canManage() ? "" : " \u00b7 only Rulers, Co-Rulers, Generals and Stewards trade"),
                right - (x + 156)), x + 156, y + 4, Draw.argb(190, 0x8C9BB4));
        y += 20;

        int cols = (w - 36) / 20;
        // This grid starts 54 pixels below the content top, under the mode buttons, chips and
        // search box, and shows at most 8 lines.
        int top = this.y + 52 + 54, bottom = this.y + h - 96;
        int rows = Math.max(1, Math.min(8, (bottom - top) / 20));
        int line = (total + cols - 1) / cols;
        scroll = Math.max(0, Math.min(scroll, Math.max(0, line - rows)));
        int from = scroll * cols, to = Math.min(total, (scroll + rows) * cols);
        if (total > 0 && (from < offset || to > offset + list.size())) {
            // Requests a page starting one grid line before the first visible item; for example,
            // from 34 with 17 columns asks for offset 17.
            if (wantedOffset != Math.max(0, from - cols)) {
                wantedOffset = Math.max(0, from - cols);
                send("trade_view", Integer.toString(wantedOffset), query);
            }
        }
        if (total == 0) {
            para(g, selling ? "Nothing in your storage fits here. Dwargon buys valuables, drops, crops and fish."
                    : "Nothing in stock matches that. The stock changes every day.",
                    x, y, w - 36, Draw.argb(200, 0x8C9BB4));
        }

        String sel = info.getString("selId");
        for (int i = from; i < to; i++) {
            int idx = i - offset;
            if (idx < 0 || idx >= list.size()) continue;
            CompoundTag ci = list.getCompound(idx);
            int ix = x + ((i - from) % cols) * 20, iy = y + ((i - from) / cols) * 20;
            // Tooltip with stock, unit price and today's change:
            int trend = ci.getInt("trend");
            icon(g, ci, ix, iy,
                    (selling ? "In storage: " + ci.getInt("count") + " \u00b7 " : "")
                    + ci.getString("unit") + " each \u00b7 "
                    + (trend >= 0 ? "+" : "") + trend + "% today"
                    + (selling ? (trend >= 0 ? " (pays more)" : " (pays less)")
                               : (trend >= 0 ? " (costs more)" : " (costs less)")));

            // The selected item gets an outline, matched by its id string. Moves of 8% or more
            // either way also get a corner mark: green when the move favours the player (a rise
            // when selling, a fall when buying) and red otherwise.
            if (ci.getString("id").equals(sel))
                Draw.outline(g, ix, iy, 18, 18, 2, Draw.argb(224, 0xFFCE6E));
            // A small corner mark when the price has moved a lot:
            if (Math.abs(trend) >= 8)
                g.fill(ix + 1, iy + 1, ix + 4, iy + 4,
                        (trend > 0) == selling ? Draw.argb(255, 0x7CF2A8) : Draw.argb(255, 0xFF6B6B));
            String id = ci.getString("id");
            // Clicking asks for a quote on the item at the typed quantity.
            hits.add(new Hit(ix, iy, 18, 18, () ->
                    send("trade_msel", id, Integer.toString(parseQty()))));
        }

        small(g, selling ? "Green corner: pays more today. Red: pays less."
                : "Green corner: cheaper today. Red: costs more.",
                x, bottom - 2, Draw.argb(150, 0x8C9BB4));

        // The action panel:
        int py = this.y + h - 90;
        Draw.clippedPanel(g, x, py, w - 36, 62, 3, 0.7f);
        // With nothing selected, the panel shows only a hint and the method ends here.
        if (sel.isEmpty()) {
            small(g, "Click an item to see what it " + (selling ? "sells" : "costs") + " for today.",
                    x + 6, py + 6, Draw.argb(170, 0x8C9BB4));
            return;
        }
        small(g, clipSmall(info.getString("quote"), w - 50), x + 6, py + 5,
                Draw.argb(240, info.getBoolean("quoteOk") ? 0x7CF2A8 : 0xE6ECF5));
        // The 1-to-selCount range appears in the label only in sell mode.
        field(g, 2, "Amount" + (selling ? " (1-" + info.getInt("selCount") + ")" : ""), qty, x + 6, py + 28, 70, now);
        // The sell buttons and Buy all need trading rights and an acceptable quote from the
        // server.
        boolean can = canManage() && info.getBoolean("quoteOk");
        if (selling) {
            button(g, "Sell", x + 84, py + 28, 50, 14, can,
                    () -> send("trade_msell", sel, Integer.toString(parseQty())), 0x7CF2A8);
            // Sell all sends selCount directly and ignores the typed quantity.
            button(g, "Sell all", x + 138, py + 28, 56, 14, can,
                    () -> send("trade_msell", sel, Integer.toString(info.getInt("selCount"))), 0x7CF2A8);
        } else {
            button(g, "Buy", x + 84, py + 28, 50, 14, can,
                    () -> send("trade_mbuy", sel, Integer.toString(parseQty())), 0x7CF2A8);
        }
        small(g, clipSmall("Final sale. Coins go through the treasury, items through your storage.",
                w - 50), x + 6, py + 50, Draw.argb(160, 0x8C9BB4));
    }

    // --- Your own listings -----------------------------------------------

    private void listings(GuiGraphics g, int x) {
        // Own listings are read without any offset, so scroll indexes this list directly.
        ListTag list = info.getList("listings", Tag.TAG_COMPOUND);
        int y = this.y + 52;
        small(g, clipSmall("Items you have for sale. Cancelling returns them to your storage.", w - 36),
                x, y, Draw.argb(190, 0x8C9BB4));
        y += 12;

        if (list.isEmpty()) {
            para(g, "You have nothing listed. Use the Sell tab.", x, y, w - 36, Draw.argb(200, 0x8C9BB4));
            return;
        }

        // Exactly five rows are shown; the offers area below them starts at a fixed height that
        // mouseScrolled also relies on.
        int rowH = 20, visible = 5;
        scroll = Math.max(0, Math.min(scroll, Math.max(0, list.size() - visible)));
        String sel = info.getString("selId");
        boolean can = canManage();

        for (int i = scroll; i < list.size() && i < scroll + visible; i++) {
            CompoundTag l = list.getCompound(i);
            int ry = y + (i - scroll) * rowH;
            String id = l.getUUID("id").toString();
            boolean isSel = id.equals(sel);
            // Hover stops short of the Cancel button. The click area (w - 110 wide) also ends
            // before the button's left edge at w - 88, so pressing Cancel never selects the row as
            // well.
            boolean hov = mxv >= x && mxv < x + w - 100 && myv >= ry && myv < ry + 18;

            Draw.clippedPanel(g, x, ry, w - 36, 18, 2, isSel || hov ? 1f : 0.6f);
            if (isSel) Draw.outline(g, x, ry, w - 36, 18, 2, Draw.argb(224, 0xFFCE6E));

            ItemStack st = itemOf(l);
            g.renderItem(st, x + 1, ry + 1);
            g.drawString(font, clip(l.getInt("count") + "x " + st.getHoverName().getString(), 150),
                    x + 22, ry + 5, 0xFFFFFFFF, false);
            String ask = l.getBoolean("barter") ? "Barter \u00b7 " + l.getInt("offers") + " offers"
                    : l.getString("unit") + " each";
            small(g, ask, x + 180, ry + 7, Draw.argb(255, l.getBoolean("barter") ? 0x5CC8FF : 0xFFCE6E));

            // Selecting a row sends quantity 1 and rewinds the offers list, which belonged to the
            // previous selection.
            hits.add(new Hit(x, ry, w - 110, 18, () -> { send("trade_select", id, "1"); offerScroll = 0; }));
            button(g, "Cancel", x + w - 36 - 52, ry + 2, 50, 14, can, () -> send("trade_cancel", id, ""), 0xFF6B6B);

            if (hov && !st.isEmpty()) { hoverStack = st; hoverExtra = null; }
        }

        // Offers on the selected barter listing, each with accept/decline:
        int oy = y + visible * rowH + 6;
        ListTag offers = info.getList("offers", Tag.TAG_COMPOUND);
        // Offers appear only when a listing is selected and the server sent an offers list, even
        // an empty one.
        if (!sel.isEmpty() && info.contains("offers")) {
            small(g, offers.isEmpty() ? "No offers on this listing yet."
                            : "Offers on this listing \u00b7 accept one to trade; the rest are sent back.",
                    x, oy, Draw.argb(220, 0x9FE0FF));
            oy += 11;
            // Number of 26-pixel offer rows that fit above the bottom margin, at least 1.
            int ov = Math.max(1, (this.y + h - 34 - 8 - oy) / 26);
            offerScroll = Math.max(0, Math.min(offerScroll, Math.max(0, offers.size() - ov)));
            for (int i = offerScroll; i < offers.size() && i < offerScroll + ov; i++) {
                CompoundTag o = offers.getCompound(i);
                int oy2 = oy + (i - offerScroll) * 26;
                Draw.clippedPanel(g, x, oy2, w - 36, 24, 2, 0.6f);
                small(g, clipSmall(o.getString("from"), 70), x + 4, oy2 + 8, Draw.argb(230, 0xE6ECF5));

                ListTag oi = o.getList("items", Tag.TAG_COMPOUND);
                // All items of an offer are drawn in one unwrapped row, and each icon uses the
                // default count tooltip.
                for (int j = 0; j < oi.size(); j++)
                    icon(g, oi.getCompound(j), x + 78 + j * 20, oy2 + 3, null);

                // Accept and Decline act on the offer's own UUID, not the listing's.
                String id = o.getUUID("id").toString();
                button(g, "Accept", x + w - 36 - 100, oy2 + 5, 46, 14, can,
                        () -> send("trade_accept", id, ""), 0x7CF2A8);
                button(g, "Decline", x + w - 36 - 52, oy2 + 5, 48, 14, can,
                        () -> send("trade_decline", id, ""), 0xFF6B6B);
            }
            return;
        }
        small(g, "Click a barter listing to see the offers on it.", x, oy, Draw.argb(170, 0x8C9BB4));
    }

    // --- Offers you've put out ---------------------------------------------

    private void offersOut(GuiGraphics g, int x) {
        // Each row shows the listing the offer bids for, the items put up, and a Withdraw button.
        // Rows are 40 pixels tall, and as many are shown as fit above the bottom margin.
        ListTag list = info.getList("offersOut", Tag.TAG_COMPOUND);
        int y = this.y + 52;
        para(g, "Offers you've put up on barter listings. Your items are held until answered; "
                + "withdraw to get them back.", x, y, w - 36, Draw.argb(190, 0x8C9BB4));
        y += 22;

        if (list.isEmpty()) {
            para(g, "You have no offers out. Pick a barter listing in the Market and choose Make an offer.",
                    x, y, w - 36, Draw.argb(200, 0x8C9BB4));
            return;
        }

        int rowH = 40, visible = Math.max(1, (this.y + h - 34 - y) / rowH);
        scroll = Math.max(0, Math.min(scroll, Math.max(0, list.size() - visible)));
        boolean can = canManage();

        for (int i = scroll; i < list.size() && i < scroll + visible; i++) {
            CompoundTag o = list.getCompound(i);
            int ry = y + (i - scroll) * rowH;
            Draw.clippedPanel(g, x, ry, w - 36, rowH - 2, 2, 0.6f);

            // wanted holds the listed item and count that the offer bids for.
            CompoundTag want = o.getCompound("wanted");
            ItemStack wst = itemOf(want);
            small(g, clipSmall("For " + want.getInt("count") + "x " + wst.getHoverName().getString()
                    + " from " + o.getString("seller"), w - 120), x + 5, ry + 3, Draw.argb(235, 0xFFCE6E));

            ListTag oi = o.getList("items", Tag.TAG_COMPOUND);
            for (int j = 0; j < oi.size(); j++)
                icon(g, oi.getCompound(j), x + 5 + j * 20, ry + 16, null);

            String id = o.getUUID("id").toString();
            button(g, "Withdraw", x + w - 36 - 62, ry + 12, 58, 14, can,
                    () -> send("trade_withdraw", id, ""), 0xFF6B6B);
        }
    }

    // --- Returned items waiting to be collected ----------------------------

    private void collect(GuiGraphics g, int x) {
        // Returned items are drawn as a grid with no scrolling; Collect all needs trading rights
        // and at least one item.
        ListTag list = info.getList("items", Tag.TAG_COMPOUND);
        int y = this.y + 52;
        para(g, "Items that came back (a cancelled listing, a declined or withdrawn offer) but "
                + "didn't fit in your storage wait here. Nothing is ever lost.", x, y, w - 36 - 90,
                Draw.argb(190, 0x8C9BB4));
        button(g, "Collect all", this.x + w - 18 - 80, y, 80, 14, canManage() && !list.isEmpty(),
                () -> send("trade_collect", "", ""), 0x7CF2A8);
        y += 28;

        if (list.isEmpty()) {
            small(g, "Nothing waiting.", x, y, Draw.argb(170, 0x8C9BB4));
            return;
        }
        int cols = (w - 36) / 20;
        for (int i = 0; i < list.size(); i++) {
            int ix = x + (i % cols) * 20, iy = y + (i / cols) * 20;
            // Drawing stops at the first cell whose top passes the bottom limit; later items would
            // only sit lower, so none of them are drawn.
            if (iy > this.y + h - 44) break;
            icon(g, list.getCompound(i), ix, iy, null);
        }
    }

    // --- Typing + interaction --------------------------------------------

    @Override
    public boolean charTyped(char c, int mods) {
        // Characters below space and code 127 go to super, as does every character while no box is
        // focused.
        if (focus == 0 || c < ' ' || c == 127)
            return super.charTyped(c, mods);
        if (focus == 1) {
            // Search text is capped at 32 characters. Each accepted character scrolls back to the
            // top and asks for page 0 with the new query.
            if (query.length() < 32) { query += c; scroll = 0; wantedOffset = -1;
                send("trade_view", "0", query); }
        } else if (focus == 2) {
            // Only digits enter the quantity, at most nine, and each change re-requests the quote.
            if (Character.isDigit(c) && qty.length() < 9) { qty += c; qtyChanged(); }
        } else {
            // Price text takes any printable character up to 24 and is sent only when a listing
            // button is pressed.
            if (price.length() < 24) price += c;
        }
        // Characters are consumed while a box is focused, even when a length limit rejects them.
        return true;
    }

    /** Typing a quantity should price the right amount, live. */
    private void qtyChanged() {
        // Only the market and server-market tabs re-quote, each with its own select message; on
        // the Sell tab the quantity is read when its buttons are clicked.
        String sel = info.getString("selId");
        if (info.getString("tab").equals("market") && !sel.isEmpty())
            send("trade_select", sel, Integer.toString(parseQty()));
        if (info.getString("tab").equals("server") && !sel.isEmpty())
            send("trade_msel", sel, Integer.toString(parseQty()));
    }

    /**
     * Keys not handled below fall through to super.keyPressed, whether or not a box is focused.
     */
    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (focus != 0) {
            // Backspace edits only the focused box and is consumed even when that box is already
            // empty. Search and quantity edits trigger the same requests as typing does.
            if (key == 259) { // backspace
                if (focus == 1 && !query.isEmpty()) { query = query.substring(0, query.length() - 1);
                    scroll = 0; wantedOffset = -1; send("trade_view", "0", query); }
                else if (focus == 2 && !qty.isEmpty()) { qty = qty.substring(0, qty.length() - 1); qtyChanged(); }
                else if (focus == 3 && !price.isEmpty()) price = price.substring(0, price.length() - 1);
                return true;
            }
            // Either of these keys ends editing without sending anything.
            if (key == 257 || key == 335) { focus = 0; return true; }
            // This key clears a non-empty search and refetches page 0, then drops focus. It is
            // consumed, so super.keyPressed never sees it while a box is focused.
            if (key == 256) {
                if (focus == 1 && !query.isEmpty()) { query = ""; scroll = 0; wantedOffset = -1;
                    send("trade_view", "0", ""); }
                focus = 0;
                return true;
            }
        }
        return super.keyPressed(key, scan, mods);
    }

    /**
     * Once new server data is applied, the pending-page marker is cleared, so the next frame can
     * request again if the new page still does not cover the view.
     */
    @Override
    void update(CompoundTag info) {
        super.update(info);
        wantedOffset = -1;
    }

    /**
     * Turns each wheel event into one step: scrolling up gives -1 and scrolling down gives +1. The
     * value is clamped by the drawing code, not here.
     */
    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // On the Listings tab with an offers list, the pointer's y divided by uiScale is compared
        // against y + 170. That is the same 52 + 12 + five 20-pixel rows + 6 offset at which
        // listings draws its offers area, so scrolling below it moves offerScroll instead of
        // scroll.
        int d = -(int) Math.signum(sy);
        // The lower part of the listings tab is the offers list:
        if (info.getString("tab").equals("listings") && info.contains("offers")
                && my / uiScale > y + 52 + 12 + 100 + 6) offerScroll += d;
        else scroll += d;
        return true;
    }
}
