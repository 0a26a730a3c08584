/*
 * Keeps each player's nation menu in step with the server. It builds one large NBT snapshot of the
 * world's nations, the map and the player's own nation, and sends it to the client in a
 * NationNet.Sync packet. Three static collections hold per-player state: who has the menu open,
 * which nation's info panel they are viewing, and their map pan and zoom. Client actions enter
 * through handle. handle captures any chat messages the action produces, runs the run dispatcher,
 * checks the nation's level, and then re-sends the snapshot with those messages attached. register
 * must be called once so that open menus are refreshed every 40 ticks and the per-player state is
 * dropped on logout.
 */
package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.data.Citizen;
import com.evsalia.tensuranations.data.Levels;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.data.Rank;
import com.evsalia.tensuranations.data.War;
import com.evsalia.tensuranations.net.NationNet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Builds the snapshot the nation menu shows and dispatches a player's menu
 * actions to the services that carry them out.
 */
public final class MenuService {

    /**
     * Everything here is static, so the class is never instantiated.
     */
    private MenuService() {}

    /** Players with the menu open, so it can be refreshed as things change. */
    private static final java.util.Set<UUID> OPEN = new java.util.HashSet<>();
    /** Which nation's info panel each player has open, by player. */
    private static final java.util.Map<UUID, UUID> NATION_INFO = new java.util.HashMap<>();
    /** Map centre and radius each player has set, by player. */
    private static final java.util.Map<UUID, int[]> MAP_FOCUS = new java.util.HashMap<>();

    /** Default map radius in chunks. */
    public static final int MAP_RADIUS = 14;
    /**
     * Lower and upper bounds that map_zoom clamps the radius to. Zooming in from 3 or out from 48
     * leaves it unchanged.
     */
    public static final int MAP_MIN_R = 3;
    public static final int MAP_MAX_R = 48;

    /**
     * Adds two listeners to the NeoForge event bus. Calling this more than once would register
     * each listener again, so every open menu would be refreshed several times per cycle.
     */
    public static void register() {
        // Refresh every open menu every 40 ticks.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.tick.ServerTickEvent.Post post) -> {
            // At the standard 20 ticks per second this fires every two seconds. It returns at once
            // when nobody has the menu open, so idle servers do no snapshot work.
            if (post.getServer().getTickCount() % 40 != 0 || OPEN.isEmpty()) return;
            // Iterates over a copy because offline players are removed from OPEN inside the loop.
            // Removing from the HashSet while iterating it directly would throw a
            // ConcurrentModificationException.
            for (UUID id : java.util.List.copyOf(OPEN)) {
                net.minecraft.server.level.ServerPlayer p =
                        post.getServer().getPlayerList().getPlayer(id);
                // A player who disconnected without the logout event having cleaned up is dropped
                // here, rather than looked up again on every later refresh.
                if (p == null) {
                    OPEN.remove(id);
                    continue;
                }
                // Sends with open=false and no messages, so the client updates the menu it already
                // shows instead of reopening it. The work, expedition and war screens are then
                // refreshed with the same true flag.
                send(p, false, java.util.List.of());
                WorkService.refreshOpen(p, true);
                ExpeditionService.refreshOpen(p, true);
                WarService.refreshOpen(p, true);
            }
        });
        // Clears all three per-player entries on logout, so a returning player starts with the
        // menu closed, no info panel and the map centred on them.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) -> {
            OPEN.remove(e.getEntity().getUUID());
            MAP_FOCUS.remove(e.getEntity().getUUID());
            NATION_INFO.remove(e.getEntity().getUUID());
        });
    }

    /**
     * Opens on the default tab, which is the empty string.
     */
    public static void openFor(ServerPlayer player) { openFor(player, ""); }

    /** Opens the menu on the given tab. */
    public static void openFor(ServerPlayer player, String tab) {
        OPEN.add(player.getUUID());
        send(player, true, java.util.List.of(), tab);
    }

    /**
     * Opens the menu directly on the donate screen for the block at pos, with the
     * money the player is carrying already in front of them.
     */
    public static void openDonate(ServerPlayer player, Nation nation, net.minecraft.core.BlockPos pos) {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.putString("kind", "donate");
        tag.putString("name", nation.name);
        tag.putInt("color", nation.color);
        tag.putString("level", Levels.nameOf(nation));
        tag.putString("carried", NationService.fmt(TensuraNations.money.carried(player)));
        tag.putBoolean("lc", TensuraNations.money != com.evsalia.tensuranations.compat.Money.ITEMS);
        tag.putLong("pos", pos.asLong());
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, new NationNet.Sync(tag));
    }
    /**
     * Called when the client reports the menu opening or closing. On open it sends a fresh
     * snapshot without forcing the screen open. On close it removes the player from periodic
     * refresh and calls the three service screens with false.
     */
    public static void setOpen(ServerPlayer player, boolean open) {
        if (open) {
            OPEN.add(player.getUUID());
            send(player, false, java.util.List.of());
        } else {
            OPEN.remove(player.getUUID());
            WorkService.refreshOpen(player, false);
            ExpeditionService.refreshOpen(player, false);
            WarService.refreshOpen(player, false);
        }
    }

    /**
     * Same as the four-argument form with the default empty tab.
     */
    static void send(ServerPlayer player, boolean open, List<Component> messages) {
        send(player, open, messages, "");
    }

    /**
     * Every send rebuilds the whole snapshot from current data; nothing is cached between sends.
     * The open flag, the tab and the message list are added on top of build's tag.
     */
    static void send(ServerPlayer player, boolean open, List<Component> messages, String tab) {
        CompoundTag tag = build(player);
        tag.putBoolean("open", open);
        tag.putString("tab", tab);
        ListTag list = new ListTag();
        for (Component msg : messages) {
            CompoundTag m = new CompoundTag();
            // getString flattens the component to plain text, so styling other than the error flag
            // below is not sent.
            m.putString("text", msg.getString());
            // Red messages are flagged as errors.
            net.minecraft.network.chat.TextColor c = msg.getStyle().getColor();
            // A message counts as an error only when its colour equals ChatFormatting.RED's colour
            // exactly. Uncoloured messages, and messages in any other shade, are sent as normal.
            m.putBoolean("error", c != null
                    && c.getValue() == net.minecraft.ChatFormatting.RED.getColor());
            list.add(m);
        }
        tag.put("messages", list);
        PacketDistributor.sendToPlayer(player, new NationNet.Sync(tag));
    }

    /** Runs a menu action and sends the refreshed menu with the messages it produced. */
    public static void handle(ServerPlayer player, String action, String a, String b) {
        // Messages said during the action are captured and sent along with the
        // refreshed menu.
        List<Component> messages = new ArrayList<>();
        // From here until the finally block, messages passed to NationService.say are collected
        // into this list rather than only being sent as chat. Clearing CAPTURE in finally keeps
        // later messages on this thread from landing in a list nobody reads.
        NationService.CAPTURE.set(messages);
        try {
            // Malformed arguments make the dispatched call throw, for example UUID.fromString,
            // Long.parseLong or Integer.parseInt on bad text. The catch below turns that into a
            // red "That didn't work" message instead of letting it escape.
            run(player, action, a, b);
            // The action may have changed the nation's standing, so check its level now.
            Nation nation = NationData.get(player.getServer()).of(player.getUUID());
            // Runs only when the action completed without throwing, and only if the player belongs
            // to a nation after the action. A player who just left or disbanded has nothing to
            // check.
            if (nation != null) NationTicker.checkLevel(player.getServer(), nation);
        } catch (Exception e) {
            // Added after whatever the action said before failing, so the client sees the partial
            // messages followed by the error.
            messages.add(NationService.err("That didn't work: " + e.getMessage()));
            TensuraNations.LOG.warn("[Tensura Nations] Menu action {} failed: {}", action, e.toString());
        } finally {
            NationService.CAPTURE.remove();
        }
        // Any action marks the player as having the menu open, even if OPEN had lost them, so the
        // tick refresh resumes for them.
        OPEN.add(player.getUUID());
        send(player, false, messages);
    }

    /**
     * Dispatch order matters. The expedition guard comes first, then nation_info, then the prefix
     * groups (admin_, war_, dip_, land_, crate_, trade_, iface_, storage_, mail_, map_), and
     * finally the exact-name switch. An unknown name inside a prefix group silently does nothing,
     * while an unknown name outside them gets "Unknown action.".
     */
    static void run(ServerPlayer player, String action, String a, String b) {
        MinecraftServer server = player.getServer();

        // Citizens away on an expedition can't be given orders.
        if (Set.of("follow", "stay", "sendhome", "summon", "release", "sethome",
                "setjob", "renamecit", "locate").contains(action)) {
            // If the player has no nation, or the id is not in the roster, the guard lets the
            // action through and the citizen service deals with it.
            Nation n = NationData.get(server).of(player.getUUID());
            try {
                // A first argument that is not a UUID is ignored here. The same text then fails
                // again in the main switch's UUID.fromString, and handle reports that failure.
                Citizen c = n == null ? null : n.roster.get(UUID.fromString(a));
                if (c != null && c.expedition != null) {
                    NationService.say(player, NationService.err(c.name + " is away on an expedition."));
                    return;
                }
            } catch (IllegalArgumentException ignored) {}
        }

        // A malformed id leaves any previously viewed nation in place, and nothing else runs for
        // this action.
        if (action.equals("nation_info")) {
            try { NATION_INFO.put(player.getUUID(), UUID.fromString(a)); }
            catch (IllegalArgumentException ignored) {}
            return;
        }
        if (action.equals("nation_info_close")) { NATION_INFO.remove(player.getUUID()); return; }

        // Passes the full action name, so AdminService does its own sub-dispatch.
        if (action.startsWith("admin_")) { AdminService.run(player, action, a, b); return; }

        // After any war_ action, including an unrecognised one, the war screen is reopened so it
        // shows the new state. A malformed nation id in war_declare or war_ally_offline throws
        // before the reopen and goes to handle's error path.
        if (action.startsWith("war_")) {
            switch (action) {
                case "war_declare" -> WarService.declare(player, UUID.fromString(a));
                case "war_peace" -> WarService.offerPeace(player, a, b);
                case "war_unpeace" -> WarService.withdrawPeace(player, a);
                case "war_accept" -> WarService.answerPeace(player, a, true);
                case "war_decline" -> WarService.answerPeace(player, a, false);
                case "war_surrender" -> WarService.surrender(player, a);
                case "war_spoils" -> WarService.chooseSpoils(player, a, b);
                case "war_respawn" -> WarService.chooseRespawn(player, a);
                case "war_ally_offer" -> AllianceService.offer(player, a);
                case "war_ally_accept" -> AllianceService.accept(player, a);
                case "war_ally_decline" -> AllianceService.decline(player, a);
                case "war_ally_break" -> AllianceService.breakAlliance(player, a);
                // Uses the same CircleService toggle as the gate_offline action, only reached from
                // the war screen.
                case "war_ally_offline" -> CircleService.toggleOffline(player, UUID.fromString(a));
                case "war_join" -> AllianceService.join(player, a, b);
                case "war_leave" -> AllianceService.leave(player, a);
                case "war_aid" -> AllianceService.askAid(player, a);
                default -> {}
            }
            // Reopen the war screen on its new state.
            WarService.reopen(player);
            return;
        }

        // Diplomacy actions reopen the war screen as well, so both groups share that screen.
        if (action.startsWith("dip_")) {
            switch (action) {
                case "dip_nap_offer" -> DiplomacyService.napOffer(player, a);
                case "dip_nap_accept" -> DiplomacyService.napAccept(player, a);
                case "dip_nap_decline" -> DiplomacyService.napDecline(player, a);
                case "dip_nap_break" -> DiplomacyService.napBreak(player, a);
                case "dip_trade_offer" -> DiplomacyService.tradeOffer(player, a);
                case "dip_trade_accept" -> DiplomacyService.tradeAccept(player, a);
                case "dip_trade_decline" -> DiplomacyService.tradeDecline(player, a);
                case "dip_trade_break" -> DiplomacyService.tradeBreak(player, a);
                case "dip_trade_trickle" -> DiplomacyService.tradeTrickle(player, a, b);
                case "dip_vassal_offer" -> DiplomacyService.vassalOffer(player, a, b);
                case "dip_vassal_accept" -> DiplomacyService.vassalAccept(player, a);
                case "dip_vassal_decline" -> DiplomacyService.vassalDecline(player, a);
                case "dip_vassal_break" -> DiplomacyService.vassalBreak(player, a);
                // The second argument decides the choice: exactly "keep" passes true, and anything
                // else, including empty, passes false.
                case "dip_vassal_decide" -> DiplomacyService.vassalDecide(player, a, b.equals("keep"));
                case "dip_transfer" -> DiplomacyService.transfer(player, a, b);
                default -> {}
            }
            WarService.reopen(player);
            return;
        }

        // None of the land actions reopen a screen. The menu snapshot that handle sends afterwards
        // is the only refresh.
        if (action.startsWith("land_")) {
            switch (action) {
                // The second argument is split on the first "|" only. For example, "x|y|z" gives
                // ["x", "y|z"], and text without "|" gives just that text with "" as the second
                // part. offer passes the second part before the first, while list passes them in
                // order.
                case "land_offer" -> { String[] p = b.split("\\|", 2); LandService.offer(player, a, p.length > 1 ? p[1] : "", p[0]); }
                case "land_accept", "land_decline", "land_cancel" ->
                        LandService.answer(player, a, action.substring(5), "");
                case "land_counter" -> LandService.answer(player, a, "counter", b);
                case "land_list" -> { String[] p = b.split("\\|", 2); LandService.list(player, a, p[0], p.length > 1 ? p[1] : ""); }
                case "land_unlist" -> LandService.unlist(player, a);
                case "land_rent" -> LandService.rent(player, a);
                case "land_end" -> LandService.endEarly(player, a);
                default -> {}
            }
            return;
        }

        // Every crate_ name takes from the crate; the suffix is not inspected.
        if (action.startsWith("crate_")) {
            LandService.takeFromCrate(player, a);
            return;
        }

        if (action.startsWith("trade_")) { TradeService.act(player, action, a, b); return; }
        if (action.startsWith("iface_")) { StorageNetService.act(player, action, a, b); return; }

        // In the three index-based actions a non-numeric index is dropped silently, with no error
        // message, unlike the number parsing in the main switch.
        if (action.startsWith("storage_")) {
            switch (action) {
                case "storage_view" -> {
                    try { WorkService.setView(player, Integer.parseInt(a), b); }
                    catch (NumberFormatException ignored) {}
                }
                case "storage_deposit_slot" -> {
                    try { WorkService.depositSlot(player, Integer.parseInt(a)); }
                    catch (NumberFormatException ignored) {}
                }
                case "storage_take" -> {
                    try { WorkService.takeFromStorage(player, Integer.parseInt(a)); }
                    catch (NumberFormatException ignored) {}
                }
                case "storage_deposit" -> WorkService.depositHeld(player);
                case "storage_restack" -> WorkService.restack(player);
                case "storage_deposit_cursor" -> WorkService.depositCursor(player);
                // Written as "max".equals(a), so the fill mode is "max" only for that exact text
                // and no exception can come from the comparison itself.
                case "storage_grid_fill" -> WorkService.fillGrid(player, "max".equals(a), b);
                case "storage_grid_clear" -> WorkService.clearGrid(player);
                default -> {}
            }
            return;
        }

        if (action.startsWith("mail_")) {
            switch (action) {
                case "mail_send" -> MailService.send(player, a, b);
                case "mail_read" -> MailService.read(player, a);
                case "mail_delete" -> MailService.delete(player, a);
                case "mail_refresh" -> MailService.open(player, true);
                case "mail_quote" -> MailService.quote(player, a, b);
                case "mail_write" -> MailService.write(player, a, b);
                case "mail_post_held" -> MailService.postHeld(player);
                case "mail_deliver" -> MailService.deliverHeld(player);
                case "mail_take" -> MailService.take(player, a);
                default -> {}
            }
            return;
        }

        // Map pan and zoom are kept per player, starting from the player's chunk.
        if (action.startsWith("map_")) {
            ChunkPos you = player.chunkPosition();
            switch (action) {
                case "map_pan" -> {
                    // The first argument is "dx,dz" and is added to the stored centre. For
                    // example, a player in chunk (10, 5) with no stored focus sending "2,-1" ends
                    // up with {12, 4, 14}. Anything other than two comma-separated integers is
                    // ignored.
                    String[] p = a.split(",");
                    if (p.length == 2) try {
                        int dx = Integer.parseInt(p[0]), dz = Integer.parseInt(p[1]);
                        int[] f = MAP_FOCUS.computeIfAbsent(player.getUUID(),
                                k -> new int[]{you.x, you.z, MAP_RADIUS});
                        f[0] += dx;
                        f[1] += dz;
                    } catch (NumberFormatException ignored) {}
                }
                // Sets an absolute centre, given as "x,z" chunk coordinates, and keeps the current
                // radius or the default one.
                case "map_center" -> {
                    String[] p = a.split(",");
                    if (p.length == 2) try {
                        int[] f = MAP_FOCUS.computeIfAbsent(player.getUUID(),
                                k -> new int[]{you.x, you.z, MAP_RADIUS});
                        f[0] = Integer.parseInt(p[0]);
                        f[1] = Integer.parseInt(p[1]);
                    } catch (NumberFormatException ignored) {}
                }
                case "map_zoom" -> {
                    int[] f = MAP_FOCUS.computeIfAbsent(player.getUUID(),
                            k -> new int[]{you.x, you.z, MAP_RADIUS});
                    // The step is a fifth of the radius with integer division, never less than 1.
                    // From 14, zooming in gives a step of 2 and a radius of 12. From 3, zooming in
                    // gives a step of 1 and then 2, which is clamped back to 3. From 48, zooming
                    // out gives a step of 9 and then 57, which is clamped to 48. Any argument
                    // other than "in" zooms out.
                    int step = Math.max(1, f[2] / 5);
                    f[2] = net.minecraft.util.Mth.clamp(
                            f[2] + (a.equals("in") ? -step : step), MAP_MIN_R, MAP_MAX_R);
                }
                // Removing the entry means the next map action re-centres on whatever chunk the
                // player stands in then.
                case "map_reset" -> MAP_FOCUS.remove(player.getUUID());
                default -> {}
            }
            return;
        }

        switch (action) {
            // Does nothing on purpose: handle's follow-up send is the refresh.
            case "refresh" -> {}
            case "evolve" -> { NationTicker.evolve(player); return; }
            case "sendhome" -> CitizenService.sendHome(player, UUID.fromString(a));
            case "summon" -> CitizenService.summon(player, UUID.fromString(a));
            case "follow" -> CitizenService.setFollow(player, UUID.fromString(a));
            case "sethome" -> HomeService.choose(player, UUID.fromString(a), b);
            case "accept" -> RefugeeService.accept(player, UUID.fromString(a));
            case "renamecit" -> CitizenService.rename(player, UUID.fromString(a), b);
            case "locate" -> CitizenService.locate(player, UUID.fromString(a));
            case "setjob" -> WorkService.setJob(player, UUID.fromString(a), b);
            case "exp_send", "exp_take" -> {
                // The first argument is a packed BlockPos. For a send, the second argument is
                // split with limit -1 so that empty trailing fields survive. For example, "x|3|"
                // gives ["x", "3", ""], and the blank id is skipped, so the id list is empty. Text
                // with no "|" sends a count of 0 and no ids.
                BlockPos post = BlockPos.of(Long.parseLong(a));
                if (action.equals("exp_take")) {
                    ExpeditionService.take(player, post, b);
                } else {
                    // first field | number | comma-separated citizen ids
                    String[] p = b.split("\\|", -1);
                    List<UUID> ids = new ArrayList<>();
                    if (p.length > 2) for (String id : p[2].split(","))
                        if (!id.isBlank()) ids.add(UUID.fromString(id));
                    ExpeditionService.send(player, post, p[0], p.length > 1 ? Integer.parseInt(p[1]) : 0, ids);
                }
                // The board screen is reopened only if the nation owning that block still lists it
                // as a board, so a removed board does not reopen.
                Nation n = NationData.get(server).ownerAt(player.level(), post);
                if (n != null && n.boards.contains(post.asLong()))
                    ExpeditionService.open(player, n, post, true);
            }
            case "exp_recall" -> ExpeditionService.recall(player, UUID.fromString(a));
            // Only the exact text "up" selects the up direction; any other second argument gives
            // false.
            case "ws_custom_check" ->
                    WorkService.customCheck(player, BlockPos.of(Long.parseLong(a)), b.equals("up"));
            case "ws_custom" ->
                    WorkService.customMake(player, BlockPos.of(Long.parseLong(a)), b.equals("up"));
            case "ws_upgrade_preview" ->
                    WorkService.upgradePreview(player, BlockPos.of(Long.parseLong(a)));
            case "ws_upgrade" ->
                    WorkService.upgrade(player, BlockPos.of(Long.parseLong(a)));
            // As with boards, the post screen is reopened only while the block is still one of the
            // owning nation's guard posts.
            case "post_upgrade" -> {
                BlockPos post = BlockPos.of(Long.parseLong(a));
                WorkService.upgradePost(player, post);
                Nation n = NationData.get(server).ownerAt(player.level(), post);
                if (n != null && n.guardPosts.contains(post.asLong()))
                    WorkService.openPost(player, n, post, true);
            }
            // This variant reopens the terminal of the player's own nation, whereas cell_upgrade
            // below reopens the cell screen of the nation that owns the cell block.
            case "cell_upgrade_t" -> {
                WorkService.upgradeCell(player, BlockPos.of(Long.parseLong(a)));
                Nation n = NationData.get(server).of(player.getUUID());
                if (n != null) WorkService.openTerminal(player, n, true);
            }
            case "cell_upgrade" -> {
                BlockPos cell = BlockPos.of(Long.parseLong(a));
                WorkService.upgradeCell(player, cell);
                Nation n = NationData.get(server).ownerAt(player.level(), cell);
                if (n != null && n.storageCells.contains(cell.asLong()))
                    WorkService.openCell(player, n, cell, true);
            }
            // stationAt finds the nation by the work station itself, not by chunk ownership. If
            // there is no station, no screen is reopened.
            case "ws_recipe" -> {
                BlockPos ws = BlockPos.of(Long.parseLong(a));
                WorkService.setRecipe(player, ws, b);
                Nation n = NationData.get(server).stationAt(player.level(), ws);
                if (n != null) WorkService.openWork(player, n, ws, true);
            }
            case "ws_seeds" -> {
                BlockPos ws = BlockPos.of(Long.parseLong(a));
                WorkService.toggleSeeds(player, ws);
                Nation n = NationData.get(server).stationAt(player.level(), ws);
                if (n != null) WorkService.openWork(player, n, ws, true);
            }
            // Exactly "-1" steps backwards; anything else steps forwards.
            case "ws_wood" ->
                    WorkService.cycleWood(player, BlockPos.of(Long.parseLong(a)),
                            b.equals("-1") ? -1 : 1);
            // Build and rotate return without reopening a screen. Take and tool reopen the
            // station's work screen afterwards when a station is still there.
            case "ws_build", "ws_rotate", "ws_take", "ws_tool" -> {
                BlockPos ws = BlockPos.of(Long.parseLong(a));
                switch (action) {
                    case "ws_build" -> WorkService.build(player, ws);
                    case "ws_rotate" -> WorkService.rotate(player, ws);
                    default -> {
                        if (action.equals("ws_take")) WorkService.takeItems(player, ws, b);
                        else WorkService.takeTool(player, ws);
                        Nation n = NationData.get(server).stationAt(player.level(), ws);
                        if (n != null) WorkService.openWork(player, n, ws, true);
                    }
                }
                return;
            }
            // An empty second argument means 0; any other non-numeric text throws and is reported
            // by handle.
            case "revive" -> CircleService.revive(player, UUID.fromString(a),
                    b.isEmpty() ? 0 : Integer.parseInt(b));
            case "pact_pick", "pact_offer", "pact_seal", "pact_clear" ->
                    PactService.act(player, action, BlockPos.of(Long.parseLong(a)), b);
            case "evo_go", "evo_infuse", "evo_refresh" ->
                    EvolutionService.act(player, action, BlockPos.of(Long.parseLong(a)), b);
            // The ancient-circle check runs first. On an ancient circle, only gate_go does
            // anything, and rename or public requests end without effect or message.
            case "gate_go", "gate_rename", "gate_public" -> {
                // An ancient circle only supports travelling; a nation's own circle
                // can also be renamed or made public.
                BlockPos gate = BlockPos.of(Long.parseLong(a));
                if (player.level().getBlockState(gate).is(
                        com.evsalia.tensuranations.TensuraNations.ANCIENT_CIRCLE.get())) {
                    if (action.equals("gate_go")) AncientService.go(player, gate, b);
                    return;
                }
                if (action.equals("gate_go"))
                    CircleService.go(player, gate, b);
                else if (action.equals("gate_public"))
                    CircleService.togglePublic(player, gate);
                else CircleService.rename(player, gate, b);
                // circleAt looks up the circle's nation at that block, so a circle that is gone
                // gets no reopened screen.
                Nation n = NationData.get(server).circleAt(player.level(), gate);
                if (n != null) CircleService.openGate(player, n, gate, true);
            }
            case "gate_allow" -> CircleService.allow(player, a);
            case "gate_revoke" -> CircleService.revoke(player, UUID.fromString(a));
            case "gate_offline" -> CircleService.toggleOffline(player, UUID.fromString(a));
            case "sendaway" -> RefugeeService.sendAway(player, UUID.fromString(a));
            case "stay" -> CitizenService.setStay(player, UUID.fromString(a));
            // Collects the player's own followers first and only then calls setStay on each, so
            // the roster is not being iterated while setStay runs. Followers owned by other
            // members are left alone.
            case "stayall" -> {
                Nation n = NationData.get(server).of(player.getUUID());
                if (n != null) {
                    List<UUID> ids = new ArrayList<>();
                    for (Citizen c : n.roster.values())
                        if (c.follower && player.getUUID().equals(c.owner)) ids.add(c.id);
                    for (UUID id : ids) CitizenService.setStay(player, id);
                }
            }
            case "release" -> CitizenService.release(player, UUID.fromString(a));
            // requireLectern gates the rescan. After HomeService.scan the reply reads the
            // recounted homesFound, homeBeds and free beds.
            case "rescan" -> {
                Nation nation = NationData.get(server).of(player.getUUID());
                if (nation != null && CitizenService.requireLectern(player)) {
                    HomeService.scan(server, nation);
                    NationService.say(player, NationService.ok(
                            "Checked your land: " + nation.homesFound + " homes, "
                            + nation.homeBeds.size() + " beds that count, "
                            + HomeService.freeBeds(nation) + " free."));
                }
            }
            // Returns straight away, which ends run just as reaching the end of the switch would.
            case "donate" -> { VaultService.donate(player, BlockPos.of(Long.parseLong(a)), b); return; }
            // A blank amount deposits "all", just as a blank tax further down means "off".
            case "deposit" -> NationService.deposit(player, a.isBlank() ? "all" : a);
            case "withdraw" -> NationService.withdraw(player, a);
            case "claim_many" -> NationService.claimMany(player, a);
            // The two arguments are chunk x and chunk z. Non-numeric text throws, and handle
            // reports it.
            case "claim" -> NationService.claimAt(player, new ChunkPos(Integer.parseInt(a), Integer.parseInt(b)));
            case "unclaim" -> NationService.unclaimAt(player, new ChunkPos(Integer.parseInt(a), Integer.parseInt(b)));
            case "invite" -> {
                // The name is trimmed before lookup, but the error message echoes the untrimmed
                // text. Only online players can be invited.
                ServerPlayer target = server.getPlayerList().getPlayerByName(a.trim());
                if (target == null) NationService.say(player, NationService.err(a + " isn't online. Invites need the player to be online."));
                else NationService.invite(player, target);
            }
            case "join" -> NationService.join(player, a);
            case "leave" -> NationService.leave(player);
            case "kick" -> NationService.kick(player, a);
            case "rank" -> NationService.setRank(player, a, Rank.byName(b));
            case "banish" -> NationService.banish(player, a);
            case "unbanish" -> NationService.unbanish(player, a);
            case "transfer" -> NationService.transfer(player, a);
            case "rename" -> NationService.rename(player, a);
            case "color" -> NationService.color(player, a);
            case "tag" -> NationService.setTag(player, a);
            case "title" -> TitleService.choose(player, a);
            case "discord_link" -> LinkService.request(player);
            case "tax" -> NationService.setTax(player, a.isBlank() ? "off" : a);
            case "visitors" -> NationService.setVisitors(player, a.equals("on"));
            case "relocate" -> NationService.relocate(player);
            case "disband" -> NationService.disband(player);
            default -> NationService.say(player, NationService.err("Unknown action."));
        }
    }

    /**
     * The tag has two parts. Fields every player gets (flags, the ranked nation list, the info
     * panel, invites, the map and season data) are written first. The function returns early for a
     * player without a nation, and only nation members get the rest (roster, rooms, members,
     * ledger and more).
     */
    static CompoundTag build(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        NationData data = NationData.get(server);
        Nation nation = data.of(player.getUUID());

        CompoundTag tag = new CompoundTag();
        tag.putBoolean("has", nation != null);
        // Players in Protection.BYPASS are treated as home, at a vault and, further down, at a
        // lectern, regardless of where they stand.
        tag.putBoolean("home", NationService.isHome(player)
                || Protection.BYPASS.contains(player.getUUID()));
        tag.putBoolean("atVault", VaultService.nearVault(player)
                || Protection.BYPASS.contains(player.getUUID()));
        // True when money is not item-based; the same rule is used in openDonate.
        tag.putBoolean("lc", TensuraNations.money != com.evsalia.tensuranations.compat.Money.ITEMS);
        tag.putString("carried", NationService.fmt(TensuraNations.money.carried(player)));
        tag.putInt("maxPlayers", Config.MAX_PLAYERS.get());
        AdminService.addToSync(tag, player);
        com.evsalia.tensuranations.server.TitleService.addToSync(tag, player);

        // Every nation, ranked by EP.
        List<Nation> ranked = new java.util.ArrayList<>(data.all());
        ranked.sort(java.util.Comparator.comparingDouble(Nation::totalEp).reversed());
        ListTag rel = new ListTag();
        for (Nation other : ranked) {
            CompoundTag r = new CompoundTag();
            r.putString("id", other.id.toString());
            r.putString("name", other.name);
            r.putString("tag", other.tag);
            r.putInt("color", other.color);
            r.putString("level", Levels.nameOf(other));
            r.putInt("levelIndex", other.level);
            r.putDouble("ep", other.totalEp());
            r.putInt("players", other.members.size());
            r.putInt("chunks", other.chunks.size());
            UUID ruler = other.ruler();
            r.putString("ruler", ruler == null ? "none" : other.nameOf(ruler));
            // Compared by reference, which relies on NationData handing out the same Nation object
            // for the player's nation and in all().
            r.putBoolean("mine", other == nation);

            // War standing towards the player's own nation, if they have one.
            if (nation != null && other != nation) {
                if (data.liveWarBetween(nation.id, other.id) != null) r.putString("war", "at war");
                else if (nation.allies.contains(other.id)) r.putString("war", "ally");
                else {
                    String why = WarService.blocker(data, nation, other);
                    r.putString("war", why == null ? "can declare" : why);
                }
            }
            rel.add(r);
        }
        tag.put("nations", rel);
        // The nation whose info panel the player has open.
        UUID watched = NATION_INFO.get(player.getUUID());
        // An id left over from a disbanded nation gives null here, and the panel is simply omitted
        // from the tag.
        Nation them = watched == null ? null : data.byId(watched);
        if (them != null) {
            CompoundTag ni = new CompoundTag();
            ni.putString("id", them.id.toString());
            ni.putString("name", them.name);
            ni.putString("tag", them.tag);
            ni.putInt("color", them.color);
            ni.putString("level", Levels.nameOf(them));
            ni.putDouble("ep", them.totalEp());
            ni.putInt("chunks", them.chunks.size());
            UUID theirRuler = them.ruler();
            ni.putString("ruler", theirRuler == null ? "none" : them.nameOf(theirRuler));
            ListTag mem = new ListTag();
            for (Map.Entry<UUID, Rank> m : them.members.entrySet()) {
                CompoundTag mm = new CompoundTag();
                mm.putString("name", them.nameOf(m.getKey()));
                // Ranks are sent lowercase with underscores turned into hyphens, so an enum
                // constant FOO_BAR arrives as "foo-bar". The member list further down sends the
                // raw name instead.
                mm.putString("rank", m.getValue().name().toLowerCase().replace('_', '-'));
                mem.add(mm);
            }
            ni.put("members", mem);
            // Status precedence: at war, then allied, then vassalage, then a non-aggression pact,
            // then the war blocker or "can declare war". Vassalage reads "our vassal" when our
            // nation is the overlord and "our overlord" otherwise. The trade and standing fields
            // exist only for foreign nations.
            if (nation != null && them != nation) {
                String status;
                if (data.liveWarBetween(nation.id, them.id) != null) status = "at war";
                else if (nation.allies.contains(them.id)) status = "allied";
                else {
                    com.evsalia.tensuranations.data.Diplomacy.Vassalage vs =
                            com.evsalia.tensuranations.server.DiplomacyService
                                    .vassalageBetween(data, nation.id, them.id);
                    if (vs != null) status = vs.overlord.equals(nation.id) ? "our vassal" : "our overlord";
                    else if (data.napBetween(nation.id, them.id) != null) status = "Non-Aggression Pact";
                    else {
                        String why = WarService.blocker(data, nation, them);
                        status = why == null ? "can declare war" : why;
                    }
                }
                ni.putString("status", status);
                ni.putBoolean("trade", data.tradeBetween(nation.id, them.id) != null);
                ni.putInt("standing", data.standingBetween(nation.id, them.id));
            }
            tag.put("nationInfo", ni);
        }
        ListTag invites = new ListTag();
        // The list holds at most one name, and only while the player has no nation, so members
        // never see pending invites.
        Nation inviter = data.byId(data.invites.get(player.getUUID()));
        if (inviter != null && nation == null) invites.add(StringTag.valueOf(inviter.name));
        tag.put("invites", invites);

        // Every nation's chunks in this dimension, for the map.
        ChunkPos you = player.chunkPosition();
        tag.putInt("playerChunkX", you.x);
        tag.putInt("playerChunkZ", you.z);
        ListTag map = new ListTag();
        String dim = player.level().dimension().location().toString();
        for (Nation other : data.all()) {
            if (!other.dimension.equals(dim)) continue;
            CompoundTag m = new CompoundTag();
            m.putString("name", other.name);
            m.putInt("color", other.color);
            m.putBoolean("mine", other == nation);
            m.putString("id", other.id.toString());
            m.putLongArray("chunks", other.chunks.toLongArray());
            if (other.core != null && !other.sealOut)
                m.putLong("core", new net.minecraft.world.level.ChunkPos(other.core).toLong());
            map.add(m);
        }
        // Chunks captured in live wars, in this dimension, with their captor.
        ListTag cells = new ListTag();
        // Only live wars contribute captured chunks. The captor must still exist and be in the
        // player's dimension, and each packed key is unpacked to x and z for the client.
        for (War w : data.wars) {
            if (!w.live() || w.captured.isEmpty()) continue;
            for (Map.Entry<Long, UUID> cap : w.captured.entrySet()) {
                net.minecraft.world.level.ChunkPos at
                        = new net.minecraft.world.level.ChunkPos(cap.getKey());
                Nation taker = data.byId(cap.getValue());
                if (taker == null || !taker.dimension.equals(dim)) continue;
                CompoundTag cp = new CompoundTag();
                cp.putInt("x", at.x);
                cp.putInt("z", at.z);
                cp.putInt("color", taker.color);
                cp.putString("by", taker.name);
                cells.add(cp);
            }
        }
        tag.put("capturedCells", cells);
        tag.put("mapNations", map);
        tag.putBoolean("mapAllowed", Config.dimensionAllowed(player.level()));
        SeasonService.addToSync(tag, player.getServer());
        // A player without a nation receives only the shared fields above.
        if (nation == null) return tag;

        tag.putString("rank", nation.rankOf(player.getUUID()).name());
        tag.putString("power", nation.powerOf(player.getUUID()).name());
        tag.putString("name", nation.name);
        tag.putString("tag", nation.tag);
        tag.putInt("color", nation.color);
        tag.putString("level", Levels.nameOf(nation));
        tag.putDouble("ep", nation.totalEp());
        tag.putString("treasury", NationService.fmt(nation.treasury));
        tag.putString("nextPrice", NationService.fmt(NationService.priceOf(nation)));
        tag.putInt("bought", nation.boughtChunks(Config.FREE_RADIUS.get()));
        tag.putDouble("basePrice", Config.BASE_PRICE.get());
        tag.putDouble("priceGrowth", Config.PRICE_GROWTH.get());
        tag.putLong("treasuryRaw", nation.treasury);
        tag.putString("upkeep", NationService.fmt(NationTicker.upkeepOf(nation)));
        // A tax of zero or less is shown as "off".
        tag.putString("tax", nation.dailyTax > 0 ? NationService.fmt(nation.dailyTax) : "off");
        tag.putInt("chunks", nation.chunks.size());
        tag.putInt("cap", Levels.chunkCap(nation));
        // The core is shown as "x, y, z", or "being moved" while sealOut is set. That check comes
        // first because the coordinates are only read when sealOut is false.
        tag.putString("core", nation.sealOut ? "being moved"
                : nation.core.getX() + ", " + nation.core.getY() + ", " + nation.core.getZ());
        tag.putBoolean("sealOut", nation.sealOut);
        tag.putBoolean("dormant", nation.dormant);
        tag.putString("acting", nation.actingRuler == null
                ? "" : nation.nameOf(nation.actingRuler));
        tag.putBoolean("visitors", nation.visitorsUseDoors);
        tag.putInt("vaults", nation.vaults.size());
        tag.putBoolean("atLectern", CitizenService.nearLectern(player)
                || Protection.BYPASS.contains(player.getUUID()));
        tag.putInt("lecterns", nation.lecterns.size());
        tag.putInt("lecternCap", Levels.lecternCap(nation));
        tag.putInt("homes", nation.homesFound);
        tag.putInt("beds", nation.homeBeds.size());
        tag.putInt("freeBeds", HomeService.freeBeds(nation));
        tag.putInt("housed", nation.citizens);
        tag.putDouble("citizenEp", nation.citizenEp);

        ListTag cits = new ListTag();
        for (Citizen c : nation.roster.values()) {
            // At most 300 citizens are sent. Which ones depends on the roster map's iteration
            // order, and the rest are left out of the menu.
            if (cits.size() >= 300) break; // keep the packet bounded
            CompoundTag t = new CompoundTag();
            t.putString("id", c.id.toString());
            t.putString("name", c.name == null ? "?" : c.name);
            t.putString("type", c.type == null ? "" : c.type);
            t.putDouble("ep", c.ep);
            t.putString("owner", c.owner == null ? "?" : nation.nameOf(c.owner));
            t.putBoolean("mine", player.getUUID().equals(c.owner));
            // A citizen counts as housed only if the bed recorded for it is still among the
            // nation's home beds; 0 means no bed.
            t.putBoolean("home", c.home != 0 && nation.homeBeds.containsKey(c.home));
            t.putBoolean("away", c.away);
            t.putBoolean("frozen", c.frozen);
            t.putBoolean("follower", c.follower);
            t.putBoolean("pinned", c.pinned);
            t.putBoolean("named", c.named);
            t.putString("job", c.job == null ? "" : c.job);
            t.putLong("workAt", c.workAt);
            t.putFloat("width", c.width);
            t.putFloat("height", c.height);
            t.putFloat("hp", c.health);
            t.putFloat("maxHp", c.maxHealth);
            t.putInt("armor", c.armor);
            t.putDouble("attack", c.attack);
            t.putDouble("mag", c.magicule);
            t.putDouble("aura", c.aura);
            ListTag sk = new ListTag();
            for (String s : c.skills) sk.add(StringTag.valueOf(s));
            t.put("skills", sk);
            t.putLong("seenAt", c.seenAt);
            t.putLong("regAt", c.registeredAt);
            t.putLong("lastPos", c.lastPos);
            t.putString("lastDim", c.lastDim);
            t.putLong("bed", c.home);
            // homeBeds maps a bed's packed position to its room key, and homeRooms maps a room key
            // to the room's int info. The room is sent as 0 when the citizen has no bed or the bed
            // is no longer registered.
            Long room = c.home == 0 ? null : nation.homeBeds.get(c.home);
            t.putLong("room", room == null ? 0L : room);
            int[] rm = room == null ? null : nation.homeRooms.get(room);
            if (rm != null) t.putIntArray("roomInfo", rm);
            cits.add(t);
        }
        tag.put("roster", cits);

        ListTag rooms = new ListTag();
        // Who sleeps where, for the bedroom list, so each room can say who is in it.
        java.util.Map<Long, java.util.List<String>> who = new java.util.HashMap<>();
        for (Citizen c : nation.roster.values()) {
            Long r = c.home == 0 ? null : nation.homeBeds.get(c.home);
            if (r != null) who.computeIfAbsent(r, k -> new java.util.ArrayList<>()).add(c.name);
        }
        for (Map.Entry<Long, int[]> r : nation.homeRooms.entrySet()) {
            int[] info = r.getValue();
            CompoundTag t = new CompoundTag();
            t.putLong("key", r.getKey());
            t.putIntArray("info", info);
            int beds = 0;
            // Counts this room's beds by scanning every bed. The bed list below scans them again,
            // so the cost grows with rooms times beds.
            for (Long b : nation.homeBeds.values()) if (b.longValue() == r.getKey().longValue()) ++beds;
            t.putInt("beds", beds);
            ListTag names = new ListTag();
            for (String n : who.getOrDefault(r.getKey(), java.util.List.of()))
                names.add(StringTag.valueOf(n));
            t.put("residents", names);
            ListTag bl = new ListTag();
            for (Map.Entry<Long, Long> b : nation.homeBeds.entrySet()) {
                if (b.getValue().longValue() != r.getKey().longValue()) continue;
                CompoundTag bt = new CompoundTag();
                bt.putLong("pos", b.getKey());
                // Name of whoever lives there, if any.
                for (Citizen c : nation.roster.values())
                    if (c.home == b.getKey()) { bt.putString("who", c.name == null ? "?" : c.name); bt.putString("whoId", c.id.toString()); break; }
                bl.add(bt);
            }
            t.put("bedList", bl);
            rooms.add(t);
        }
        tag.put("rooms", rooms);

        tag.putInt("myFollowers", CitizenService.followersOf(nation, player.getUUID()));
        tag.putInt("maxFollowers", Config.MAX_FOLLOWERS.get());

        // Nearby followers, registered or not.
        ListTag near = new ListTag();
        // Capped at 40 entities. The registered flag tells the client which nearby followers are
        // already on the roster.
        for (net.minecraft.world.entity.LivingEntity e : CitizenService.followersNear(player)) {
            if (near.size() >= 40) break;
            CompoundTag t = new CompoundTag();
            t.putString("id", e.getUUID().toString());
            t.putString("name", e.getName().getString());
            t.putString("type", BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString());
            t.putBoolean("registered", nation.roster.containsKey(e.getUUID()));
            t.putDouble("ep", CitizenService.epOf(e));
            near.add(t);
        }
        tag.put("nearby", near);

        ListTag fallen = new ListTag();
        // Unlike the roster, the fallen list is sent without a cap.
        for (Citizen.Fallen f : nation.fallen) {
            CompoundTag t = new CompoundTag();
            t.putString("name", f.name());
            t.putString("type", f.type());
            t.putDouble("ep", f.ep());
            t.putLong("diedAt", f.diedAt());
            t.putString("owner", f.owner() == null ? "?" : nation.nameOf(f.owner()));
            t.putBoolean("noRevive", f.noRevive());
            t.putString("id", f.id().toString());
            t.putBoolean("mine", player.getUUID().equals(f.owner()));
            fallen.add(t);
        }
        tag.put("fallen", fallen);

        ListTag refugees = new ListTag();
        for (Nation.Waiting w : nation.refugees.values()) {
            CompoundTag t = new CompoundTag();
            t.putString("id", w.id().toString());
            t.putString("name", w.name());
            t.putString("type", w.type());
            t.putInt("tier", w.tier());
            t.putLong("arrivedAt", w.arrivedAt());
            refugees.add(t);
        }
        tag.put("refugees", refugees);

        // Set when CircleService.nearComplete finds a complete revival circle using the 8.0 range
        // passed here.
        tag.putBoolean("atRevival", CircleService.nearComplete(
                player, "revival", 8.0) != null);
        // The offerings of the revival pattern, and whether the player can afford each.
        ListTag offerings = new ListTag();
        com.evsalia.tensuranations.data.Circles.Pattern pat
                = com.evsalia.tensuranations.data.Circles.get("revival");
        // If no revival pattern is defined, the offerings list is sent empty. canAfford is
        // evaluated against the player's current state on every build.
        if (pat != null) for (com.evsalia.tensuranations.data.Circles.Offering o : pat.offerings()) {
            CompoundTag t = new CompoundTag();
            t.putString("name", o.name());
            t.putString("need", o.describe());
            t.putDouble("success", o.success());
            t.putDouble("corrupted", o.corrupted());
            t.putBoolean("afford", o.canAfford(player));
            offerings.add(t);
        }
        tag.put("offerings", offerings);

        ListTag gates = new ListTag();
        // The map value is the offline flag for that nation's gate access. Entries for nations
        // that no longer exist are skipped.
        for (Map.Entry<UUID, Boolean> e : nation.gateAccess.entrySet()) {
            Nation other = NationData.get(player.getServer()).byId(e.getKey());
            if (other == null) continue; // do not render a nation that no longer exists
            CompoundTag t = new CompoundTag();
            t.putString("id", other.id.toString());
            t.putString("name", other.name);
            t.putInt("color", other.color);
            t.putBoolean("offline", e.getValue());
            gates.add(t);
        }
        tag.put("gateAccess", gates);
        WorkService.addToSync(tag, nation);
        LandService.addToSync(tag, data, nation);

        // Any circle kind other than "teleport" is counted as a revival circle.
        int gatesTeleport = 0, gatesRevival = 0;
        for (Nation.Circle c : nation.circles.values())
            if (c.kind.equals("teleport")) ++gatesTeleport; else ++gatesRevival;
        tag.putInt("teleportCircles", gatesTeleport);
        tag.putInt("revivalCircles", gatesRevival);

        // Every known circle pattern is serialised by its key on every build, whatever the nation
        // has built.
        CompoundTag pats = new CompoundTag();
        for (Map.Entry<String, com.evsalia.tensuranations.data.Circles.Pattern> pe
                : com.evsalia.tensuranations.data.Circles.all().entrySet())
            pats.put(pe.getKey(), pe.getValue().toTag());
        tag.put("circlePatterns", pats);

        tag.putInt("waitHours", Config.REFUGEE_WAIT_HOURS.get());
        tag.putInt("vaultCap", Levels.vaultCap(nation));
        tag.putString("stewardLimit", NationService.fmt(Config.STEWARD_DAILY_LIMIT.get()));

        // The next level, and each of its requirements read against what the
        // nation already has.
        Levels.Level next = Levels.next(nation);
        tag.putString("nextLevel", next == null ? "" : next.name());
        tag.putBoolean("canEvolve", NationTicker.canEvolve(nation));
        tag.putBoolean("atCore", NationTicker.atCore(player, nation));
        ListTag reqs = new ListTag();
        if (next != null) {
            // Reuse the lines describe() writes; a leading tick marks a met requirement.
            for (Component line : NationTicker.describe(nation, next.needs(), "")) {
                CompoundTag r = new CompoundTag();
                String text = line.getString();
                // Only lines starting with the tick count as met. Every line loses its first two
                // characters, the tick or other marker plus one more, so "✔ 10 chunks" becomes "10
                // chunks". Lines of two characters or fewer are kept whole.
                boolean met = text.startsWith("✔");
                r.putBoolean("ok", met);
                r.putString("text", text.length() > 2 ? text.substring(2) : text);
                reqs.add(r);
            }
            // Optional parts appear only when non-zero or enabled. A level with a chunk cap of 50,
            // 2 expeditions and nothing else gives "50 chunks · 2 expeditions".
            tag.putString("unlocks", next.chunkCap() + " chunks"
                    + (next.maxExpeditions() > 0 ? " · " + next.maxExpeditions() + " expeditions" : "")
                    + (next.missionTier() > 0 ? " · tier " + next.missionTier() + " missions" : "")
                    + (next.glyphs() > 0 ? " · " + next.glyphs() + " glyphs" : "")
                    + (next.canDeclareWar() ? " · war" : "")
                    + (next.canAlly() ? " · alliances" : ""));
        }
        tag.put("req", reqs);

        ListTag memberList = new ListTag();
        for (Map.Entry<UUID, Rank> m : nation.members.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putString("name", nation.nameOf(m.getKey()));
            t.putString("rank", m.getValue().name());
            // Whether they are online right now.
            t.putBoolean("online", server.getPlayerList().getPlayer(m.getKey()) != null);
            t.putDouble("ep", nation.memberEp.getOrDefault(m.getKey(), 0.0));
            t.putBoolean("me", m.getKey().equals(player.getUUID()));
            t.putLong("seen", nation.lastSeen.getOrDefault(m.getKey(), 0L));
            memberList.add(t);
        }
        tag.put("members", memberList);

        ListTag banned = new ListTag();
        // Each banished id is shown by its cached profile name. If there is no cache or no entry,
        // the first 8 characters of the UUID text are shown instead, which is its first
        // hyphen-separated group.
        for (UUID id : nation.banished)
            banned.add(StringTag.valueOf((server.getProfileCache() == null
                    ? java.util.Optional.<com.mojang.authlib.GameProfile>empty()
                    : server.getProfileCache().get(id))
                    .map(com.mojang.authlib.GameProfile::getName)
                    .orElse(id.toString().substring(0, 8))));
        tag.put("banished", banned);

        ListTag ledger = new ListTag();
        // Only the first 30 log entries are sent. The amount is sent unsigned with a plus flag, so
        // -250 goes as fmt(250) with plus false, and a zero amount counts as plus.
        for (int i = 0; i < Math.min(30, nation.log.size()); i++) {
            Nation.LogEntry le = nation.log.get(i);
            CompoundTag t = new CompoundTag();
            t.putLong("time", le.time());
            t.putString("amount", NationService.fmt(Math.abs(le.amount())));
            t.putBoolean("plus", le.amount() >= 0);
            t.putString("who", le.who());
            t.putString("what", le.what());
            ledger.add(t);
        }
        tag.put("log", ledger);
        return tag;
    }
}
