/*
 * Builds the Brigadier tree for the /nation command and registers it on a dispatcher. Most player
 * branches go through asPlayer, which gets the calling ServerPlayer or fails the command, and then
 * hand off to a NationService or other service method whose int result becomes the command result.
 * Operator branches are gated by requires(hasPermission(2)) and mostly edit NationData directly,
 * fetched fresh on each call and marked dirty after a change. The suggestion providers read that
 * same NationData to offer quoted nation names and the caller's member names, and also offer a
 * fixed set of rank words. The list method sorts and prints the public leaderboard.
 */
package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.data.Rank;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The {@code /nation} command tree: queries, membership, land, money,
 * settings, governance, and the operator-only admin commands.
 */
public final class NationCommands {
    /**
     * All members are static, so the class is never instantiated.
     */
    private NationCommands() {
    }

    /**
     * Shared by both spawn branches, one with a style word and one without. The style may be null
     * when no argument was typed.
     */
    private static int npcSpawn(CommandSourceStack src, String style) {
        // spawnNow reports a problem as a message string, and null means the spawn went ahead.
        // That null check is the only test this method makes.
        var err = NpcService.spawnNow(src.getServer(), style);
        if (err != null) {
            src.sendFailure(Component.literal(err));
            // A result of 0 marks the command as failed for callers that read Brigadier results.
            // On success the command returns 1.
            return 0;
        }
        src.sendSuccess(() -> Component.literal("A neighbour was founded."), false);
        return 1;
    }

    /**
     * Each name is wrapped in double quotes so that a name with spaces still parses as one
     * StringArgumentType.string() argument, which strips the quotes itself. The greedyString
     * branches (join, admin disband, admin refugee) keep the quotes, so they remove them with
     * replace.
     */
    private static final SuggestionProvider<CommandSourceStack> NATIONS =
            (c, b) -> SharedSuggestionProvider.suggest(
                    NationData.get(c.getSource().getServer()).all().stream()
                            .map(n -> "\"" + n.name + "\""), b);
    /**
     * Suggests nothing to a non-player source or to a player outside any nation. Otherwise it
     * lists the display names stored for the caller's own nation.
     */
    private static final SuggestionProvider<CommandSourceStack> MEMBERS = (c, b) -> {
        ServerPlayer p = c.getSource().getPlayer();
        Nation n = p == null ? null : NationData.get(c.getSource().getServer()).of(p.getUUID());
        return SharedSuggestionProvider.suggest(n == null ? List.of() : n.memberNames.values(), b);
    };
    /**
     * These words are only suggestions. Any single word typed by hand still reaches Rank.byName in
     * the rank branch.
     */
    private static final SuggestionProvider<CommandSourceStack> RANKS =
            (c, b) -> SharedSuggestionProvider.suggest(
                    List.of("co_ruler", "general", "steward", "citizen"), b);

    /** run an action that needs a player caller */
    private static int asPlayer(CommandContext<CommandSourceStack> c,
                                 PlayerAction a) throws CommandSyntaxException {
        // getPlayerOrException throws a CommandSyntaxException when the source is not a player,
        // such as the console. Brigadier reports that as a command error, and the action never
        // runs.
        return a.run(c.getSource().getPlayerOrException());
    }

    /**
     * A custom functional interface, unlike java.util.function types, lets lambdas and method
     * references such as NationService::claim throw CommandSyntaxException.
     */
    interface PlayerAction {
        /**
         * The returned int is passed straight back as the Brigadier command result.
         */
        int run(ServerPlayer p) throws CommandSyntaxException;
    }

    /**
     * The whole tree goes into one register call. The requires checks on child literals hide
     * operator-only branches from players without permission level 2, both when running commands
     * and in tab completion.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The root literal has no requirement, so every player can use the bare /nation and the
        // player subcommands. Access rules for those subcommands are left to the services they
        // call.
        dispatcher.register(Commands.literal("nation")

                // ── a. queries ──
                .executes(c -> asPlayer(c, p -> {
                    // of(uuid) returns the nation the player belongs to, or null when they belong
                    // to none.
                    Nation n = NationData.get(p.getServer()).of(p.getUUID());
                    if (n == null) {
                        p.sendSystemMessage(NationService.info("You're not in a nation. Craft a Nation Core and place it to found one."));
                        // Returns 0 so the bare command counts as failed for a player without a
                        // nation, even though the message is styled as info.
                        return 0;
                    }
                    // For the player's own nation this shows the same detail view as /nation info.
                    NationService.sendInfo(p, n);
                    return 1;
                }))
                // ── menu ──
                .then(Commands.literal("menu")
                        .executes(c -> asPlayer(c, p -> {
                            // Always returns 1, whatever openFor does.
                            MenuService.openFor(p);
                            return 1;
                        })))
                // ── AI nations (operators) ──
                .then(Commands.literal("npc")
                        .requires(s -> s.hasPermission(2))
                        .then(Commands.literal("list")
                                .executes(c -> {
                                    // One line per AI nation.
                                    java.util.List<String> lines =
                                            com.evsalia.tensuranations.server.NpcService
                                                    .describe(c.getSource().getServer());
                                    // With no AI nations the loop below sends nothing and the
                                    // method returns 0. The player gets this single message
                                    // instead.
                                    if (lines.isEmpty())
                                        c.getSource().sendSuccess(
                                                () -> Component.literal("No AI nations yet."),
                                                false);
                                    // Each description line is sent as its own chat message.
                                    // Because the method returns lines.size(), the command result
                                    // equals the number of lines shown.
                                    for (String l : lines)
                                        c.getSource().sendSuccess(
                                                () -> Component.literal(l), false);
                                    return lines.size();
                                }))
                        .then(Commands.literal("rebuild")
                                .executes(c -> {
                                    // rebuildAll returns a count, which is both shown to the
                                    // caller and used as the command result. A result of zero
                                    // therefore reads as a failed command.
                                    int n = com.evsalia.tensuranations.server
                                            .NpcService.rebuildAll(
                                            c.getSource().getServer());
                                    c.getSource().sendSuccess(
                                            () -> Component.literal(
                                                    "Rebuilt " + n + " AI nation(s)."),
                                            false);
                                    return n;
                                }))
                        .then(Commands.literal("spawn")
                                .executes(c -> {
                                    // No style given.
                                    String k = null;
                                    // Passes a null style, so spawnNow is the one that decides
                                    // what an unstyled spawn means.
                                    return npcSpawn(c.getSource(), k);
                                })
                                .then(Commands.argument("style", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                java.util.List.of("peaceful", "trader", "warlike"), b))
                                        .executes(c -> {
                                            // The style word is not checked against the three
                                            // suggestions. Any single word reaches spawnNow, which
                                            // rejects it through its returned error string if
                                            // needed.
                                            return npcSpawn(c.getSource(),
                                                    StringArgumentType.getString(c, "style"));
                                        }))))
                .then(Commands.literal("evolve")
                        .executes(c -> asPlayer(c, p ->
                                com.evsalia.tensuranations.server.NationTicker
                                        .evolve(p))))
                .then(Commands.literal("list")
                        .executes(c -> list(c.getSource(), "ep"))
                        .then(Commands.argument("sort", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        List.of("ep", "level", "land", "name"), b))
                                .executes(c -> list(c.getSource(),
                                        StringArgumentType.getString(c, "sort")))))
                .then(Commands.literal("info")
                        .then(Commands.argument("nation", StringArgumentType.string()).suggests(NATIONS)
                                .executes(c -> asPlayer(c, p -> {
                                    // The argument is StringArgumentType.string(), so a quoted
                                    // suggestion such as "Blue Lake" arrives here without its
                                    // quotes.
                                    Nation n = NationData.get(p.getServer())
                                            .byName(StringArgumentType.getString(c, "nation"));
                                    if (n == null) {
                                        // Failure is shown as a chat message to the player, not as
                                        // a Brigadier failure, and the result is 0.
                                        p.sendSystemMessage(NationService.err("No nation by that name."));
                                        return 0;
                                    }
                                    NationService.sendInfo(p, n);
                                    return 1;
                                }))))
                .then(Commands.literal("here")
                        .executes(c -> asPlayer(c, p -> {
                            // ownerAt is given the player's block position in their current level.
                            // It finds the owner of the chunk containing that position, or null
                            // when no nation holds it.
                            Nation n = NationData.get(p.getServer()).ownerAt(p.level(), p.blockPosition());
                            p.sendSystemMessage(n == null ? NationService.info("This chunk is wilderness.")
                                    : NationService.info("This chunk belongs to ").append(n.displayName()));
                            // Returns 1 for both wilderness and claimed land, because either
                            // answer is a successful query.
                            return 1;
                        })))

                // ── c. land ──
                .then(Commands.literal("claim")
                        .executes(c -> asPlayer(c, NationService::claim)))
                .then(Commands.literal("unclaim")
                        .executes(c -> asPlayer(c, NationService::unclaim)))

                // ── d. money ──
                .then(Commands.literal("deposit")
                        .executes(c -> asPlayer(c, p -> NationService.deposit(p, "all")))
                        .then(Commands.argument("amount", StringArgumentType.greedyString())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        List.of("all", "50s", "1g"), b))
                                .executes(c -> asPlayer(c, p -> NationService.deposit(p,
                                        StringArgumentType.getString(c, "amount"))))))
                .then(Commands.literal("withdraw")
                        .then(Commands.argument("amount", StringArgumentType.greedyString())
                                .executes(c -> asPlayer(c, p -> NationService.withdraw(p,
                                        StringArgumentType.getString(c, "amount"))))))
                .then(Commands.literal("log")
                        .executes(c -> asPlayer(c, NationService::showLog)))

                // ── level ──
                .then(Commands.literal("level")
                        .executes(c -> asPlayer(c, p -> {
                            // Unlike the bare /nation, this branch reports the missing nation as
                            // an error before handing the nation to showLevel.
                            Nation n = NationData.get(p.getServer()).of(p.getUUID());
                            if (n == null) {
                                p.sendSystemMessage(NationService.err("You're not in a nation."));
                                return 0;
                            }
                            // showLevel supplies the result, so the command outcome depends on it.
                            return NationService.showLevel(p, n);
                        })))

                // ── e. settings ──
                .then(Commands.literal("banish")
                        .then(Commands.argument("player", StringArgumentType.word()).suggests(MEMBERS)
                                .executes(c -> asPlayer(c, p -> NationService.banish(p,
                                        StringArgumentType.getString(c, "player"))))))
                .then(Commands.literal("unbanish")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(c -> asPlayer(c, p -> NationService.unbanish(p,
                                        StringArgumentType.getString(c, "player"))))))
                .then(Commands.literal("transfer")
                        .then(Commands.argument("player", StringArgumentType.word()).suggests(MEMBERS)
                                .executes(c -> asPlayer(c, p -> {
                                    // The first step of transfer changes nothing. It only prints a
                                    // prompt with the confirm command, and the child literal
                                    // "confirm" is what calls NationService.transfer.
                                    String who = StringArgumentType.getString(c, "player");
                                    // The name is echoed exactly as typed. Checking that the
                                    // player exists and is a member is left to
                                    // NationService.transfer in the confirm step.
                                    p.sendSystemMessage(NationService.err("This makes " + who + " the Ruler and you the Co-Ruler. Type ")
                                            .append(NationService.suggest("/nation transfer " + who + " confirm",
                                                    "/nation transfer " + who + " confirm"))
                                            .append(NationService.err(" to do it.")));
                                    // Returns 1 because showing the prompt succeeded, even though
                                    // no transfer happened.
                                    return 1;
                                }))
                                .then(Commands.literal("confirm")
                                        .executes(c -> asPlayer(c, p -> NationService.transfer(p,
                                                StringArgumentType.getString(c, "player")))))))

                .then(Commands.literal("settings")
                        .then(Commands.literal("tax")
                                .then(Commands.argument("amount", StringArgumentType.greedyString())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                List.of("off", "5s", "20s"), b))
                                        .executes(c -> asPlayer(c, p -> NationService.setTax(p,
                                                StringArgumentType.getString(c, "amount"))))))
                        .then(Commands.literal("visitors")
                                .then(Commands.literal("on")
                                        .executes(c -> asPlayer(c, p -> NationService.setVisitors(p, true))))
                                .then(Commands.literal("off")
                                        .executes(c -> asPlayer(c, p -> NationService.setVisitors(p, false))))))

                .then(Commands.literal("invite")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> asPlayer(c, p -> NationService.invite(p,
                                        EntityArgument.getPlayer(c, "player"))))))
                .then(Commands.literal("join")
                        .then(Commands.argument("nation", StringArgumentType.greedyString()).suggests(NATIONS)
                                .executes(c -> asPlayer(c, p -> NationService.join(p,
                                        StringArgumentType.getString(c, "nation").replace("\"", ""))))))
                .then(Commands.literal("leave")
                        .executes(c -> asPlayer(c, NationService::leave)))
                .then(Commands.literal("kick")
                        .then(Commands.argument("player", StringArgumentType.word()).suggests(MEMBERS)
                                .executes(c -> asPlayer(c, p -> NationService.kick(p,
                                        StringArgumentType.getString(c, "player"))))))

                // ── f. governance ──
                .then(Commands.literal("rank")
                        .then(Commands.argument("player", StringArgumentType.word()).suggests(MEMBERS)
                                .then(Commands.argument("rank", StringArgumentType.word()).suggests(RANKS)
                                        .executes(c -> asPlayer(c, p -> NationService.setRank(p,
                                                StringArgumentType.getString(c, "player"),
                                                Rank.byName(StringArgumentType.getString(c, "rank"))))))))
                .then(Commands.literal("rename")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(c -> asPlayer(c, p -> NationService.rename(p,
                                        StringArgumentType.getString(c, "name"))))))
                .then(Commands.literal("color")
                        .then(Commands.argument("color", StringArgumentType.greedyString())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(List.of(
                                        "aqua", "gold", "green", "red", "light_purple", "blue",
                                        "yellow", "white", "#5FD8FF"), b))
                                .executes(c -> asPlayer(c, p -> NationService.color(p,
                                        StringArgumentType.getString(c, "color"))))))
                .then(Commands.literal("tag")
                        .then(Commands.argument("tag", StringArgumentType.word())
                                .executes(c -> asPlayer(c, p -> NationService.setTag(p,
                                        StringArgumentType.getString(c, "tag"))))))

                // admin tag blocklist
                .then(Commands.literal("tagblock").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("tag", StringArgumentType.word())
                                .executes(c -> {
                                    // Tags are stored upper-cased, and tagunblock upper-cases its
                                    // input the same way, so blocking "abc" and unblocking "ABC"
                                    // refer to the same entry.
                                    NationData d = NationData.get(c.getSource().getServer());
                                    d.blockedTags.add(StringArgumentType.getString(c, "tag").toUpperCase());
                                    // setDirty flags the saved data as changed so the new
                                    // blocklist is written out. Without it the change could be
                                    // lost when the server saves.
                                    d.setDirty();
                                    // The success message is sent even if the tag was already in
                                    // the list, since the result of add is not checked.
                                    c.getSource().sendSuccess(() -> Component.literal("Tag blocked."), false);
                                    return 1;
                                })))
                .then(Commands.literal("tagunblock").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("tag", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        NationData.get(c.getSource().getServer()).blockedTags, b))
                                .executes(c -> {
                                    NationData d = NationData.get(c.getSource().getServer());
                                    // remove reports whether the tag was present. That boolean
                                    // picks both the message and the 1 or 0 result.
                                    boolean r = d.blockedTags.remove(
                                            StringArgumentType.getString(c, "tag").toUpperCase());
                                    // The data is marked dirty even when nothing was removed.
                                    d.setDirty();
                                    c.getSource().sendSuccess(
                                            () -> Component.literal(r ? "Tag unblocked." : "That tag wasn't blocked."), false);
                                    return r ? 1 : 0;
                                })))

                // titles
                .then(Commands.literal("title")
                        .then(Commands.argument("title", StringArgumentType.greedyString())
                                .suggests((c, b) -> {
                                    // getPlayer returns null for a non-player source. In that case
                                    // buildFuture completes the builder with no suggestions
                                    // instead of failing.
                                    ServerPlayer pl = c.getSource().getPlayer();
                                    // Titles are suggested only to players. Each ':' in a key is
                                    // shown as '_', the form chooseByCommand receives and matches.
                                    return pl == null ? b.buildFuture() : SharedSuggestionProvider.suggest(
                                            com.evsalia.tensuranations.server.TitleService.available(pl).stream()
                                                    .map(e -> e.key().replace(':', '_')).toList(), b);
                                })
                                .executes(c -> asPlayer(c, p -> com.evsalia.tensuranations.server.TitleService.chooseByCommand(p,
                                        StringArgumentType.getString(c, "title"))))))

                // relocate
                .then(Commands.literal("relocate")
                        .executes(c -> asPlayer(c, NationService::relocate)))

                .then(Commands.literal("disband")
                        .executes(c -> asPlayer(c, p -> {
                            // Like transfer, the plain disband only prints a prompt. The nation is
                            // deleted only by the "confirm" child, which calls
                            // NationService.disband.
                            p.sendSystemMessage(NationService.err("This deletes your nation and frees all its land. Type ")
                                    .append(NationService.suggest("/nation disband confirm", "/nation disband confirm"))
                                    .append(NationService.err(" to do it.")));
                            // Returns 1 for showing the prompt. Nothing has been deleted at this
                            // point.
                            return 1;
                        }))
                        .then(Commands.literal("confirm")
                                .executes(c -> asPlayer(c, NationService::disband))))

                // ── g. admin (op only) ──
                .then(Commands.literal("admin").requires(s -> s.hasPermission(2))
                        .then(Commands.literal("treasury")
                                .then(Commands.argument("nation", StringArgumentType.string()).suggests(NATIONS)
                                        .then(Commands.argument("amount", IntegerArgumentType.integer())
                                                .executes(c -> {
                                                    // The amount is a signed integer, so a positive
                                                    // value adds to the treasury and a negative one
                                                    // takes from it.
                                                    NationData d = NationData.get(c.getSource().getServer());
                                                    Nation n = d.byName(StringArgumentType.getString(c, "nation"));
                                                    if (n == null) {
                                                        c.getSource().sendFailure(Component.literal("No nation by that name."));
                                                        return 0;
                                                    }
                                                    // The result is clamped at zero. For example, a
                                                    // treasury of 100 with an amount of -250 gives
                                                    // max(0, -150), which is 0.
                                                    n.treasury = Math.max(0, n.treasury + IntegerArgumentType.getInteger(c, "amount"));
                                                    // The log records the requested amount, so in the
                                                    // example above the entry says -250 even though only
                                                    // 100 left the treasury.
                                                    n.addLog("Admin", IntegerArgumentType.getInteger(c, "amount"), "Admin change");
                                                    d.setDirty();
                                                    // Passing true to sendSuccess also lets the server
                                                    // broadcast the message to other operators and log
                                                    // it, as with vanilla admin commands.
                                                    c.getSource().sendSuccess(() -> Component.literal(
                                                            n.name + "'s treasury: " + NationService.fmt(n.treasury)), true);
                                                    return 1;
                                                }))))
                        .then(Commands.literal("disband")
                                .then(Commands.argument("nation", StringArgumentType.greedyString()).suggests(NATIONS)
                                        .executes(c -> {
                                            NationData d = NationData.get(c.getSource().getServer());
                                            // This argument is greedyString, so the quotes added
                                            // by the NATIONS suggestions are still present and
                                            // must be stripped before the lookup.
                                            Nation n = d.byName(StringArgumentType.getString(c, "nation").replace("\"", ""));
                                            if (n == null) {
                                                c.getSource().sendFailure(Component.literal("No nation by that name."));
                                                return 0;
                                            }
                                            // The name is copied before disbanding, and members
                                            // are told while n still describes the nation. After
                                            // that, disbandNow carries out the removal.
                                            String gone = n.name;
                                            NationService.tellMembers(c.getSource().getServer(), n,
                                                    NationService.err(gone + " was disbanded by an admin."));
                                            NationService.disbandNow(c.getSource().getServer(), n);
                                            c.getSource().sendSuccess(() -> Component.literal("Disbanded " + gone + "."), true);
                                            return 1;
                                        })))
                        .then(Commands.literal("level")
                                .then(Commands.argument("nation", StringArgumentType.string()).suggests(NATIONS)
                                        .then(Commands.argument("level", StringArgumentType.greedyString())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                        com.evsalia.tensuranations.data.Levels.all().stream()
                                                                .map(l -> l.name()), b))
                                                .executes(c -> {
                                                    // The nation argument is string(), so a name with
                                                    // spaces must be quoted, which the suggestions
                                                    // already do. The level is greedyString and can
                                                    // contain spaces.
                                                    NationData d = NationData.get(c.getSource().getServer());
                                                    Nation n = d.byName(StringArgumentType.getString(c, "nation"));
                                                    // Levels.byName returns a negative index for an
                                                    // unknown name. That negative value is what the
                                                    // combined check below rejects.
                                                    int i = com.evsalia.tensuranations.data.Levels
                                                            .byName(StringArgumentType.getString(c, "level"));
                                                    // Both a missing nation and an unknown level get the
                                                    // same failure message. Nothing is changed in either
                                                    // case.
                                                    if (n == null || i < 0) {
                                                        c.getSource().sendFailure(Component.literal("Unknown nation or level."));
                                                        return 0;
                                                    }
                                                    // The level is written directly, without the
                                                    // checkLevel call that the stat branch makes.
                                                    n.level = i;
                                                    d.setDirty();
                                                    c.getSource().sendSuccess(() -> Component.literal(
                                                            n.name + " is now a " + com.evsalia.tensuranations.data.Levels.nameOf(n) + "."), true);
                                                    return 1;
                                                }))))
                        .then(Commands.literal("stat")
                                .then(Commands.argument("nation", StringArgumentType.string()).suggests(NATIONS)
                                        .then(Commands.argument("stat", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                        java.util.List.of("citizens", "expeditions",
                                                                "tier2_missions", "wars_won", "citizen_ep"), b))
                                                .then(Commands.argument("value", IntegerArgumentType.integer(0))
                                                        .executes(c -> {
                                                            // IntegerArgumentType.integer(0) rejects negative
                                                            // values during parsing, so v is at least 0 by the
                                                            // time it is used here.
                                                            NationData d = NationData.get(c.getSource().getServer());
                                                            Nation n = d.byName(StringArgumentType.getString(c, "nation"));
                                                            if (n == null) {
                                                                c.getSource().sendFailure(Component.literal("No nation by that name."));
                                                                return 0;
                                                            }
                                                            int v = IntegerArgumentType.getInteger(c, "value");
                                                            // An unknown stat name returns 0 from inside the
                                                            // switch, before checkLevel and setDirty. No field
                                                            // is changed in that case.
                                                            switch (StringArgumentType.getString(c, "stat")) {
                                                                case "citizens" -> n.citizens = v;
                                                                case "expeditions" -> n.expeditionsDone = v;
                                                                case "tier2_missions" -> n.tier2Missions = v;
                                                                case "wars_won" -> n.warsWon = v;
                                                                // citizen_ep sets the maximum and only ever raises
                                                                // the current value. With citizenEp 30 and v 50,
                                                                // both become 50. With citizenEp 80 and v 50, the
                                                                // max becomes 50 and citizenEp stays 80.
                                                                case "citizen_ep" -> { n.maxCitizenEp = v; n.citizenEp = Math.max(n.citizenEp, v); }
                                                                default -> {
                                                                    c.getSource().sendFailure(Component.literal("Unknown stat."));
                                                                    return 0;
                                                                }
                                                            }
                                                            // checkLevel runs after the stat changes so the
                                                            // level can respond to the new numbers. Only then
                                                            // does nameOf report the nation's level in the
                                                            // message.
                                                            NationTicker.checkLevel(c.getSource().getServer(), n);
                                                            d.setDirty();
                                                            // The message is built after checkLevel, so it shows
                                                            // the level that results from the new stats.
                                                            c.getSource().sendSuccess(() -> Component.literal(
                                                                    "Set. " + n.name + " is a " + com.evsalia.tensuranations.data.Levels.nameOf(n) + "."), true);
                                                            return 1;
                                                        })))))
                        .then(Commands.literal("refugee")
                                .then(Commands.argument("nation", StringArgumentType.greedyString()).suggests(NATIONS)
                                        .executes(c -> {
                                            // As with admin disband, the greedyString argument
                                            // still holds any suggestion quotes, so they are
                                            // stripped before byName.
                                            NationData d = NationData.get(c.getSource().getServer());
                                            Nation n = d.byName(StringArgumentType.getString(c, "nation").replace("\"", ""));
                                            if (n == null) {
                                                c.getSource().sendFailure(Component.literal("No nation by that name."));
                                                return 0;
                                            }
                                            // arrive returns null when refugees came, or a reason
                                            // string that is shown after "No refugees came:".
                                            String why = com.evsalia.tensuranations.server.RefugeeService
                                                    .arrive(c.getSource().getServer(), n);
                                            if (why != null) {
                                                c.getSource().sendFailure(Component.literal("No refugees came: " + why + "."));
                                                return 0;
                                            }
                                            c.getSource().sendSuccess(() -> Component.literal(
                                                    "Refugees arrived at " + n.name + "."), true);
                                            return 1;
                                        })))
                        // Trade test hooks; their requirement never passes, so they stay unreachable.
                        .then(Commands.literal("testsale").requires(s -> false)
                                .executes(c -> asPlayer(c,
                                        com.evsalia.tensuranations.server.TradeService::testSale)))
                        .then(Commands.literal("testoffer").requires(s -> false)
                                .executes(c -> asPlayer(c,
                                        com.evsalia.tensuranations.server.TradeService::testOffer)))
                        // Re-send every nation's land to the FTB Chunks map.
                        .then(Commands.literal("syncmap")
                                .executes(c -> {
                                    // Resends land for all nations at once. It needs no player, so
                                    // it also works from the console.
                                    com.evsalia.tensuranations.TensuraNations.mirror
                                            .syncAll(c.getSource().getServer());
                                    c.getSource().sendSuccess(() -> Component.literal(
                                            "Nation land re-sent to the FTB Chunks map."), true);
                                    return 1;
                                }))
                        // Toggle ignoring nation protection; turning it on ends visitor test mode.
                        .then(Commands.literal("bypass")
                                .executes(c -> asPlayer(c, p -> {
                                    // Toggle idiom: remove returns true if the UUID was present,
                                    // so on becomes false and the bypass stays off. If the UUID
                                    // was absent, on is true and it is added back. Turning the
                                    // bypass on also clears visitor mode, but turning it off
                                    // leaves visitor mode alone.
                                    boolean on = !Protection.BYPASS.remove(p.getUUID());
                                    if (on) {
                                        Protection.BYPASS.add(p.getUUID());
                                        Protection.VISITOR.remove(p.getUUID());
                                    }
                                    // The message is sent to the player directly instead of
                                    // through sendSuccess, so other operators are not notified of
                                    // the toggle.
                                    p.sendSystemMessage(Component.literal("Nation protection bypass " + (on ? "on" : "off") + ".")
                                            .withStyle(net.minecraft.ChatFormatting.YELLOW));
                                    return 1;
                                })))
                        // Test mode: nation land treats the caller as an outsider.
                        // Mutually exclusive with bypass.
                        .then(Commands.literal("visitor")
                                .executes(c -> asPlayer(c, p -> {
                                    // This uses the same remove-then-add toggle as bypass.
                                    // Switching visitor mode on removes the caller from BYPASS,
                                    // and switching it off touches nothing else.
                                    boolean on = !Protection.VISITOR.remove(p.getUUID());
                                    if (on) {
                                        Protection.VISITOR.add(p.getUUID());
                                        Protection.BYPASS.remove(p.getUUID());
                                    }
                                    p.sendSystemMessage(Component.literal("Visitor test mode "
                                            + (on ? "on: nation land treats you as an outsider." : "off."))
                                            .withStyle(net.minecraft.ChatFormatting.YELLOW));
                                    return 1;
                                })))
                        .then(Commands.literal("gear")
                                // Charge held gear to its max EP.
                                .then(Commands.literal("charge")
                                        .executes(c -> asPlayer(c, p -> {
                                            // Only the main-hand stack is charged. adminCharge
                                            // reports false when that stack cannot be charged, and
                                            // the command then returns 0 with the hint message.
                                            if (!com.evsalia.tensuranations.server.EvolutionService.adminCharge(
                                                    p.getMainHandItem(), 0D)) {
                                                p.sendSystemMessage(NationService.err("Hold a piece of gear that has EP."));
                                                return 0;
                                            }
                                            p.sendSystemMessage(Component.literal("Held gear charged to its max EP.")
                                                    .withStyle(net.minecraft.ChatFormatting.GREEN));
                                            return 1;
                                        })))
                                .then(Commands.literal("all")
                                        .executes(c -> asPlayer(c, p -> {
                                            // Counts the stacks that adminCharge accepted.
                                            // getInventory().items covers only the main inventory
                                            // slots, not the separate armor and offhand lists.
                                            int n = 0;
                                            for (var st : p.getInventory().items)
                                                if (com.evsalia.tensuranations.server.EvolutionService.adminCharge(st, 0D))
                                                    n++;
                                            p.sendSystemMessage(Component.literal("Charged " + n + " item(s) in your inventory.")
                                                    .withStyle(net.minecraft.ChatFormatting.GREEN));
                                            // Returns 1 even when nothing was charged. In that
                                            // case n is 0 and the message says "Charged 0
                                            // item(s)".
                                            return 1;
                                        })))))
        );
    }

    /** the public leaderboard. sort by total EP, level, land, or name */
    static int list(CommandSourceStack src, String sortKey) {
        // Copies into a new ArrayList so that sorting never reorders the collection returned by
        // all().
        List<Nation> all = new ArrayList<>(NationData.get(src.getServer()).all());
        // With no nations the result is 0 and no header is printed.
        if (all.isEmpty()) {
            src.sendSystemMessage(NationService.info("No nations have been founded yet."));
            return 0;
        }
        // The key is matched in lowercase, so "LEVEL" and "level" behave the same. Any key that
        // matches no case, including "ep", falls through to the default total EP order.
        Comparator<Nation> order = switch (sortKey.toLowerCase()) {
            // reversed() applies to the level comparator alone before thenComparing. Higher levels
            // come first, and within one level higher total EP comes first. For example, level 3
            // with 500 EP ranks above level 3 with 200 EP, and both rank above level 2 with 9000
            // EP.
            case "level" -> Comparator.comparingInt((Nation n) -> n.level)
                    .reversed().thenComparing(Comparator.comparingDouble(Nation::totalEp).reversed());
            // Ordered by claimed chunk count, largest first. List.sort is stable, so nations with
            // equal land keep the order they had in all().
            case "land" -> Comparator.comparingInt((Nation n) -> n.chunks.size()).reversed();
            // Sorted alphabetically, ascending, with case ignored, so "alpha" comes before "Beta".
            case "name" -> Comparator.comparing(n -> n.name.toLowerCase());
            default -> Comparator.comparingDouble(Nation::totalEp).reversed();
        };
        all.sort(order);
        // The header shows "total EP" only when the key is "ep" in any case. Otherwise it repeats
        // the key in lowercase.
        src.sendSystemMessage(Component.literal("✦ Nations (" + all.size() + "), by "
                + (sortKey.equalsIgnoreCase("ep") ? "total EP" : sortKey.toLowerCase()))
                .withStyle(net.minecraft.ChatFormatting.AQUA));
        // Positions count up from 1 in sorted order. Tied nations still get different numbers.
        int rank = 1;
        for (Nation n : all) {
            // ruler() can return null, in which case the line shows "none" instead of a name.
            UUID ruler = n.ruler();
            // Total EP is cast to long, which drops any fraction, and "%,d" adds grouping
            // separators. For example, 12345.7 prints as "12,345". The player count is shown
            // against the configured MAX_PLAYERS.
            src.sendSystemMessage(Component.literal(" " + (rank++) + ". ")
                    .withStyle(net.minecraft.ChatFormatting.DARK_GRAY)
                    .append(n.displayName())
                    .append(Component.literal("  " + com.evsalia.tensuranations.data.Levels.nameOf(n))
                            .withStyle(net.minecraft.ChatFormatting.AQUA))
                    .append(Component.literal("  " + String.format("%,d", (long) n.totalEp()) + " EP")
                            .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE))
                    .append(NationService.info("  " + n.members.size() + "/" + Config.MAX_PLAYERS.get()
                            + " players, " + n.chunks.size() + " chunks, Ruler "
                            + (ruler == null ? "none" : n.nameOf(ruler)))));
        }
        // The result is the number of nations printed.
        return all.size();
    }
}
