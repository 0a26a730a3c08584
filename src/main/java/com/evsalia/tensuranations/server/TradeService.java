/*
 * Runs inter-nation trading at a nation's Trading Posts on the server. use opens the screen, act
 * applies each button press from the client, and send rebuilds a CompoundTag snapshot of the
 * current tab and pushes it to that player. Per-player screen state lives in an in-memory View map
 * keyed by player UUID, while listings, offers and overflow inboxes live in NationData and are
 * saved by marking it dirty after each change. Listing or offering items removes them from storage
 * at once; cancelling, declining, withdrawing, shutting down or losing to another accepted offer
 * returns them through giveBack, which spills into the inbox when storage is full. The server
 * market tab sells priced storage items for treasury money or buys stocked items, with prices and
 * rates taken from Market.
 */
package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.data.Market;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.data.StationStorage;
import com.evsalia.tensuranations.data.Trade;
import com.evsalia.tensuranations.net.NationNet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Trading between nations through Trading Posts: listings for money or barter, offers on
 * barter listings, and the Dwargon server market. Listed and offered items leave storage
 * at once and come back when the listing or offer is pulled.
 */
public final class TradeService {
    // Page sizes and caps sent to the client.
    static final int MARKET_WINDOW = 30;
    /**
     * Page size of the storage list in the sell tab, applied from the clamped offset in sell.
     */
    static final int NET_WINDOW = 126;
    /**
     * Most distinct item kinds one barter offer can hold; pick enforces it and send passes it to
     * the client as linesMax.
     */
    static final int LINES_MAX = 6;
    /**
     * The Collect tab sends at most this many inbox stacks; later ones show once earlier ones have
     * been collected and removed.
     */
    static final int INBOX_SHOWN = 90;
    /**
     * The listings tab sends at most this many offers for the selected listing, counted in
     * tradeOffers order.
     */
    static final int OFFERS_SHOWN = 12;

    /** Per-player UI state: which tab, search, page and in-progress offer. */
    static final class View {
        /**
         * Tab name; act only accepts market, sell, listings, offers, collect and server, and
         * switching to a different tab resets query, offset and both selections.
         */
        String tab = "market";
        String query = "";
        /**
         * Index of the first row shown in the filtered, sorted list; each tab clamps it into
         * 0..total-1 before use, so a stale value can't go past the end.
         */
        int offset;
        /**
         * Selected listing id in the market and listings tabs; null when nothing is selected or
         * after that listing is cancelled by its seller.
         */
        UUID sel;
        /**
         * Quantity typed with a selection; act never stores less than 1, and market and serverTab
         * clamp it again against what is available.
         */
        int qty = 1;
        /**
         * The item picked to list, held as a one-count stack used only as the item identity; list
         * reads the real amount from storage and clears this after listing.
         */
        Trade.Stack sellItem;
        /**
         * Listing id of the barter offer being built; while non-null, pick adds offer lines
         * instead of setting sellItem, and list refuses to run.
         */
        UUID target;
        // the server market: what we're browsing (mk), which item row is selected
        // (mkSel: an item id in sell mode, a buyable item id in buy mode), category filter
        String mk = "sell";
        /**
         * Empty string means no selection; serverTab ignores an id that doesn't resolve to a
         * priced item.
         */
        String mkSel = "";
        String cat = "";
        /**
         * Offer lines for the offer in progress, one per item kind; cleared whenever an offer
         * starts, is sent or its listing disappears.
         */
        final List<Trade.Stack> lines = new ArrayList<>();
    }

    /**
     * Screen state per player UUID, kept only in memory; use replaces a player's entry with a
     * fresh View, while act and send create one on demand.
     */
    private static final Map<UUID, View> VIEWS = new HashMap<>();
    /** Page size of the server market list. */
    static final int SERVER_WINDOW = 204;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private TradeService() {
    }

    // ---- the screen ----

    /** Open the trade screen from a Trading Post. */
    public static void use(ServerPlayer player, BlockPos post) {
        // Ownership comes from NationData at the post's position, then the post must also be one
        // of that nation's registered Trading Posts.
        NationData data = NationData.get(player.getServer());
        Nation nation = data.ownerAt(player.level(), post);
        // A post inside a nation's land but not in its tradingPosts set is refused the same way as
        // one outside any nation.
        if (nation == null || !nation.tradingPosts.contains(post.asLong())) {
            player.sendSystemMessage(NationService.info(
                    "This Trading Post isn't part of a nation. Break it and place it again in your land."));
            return;
        }
        // A player from another nation only gets a message naming the post's owner and no screen
        // opens.
        if (!nation.members.containsKey(player.getUUID())) {
            player.sendSystemMessage(NationService.info("A Trading Post of ").append(nation.displayName()));
            return;
        }
        // A fresh View drops any search, page, selection or offer in progress from an earlier
        // visit.
        VIEWS.put(player.getUUID(), new View());
        // refresh is false here because this is the first snapshot for a newly opened screen; act
        // sends true.
        send(player, nation, false);
    }

    /**
     * True for players in the protection bypass set, or within 12 blocks of the centre of any of
     * the nation's posts, since 144 is 12 squared; a player 10 blocks east and 8 north is at 164
     * and fails.
     */
    static boolean nearPost(ServerPlayer player, Nation nation) {
        if (Protection.BYPASS.contains(player.getUUID())) {
            return true;
        }
        for (long key : nation.tradingPosts) {
            if (player.distanceToSqr(BlockPos.of(key).getCenter()) <= 144) {
                return true;
            }
        }
        return false;
    }

    /**
     * The item's display name as shown to players, used for search, sorting and messages.
     */
    private static String nameOf(Trade.Stack stack) {
        return stack.item.getHoverName().getString();
    }

    /**
     * Builds the "count x name" text used in chat and logs, for example 3 and an iron ingot give
     * "3x Iron Ingot".
     */
    private static String describe(Trade.Stack stack, int count) {
        return count + "x " + nameOf(stack);
    }

    /**
     * Converts trade stacks to ItemStacks for fitsAll, which checks a whole offer at once.
     */
    private static List<ItemStack> asStacks(List<Trade.Stack> stacks) {
        List<ItemStack> out = new ArrayList<>();
        for (Trade.Stack stack : stacks) {
            out.add(stack.asStack());
        }
        return out;
    }

    /**
     * Saves the item as a one-count copy and carries the real count as a separate int, so a
     * listing of 200 travels as count 200 rather than inside the item tag.
     */
    private static CompoundTag entry(Trade.Stack stack) {
        CompoundTag e = new CompoundTag();
        e.put("item", stack.item.copyWithCount(1).save(Nation.REG));
        e.putInt("count", stack.count);
        return e;
    }

    /**
     * The query is expected already lowercased and trimmed, as trade_view stores it; an empty
     * query keeps every row.
     */
    private static boolean matches(String query, Trade.Stack stack, String sellerName) {
        if (query.isEmpty()) {
            return true;
        }
        // Matches the lowercased display name, the registry path without its namespace, or the
        // seller's name when given; "iron" matches an iron ingot both by name and by the path
        // iron_ingot.
        return nameOf(stack).toLowerCase(Locale.ROOT).contains(query)
                || BuiltInRegistries.ITEM.getKey(stack.item.getItem()).getPath().contains(query)
                || (sellerName != null && sellerName.toLowerCase(Locale.ROOT).contains(query));
    }

    /**
     * Linear search of all listings by id; a null id, as from an unparsable client string, finds
     * nothing.
     */
    private static Trade.Listing listing(NationData data, UUID id) {
        if (id == null) {
            return null;
        }
        for (Trade.Listing l : data.tradeListings) {
            if (l.id.equals(id)) {
                return l;
            }
        }
        return null;
    }

    /**
     * Linear search of all offers by id, returning null for a null or unknown id.
     */
    private static Trade.Offer offer(NationData data, UUID id) {
        if (id == null) {
            return null;
        }
        for (Trade.Offer o : data.tradeOffers) {
            if (o.id.equals(id)) {
                return o;
            }
        }
        return null;
    }

    /** The id sent as a string; null when it isn't one. */
    private static UUID uuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** A count typed by the player. */
    private static int num(String value, int def) {
        // Negative numbers become 0 and anything unparsable returns def, so "-5" gives 0, " 12 "
        // gives 12 and "abc" gives def.
        try {
            return Math.max(0, Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Counts a nation's live listings, compared against MAX_TRADE_LISTINGS before listing and sent
     * to the client.
     */
    private static int listingsOf(NationData data, UUID nation) {
        int n = 0;
        for (Trade.Listing l : data.tradeListings) {
            if (l.seller.equals(nation)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Counts the offers a nation has out on any listing, compared against MAX_TRADE_OFFERS when
     * starting and sending an offer.
     */
    private static int offersFrom(NationData data, UUID nation) {
        int n = 0;
        for (Trade.Offer o : data.tradeOffers) {
            if (o.from.equals(nation)) {
                n++;
            }
        }
        return n;
    }

    /** Give stacks back to a nation: storage first, whatever doesn't fit into its inbox. */
    static void giveBack(NationData data, UUID nation, List<Trade.Stack> stacks) {
        Nation n = data.byId(nation);
        if (n == null) {
            return;
        }
        for (Trade.Stack stack : stacks) {
            // storage.add returns what it could not place; an empty result means the whole stack
            // went in.
            ItemStack left = n.storage.add(stack.asStack());
            if (!left.isEmpty()) {
                // The leftover joins the nation's inbox, creating the list on first use, where the
                // Collect tab can later move it into storage.
                List<Trade.Stack> inbox = data.tradeInbox.computeIfAbsent(nation, k -> new ArrayList<>());
                mergeInto(inbox, new Trade.Stack(left, left.getCount()));
            }
        }
        data.setDirty();
    }

    /**
     * Adds to an existing line with the same item and components, otherwise appends a new stack;
     * an inbox holding 10 iron that receives 5 more shows one line of 15.
     */
    private static void mergeInto(List<Trade.Stack> list, Trade.Stack add) {
        for (Trade.Stack s : list) {
            if (ItemStack.isSameItemSameComponents(s.item, add.item)) {
                s.count += add.count;
                return;
            }
        }
        list.add(new Trade.Stack(add.item, add.count));
    }

    /** Pull a listing down: items go back (or to the inbox) and every offer on it is refunded.
     * Used by the seller cancelling and by shutDown. */
    static void takeDown(MinecraftServer server, NationData data, Trade.Listing listing) {
        // The listing leaves the list before any refund, so nothing can still find or buy it while
        // its stack goes back to the seller.
        data.tradeListings.remove(listing);
        giveBack(data, listing.seller, List.of(listing.stack));
        // Iterates a copy because matching offers are removed from tradeOffers inside the loop;
        // each bidder gets its items back and its members are told.
        for (Trade.Offer offer : new ArrayList<>(data.tradeOffers)) {
            if (!offer.listing.equals(listing.id)) {
                continue;
            }
            data.tradeOffers.remove(offer);
            giveBack(data, offer.from, offer.items);
            Nation bidder = data.byId(offer.from);
            if (bidder != null) {
                NationService.tellMembers(server, bidder, NationService.info(
                        "A listing you made an offer on was taken down. Your items are back in your storage."));
            }
        }
        data.setDirty();
    }

    /** Close everything a nation has trading: its listings and its offers. */
    public static void shutDown(MinecraftServer server, NationData data, Nation nation) {
        // Iterates a copy since takeDown removes each listing, which also refunds every other
        // nation's offers on it.
        for (Trade.Listing listing : new ArrayList<>(data.tradeListings)) {
            if (listing.seller.equals(nation.id)) {
                takeDown(server, data, listing);
            }
        }
        // its own offers on other nations' listings come back too
        for (Trade.Offer offer : new ArrayList<>(data.tradeOffers)) {
            if (offer.from.equals(nation.id)) {
                data.tradeOffers.remove(offer);
                giveBack(data, nation.id, offer.items);
            }
        }
        data.setDirty();
    }

    // ---- the packet ----

    /** The player's nation when they may act at its Trading Post, or null after telling them why. */
    private static Nation actor(ServerPlayer player, NationData data, boolean tradeAction) {
        // A player with no nation gets null without a message; every other refusal tells them why.
        Nation nation = data.of(player.getUUID());
        if (nation == null) {
            return null;
        }
        if (nation.tradingPosts.isEmpty()) {
            NationService.say(player, NationService.err("Your nation has no Trading Post."));
            return null;
        }
        if (!nearPost(player, nation)) {
            NationService.say(player, NationService.err("Stand next to your Trading Post."));
            return null;
        }
        // act passes false and checks canTrade itself, so browsing actions stay open to every
        // member standing near a post.
        if (tradeAction && !nation.powerOf(player.getUUID()).canTrade()) {
            NationService.say(player, NationService.err(
                    "Only the Ruler, Co-Ruler, a General or a Steward can trade for the nation. You can browse."));
            return null;
        }
        return nation;
    }

    public static void act(ServerPlayer player, String action, String tab, String qtyOrQuery) {
        NationData data = NationData.get(player.getServer());
        // The nation and nearness checks run for every action, including browsing.
        Nation nation = actor(player, data, false);
        if (nation == null) {
            return;
        }
        // The View normally exists from use, but a packet can arrive without one, for example
        // after a restart clears the map.
        View view = VIEWS.computeIfAbsent(player.getUUID(), u -> new View());
        boolean canTrade = nation.powerOf(player.getUUID()).canTrade();
        switch (action) {
            case "trade_tab" -> {
                // Any member may open a tab to browse; the trading stays with the authorised.
                if (!List.of("market", "sell", "listings", "offers", "collect", "server").contains(tab)) {
                    return;
                }
                // Pressing the tab already open keeps its search, page and selection.
                if (!view.tab.equals(tab)) {
                    view.tab = tab;
                    view.query = "";
                    view.offset = 0;
                    view.sel = null;
                    view.mkSel = "";
                }
            }
            // Switching between buying and selling clears the selection and the search.
            case "trade_mode" -> {
                // Any value other than "buy" selects sell mode.
                view.mk = "buy".equals(tab) ? "buy" : "sell";
                view.mkSel = "";
                view.query = "";
                view.offset = 0;
            }
            case "trade_cat" -> {
                // An unknown category clears the filter rather than filtering everything out.
                view.cat = Market.CATEGORIES.contains(tab) ? tab : "";
                view.offset = 0;
                view.mkSel = "";
            }
            case "trade_msel" -> {
                // The id is stored as sent; serverTab and the market actions check it against the
                // registry and Market later.
                view.mkSel = tab == null ? "" : tab;
                // An empty, zero or unparsable quantity becomes 1.
                view.qty = Math.max(1, num(qtyOrQuery, 1));
            }
            case "trade_view" -> {
                // For this action tab carries the new offset and qtyOrQuery the search text, which
                // is lowercased here so matches can compare it directly.
                view.offset = num(tab, 0);
                view.query = qtyOrQuery == null ? "" : qtyOrQuery.trim().toLowerCase(Locale.ROOT);
                // Searches are cut to 32 characters.
                if (view.query.length() > 32) {
                    view.query = view.query.substring(0, 32);
                }
            }
            case "trade_select" -> {
                // An unparsable id clears the selection.
                view.sel = uuid(tab);
                view.qty = Math.max(1, num(qtyOrQuery, 1));
            }
            default -> {
                // Everything below moves items or money, so it needs the trade permission.
                if (!canTrade) {
                    NationService.say(player, NationService.err(
                            "Only the Ruler, Co-Ruler, a General or a Steward can trade for the nation. You can browse."));
                    return;
                }
                switch (action) {
                    // An unparsable quantity becomes 0, which buy rejects with the 1..count
                    // message.
                    case "trade_buy" -> buy(player, data, nation, uuid(tab), num(qtyOrQuery, 0));
                    case "trade_msell" -> {
                        // The season lock applies only to the server market; listings, offers and
                        // buying between nations stay open.
                        if (SeasonService.locked()) {
                            NationService.say(player, NationService.err(
                                    "The season has ended. Trading opens again next season."));
                        } else {
                            marketSell(player, data, nation, tab, num(qtyOrQuery, 0));
                        }
                    }
                    case "trade_mbuy" -> {
                        if (SeasonService.locked()) {
                            NationService.say(player, NationService.err(
                                    "The season has ended. Trading opens again next season."));
                        } else {
                            marketBuy(player, data, nation, tab, num(qtyOrQuery, 0));
                        }
                    }
                    // A missing slot becomes -1 and fails pick's bounds check; a missing quantity
                    // defaults to 1.
                    case "trade_pick" -> pick(player, data, nation, view, num(tab, -1), num(qtyOrQuery, 1));
                    case "trade_unpick" -> {
                        // Removes one offer line by index; an out-of-range index does nothing.
                        int i = num(tab, -1);
                        if (i >= 0 && i < view.lines.size()) {
                            view.lines.remove(i);
                        }
                    }
                    // The amount text goes through NationService.parseAmount; list rejects a
                    // result of zero or below.
                    case "trade_list" -> list(player, data, nation, view, num(tab, 0),
                            NationService.parseAmount(qtyOrQuery == null ? "" : qtyOrQuery), false);
                    // Barter listings carry price 0 and can't be bought for money.
                    case "trade_list_barter" -> list(player, data, nation, view, num(tab, 0), 0, true);
                    case "trade_cancel" -> {
                        Trade.Listing mine = listing(data, uuid(tab));
                        // Only the seller can cancel; an unknown or foreign id returns without a
                        // message or snapshot.
                        if (mine == null || !mine.seller.equals(nation.id)) {
                            return;
                        }
                        takeDown(player.getServer(), data, mine);
                        // The Collect tab note appears whenever the inbox holds anything after the
                        // give-back.
                        NationService.say(player, NationService.ok("Listing cancelled. The items went back to your storage"
                                + (data.tradeInbox.containsKey(nation.id) && !data.tradeInbox.get(nation.id).isEmpty()
                                ? " (what didn't fit is in the Collect tab)." : ".")));
                        // Clears the selection so the listings tab doesn't point at the removed
                        // listing.
                        if (view.sel != null && view.sel.equals(mine.id)) {
                            view.sel = null;
                        }
                    }
                    case "trade_offermode" -> startOffer(player, data, nation, view, uuid(tab));
                    case "trade_offer" -> sendOffer(player, data, nation, view);
                    case "trade_accept" -> accept(player, data, nation, uuid(tab));
                    case "trade_decline" -> decline(player, data, nation, uuid(tab));
                    case "trade_withdraw" -> withdraw(player, data, nation, uuid(tab));
                    case "trade_collect" -> collect(player, data, nation);
                    // An unknown action returns without resending the snapshot.
                    default -> {
                        return;
                    }
                }
            }
        }
        // Every handled action resends the current tab, including ones that ended in an error
        // message.
        send(player, nation, true);
    }

    // ---- picking items ----

    private static void pick(ServerPlayer player, NationData data, Nation nation,
                             View view, int slot, int qty) {
        // slot is an index into storage.slots as sent in the sell tab's rows.
        if (slot < 0 || slot >= nation.storage.slots.size()) {
            return;
        }
        StationStorage.Slot s = nation.storage.slots.get(slot);
        if (s.count <= 0) {
            return;
        }
        // A one-count stack stands for the item kind; amounts are counted from storage.
        Trade.Stack stack = new Trade.Stack(s.item, 1);
        // Without an offer in progress a pick just chooses the item to list and replaces any
        // earlier pick.
        if (view.target == null) {
            // no offer in progress: this is the item to list
            view.sellItem = stack;
            return;
        }
        qty = Math.max(1, qty);
        // Picking a kind that is already a line adds the quantity, capped at what storage holds in
        // total: a line of 10 plus 5 with 12 held becomes 12.
        for (Trade.Stack line : view.lines) {
            if (ItemStack.isSameItemSameComponents(line.item, stack.item)) {
                long held = nation.storage.countOf(stack.item);
                line.count = (int) Math.min(held, (long) line.count + qty);
                return;
            }
        }
        // A new kind beyond LINES_MAX is refused; adding to an existing line is not.
        if (view.lines.size() >= LINES_MAX) {
            NationService.say(player, NationService.err(
                    "An offer can hold up to " + LINES_MAX + " kinds of item."));
            return;
        }
        // The first amount is capped by storage as well, so asking for 64 with 20 held makes a
        // line of 20.
        int n = (int) Math.min(qty, nation.storage.countOf(stack.item));
        view.lines.add(new Trade.Stack(stack.item, n));
    }

    // ---- listings ----

    private static void list(ServerPlayer player, NationData data, Nation nation,
                             View view, int want, long price, boolean barter) {
        // Listing is blocked while an offer is being built, since sellItem and the offer lines
        // share the sell tab.
        if (view.target != null) {
            NationService.say(player, NationService.err("Finish or cancel your offer first."));
            return;
        }
        if (view.sellItem == null) {
            NationService.say(player, NationService.err("Pick an item from your storage first."));
            return;
        }
        if (want <= 0) {
            NationService.say(player, NationService.err("Type how many to list."));
            return;
        }
        // Money listings need a price per item above 0 and no more than one trillion in the
        // smallest unit; barter listings skip this.
        if (!barter && (price <= 0 || price > 1_000_000_000_000L)) {
            NationService.say(player, NationService.err("Type a price per item like 5s, 2g or 1g 50s."));
            return;
        }
        // The cap is read from Config on every attempt, so a changed setting applies to the next
        // listing.
        int cap = Config.MAX_TRADE_LISTINGS.get();
        if (listingsOf(data, nation.id) >= cap) {
            NationService.say(player, NationService.err(
                    "Your nation already has " + cap + " listings, the most it can have. Cancel one first."));
            return;
        }
        // countOf counts the item across all storage slots, so the amount can span several stacks.
        long have = nation.storage.countOf(view.sellItem.item);
        if (have < want) {
            NationService.say(player, NationService.err("Your storage only has " + have + " of that."));
            return;
        }
        // the items leave storage now and are held by the listing
        int taken = nation.storage.remove(view.sellItem.item, want);
        Trade.Listing listing = new Trade.Listing();
        listing.seller = nation.id;
        listing.stack = new Trade.Stack(view.sellItem.item, taken);
        listing.price = price;
        listing.barter = barter;
        // The creation time orders the listings tab oldest first.
        listing.at = System.currentTimeMillis();
        data.tradeListings.add(listing);
        data.setDirty();
        // After listing, the screen jumps to the listings tab with the new listing selected.
        view.sellItem = null;
        view.tab = "listings";
        view.sel = listing.id;
        view.offset = 0;
        view.query = "";
        NationService.say(player, NationService.ok(barter
                ? "Listed " + describe(listing.stack, taken) + " for barter. Other nations can now put up offers."
                : "Listed " + describe(listing.stack, taken) + " at "
                + NationService.fmt(price) + " each."));
    }

    // ---- buying ----

    /** Goods price and the tax on top of it. */
    private static long[] cost(NationData data, Nation buyer, Nation seller, Trade.Listing listing, int qty) {
        // Math.multiplyExact throws ArithmeticException when price times quantity overflows a
        // long; buy and market catch it and report the amount as too large.
        long goods = Math.multiplyExact(listing.price, (long) qty);
        // Tax is the goods price times the diplomacy rate, rounded down: price 150, quantity 4 and
        // rate 0.1 give goods 600 and tax 60, a total of 660.
        long tax = (long) Math.floor(goods * DiplomacyService.taxBetween(data, buyer, seller));
        return new long[]{goods, tax};
    }

    /** Why this listing can't be bought right now, or null when it can. */
    private static String whyNotBuy(NationData data, Nation buyer, Trade.Listing listing, Nation seller) {
        // Checks run in order, so a missing listing is reported before a missing seller, own
        // listing, barter or war; market shows the same text as its quote.
        if (listing == null) {
            return "That listing is gone.";
        }
        if (seller == null) {
            return "That nation no longer exists.";
        }
        if (listing.seller.equals(buyer.id)) {
            return "You can't buy your own listing.";
        }
        if (listing.barter) {
            return "That listing is for barter. Make an offer instead.";
        }
        if (data.liveWarBetween(buyer.id, listing.seller) != null) {
            return "You're at war with " + seller.name + ". No trading until the war is over.";
        }
        return null;
    }

    /**
     * The seller is looked up only when the listing exists, so whyNotBuy gets a null seller only
     * in that case or when the selling nation is gone.
     */
    private static void buy(ServerPlayer player, NationData data, Nation buyer, UUID id, int qty) {
        Trade.Listing listing = listing(data, id);
        Nation seller = listing == null ? null : data.byId(listing.seller);
        String wrong = whyNotBuy(data, buyer, listing, seller);
        if (wrong != null) {
            NationService.say(player, NationService.err(wrong));
            return;
        }
        // The quantity must be between 1 and what is left on the listing.
        if (qty <= 0 || qty > listing.stack.count) {
            NationService.say(player, NationService.err("Pick an amount from 1 to " + listing.stack.count + "."));
            return;
        }
        long[] prices;
        try {
            prices = cost(data, buyer, seller, listing, qty);
        } catch (ArithmeticException e) {
            NationService.say(player, NationService.err("That's too large an amount."));
            return;
        }
        // The buyer pays goods plus tax; nothing changes if the treasury is short.
        long total = prices[0] + prices[1];
        if (total > buyer.treasury) {
            NationService.say(player, NationService.err("That costs " + NationService.fmt(total)
                    + " and your treasury has " + NationService.fmt(buyer.treasury) + ". Nothing was taken."));
            return;
        }
        // test before touching anything
        if (!buyer.storage.fitsAll(List.of(listing.stack.item.copyWithCount(qty)))) {
            NationService.say(player, NationService.err("Your storage doesn't have room for "
                    + describe(listing.stack, qty) + ". Nothing was taken. Free up slots or upgrade your cells."));
            return;
        }
        String what = describe(listing.stack, qty);
        // The seller receives only the goods price; the tax is taken from the buyer and paid to no
        // nation.
        buyer.treasury -= total;
        seller.treasury += prices[0];
        // fitsAll passed just above, so this add is expected to place the whole quantity.
        buyer.storage.add(listing.stack.item.copyWithCount(qty));
        listing.stack.count -= qty;
        // A listing sold out is removed; money listings can't have offers, so nothing else needs
        // refunding.
        if (listing.stack.count <= 0) {
            data.tradeListings.remove(listing);
        }
        buyer.addLog(player.getGameProfile().getName(), -total,
                "Bought " + what + " from " + seller.name
                        + (prices[1] > 0 ? " (" + NationService.fmt(prices[1]) + " tax)" : ""));
        seller.addLog("Trading Post", prices[0], "Sold " + what + " to " + buyer.name);
        // Each completed sale raises standing between the two nations by the configured amount.
        data.addStanding(buyer.id, seller.id, Config.STANDING_PER_TRADE.get());
        data.setDirty();
        NationService.tellMembers(player.getServer(), seller, NationService.info(
                buyer.name + " bought " + what + " from you for " + NationService.fmt(prices[0]) + "."));
        NationService.say(player, NationService.ok("Bought " + what + " for " + NationService.fmt(prices[0])
                + (prices[1] > 0 ? " + " + NationService.fmt(prices[1]) + " tax." : ".")));
    }

    // ---- offers (barter) ----

    private static void startOffer(ServerPlayer player, NationData data, Nation nation, View view, UUID id) {
        // A null id ends offer building and returns to the market tab, discarding the chosen
        // lines.
        if (id == null) {
            view.target = null;
            view.lines.clear();
            view.tab = "market";
            return;
        }
        Trade.Listing listing = listing(data, id);
        Nation seller = listing == null ? null : data.byId(listing.seller);
        if (listing == null || seller == null) {
            NationService.say(player, NationService.err("That listing is gone."));
            return;
        }
        // Only barter listings take offers; money listings are bought directly.
        if (!listing.barter) {
            NationService.say(player, NationService.err("That listing has a price. Buy it instead."));
            return;
        }
        if (listing.seller.equals(nation.id)) {
            NationService.say(player, NationService.err("You can't make an offer on your own listing."));
            return;
        }
        if (data.liveWarBetween(nation.id, listing.seller) != null) {
            NationService.say(player, NationService.err(
                    "You're at war with " + seller.name + ". No trading until the war is over."));
            return;
        }
        // one live offer per listing
        for (Trade.Offer offer : data.tradeOffers) {
            if (offer.listing.equals(id) && offer.from.equals(nation.id)) {
                NationService.say(player, NationService.err(
                        "You already have an offer on that. Withdraw it in the Offers tab to change it."));
                return;
            }
        }
        // The offer cap is checked here and again in sendOffer, since other offers may be sent in
        // between.
        int cap = Config.MAX_TRADE_OFFERS.get();
        if (offersFrom(data, nation.id) >= cap) {
            NationService.say(player, NationService.err(
                    "You already have " + cap + " offers out, the most you can have."));
            return;
        }
        // The sell tab now builds offer lines for this listing instead of choosing an item to
        // list.
        view.target = id;
        view.lines.clear();
        view.tab = "sell";
        view.query = "";
        view.offset = 0;
    }

    /**
     * Every check is repeated because the listing, war state or storage may have changed since the
     * offer was started.
     */
    private static void sendOffer(ServerPlayer player, NationData data, Nation nation, View view) {
        Trade.Listing listing = listing(data, view.target);
        Nation seller = listing == null ? null : data.byId(listing.seller);
        // A vanished listing also ends offer building so the sell tab stops showing it.
        if (listing == null || seller == null) {
            NationService.say(player, NationService.err("That listing is gone."));
            view.target = null;
            view.lines.clear();
            return;
        }
        if (data.liveWarBetween(nation.id, listing.seller) != null) {
            NationService.say(player, NationService.err("You're at war with " + seller.name + "."));
            return;
        }
        if (view.lines.isEmpty()) {
            NationService.say(player, NationService.err("Pick at least one item to offer."));
            return;
        }
        if (offersFrom(data, nation.id) >= Config.MAX_TRADE_OFFERS.get()) {
            NationService.say(player, NationService.err("You have too many offers out."));
            return;
        }
        // All lines are checked before any removal, so a shortfall in one line leaves storage
        // untouched.
        for (Trade.Stack line : view.lines) {
            if (nation.storage.countOf(line.item) < line.count) {
                NationService.say(player, NationService.err(
                        "Your storage no longer has " + describe(line, line.count) + "."));
                return;
            }
        }
        Trade.Offer offer = new Trade.Offer();
        offer.listing = listing.id;
        offer.from = nation.id;
        offer.at = System.currentTimeMillis();
        for (Trade.Stack line : view.lines) {
            // Each line's items leave storage and are held by the offer; a line that yields
            // nothing is left out.
            int taken = nation.storage.remove(line.item, line.count);
            if (taken > 0) {
                offer.items.add(new Trade.Stack(line.item, taken));
            }
        }
        data.tradeOffers.add(offer);
        data.setDirty();
        // Sending ends offer building and moves the screen to the offers tab.
        view.target = null;
        view.lines.clear();
        view.tab = "offers";
        NationService.tellMembers(player.getServer(), seller, NationService.info(
                nation.name + " made an offer on your " + describe(listing.stack, listing.stack.count)
                        + ". See your Trading Post."));
        NationService.say(player, NationService.ok("Offer sent. Your items are held until "
                + seller.name + " answers. You can pull the offer back any time."));
    }

    /**
     * Only the listing's seller can accept, and the listing must still exist.
     */
    private static void accept(ServerPlayer player, NationData data, Nation nation, UUID id) {
        Trade.Offer offer = offer(data, id);
        Trade.Listing listing = offer == null ? null : listing(data, offer.listing);
        if (offer == null || listing == null || !listing.seller.equals(nation.id)) {
            NationService.say(player, NationService.err("That offer is gone."));
            return;
        }
        Nation bidder = data.byId(offer.from);
        // An offer whose bidder no longer exists is dropped, since giveBack would have no nation
        // to return its items to.
        if (bidder == null) {
            data.tradeOffers.remove(offer);
            data.setDirty();
            NationService.say(player, NationService.err("That nation no longer exists."));
            return;
        }
        if (data.liveWarBetween(nation.id, bidder.id) != null) {
            NationService.say(player, NationService.err(
                    "You're at war with " + bidder.name + ". No trading until the war is over."));
            return;
        }
        // test both sides before moving anything
        if (!nation.storage.fitsAll(asStacks(offer.items))) {
            NationService.say(player, NationService.err("Your storage doesn't have room for everything in that offer. "
                    + "Nothing changed. Free up slots first."));
            return;
        }
        // The bidder receives the listing's whole remaining stack.
        if (!bidder.storage.fitsAll(List.of(listing.stack.asStack()))) {
            NationService.say(player, NationService.err(bidder.name + "'s storage has no room for your "
                    + describe(listing.stack, listing.stack.count) + " right now. Nothing changed. "
                    + "Try again later or decline."));
            return;
        }
        // Builds the comma-separated list of received items for the logs and messages.
        StringBuilder itemsIn = new StringBuilder();
        for (Trade.Stack stack : offer.items) {
            nation.storage.add(stack.asStack());
            if (itemsIn.length() > 0) {
                itemsIn.append(", ");
            }
            itemsIn.append(describe(stack, stack.count));
        }
        bidder.storage.add(listing.stack.asStack());
        String soldDesc = describe(listing.stack, listing.stack.count);
        // The accepted offer and the listing both leave the lists before the other offers are
        // refunded.
        data.tradeOffers.remove(offer);
        data.tradeListings.remove(listing);
        // the listing is spent: every other offer on it goes back
        for (Trade.Offer other : new ArrayList<>(data.tradeOffers)) {
            if (other.listing.equals(listing.id)) {
                data.tradeOffers.remove(other);
                giveBack(data, other.from, other.items);
                Nation lost = data.byId(other.from);
                if (lost != null) {
                    NationService.tellMembers(player.getServer(), lost, NationService.info(
                            nation.name + " took another offer. Your items for " + soldDesc
                                    + " came back to your storage."));
                }
            }
        }
        // Barter moves no money, so both log entries carry 0.
        nation.addLog(player.getGameProfile().getName(), 0,
                "Barter with " + bidder.name + ": gave " + soldDesc + ", got " + itemsIn);
        bidder.addLog("Trading Post", 0, "Barter with " + nation.name + ": gave " + itemsIn + ", got " + soldDesc);
        // Standing rises by the same configured amount as for a money sale.
        data.addStanding(nation.id, bidder.id, Config.STANDING_PER_TRADE.get());
        data.setDirty();
        NationService.tellMembers(player.getServer(), bidder, NationService.ok(
                nation.name + " accepted your offer. " + soldDesc + " is now in your storage."));
        NationService.say(player, NationService.ok("Barter done. You gave " + soldDesc
                + " and got " + itemsIn + "."));
    }

    /**
     * Only the seller of the offer's listing can decline; anything else returns silently.
     */
    private static void decline(ServerPlayer player, NationData data, Nation nation, UUID id) {
        Trade.Offer offer = offer(data, id);
        Trade.Listing listing = offer == null ? null : listing(data, offer.listing);
        if (offer == null || listing == null || !listing.seller.equals(nation.id)) {
            return;
        }
        data.tradeOffers.remove(offer);
        giveBack(data, offer.from, offer.items);
        Nation bidder = data.byId(offer.from);
        if (bidder != null) {
            NationService.tellMembers(player.getServer(), bidder, NationService.info(
                    nation.name + " declined your offer. Your items are back in your storage."));
        }
        NationService.say(player, NationService.ok("Offer declined. Their items went back to them."));
    }

    /**
     * Only the nation that made the offer can withdraw it, and the listing need not still exist.
     */
    private static void withdraw(ServerPlayer player, NationData data, Nation nation, UUID id) {
        Trade.Offer offer = offer(data, id);
        if (offer == null || !offer.from.equals(nation.id)) {
            return;
        }
        data.tradeOffers.remove(offer);
        giveBack(data, nation.id, offer.items);
        NationService.say(player, NationService.ok("Offer withdrawn. Your items are back in your storage"
                + (data.tradeInbox.containsKey(nation.id) && !data.tradeInbox.get(nation.id).isEmpty()
                ? " (what didn't fit is in the Collect tab)." : ".")));
    }

    /** Move inbox stacks into storage as far as they fit; the rest stays in the inbox. */
    private static void collect(ServerPlayer player, NationData data, Nation nation) {
        // A missing or empty inbox returns without a message.
        List<Trade.Stack> inbox = data.tradeInbox.get(nation.id);
        if (inbox == null || inbox.isEmpty()) {
            return;
        }
        int moved = 0;
        // Iterates a copy because emptied stacks are removed from the inbox during the loop.
        for (Trade.Stack stack : new ArrayList<>(inbox)) {
            ItemStack left = nation.storage.add(stack.asStack());
            // moved counts what went into storage: a stack of 50 with 20 left over adds 30, and
            // the inbox stack shrinks to 20.
            moved += stack.count - left.getCount();
            stack.count = left.getCount();
            if (stack.count <= 0) {
                inbox.remove(stack);
            }
        }
        data.setDirty();
        // Reports an error only when nothing at all fit.
        NationService.say(player, moved > 0
                ? NationService.ok("Moved " + moved + " items into your storage"
                + (inbox.isEmpty() ? "." : "; the rest didn't fit yet."))
                : NationService.err("Your storage has no room for them yet."));
    }

    // ---- snapshot ----

    static void send(ServerPlayer player, Nation nation, boolean refresh) {
        // The View is created if missing so send can run before any action.
        NationData data = NationData.get(player.getServer());
        View view = VIEWS.computeIfAbsent(player.getUUID(), u -> new View());
        CompoundTag root = new CompoundTag();
        root.putString("kind", "trade");
        root.putBoolean("refresh", refresh);
        root.putString("tab", view.tab);
        root.putString("query", view.query);
        root.putString("treasury", NationService.fmt(nation.treasury));
        // Permission flags let the client show or hide management and trade controls.
        root.putBoolean("canManage", nation.powerOf(player.getUUID()).canManage());
        root.putBoolean("canTrade", nation.powerOf(player.getUUID()).canTrade());
        root.putInt("myListings", listingsOf(data, nation.id));
        root.putInt("maxListings", Config.MAX_TRADE_LISTINGS.get());
        root.putInt("myOffers", offersFrom(data, nation.id));
        root.putInt("maxOffers", Config.MAX_TRADE_OFFERS.get());
        // A nation without an inbox entry shows an empty one rather than null.
        List<Trade.Stack> inbox = data.tradeInbox.getOrDefault(nation.id, List.of());
        root.putInt("inbox", inbox.size());
        root.putInt("linesMax", LINES_MAX);
        // Only the open tab's rows are built; an unknown tab sends just the header fields.
        switch (view.tab) {
            case "market" -> market(data, nation, view, root);
            case "sell" -> sell(data, nation, view, root);
            case "server" -> serverTab(nation, view, root);
            case "listings" -> mine(data, nation, view, root);
            case "offers" -> outgoing(data, nation, root);
            case "collect" -> {
                ListTag items = new ListTag();
                for (int i = 0; i < inbox.size() && i < INBOX_SHOWN; i++) {
                    items.add(entry(inbox.get(i)));
                }
                root.put("items", items);
            }
            default -> {
            }
        }
        PacketDistributor.sendToPlayer(player, new NationNet.Sync(root));
    }

    /** Any nation's listings. Sorted by item so identical things sit together, then by price. */
    private static void market(NationData data, Nation viewer, View view, CompoundTag out) {
        // Listings whose seller no longer exists are hidden; the viewer's own listings are
        // included and flagged as mine.
        List<Trade.Listing> shown = new ArrayList<>();
        for (Trade.Listing listing : data.tradeListings) {
            Nation seller = data.byId(listing.seller);
            if (seller != null && matches(view.query, listing.stack, seller.name)) {
                shown.add(listing);
            }
        }
        // Sorted by lowercased item name, then cheapest first, so equal items from several sellers
        // sit together.
        shown.sort(Comparator.<Trade.Listing, String>comparing(l -> nameOf(l.stack).toLowerCase(Locale.ROOT))
                .thenComparingLong(l -> l.price));
        int total = shown.size();
        // The offset is clamped into 0..total-1: offset 25 with 10 rows becomes 9, and no rows
        // gives 0.
        int offset = Math.max(0, Math.min(view.offset, Math.max(0, total - 1)));
        ListTag listings = new ListTag();
        for (int i = offset; i < total && i < offset + MARKET_WINDOW; i++) {
            Trade.Listing listing = shown.get(i);
            Nation seller = data.byId(listing.seller);
            CompoundTag e = entry(listing.stack);
            e.putUUID("id", listing.id);
            e.putString("seller", seller.name);
            e.putBoolean("mine", listing.seller.equals(viewer.id));
            e.putBoolean("barter", listing.barter);
            e.putString("unit", listing.barter ? "" : NationService.fmt(listing.price));
            // The tax rate goes out as a rounded whole percent.
            e.putInt("tax", (int) Math.round(DiplomacyService.taxBetween(data, viewer, seller) * 100));
            e.putBoolean("war", data.liveWarBetween(viewer.id, seller.id) != null);
            listings.add(e);
        }
        out.putInt("total", total);
        out.putInt("offset", offset);
        out.put("listings", listings);
        // The selected listing gets a quote even when it falls outside the current page or search.
        Trade.Listing sel = listing(data, view.sel);
        if (sel != null) {
            Nation seller = data.byId(sel.seller);
            String why = whyNotBuy(data, viewer, sel, seller);
            out.putString("selId", sel.id.toString());
            // The quoted quantity is clamped to 1..remaining count, so asking 50 of a listing of
            // 20 quotes 20.
            int quantity = Math.min(Math.max(1, view.qty), sel.stack.count);
            if (why != null) {
                out.putString("quote", why);
                out.putBoolean("quoteOk", false);
                out.putBoolean("selBarter", sel.barter && !sel.seller.equals(viewer.id));
            } else {
                try {
                    long[] prices = cost(data, viewer, seller, sel, quantity);
                    // The quote is flagged when goods plus tax exceed the treasury, matching buy's
                    // check.
                    boolean ok = prices[0] + prices[1] <= viewer.treasury;
                    out.putString("quote", quantity + "x for " + NationService.fmt(prices[0])
                            + (prices[1] > 0 ? " + " + NationService.fmt(prices[1]) + " tax" : "")
                            + " = " + NationService.fmt(prices[0] + prices[1])
                            + (ok ? "" : " (more than your treasury)"));
                    out.putBoolean("quoteOk", ok);
                } catch (ArithmeticException e) {
                    out.putString("quote", "Too large.");
                    out.putBoolean("quoteOk", false);
                }
            }
            out.putInt("selCount", sel.stack.count);
            // selBarter is true only for another nation's barter listing while no war is live
            // between the two.
            out.putBoolean("selBarter", sel.barter && !sel.seller.equals(viewer.id)
                    && data.liveWarBetween(viewer.id, sel.seller) == null);
        }
    }

    /** The searchable storage list, the item picked to list, and the offer in progress. */
    private static void sell(NationData data, Nation nation, View view, CompoundTag out) {
        // Keeps each row's storage slot index so the client can send it back for pick.
        record E(int slot, String name) {
        }
        List<E> shown = new ArrayList<>();
        for (int i = 0; i < nation.storage.slots.size(); i++) {
            StationStorage.Slot s = nation.storage.slots.get(i);
            // Empty slots are skipped.
            if (s.count <= 0) {
                continue;
            }
            Trade.Stack stack = new Trade.Stack(s.item, 1);
            if (matches(view.query, stack, null)) {
                shown.add(new E(i, nameOf(stack).toLowerCase(Locale.ROOT)));
            }
        }
        // Sorted by lowercased name, then slot index, so equal names keep storage order.
        shown.sort(Comparator.comparing(E::name).thenComparingInt(E::slot));
        int total = shown.size();
        int offset = Math.max(0, Math.min(view.offset, Math.max(0, total - 1)));
        ListTag items = new ListTag();
        for (int i = offset; i < total && i < offset + NET_WINDOW; i++) {
            StationStorage.Slot s = nation.storage.slots.get(shown.get(i).slot());
            CompoundTag e = new CompoundTag();
            e.putInt("slot", shown.get(i).slot());
            e.put("item", s.item.copyWithCount(1).save(Nation.REG));
            e.putInt("count", s.count);
            items.add(e);
        }
        out.putInt("total", total);
        out.putInt("offset", offset);
        out.put("items", items);
        if (view.sellItem != null) {
            CompoundTag e = entry(view.sellItem);
            // The count is the item's total across storage, capped at the int range.
            e.putInt("count", (int) Math.min(Integer.MAX_VALUE, nation.storage.countOf(view.sellItem.item)));
            out.put("sellItem", e);
        }
        Trade.Listing target = listing(data, view.target);
        // An offer whose target listing has gone is abandoned here, clearing its lines.
        if (view.target != null && target == null) {
            view.target = null;
            view.lines.clear();
        }
        if (target != null) {
            Nation seller = data.byId(target.seller);
            CompoundTag e = entry(target.stack);
            // A target whose seller is gone is shown with "?" as the seller.
            e.putString("seller", seller == null ? "?" : seller.name);
            out.put("target", e);
            ListTag lines = new ListTag();
            for (Trade.Stack line : view.lines) {
                lines.add(entry(line));
            }
            out.put("lines", lines);
        }
    }

    // ---- the server market ----

    private static String pct(double rate) {
        return Math.round(rate * 100) + "%";
    }

    /** The first undamaged, priced stack of an item in this storage, or null. */
    private static ItemStack stored(Nation nation, String itemId) {
        for (StationStorage.Slot s : nation.storage.slots) {
            if (s.count > 0 && !s.item.isDamaged()
                    && BuiltInRegistries.ITEM.getKey(s.item.getItem()).toString().equals(itemId)
                    && Market.priceOf(s.item) != null) {
                return s.item;
            }
        }
        return null;
    }

    /** The Dwargon market: what it buys from the nation's storage or sells from its stock,
     * with its rates and a quote for the selected item. */
    private static void serverTab(Nation nation, View view, CompoundTag out) {
        // Every server market rate and total here is taken for the "terminal" stand.
        String stand = "terminal";
        // Any mode other than "buy" shows sell rows.
        boolean sell = !view.mk.equals("buy");
        out.putString("mk", view.mk);
        out.putString("cat", view.cat);
        out.putString("rateSell", pct(Market.sellRate(stand)));
        out.putString("rateBuy", pct(Market.buyRate(stand)));
        // the rows: what moves through the market, filtered by search and category
        record Row(ItemStack item, int count, long unit, String name, int trend) {
        }
        List<Row> rows = new ArrayList<>();
        if (sell) {
            // the nation's own undamaged things, one row per item type
            Set<String> seen = new HashSet<>();
            for (StationStorage.Slot s : nation.storage.slots) {
                if (s.count <= 0 || s.item.isDamaged()) {
                    continue;
                }
                Market.Price price = Market.priceOf(s.item);
                if (price == null) {
                    continue;
                }
                String id = BuiltInRegistries.ITEM.getKey(s.item.getItem()).toString();
                if (!seen.add(id)) {
                    continue;
                }
                Trade.Stack probe = new Trade.Stack(s.item, 1);
                if (!matches(view.query, probe, null)) {
                    continue;
                }
                if (!view.cat.isEmpty() && !view.cat.equals(Market.categoryOf(s.item))) {
                    continue;
                }
                // Each sell row shows the storage total, capped to int, and the sell total for one
                // item as its unit price.
                rows.add(new Row(s.item, (int) Math.min(Integer.MAX_VALUE,
                        nation.storage.countOf(s.item)),
                        Market.sellTotal(price, s.item.getItem(), 1, stand),
                        nameOf(probe), Market.trendPercent(s.item.getItem())));
            }
        } else {
            // only items in stock today
            for (Item item : Market.buyable()) {
                ItemStack stack = new ItemStack(item);
                Market.Price price = Market.priceOf(stack);
                if (price == null || !Market.inStock(item)) {
                    continue;
                }
                Trade.Stack probe = new Trade.Stack(stack, 1);
                if (!matches(view.query, probe, null)) {
                    continue;
                }
                if (!view.cat.isEmpty() && !view.cat.equals(Market.categoryOf(stack))) {
                    continue;
                }
                rows.add(new Row(stack, 0, Market.buyTotal(price, item, 1, stand),
                        nameOf(probe), Market.trendPercent(item)));
            }
        }
        // Only sell rows are sorted by name; buy rows keep the order Market.buyable gives.
        if (sell) {
            rows.sort(Comparator.comparing(r -> r.name().toLowerCase(Locale.ROOT)));
        }
        int total = rows.size();
        // Same clamp as the other tabs, into 0..total-1.
        int offset = Math.max(0, Math.min(view.offset, Math.max(0, total - 1)));
        ListTag list = new ListTag();
        for (int i = offset; i < total && i < offset + SERVER_WINDOW; i++) {
            Row r = rows.get(i);
            CompoundTag e = new CompoundTag();
            e.put("item", r.item().copyWithCount(1).save(Nation.REG));
            e.putString("id", BuiltInRegistries.ITEM.getKey(r.item().getItem()).toString());
            e.putInt("count", r.count());
            e.putString("unit", NationService.fmt(r.unit()));
            e.putInt("trend", r.trend());
            list.add(e);
        }
        out.putInt("total", total);
        out.putInt("offset", offset);
        out.put("items", list);
        // the quote for the selection: what the market asks or will pay in total
        String quote = "";
        boolean ok = false;
        int selCount = 0;
        // An empty selection sends an empty quote with quoteOk false and selCount 0.
        if (!view.mkSel.isEmpty()) {
            ItemStack selected = sell ? stored(nation, view.mkSel) : null;
            // in buy mode the selection is a buyable item id
            if (!sell) {
                ResourceLocation loc = ResourceLocation.tryParse(view.mkSel);
                Item item = loc == null ? null
                        : BuiltInRegistries.ITEM.getOptional(loc).orElse(null);
                if (item != null) {
                    selected = new ItemStack(item);
                }
            }
            Market.Price price = selected == null ? null : Market.priceOf(selected);
            if (price != null) {
                out.putString("selId", view.mkSel);
                int qty = Math.max(1, view.qty);
                if (sell) {
                    selCount = (int) Math.min(Integer.MAX_VALUE, nation.storage.countOf(selected));
                    // The quoted quantity can't exceed what is stored: asking 100 with 40 stored
                    // quotes 40.
                    qty = Math.min(qty, Math.max(1, selCount));
                    long quoteTotal = Market.sellTotal(price, selected.getItem(), qty, stand);
                    quote = "Sell " + qty + "x " + selected.getHoverName().getString() + " for "
                            + NationService.fmt(quoteTotal) + " (" + pct(Market.sellRate(stand)) + " of its value)";
                    ok = selCount > 0;
                } else {
                    // the treasury, not storage, limits a purchase here
                    selCount = 99999;
                    // Purchases are quoted for at most 99999 items, the same bound marketBuy
                    // applies.
                    qty = Math.min(qty, selCount);
                    long quoteTotal = Market.buyTotal(price, selected.getItem(), qty, stand);
                    // The quote is flagged when its total exceeds the treasury.
                    ok = nation.treasury >= quoteTotal;
                    quote = "Buy " + qty + "x " + selected.getHoverName().getString() + " for "
                            + NationService.fmt(quoteTotal)
                            + (ok ? "" : " · the treasury has " + NationService.fmt(nation.treasury));
                }
            }
        }
        out.putString("quote", quote);
        out.putBoolean("quoteOk", ok);
        out.putInt("selCount", selCount);
    }

    /** Sell stored items to Dwargon for treasury money. */
    private static void marketSell(ServerPlayer player, NationData data, Nation nation, String itemId, int qty) {
        // The item must be stored undamaged and have a market price, the same test the sell rows
        // use.
        ItemStack stored = stored(nation, itemId);
        if (stored == null) {
            NationService.say(player, NationService.err("Your storage doesn't have that, or Dwargon doesn't buy it."));
            return;
        }
        Market.Price price = Market.priceOf(stored);
        // want is clamped to 1..stored total: a quantity of 0 sells 1, and 500 with 120 stored
        // sells 120.
        int want = Math.max(1, Math.min(qty, (int) Math.min(Integer.MAX_VALUE, nation.storage.countOf(stored))));
        int taken = nation.storage.remove(stored, want);
        if (taken <= 0) {
            return;
        }
        // Payment is for the count actually removed, not the count requested.
        long earned = Market.sellTotal(price, stored.getItem(), taken, "terminal");
        nation.treasury += earned;
        nation.addLog("Dwargon", earned, "sold " + taken + "x " + stored.getHoverName().getString());
        data.setDirty();
        NationService.say(player, NationService.ok("Sold " + taken + "x " + stored.getHoverName().getString()
                + " for " + NationService.fmt(earned) + ". The treasury has "
                + NationService.fmt(nation.treasury) + "."));
    }

    /** Buy items from Dwargon with treasury money. */
    private static void marketBuy(ServerPlayer player, NationData data, Nation nation, String itemId, int qty) {
        // A null id is treated as an empty one, which fails the registry lookup.
        ResourceLocation loc = ResourceLocation.tryParse(itemId == null ? "" : itemId);
        Item item = loc == null ? null
                : BuiltInRegistries.ITEM.getOptional(loc).orElse(null);
        if (item == null || !Market.buyable().contains(item)) {
            NationService.say(player, NationService.err("Dwargon doesn't sell that."));
            return;
        }
        // Items listed as buyable can still be out of stock; the shown message says stock changes
        // daily.
        if (!Market.inStock(item)) {
            NationService.say(player, NationService.err("That's out of stock today. The stock changes every day."));
            return;
        }
        Market.Price price = Market.priceOf(new ItemStack(item));
        // The quantity is clamped to 1..99999.
        int want = Math.max(1, Math.min(qty, 99999));
        // The full total must be affordable up front, even if storage later takes fewer.
        long total = Market.buyTotal(price, item, want, "terminal");
        if (nation.treasury < total) {
            NationService.say(player, NationService.err("That costs " + NationService.fmt(total)
                    + " and the treasury has " + NationService.fmt(nation.treasury) + "."));
            return;
        }
        // add a stack at a time until everything is in or the storage is full
        int got = 0;
        int todo = want;
        while (todo > 0) {
            // Adds at most one default-size stack per pass: 150 of an item that stacks to 64 goes
            // in as 64, 64 and 22.
            ItemStack out = new ItemStack(item, Math.min(todo, item.getDefaultMaxStackSize()));
            ItemStack left = nation.storage.add(out);
            got += out.getCount() - left.getCount();
            todo -= out.getCount();
            // Stops at the first partial add, since storage is then full.
            if (!left.isEmpty()) {
                break;
            }
        }
        if (got <= 0) {
            NationService.say(player, NationService.err("Your storage has no room for that."));
            return;
        }
        // A partial fill is re-priced for what was received: asking 150 and getting 100 charges
        // the buy total for 100.
        long costed = got == want ? total : Market.buyTotal(price, item, got, "terminal");
        nation.treasury -= costed;
        nation.addLog("Dwargon", -costed, "bought " + got + "x " + new ItemStack(item).getHoverName().getString());
        data.setDirty();
        NationService.say(player, NationService.ok("Bought " + got + "x " + new ItemStack(item).getHoverName().getString()
                + " for " + NationService.fmt(costed) + (got < want ? " (storage filled up)." : ".")));
    }

    /**
     * Lists the nation's own listings oldest first with offer counts, plus the offers on the
     * selected listing.
     */
    private static void mine(NationData data, Nation nation, View view, CompoundTag out) {
        ListTag listings = new ListTag();
        List<Trade.Listing> mine = new ArrayList<>();
        for (Trade.Listing l : data.tradeListings) {
            if (l.seller.equals(nation.id)) {
                mine.add(l);
            }
        }
        mine.sort(Comparator.comparingLong(l -> l.at));
        for (Trade.Listing listing : mine) {
            CompoundTag e = entry(listing.stack);
            e.putUUID("id", listing.id);
            e.putBoolean("barter", listing.barter);
            e.putString("unit", listing.barter ? "" : NationService.fmt(listing.price));
            // Counts every offer on this listing, even beyond what OFFERS_SHOWN lets the detail
            // view send.
            int offers = 0;
            for (Trade.Offer offer : data.tradeOffers) {
                if (offer.listing.equals(listing.id)) {
                    offers++;
                }
            }
            e.putInt("offers", offers);
            listings.add(e);
        }
        out.put("listings", listings);
        Trade.Listing sel = listing(data, view.sel);
        // Offer details are sent only when the selection is one of this nation's listings.
        if (sel != null && sel.seller.equals(nation.id)) {
            out.putString("selId", sel.id.toString());
            ListTag offers = new ListTag();
            int n = 0;
            for (Trade.Offer offer : data.tradeOffers) {
                // Stops adding offers after OFFERS_SHOWN, in tradeOffers order.
                if (offer.listing.equals(sel.id) && n < OFFERS_SHOWN) {
                    Nation bidder = data.byId(offer.from);
                    CompoundTag e = new CompoundTag();
                    e.putUUID("id", offer.id);
                    e.putString("from", bidder == null ? "?" : bidder.name);
                    ListTag items = new ListTag();
                    for (Trade.Stack item : offer.items) {
                        items.add(entry(item));
                    }
                    e.put("items", items);
                    offers.add(e);
                    n++;
                }
            }
            out.put("offers", offers);
        }
    }

    /**
     * Each outgoing offer is sent with the listing it targets and the items it holds.
     */
    private static void outgoing(NationData data, Nation nation, CompoundTag out) {
        ListTag offers = new ListTag();
        for (Trade.Offer offer : data.tradeOffers) {
            if (!offer.from.equals(nation.id)) {
                continue;
            }
            Trade.Listing listing = listing(data, offer.listing);
            if (listing == null) {
                continue; // spent or taken down; the items are already back
            }
            Nation seller = data.byId(listing.seller);
            CompoundTag e = new CompoundTag();
            e.putUUID("id", offer.id);
            e.put("wanted", entry(listing.stack));
            e.putString("seller", seller == null ? "?" : seller.name);
            ListTag items = new ListTag();
            for (Trade.Stack item : offer.items) {
                items.add(entry(item));
            }
            e.put("items", items);
            offers.add(e);
        }
        out.put("offersOut", offers);
    }

    // ---- admin test hooks ----

    private static Nation testNation(NationData data, Nation of) {
        // Returns the first nation flagged test that isn't the given one, in the order data.all
        // gives.
        for (Nation n : data.all()) {
            if (n.test && n != of) {
                return n;
            }
        }
        return null;
    }

    /** List goods as a test nation: one listing for money, one for barter. */
    static int testSale(ServerPlayer player) {
        NationData data = NationData.get(player.getServer());
        Nation mine = data.of(player.getUUID());
        Nation shopkeeper = testNation(data, mine);
        if (shopkeeper == null) {
            NationService.say(player, NationService.err("Found a test nation first (the admin test-nation command)."));
            return 0;
        }
        // The held item sets only the item kind; the listing always holds 200 no matter how many
        // are held, and iron ingots stand in for an empty hand.
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            held = new ItemStack(Items.IRON_INGOT);
        }
        Trade.Listing money = new Trade.Listing();
        money.seller = shopkeeper.id;
        // These listed items are created for the listing rather than removed from any storage.
        money.stack = new Trade.Stack(held, 200);
        money.price = 100;
        money.at = System.currentTimeMillis();
        Trade.Listing barter = new Trade.Listing();
        barter.seller = shopkeeper.id;
        barter.stack = new Trade.Stack(new ItemStack(Items.GOLD_INGOT), 32);
        barter.barter = true;
        barter.at = System.currentTimeMillis();
        data.tradeListings.add(money);
        data.tradeListings.add(barter);
        data.setDirty();
        NationService.say(player, NationService.ok(shopkeeper.name + " listed 200x "
                + held.getHoverName().getString() + " at " + NationService.fmt(100) + " each, and 32x Gold Ingot for barter."));
        return 1;
    }

    /** Make a test nation offer for this nation's barter listings. */
    static int testOffer(ServerPlayer player) {
        NationData data = NationData.get(player.getServer());
        Nation mine = data.of(player.getUUID());
        Nation bidder = mine == null ? null : testNation(data, mine);
        if (bidder == null) {
            NationService.say(player, NationService.err("You need a nation and a test nation."));
            return 0;
        }
        int made = 0;
        for (Trade.Listing listing : new ArrayList<>(data.tradeListings)) {
            if (!listing.seller.equals(mine.id) || !listing.barter) {
                continue;
            }
            Trade.Offer offer = new Trade.Offer();
            offer.listing = listing.id;
            offer.from = bidder.id;
            offer.at = System.currentTimeMillis();
            offer.items.add(new Trade.Stack(new ItemStack(Items.EMERALD), 16));
            data.tradeOffers.add(offer);
            made++;
        }
        data.setDirty();
        NationService.say(player, made > 0
                ? NationService.ok(bidder.name + " made " + made + " offer(s) of 16 emeralds.")
                : NationService.err("You have no barter listings."));
        // Returns the number of offers made, so zero when the nation has no barter listings.
        return made;
    }
}
