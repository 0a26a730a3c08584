package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.data.NationData;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ftb.mods.ftbranks.api.FTBRanksAPI;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * the donor perk ladder, kept as FTB Ranks ranks: Goblin, Hobgoblin, Goblin Lord.
 *
 * each tier gives a share of the EP gained (as an attribute multiplier) and a share of the XP
 * gained. the EP bonus fades once your EP passes the fade-out point. a timed server-wide boost
 * can be added on top for everyone.
 */
public final class DonorService {

    public static final String GOBLIN = "goblin";
    public static final String HOBGOBLIN = "hobgoblin";
    public static final String LORD = "goblin_lord";

    private DonorService() {}

    // low to high
    private static final List<String> LADDER = List.of(GOBLIN, HOBGOBLIN, LORD);

    /**
     * both attributes use this one modifier id. set() finds and replaces the modifier by it, so
     * the id must not change between refreshes.
     */
    private static final ResourceLocation MOD_ID = TensuraNations.id("donor_ep");

    public static void register() {
        // the EP bonus is held as attribute modifiers on the player and refreshed periodically.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            var server = e.getServer();
            // every 40 ticks, offset so it does not land on tick 0 of the cycle
            if (server.getTickCount() % 40 != 19) return;
            // runs before the refresh so an expired boost is cleared and announced. globalBoost
            // already reads it as 0 once its time is up.
            endBoostIfDone(server);
            // every online player is refreshed every 2 seconds, so rank, fade and boost changes
            // show up within that time.
            for (var p : server.getPlayerList().getPlayers()) applyEp(p);
        });
        // the XP bonus multiplies every positive XP change
        NeoForge.EVENT_BUS.addListener((PlayerXpEvent.XpChange event) -> {
            // only positive gains get the bonus. Zero and losses pass through unchanged.
            if (!(event.getEntity() instanceof ServerPlayer player) || event.getAmount() <= 0) return;
            // players flagged with tn_skip_donor_xp get no donor markup
            if (player.getPersistentData().getBoolean("tn_skip_donor_xp")) return;
            // the tier share and the boost add up, not multiply: 0.25 + 0.50 gives ×1.75.
            double bonus = xpBonus(tier(player)) + globalBoost(player.getServer());
            // rounding up means any bonus adds at least 1: a 1 XP gain with +0.01 becomes 2. A 3
            // XP gain with +0.25 is 3.75, which becomes 4.
            if (bonus > 0) event.setAmount((int) Math.ceil(event.getAmount() * (1.0 + bonus)));
        });
    }

    /** the donor tier for a live player, or "" when perks are off or the ranks are absent. */
    public static String tier(ServerPlayer player) {
        if (!active(player.getServer())) return "";
        try {
            int best = -1;
            for (var rank : FTBRanksAPI.manager().getRanks(player)) {
                // ranks off the ladder give -1 and never win. With several ladder ranks, the
                // highest one counts.
                best = Math.max(best, LADDER.indexOf(rank.getId()));
            }
            return best < 0 ? "" : LADDER.get(best);
        } catch (Throwable t) {
            return "";
        }
    }

    // -- the server-wide boost --
    // one timed number that lifts EP and XP for everyone.

    /** ends the boost once its time is up and shouts that it is over. */
    private static void endBoostIfDone(MinecraftServer server) {
        var data = NationData.get(server);
        // 0 means no boost. Resetting it here means the end is announced only once.
        if (data.boostUntil != 0 && data.boostUntil <= System.currentTimeMillis()) {
            data.boostUntil = 0;
            data.boostPct = 0;
            data.setDirty();
            server.getPlayerList().broadcastSystemMessage(Component.literal(
                    "The server-wide EP and XP boost has ended. Thank you, everyone!").withStyle(ChatFormatting.GOLD), false);
            DiscordService.post("Server-wide boost ended", "The EP and XP boost is over. Thank you, everyone!",
                    DiscordService.BLUE);
        }
    }

    /** starts a boost of {@code percent} for {@code hours} and announces it in chat and on Discord. */
    public static void startBoost(MinecraftServer server, double percent, double hours) {
        var data = NationData.get(server);
        // a new boost replaces a running one instead of stacking.
        data.boostPct = percent;
        // hours to milliseconds: 1.5 h gives 5,400,000 ms.
        data.boostUntil = System.currentTimeMillis() + (long) (hours * 3_600_000L);
        data.setDirty();
        // whole hours print without a decimal point: 2.0 shows as "2", 1.5 as "1.5".
        server.getPlayerList().broadcastSystemMessage(Component.literal("Server-wide boost! Everyone gets +"
                + Math.round(percent) + "% EP from kills and +" + Math.round(percent) + "% XP for the next "
                + (hours == Math.floor(hours) ? String.valueOf((long) hours) : String.valueOf(hours))
                + " hour(s).").withStyle(ChatFormatting.GOLD), false);
        DiscordService.post("Server-wide boost!", "Everyone gets **+" + Math.round(percent)
                + "% EP from kills and +" + Math.round(percent) + "% XP** for the next "
                + (hours == Math.floor(hours) ? String.valueOf((long) hours) : String.valueOf(hours))
                + " hour(s). Go hunt!", DiscordService.GOLD);
    }

    public static void stopBoost(MinecraftServer server) {
        var data = NationData.get(server);
        // stopping is silent. Since boostUntil becomes 0, endBoostIfDone never announces this end.
        data.boostUntil = 0;
        data.boostPct = 0;
        data.setDirty();
    }

    /** the boost percentage as a ratio while it is running, else 0. added to every player's gain. */
    public static double globalBoost(MinecraftServer server) {
        // with perks inactive, a stored boost still counts as 0.
        if (!active(server)) return 0;
        var data = NationData.get(server);
        // boostPct is stored as a percent, so 50 gives 0.5.
        return data.boostUntil > System.currentTimeMillis() ? (data.boostPct / 100.0) : 0;
    }

    /** donor perks run on a dedicated server (and single-player if the config lets them). */
    public static boolean active(MinecraftServer server) {
        return Config.DONORS_ENABLED.get()
                && (server.isDedicatedServer() || Config.DONORS_IN_SINGLEPLAYER.get());
    }

    /** donor tier by uuid and name, no online player needed. reads the ranks added to that profile. */
    public static String tierOf(UUID uuid, String name) {
        try {
            int best = -1;
            // reads only ranks added to the profile, and skips the active() check that tier()
            // makes.
            for (var rank : FTBRanksAPI.manager().getAddedRanks(new GameProfile(uuid, name))) {
                best = Math.max(best, LADDER.indexOf(rank.getId()));
            }
            return best < 0 ? "" : LADDER.get(best);
        } catch (Throwable t) {
            return "";
        }
    }

    /** the raw EP share for a tier, before the fade. */
    static double epBonus(String tier) {
        return switch (tier) {
            case LORD -> Config.LORD_EP_BONUS.get();
            case HOBGOBLIN -> Config.HOBGOBLIN_EP_BONUS.get();
            case GOBLIN -> Config.GOBLIN_EP_BONUS.get();
            default -> 0.0;
        };
    }

    /** the XP share for a tier. */
    static double xpBonus(String tier) {
        return switch (tier) {
            case LORD -> Config.LORD_XP_BONUS.get();
            case HOBGOBLIN -> Config.HOBGOBLIN_XP_BONUS.get();
            case GOBLIN -> Config.GOBLIN_XP_BONUS.get();
            default -> 0.0;
        };
    }

    /** 1 at the fade-in EP, easing to 0 at the fade-out EP. */
    static double fade(double ep) {
        double start = Config.DONOR_FADE_START.get();
        // end stays at least start + 1 so the divisor is never zero or negative. With start 1000
        // and end 3000, EP 2000 fades to 0.5. EP below start clamps to 1, above end to 0.
        double end = Math.max(start + 1, Config.DONOR_FADE_END.get());
        return Math.max(0, Math.min(1, (end - ep) / (end - start)));
    }

    private static double epOf(ServerPlayer player) {
        try {
            var existence = TensuraStorages.getExistenceFrom(player);
            // a missing or unreadable storage counts as 0 EP.
            return existence == null ? 0 : existence.getEP();
        } catch (Throwable t) {
            return 0;
        }
    }

    /** the EP gain multiplier the player should have right now, recomputed from their rank and their EP. */
    public static double currentEpBonus(ServerPlayer player) {
        // only the tier share fades; the boost is added in full. A tier of 0.2 at fade 0.5 plus a
        // 0.3 boost gives 0.4.
        return epBonus(tier(player)) * fade(epOf(player)) + globalBoost(player.getServer());
    }

    /** holds the aura-gain and magicule-gain multipliers, and stores the total EP bonus on the player. */
    private static void applyEp(ServerPlayer player) {
        double multiplier = currentEpBonus(player);
        // the stored value also includes the pact's EP gain
        player.getPersistentData().putDouble("tn_donor_ep", multiplier + PactService.epGain(player));
        set(player, TensuraAttributes.AURA_GAIN, multiplier);
        set(player, TensuraAttributes.MAGICULE_GAIN, multiplier);
    }

    /** set one multiplied-base bonus to {@code multiplier}, adding, updating or removing it. e.g. 0.50 for +50%. */
    private static void set(ServerPlayer player, Holder<Attribute> attribute, double multiplier) {
        AttributeInstance inst = player.getAttribute(attribute);
        if (inst == null) return;
        AttributeModifier current = inst.getModifier(MOD_ID);
        // anything under 0.0005 counts as no bonus and drops the modifier.
        if (multiplier < 0.0005) {
            if (current != null) inst.removeModifier(MOD_ID);
            return;
        }
        // differences under 0.005 are ignored, so each refresh does not rebuild the modifier.
        if (current != null && Math.abs(current.amount() - multiplier) < 0.005) return; // unchanged
        // the old modifier has to go before a new one with the same id is added.
        inst.removeModifier(MOD_ID);
        // transient, so it is not saved with the player. The periodic refresh puts it back after a
        // rejoin.
        inst.addTransientModifier(new AttributeModifier(MOD_ID, multiplier, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    /**
     * grant a player a donor tier, or pass "none" to strip them all.
     * works for offline players too since ranks live in FTB Ranks.
     */
    public static boolean setTier(MinecraftServer server, GameProfile profile, String tier) {
        try {
            var manager = FTBRanksAPI.manager();
            // make sure the ladder ranks exist, created lowest-priority first
            int priority = 50;
            for (String id : LADDER) {
                if (manager.getRank(id).isEmpty()) {
                    manager.createRank(id, label(id), priority);
                }
                priority += 10;
            }
            // give up if the ranks still do not exist
            for (String id : LADDER) {
                if (manager.getRank(id).isEmpty()) return false;
            }
            // strip every donor tier, then add the one they actually get (or none for "none")
            for (String id : LADDER) {
                // the check above makes sure each ladder rank is present here.
                manager.getRank(id).get().remove(profile);
            }
            // a tier off the ladder, such as "none", only strips ranks. Afterwards a player holds
            // at most one donor rank.
            if (LADDER.contains(tier)) {
                manager.getRank(tier).get().add(profile);
            }
            // if they are online, push the new multiplier to them right away
            ServerPlayer online = server.getPlayerList().getPlayer(profile.getId());
            if (online != null) {
                applyEp(online);
                TitleService.refresh(online);
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** writes the server-wide boost, the donor fade thresholds and this player's own tier numbers to their sync tag. */
    public static void addToSync(CompoundTag tag, ServerPlayer player) {
        String tier = tier(player);
        tag.putString("donorTier", tier);
        // shares become whole percents, so 0.345 becomes 35.
        tag.putInt("donorEpNow", (int) Math.round(currentEpBonus(player) * 100)); // what they get as EP fades
        tag.putInt("donorEpMax", (int) Math.round(epBonus(tier) * 100));          // the cap, for the fade bar
        tag.putInt("donorXp", (int) Math.round(xpBonus(tier) * 100));
        double boost = globalBoost(player.getServer());
        tag.putInt("boostPct", (int) Math.round(boost * 100));
        // remaining minutes round down: 90 seconds left shows as 1.
        tag.putInt("boostMinutes", boost > 0 ? (int) ((NationData.get(player.getServer()).boostUntil - System.currentTimeMillis()) / 60_000) : 0);
        tag.putInt("donorFadeStart", (int) Math.min(Integer.MAX_VALUE, Config.DONOR_FADE_START.get().doubleValue()));
        tag.putInt("donorFadeEnd", (int) Math.min(Integer.MAX_VALUE, Config.DONOR_FADE_END.get().doubleValue()));
    }

    /** /boost start|stop|status, /donor give <player> <goblin|hobgoblin|lord> and /donor remove <player>. */
    public static void registerCommands(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("boost").requires(s -> s.hasPermission(2))
                .then(Commands.literal("start")
                        .then(Commands.argument("percent", DoubleArgumentType.doubleArg(1, 500))
                                .then(Commands.argument("hours", DoubleArgumentType.doubleArg(0.01, 720))
                                        .executes(c -> {
                                            // only start checks active(); stop and status do not.
                                            if (!active(c.getSource().getServer())) {
                                                c.getSource().sendFailure(Component.literal("Donor perks are off here (single-player, or turned off in the config)."));
                                                return 0;
                                            }
                                            startBoost(c.getSource().getServer(),
                                                    DoubleArgumentType.getDouble(c, "percent"),
                                                    DoubleArgumentType.getDouble(c, "hours"));
                                            return 1;
                                        }))))
                .then(Commands.literal("stop").executes(c -> {
                    stopBoost(c.getSource().getServer());
                    c.getSource().sendSuccess(() -> Component.literal("Boost stopped."), true);
                    return 1;
                }))
                .then(Commands.literal("status").executes(c -> {
                    var data = NationData.get(c.getSource().getServer());
                    // reads the raw end time. An expired boost not yet cleared gives a negative
                    // value and shows as no boost.
                    long left = data.boostUntil - System.currentTimeMillis();
                    c.getSource().sendSuccess(() -> Component.literal(left > 0
                            ? "Boost +" + Math.round(data.boostPct) + "% for " + (left / 60_000) + " more minutes."
                            : "No boost running."), false);
                    return 1;
                })));

        d.register(Commands.literal("donor").requires(s -> s.hasPermission(2))
                .then(Commands.literal("give")
                        .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                .then(Commands.literal("goblin").executes(c -> give(c, GOBLIN)))
                                .then(Commands.literal("hobgoblin").executes(c -> give(c, HOBGOBLIN)))
                                .then(Commands.literal("lord").executes(c -> give(c, LORD)))))
                .then(Commands.literal("remove")
                        .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                .executes(c -> give(c, "none")))));
    }

    private static int give(CommandContext<CommandSourceStack> c, String tier)
            throws CommandSyntaxException {
        int n = 0;
        // a selector may name several profiles. Each is set on its own, and only successes are
        // counted.
        for (var p : GameProfileArgument.getGameProfiles(c, "player")) {
            if (setTier(c.getSource().getServer(), p, tier)) n++;
        }
        // the lambda below needs an effectively final copy.
        int granted = n;
        String tierLabel = tier.equals("none") ? "no donor rank" : label(tier);
        c.getSource().sendSuccess(() -> Component.literal(granted == 0
                ? "That didn't work. Are the goblin, hobgoblin and goblin_lord ranks in FTB Ranks?"
                : "Set " + granted + " player(s) to " + tierLabel + "."), true);
        // 0 tells the command system that nothing was set.
        return n;
    }

    public static String label(String tier) {
        return switch (tier) {
            case GOBLIN -> "Goblin";
            case HOBGOBLIN -> "Hobgoblin";
            case LORD -> "Goblin Lord";
            default -> "";
        };
    }
}
