/*
 * Runs the pact altars on the server. A player offers accepted items at an altar block to build up
 * a value, picks two blessings of that altar's kind, and seals a pact whose tier, length and curse
 * chance follow from that value. All state sits in one compound under the player's persistent
 * data: the active pact, the pending picks, the offered value and a tally of offered items. act
 * handles each altar action and send pushes the altar screen to the client. A server tick listener
 * calls upkeep every 100 ticks to refresh effects and end expired pacts, a death listener deletes
 * the pact, and the admin commands, give and clear write the same tags directly.
 */
package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.block.PactAltarBlock;
import com.evsalia.tensuranations.net.NationNet;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The pact altars. You pay items for power, choose two blessings and may be handed a curse as the price.
 * A pact dies if you do.
 */
public final class PactService {
    /**
     * Only static members; the class is never instantiated.
     */
    private PactService() {
    }

    /**
     * Name of the compound inside the player's persistent data that holds every key below; keep
     * creates it on first use.
     */
    private static final String KEY = "PlayerPersisted";
    /**
     * The active pact: b1 and b2 blessing ids, curse id (empty string when none), tier, and until
     * and curseUntil as overworld game times in ticks.
     */
    private static final String KEY_PACT = "tn_pact";

    /**
     * A pact effect.
     *
     * @param effect the MobEffect applied to the player; used when attrs is empty
     * @param attrs  pact-unique attribute modifiers; when present they are applied instead of the effect
     */
    private record Fx(String id, String name, String desc,
                      Holder<MobEffect> effect, int cap, boolean holy, List<Holder<Attribute>> attrs) {
    }

    /**
     * Blessings by id in insertion order, which is the order used by the command suggestions, the
     * list command and the altar screen. The holy flag decides which of the two altars offers each
     * one.
     */
    private static final Map<String, Fx> BLESSINGS = new LinkedHashMap<>();
    /**
     * Curses in declaration order; sealing picks one uniformly by index, and curses are found by
     * id with a linear scan.
     */
    private static final List<Fx> CURSES = new ArrayList<>();

    private static void blessing(String id, String name, String desc, Holder<MobEffect> effect, int cap) {
        // holy is false, so only the Demon Lord's altar lists it, because send skips blessings
        // whose flag differs from the altar's.
        BLESSINGS.put(id, new Fx(id, name, desc, effect, cap, false, List.of()));
    }

    @SafeVarargs
    private static void attrBlessing(String id, String name, String desc, boolean holy,
                                     Holder<Attribute>... attrs) {
        // No effect and a cap of 0: apply takes the attribute path whenever attrs is non-empty,
        // and clear skips the null effect.
        BLESSINGS.put(id, new Fx(id, name, desc, null, 0, holy, List.of(attrs)));
    }

    private static void holyBlessing(String id, String name, String desc, Holder<MobEffect> effect, int cap) {
        BLESSINGS.put(id, new Fx(id, name, desc, effect, cap, true, List.of()));
    }

    private static void curse(String id, String name, String desc, Holder<MobEffect> effect, int cap) {
        CURSES.add(new Fx(id, name, desc, effect, cap, false, List.of()));
    }

    static {
        // Demon Lord's bargains.
        blessing("might", "Might", "Hit harder.", MobEffects.DAMAGE_BOOST, 3);
        blessing("swiftness", "Swiftness", "Move faster.", MobEffects.MOVEMENT_SPEED, 3);
        blessing("haste", "Haste", "Mine and swing faster.", MobEffects.DIG_SPEED, 3);
        blessing("leaping", "Leaping", "Jump higher.", MobEffects.JUMP, 3);
        // A cap of 0 keeps the amplifier at 0 whatever the tier: at tier 3, min(3, 0) = 0.
        blessing("nighteyes", "Night Eyes", "See in the dark.", MobEffects.NIGHT_VISION, 0);
        blessing("hellfire", "Hellfire", "Fire cannot hurt you.", MobEffects.FIRE_RESISTANCE, 0);
        // Attribute blessings: feed your own awakening rather than duplicating a potion.
        attrBlessing("soulharvest", "Soul Harvest",
                "Gain more EP from kills.", false,
                TensuraAttributes.AURA_GAIN, TensuraAttributes.MAGICULE_GAIN);
        // Marked holy, so it belongs to the Hero's altar even though it sits among the attribute
        // blessings; Soul Harvest is the Demon Lord's. epGain also looks Soul Harvest up by its id
        // string.
        attrBlessing("wellspring", "Wellspring",
                "Absorb magicule faster; hold more of it.", true,
                TensuraAttributes.MAGICULE_GAIN, TensuraAttributes.MAX_MAGICULE);
        // The Hero's side.
        holyBlessing("bulwark", "Bulwark", "Take less damage.", MobEffects.DAMAGE_RESISTANCE, 1);
        holyBlessing("vitality", "Vitality", "More maximum health.", MobEffects.HEALTH_BOOST, 3);
        holyBlessing("renewal", "Renewal", "Slowly regenerate.", MobEffects.REGENERATION, 1);
        holyBlessing("fortune", "Fortune", "Better luck on loot.", MobEffects.LUCK, 3);
        holyBlessing("aegis", "Aegis", "A shield of absorbed damage.", MobEffects.ABSORPTION, 3);
        holyBlessing("tidewalker", "Tidewalker", "Breathe underwater.", MobEffects.WATER_BREATHING, 0);

        // Curses share the pact's tier for their amplifier, clamped by cap: Weakness at tier 3
        // gets min(3, 2) = 2.
        curse("weakness", "Weakness", "You hit softer.", MobEffects.WEAKNESS, 2);
        curse("sluggish", "Sluggish", "You move slower.", MobEffects.MOVEMENT_SLOWDOWN, 1);
        curse("fatigue", "Fatigue", "You mine and swing slower.", MobEffects.DIG_SLOWDOWN, 1);
        curse("famine", "Famine", "You grow hungry fast.", MobEffects.HUNGER, 3);
        curse("misfortune", "Misfortune", "Worse luck on loot.", MobEffects.UNLUCK, 3);
        curse("gloom", "Gloom", "The light dims around you.", MobEffects.DARKNESS, 0);
        curse("marked", "Marked", "You glow, and everything can see you.", MobEffects.GLOWING, 0);
    }

    /**
     * Value of one item of each accepted id. Items missing here are worth 0, are left out of the
     * altar screen and are refused by pact_offer.
     */
    private static final Map<String, Double> WORTH = new LinkedHashMap<>();

    // Offering value per item, keyed by registry id.
    private static void worth(String itemId, double price) {
        WORTH.put(itemId, price);
    }

    static {
        worth("minecraft:copper_ingot", 0.25);
        worth("minecraft:iron_ingot", 1.0);
        worth("minecraft:gold_ingot", 2.0);
        worth("minecraft:ender_pearl", 2.0);
        worth("minecraft:blaze_rod", 2.0);
        worth("minecraft:emerald", 3.0);
        worth("minecraft:golden_apple", 6.0);
        worth("minecraft:diamond", 6.0);
        worth("minecraft:netherite_ingot", 20.0);
        worth("minecraft:enchanted_golden_apple", 30.0);
        worth("minecraft:nether_star", 40.0);
        worth("tensura:gold_coin", 0.5);
        worth("tensura:medium_quality_magic_crystal", 5.0);
        worth("tensura:high_quality_magic_crystal", 12.0);
    }

    /**
     * Tier names indexed by tier(); the array length (4) also bounds the command's tier argument
     * and the clamp in give.
     */
    private static final String[] TIER = {"Humble", "Fair", "Grand", "Legendary"};

    // Per tier: how long the pact lasts and the percent chance a curse is demanded. The curse then rides
    // for CURSE_SHARE percent of the pact and lifts before the blessings do.
    private static final int[] MINUTES = {30, 60, 90, 120};
    /**
     * Indexed by tier. nextInt(100) yields 0 to 99, so 100 always curses and 0 never does; at tier
     * 1 a roll below 75 curses.
     */
    private static final int[] CURSE_CHANCE = {100, 75, 40, 0};
    /**
     * For a 60-minute Fair pact the curse lasts 60 * 50 / 100 = 30 minutes.
     */
    private static final int CURSE_SHARE = 50;

    /**
     * Maps an offered value to a tier index. Three diamonds give 18, which is at least 8 and below
     * 24, so tier 1 (Fair: 60 minutes, 75% curse chance); one nether star plus four diamonds give
     * 64, so tier 3.
     */
    private static int tier(double value) {
        return value < 8 ? 0 : value < 24 ? 1 : value < 64 ? 2 : 3;
    }

    // ---------------- lifecycle ----------------

    public static void register() {
        // Every pact effect is refreshed here; effects are also applied at once when a pact is
        // sealed or given.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            MinecraftServer server = event.getServer();
            // Work runs on one tick in each 100 (when the tick count leaves remainder 37), so
            // effects and expiry are checked about every 5 seconds at 20 ticks per second.
            if (server.getTickCount() % 100 != 37) {
                return;
            }
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // The exception is caught per player so one failure does not skip the remaining
                // players this round.
                try {
                    upkeep(server, player);
                } catch (RuntimeException e) {
                    LogUtils.getLogger().warn("Pact upkeep failed", e);
                }
            }
        });
        // Only the pact is removed here; the effects already running keep their durations, and
        // attribute modifiers are dropped by the next upkeep, which then finds no pact.
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player && keep(player).contains(KEY_PACT)) {
                keep(player).remove(KEY_PACT);
                player.sendSystemMessage(NationService.info("Your pact dies with you."));
            }
        });
    }

    /**
     * Creates and stores the compound when absent, then returns the stored instance, so callers'
     * writes persist in the player data.
     */
    private static CompoundTag keep(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        if (!tag.contains(KEY)) {
            tag.put(KEY, new CompoundTag());
        }
        return tag.getCompound(KEY);
    }

    /** Overworld game time. */
    private static long now(MinecraftServer server) {
        // Every pact timestamp uses this one overworld clock, so remaining time is consistent
        // whichever dimension the player is in.
        return server.overworld().getGameTime();
    }

    /**
     * Called for each online player by the tick listener and right after give and pact_seal; it
     * never extends the pact, only re-applies effects with the time still left.
     */
    private static void upkeep(MinecraftServer server, ServerPlayer player) {
        CompoundTag data = keep(player);
        if (!data.contains(KEY_PACT)) {
            // With no pact, leftover attribute modifiers are removed, e.g. after a death erased
            // the pact.
            dropAttrs(player);
            return;
        }
        CompoundTag pact = data.getCompound(KEY_PACT);
        // At or past until the pact is deleted and the player is told the altar is open again; act
        // refuses all actions until this happens.
        if (now(server) >= pact.getLong("until")) {
            data.remove(KEY_PACT);
            dropAttrs(player);
            player.sendSystemMessage(NationService.info("Your pact has run its course. The altar is open to you again."));
            return;
        }
        int power = pact.getInt("tier");
        // Remaining ticks are clamped to 1073741823 so the long difference fits in an int effect
        // duration.
        int remaining = (int) Math.min(1073741823L, pact.getLong("until") - now(server));
        // Each blessing gets an effect lasting exactly to until, so it ends with the pact even
        // between upkeeps; an unknown id yields null, which apply ignores.
        for (String id : new String[]{pact.getString("b1"), pact.getString("b2")}) {
            apply(player, BLESSINGS.get(id), power, remaining);
        }
        Fx curse = null;
        // An empty curse id matches no entry, leaving curse null.
        for (Fx candidate : CURSES) {
            if (candidate.id.equals(pact.getString("curse"))) {
                curse = candidate;
            }
        }
        // Once curseUntil has passed, curseLeft is zero or negative and the curse is not
        // re-applied; its last effect was given a duration ending at curseUntil, so it runs out by
        // itself.
        int curseLeft = (int) Math.min(1073741823L, pact.getLong("curseUntil") - now(server));
        if (curse != null && curseLeft > 0) {
            apply(player, curse, power, curseLeft);
        }
    }

    /**
     * @param ticks how long the effect should last, so it ends together with the pact or curse
     */
    private static void apply(ServerPlayer player, Fx fx, int power, int ticks) {
        // Null entries and non-positive durations do nothing, which covers unknown ids and an
        // expired curse.
        if (fx == null || ticks <= 0) {
            return;
        }
        if (!fx.attrs.isEmpty()) {
            for (Holder<Attribute> attr : fx.attrs) {
                AttributeInstance inst = player.getAttribute(attr);
                if (inst == null) {
                    continue;
                }
                // The modifier id joins the blessing id and the attribute's registry path (or "x"
                // without a key) under this mod's namespace; dropAttrs builds the same ids, so
                // both must keep this format.
                ResourceLocation modId = TensuraNations.id("pact_" + fx.id + "_"
                        + attr.unwrapKey().map(k -> k.location().getPath()).orElse("x"));
                // 10% of the base value per tier.
                double amount = 0.10 * (power + 1);
                // Only replace the modifier when its amount differs.
                AttributeModifier held = inst.getModifier(modId);
                // Transient modifiers are not saved with the player, which is why upkeep keeps
                // adding them; an existing one within 0.001 of the target is left in place.
                if (held == null || Math.abs(held.amount() - amount) >= 1.0E-3) {
                    inst.removeModifier(modId);
                    inst.addTransientModifier(new AttributeModifier(modId, amount,
                            AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
                }
            }
            return;
        }
        // Duration is the time left, amplifier is min(tier, cap), ambient is on, particles off and
        // the icon shown. Might at tier 2 gives amplifier 2; Bulwark at tier 3 gives min(3, 1) =
        // 1.
        player.addEffect(new MobEffectInstance(fx.effect, ticks, Math.min(power, fx.cap),
                true, false, true));
    }

    /**
     * Removes the modifier ids of every attribute blessing, not just the ones in the player's
     * pact, so it needs no pact data.
     */
    private static void dropAttrs(ServerPlayer player) {
        for (Fx fx : BLESSINGS.values()) {
            for (Holder<Attribute> attr : fx.attrs) {
                AttributeInstance inst = player.getAttribute(attr);
                if (inst != null) {
                    inst.removeModifier(TensuraNations.id("pact_" + fx.id + "_"
                            + attr.unwrapKey().map(k -> k.location().getPath()).orElse("x")));
                }
            }
        }
    }

    /** EP multiplier from an active Soul Harvest pact. */
    public static double epGain(ServerPlayer player) {
        CompoundTag data = keep(player);
        if (!data.contains(KEY_PACT)) {
            return 0;
        }
        CompoundTag pact = data.getCompound(KEY_PACT);
        if (!"soulharvest".equals(pact.getString("b1")) && !"soulharvest".equals(pact.getString("b2"))) {
            return 0;
        }
        return 0.10 * (pact.getInt("tier") + 1);
    }

    /**
     * Wipes the pact and all pending altar state. The offered items tallied under KEY_ITEMS are
     * removed without being handed back, unlike the altar's pact_clear. Returns whether a pact
     * existed, which admin uses for its count.
     */
    public static boolean clear(ServerPlayer player) {
        CompoundTag data = keep(player);
        boolean had = data.contains(KEY_PACT);
        data.remove(KEY_PACT);
        data.remove(KEY_PICK);
        data.remove(KEY_OFFER);
        data.remove(KEY_ITEMS);
        dropAttrs(player);
        // Removes every effect any blessing or curse uses, including ones the player got from
        // another source.
        for (Fx fx : BLESSINGS.values()) {
            if (fx.effect != null) {
                player.removeEffect(fx.effect);
            }
        }
        for (Fx fx : CURSES) {
            player.removeEffect(fx.effect);
        }
        return had;
    }

    // ---------------- admin ----------------

    /**
     * @param minutes how long the pact lasts, or 0 to use the stated timeframe of {@code tier}
     * @return null on success, otherwise the reason
     */
    public static String give(ServerPlayer player, String blessing1, String blessing2, String curse,
                             int tier, int minutes) {
        // Ids are checked before clear runs, so a rejected call leaves the player's state
        // untouched.
        if (!BLESSINGS.containsKey(blessing1) || !BLESSINGS.containsKey(blessing2)) {
            return "Unknown blessing. Known: " + String.join(", ", BLESSINGS.keySet());
        }
        // The word "none" means no curse and is stored as an empty string, the same form pact_seal
        // writes.
        boolean none = curse.equals("none");
        if (!none) {
            boolean found = false;
            for (Fx fx : CURSES) {
                if (fx.id.equals(curse)) {
                    found = true;
                }
            }
            if (!found) {
                return "Unknown curse. Known: none, " + curseIds();
            }
        }
        // Tier is clamped to 0 to 3: 7 becomes 3 and -1 becomes 0.
        int level = Math.max(0, Math.min(TIER.length - 1, tier));
        int length = minutes > 0 ? minutes : MINUTES[level];
        // Clearing first removes old effects, modifiers and any pending offer before the new pact
        // is written.
        clear(player);
        CompoundTag pact = new CompoundTag();
        pact.putString("b1", blessing1);
        pact.putString("b2", blessing2);
        pact.putString("curse", none ? "" : curse);
        pact.putInt("tier", level);
        // 1200 ticks per minute at 20 ticks per second: 45 minutes gives 54000 ticks, and the
        // curse lasts half of that, 27000.
        long ticks = length * 1200L;
        pact.putLong("until", now(player.getServer()) + ticks);
        pact.putLong("curseUntil", now(player.getServer()) + ticks * CURSE_SHARE / 100);
        keep(player).put(KEY_PACT, pact);
        // Effects start now instead of waiting for the next upkeep round.
        upkeep(player.getServer(), player);
        return null;
    }

    public static String describe(ServerPlayer player) {
        CompoundTag data = keep(player);
        if (!data.contains(KEY_PACT)) {
            return "none";
        }
        CompoundTag pact = data.getCompound(KEY_PACT);
        // Whole minutes left, rounded down: 1199 ticks left shows 0 min.
        long left = Math.max(0, pact.getLong("until") - now(player.getServer())) / 1200L;
        String curse = pact.getString("curse");
        return pact.getString("b1") + " + " + pact.getString("b2") + ", "
                + (curse.isEmpty() ? "no curse" : curse) + ", " + left + " min left";
    }

    /**
     * Returns a copy, in insertion order.
     */
    public static List<String> blessingIds() {
        return new ArrayList<>(BLESSINGS.keySet());
    }

    /**
     * Comma-separated curse ids in declaration order, used in error and list messages.
     */
    public static String curseIds() {
        StringBuilder sb = new StringBuilder();
        for (Fx fx : CURSES) {
            sb.append(sb.length() == 0 ? "" : ", ").append(fx.id);
        }
        return sb.toString();
    }

    /**
     * Curse ids plus the "none" word that give accepts, for command suggestions.
     */
    public static List<String> curseList() {
        List<String> out = new ArrayList<>();
        for (Fx fx : CURSES) {
            out.add(fx.id);
        }
        out.add("none");
        return out;
    }

    /**
     * Registers /pact with clear, give and list subcommands, all needing permission level 2. The
     * give tier argument only allows 0 to 3, and the optional minutes argument goes to giveCmd;
     * without it giveCmd passes 0, so the tier's standard length is used.
     */
    public static void registerCommands(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("pact")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("clear")
                        .then(Commands.argument("player", EntityArgument.players()).executes(c -> {
                            // The command result is the number of targeted players, whether or not
                            // they had a pact.
                            int n = 0;
                            for (ServerPlayer p : EntityArgument.getPlayers(c, "player")) {
                                clear(p);
                                n++;
                            }
                            final int count = n;
                            c.getSource().sendSuccess(() -> Component.literal(
                                    "Cleared the pact of " + count + " player(s)."), true);
                            return n;
                        })))
                .then(Commands.literal("give")
                        .then(Commands.argument("player", EntityArgument.players())
                                .then(Commands.argument("blessing1", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(blessingIds(), b))
                                        .then(Commands.argument("blessing2", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(blessingIds(), b))
                                                .then(Commands.argument("curse", StringArgumentType.word())
                                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(curseList(), b))
                                                        .then(Commands.argument("tier",
                                                                        IntegerArgumentType.integer(0, TIER.length - 1))
                                                                .executes(c -> giveCmd(c, 0))
                                                                .then(Commands.argument("minutes",
                                                                                IntegerArgumentType.integer(1, 100_000))
                                                                        .executes(c -> giveCmd(c,
                                                                                IntegerArgumentType.getInteger(c, "minutes"))))))))))
                .then(Commands.literal("list")
                        .executes(c -> {
                            c.getSource().sendSuccess(() -> Component.literal(
                                    "Blessings: " + String.join(", ", blessingIds())
                                            + ". Curses: none, " + curseIds()
                                            + ". Tiers 0 (Humble) to 3 (Legendary)."), false);
                            return 1;
                        })));
    }

    /**
     * give rejects only on unknown ids, which are the same for every target, so any error appears
     * on the first player before any pact is written; then the command reports it and returns 0.
     */
    private static int giveCmd(CommandContext<CommandSourceStack> c, int minutes)
            throws CommandSyntaxException {
        String b1 = StringArgumentType.getString(c, "blessing1");
        String b2 = StringArgumentType.getString(c, "blessing2");
        String curse = StringArgumentType.getString(c, "curse");
        int tier = IntegerArgumentType.getInteger(c, "tier");
        int n = 0;
        for (ServerPlayer p : EntityArgument.getPlayers(c, "player")) {
            String error = give(p, b1, b2, curse, tier, minutes);
            if (error != null) {
                c.getSource().sendFailure(Component.literal(error));
                return 0;
            }
            n++;
        }
        final int count = n;
        c.getSource().sendSuccess(() -> Component.literal("Gave a pact to " + count + " player(s)."), true);
        return n;
    }

    /**
     * Handles the two admin action strings; any other string does nothing. clear_all counts only
     * online players who actually had a pact.
     */
    public static void admin(ServerPlayer player, String action) {
        if (action.equals("admin_pact_clear_me")) {
            clear(player);
            NationService.say(player, NationService.ok("Your pact is cleared."));
        } else if (action.equals("admin_pact_clear_all")) {
            int n = 0;
            for (ServerPlayer p : player.getServer().getPlayerList().getPlayers()) {
                if (clear(p)) {
                    n++;
                }
            }
            final int count = n;
            NationService.say(player, NationService.ok("Cleared " + count + " pact(s) on online players."));
        }
    }

    // ---------------- the altar ----------------

    public static double worth(ItemStack stack) {
        // Looks up the item's registry id in WORTH; empty stacks and unlisted items are worth 0.
        if (stack.isEmpty()) {
            return 0;
        }
        Double w = WORTH.get(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        return w == null ? 0 : w;
    }

    private static boolean valid(ServerPlayer player, BlockPos pos) {
        // The block at pos must be a pact altar and the player's block position within 12 blocks
        // of it (squared distance below 144).
        return player.level().getBlockState(pos).getBlock() instanceof PactAltarBlock
                && player.blockPosition().distSqr(pos) < 12 * 12;
    }

    private static boolean holy(ServerPlayer player, BlockPos pos) {
        // Precondition: call only after valid has confirmed the block is a PactAltarBlock, or the
        // cast fails.
        return ((PactAltarBlock) player.level().getBlockState(pos).getBlock()).holy;
    }

    /**
     * Pending blessing picks: a list of at most two blessing ids, oldest first.
     */
    private static final String KEY_PICK = "tn_pact_pick";
    /**
     * Running total of the offer's value, a double.
     */
    private static final String KEY_OFFER = "tn_pact_value";
    /**
     * Compound of item id to count offered so far, so pact_clear can hand the items back.
     */
    private static final String KEY_ITEMS = "tn_pact_items";

    private static ListTag picks(ServerPlayer player) {
        // Creates the list when absent and returns the one held in the player data, so act's edits
        // to it persist.
        CompoundTag data = keep(player);
        if (!data.contains(KEY_PICK)) {
            data.put(KEY_PICK, new ListTag());
        }
        return data.getList(KEY_PICK, Tag.TAG_STRING);
    }

    public static void open(ServerPlayer player, BlockPos pos) {
        // Opens the screen with no toast and no refresh flag.
        send(player, pos, "", false, false);
    }

    private static void send(ServerPlayer player, BlockPos pos, String toast, boolean error, boolean refresh) {
        // Nothing is sent when the player has moved out of range or the altar is gone.
        if (!valid(player, pos)) {
            return;
        }
        boolean holy = holy(player, pos);
        CompoundTag data = keep(player);
        CompoundTag out = new CompoundTag();
        out.putString("kind", "pact");
        out.putBoolean("refresh", refresh);
        out.putLong("pos", pos.asLong());
        out.putBoolean("holy", holy);
        out.putString("title", holy ? "Hero's Altar" : "Demon Lord's Altar");
        out.putString("toast", toast);
        out.putBoolean("toastError", error);
        // The screen gets the current offered value, its tier and the full tier tables, so the
        // client can show what sealing now would give.
        double value = data.getDouble(KEY_OFFER);
        out.putDouble("value", value);
        out.putInt("tier", tier(value));
        out.putIntArray("minutes", MINUTES);
        out.putIntArray("curseChance", CURSE_CHANCE);
        out.putInt("curseShare", CURSE_SHARE);
        ListTag curseList = new ListTag();
        for (Fx fx : CURSES) {
            CompoundTag e = new CompoundTag();
            e.putString("name", fx.name);
            e.putString("desc", fx.desc);
            curseList.add(e);
        }
        out.put("curses", curseList);

        // While a pact is active the screen shows its blessings, the minutes left and the curse's
        // state.
        if (data.contains(KEY_PACT)) {
            CompoundTag pact = data.getCompound(KEY_PACT);
            long left = Math.max(0, pact.getLong("until") - now(player.getServer())) / 1200L;
            out.putBoolean("active", true);
            String curse = pact.getString("curse");
            // curseLeft falls to 0 once curseUntil has passed, which switches the text to "has
            // lifted".
            long curseLeft = Math.max(0, pact.getLong("curseUntil") - now(player.getServer())) / 1200L;
            out.putString("activeText", BLESSINGS.get(pact.getString("b1")).name + " and "
                    + BLESSINGS.get(pact.getString("b2")).name + " for about " + left + " more minutes. "
                    + (curse.isEmpty() ? "The altar asked no curse of you."
                    : "The curse of " + curseName(curse)
                    + (curseLeft > 0 ? " lasts about " + curseLeft + " more minutes." : " has lifted."))
                    + " Each effect's icon shows its time left. Dying ends the pact.");
        }
        ListTag pickList = picks(player);
        ListTag blessings = new ListTag();
        // Only blessings of this altar's kind are listed; "on" marks those in the pending picks.
        for (Fx fx : BLESSINGS.values()) {
            if (fx.holy != holy) {
                continue;
            }
            CompoundTag e = new CompoundTag();
            e.putString("id", fx.id);
            e.putString("name", fx.name);
            e.putString("desc", fx.desc);
            boolean sel = false;
            for (int i = 0; i < pickList.size(); i++) {
                if (pickList.getString(i).equals(fx.id)) {
                    sel = true;
                }
            }
            e.putBoolean("on", sel);
            blessings.add(e);
        }
        out.put("blessings", blessings);

        // What the player carries that this altar will accept.
        Map<String, Integer> inv = new LinkedHashMap<>();
        for (ItemStack s : player.getInventory().items) {
            if (worth(s) > 0) {
                inv.merge(BuiltInRegistries.ITEM.getKey(s.getItem()).toString(), s.getCount(), Integer::sum);
            }
        }
        for (ItemStack s : player.getInventory().offhand) {
            if (worth(s) > 0) {
                inv.merge(BuiltInRegistries.ITEM.getKey(s.getItem()).toString(), s.getCount(), Integer::sum);
            }
        }
        ListTag offers = new ListTag();
        for (var ent : inv.entrySet()) {
            CompoundTag e = new CompoundTag();
            e.putString("id", ent.getKey());
            e.putInt("count", ent.getValue());
            // Every key here passed worth() > 0, so the lookup finds a value.
            e.putDouble("worth", WORTH.get(ent.getKey()));
            offers.add(e);
        }
        out.put("offers", offers);
        PacketDistributor.sendToPlayer(player, new NationNet.Sync(out));
    }

    private static String curseName(String id) {
        for (Fx fx : CURSES) {
            if (fx.id.equals(id)) {
                return fx.name;
            }
        }
        // An unknown id is shown as the raw id.
        return id;
    }

    /**
     * Runs one altar action and always finishes by resending the screen with a toast, unless the
     * range check fails first.
     */
    public static void act(ServerPlayer player, String action, BlockPos pos, String arg) {
        if (!valid(player, pos)) {
            return;
        }
        CompoundTag data = keep(player);
        String toast = "";
        boolean error = false;

        // Nothing at the altar works while a pact is active.
        if (data.contains(KEY_PACT)) {
            send(player, pos, "You are already bound by a pact.", true, true);
            return;
        }
        switch (action) {
            // Toggles a pick: a chosen blessing is removed, a new one is appended, and with two
            // already held the oldest is dropped. Picks [might, haste] plus leaping become [haste,
            // leaping]. Unknown ids and blessings of the other altar are ignored.
            case "pact_pick" -> {
                Fx fx = BLESSINGS.get(arg);
                if (fx == null || fx.holy != holy(player, pos)) {
                    break;
                }
                ListTag pick = picks(player);
                boolean have = false;
                for (int i = 0; i < pick.size(); i++) {
                    if (pick.getString(i).equals(arg)) {
                        pick.remove(i);
                        have = true;
                        break;
                    }
                }
                if (!have) {
                    if (pick.size() >= 2) {
                        pick.remove(0);
                    }
                    pick.add(StringTag.valueOf(arg));
                }
            }
            case "pact_offer" -> {
                // arg is "itemId|count" or "itemId|all"; a count below 1 counts as 1.
                String[] parts = arg.split("\\|");
                if (parts.length != 2 || !WORTH.containsKey(parts[0])) {
                    break;
                }
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(parts[0]));
                int cap = parts[1].equals("all") ? Integer.MAX_VALUE : Math.max(1, Integer.parseInt(parts[1]));
                int taken = 0;
                // The combined list holds the inventory's own stacks, so shrinking them takes
                // items from the player; main inventory is drained before the offhand.
                List<ItemStack> all = new ArrayList<>(player.getInventory().items);
                all.addAll(player.getInventory().offhand);
                for (ItemStack s : all) {
                    if (s.is(item) && taken < cap) {
                        int n = Math.min(s.getCount(), cap - taken);
                        taken += n;
                        // Players in creative mode keep their items but are still credited the
                        // value and the tally.
                        if (!player.getAbilities().instabuild) {
                            s.shrink(n);
                        }
                    }
                }
                if (taken > 0) {
                    // Offering "minecraft:diamond|3" while holding 5 diamonds takes 3 and adds 3 *
                    // 6 = 18 to the value.
                    data.putDouble(KEY_OFFER, data.getDouble(KEY_OFFER) + WORTH.get(parts[0]) * taken);
                    CompoundTag held = data.getCompound(KEY_ITEMS);
                    held.putInt(parts[0], held.getInt(parts[0]) + taken);
                    // Stored back because getCompound hands back a detached empty tag when the key
                    // is absent.
                    data.put(KEY_ITEMS, held);
                    toast = "The altar takes " + taken + " as an offering.";
                    player.serverLevel().sendParticles(ParticleTypes.PORTAL, player.getX(), player.getY() + 1,
                            player.getZ(), 30, 0.5, 0.8, 0.5, 0.3);
                }
            }
            // Returns every tallied item and forgets the picks, value and tally.
            case "pact_clear" -> {
                CompoundTag held = data.getCompound(KEY_ITEMS);
                int total = 0;
                for (String key : held.getAllKeys()) {
                    int n = held.getInt(key);
                    // Ids that are no longer registered are skipped and not counted.
                    if (n <= 0 || !BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse(key))) {
                        continue;
                    }
                    Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(key));
                    total += n;
                    while (n > 0) {
                        // Items go back in stacks no larger than the item's default max size: 70
                        // iron ingots return as 64 and 6.
                        ItemStack give = new ItemStack(item, Math.min(n, item.getDefaultMaxStackSize()));
                        n -= give.getCount();
                        // Whatever the inventory cannot hold is dropped at the player.
                        if (!player.getInventory().add(give)) {
                            player.drop(give, false);
                        }
                    }
                }
                data.remove(KEY_PICK);
                data.remove(KEY_OFFER);
                data.remove(KEY_ITEMS);
                toast = total > 0 ? "The altar forgets your offer and returns " + total
                        + " item" + (total == 1 ? "" : "s") + "." : "The altar forgets your offer.";
            }
            // Needs two picks of this altar and a positive offer; each failure sets an error toast
            // and seals nothing.
            case "pact_seal" -> {
                ListTag pick = picks(player);
                double offer = data.getDouble(KEY_OFFER);
                if (pick.size() < 2) {
                    toast = "Choose two blessings first.";
                    error = true;
                    break;
                }
                // Picks made earlier at the other altar kind stay in the list, so they are checked
                // against this altar here.
                if (BLESSINGS.get(pick.getString(0)).holy != holy(player, pos)
                        || BLESSINGS.get(pick.getString(1)).holy != holy(player, pos)) {
                    toast = "Choose two blessings of this altar.";
                    error = true;
                    break;
                }
                if (offer <= 0) {
                    toast = "The altar wants an offering.";
                    error = true;
                    break;
                }
                int tier = tier(offer);
                // The curse roll uses the tier from the offer: at tier 2 a roll of 0 to 39 out of
                // 0 to 99 brings a curse.
                boolean cursed = player.getRandom().nextInt(100) < CURSE_CHANCE[tier];
                Fx curse = cursed ? CURSES.get(player.getRandom().nextInt(CURSES.size())) : null;
                CompoundTag pact = new CompoundTag();
                pact.putString("b1", pick.getString(0));
                pact.putString("b2", pick.getString(1));
                pact.putString("curse", curse == null ? "" : curse.id);
                pact.putInt("tier", tier);
                long ticks = MINUTES[tier] * 1200L;
                pact.putLong("until", now(player.getServer()) + ticks);
                pact.putLong("curseUntil", now(player.getServer()) + ticks * CURSE_SHARE / 100);
                data.put(KEY_PACT, pact);
                // The offer is consumed: value, picks and item tally are removed, so nothing can
                // be returned afterwards.
                data.remove(KEY_PICK);
                data.remove(KEY_OFFER);
                data.remove(KEY_ITEMS);
                // Applies the new effects straight away rather than at the next upkeep round.
                upkeep(player.getServer(), player);
                player.serverLevel().sendParticles(ParticleTypes.SOUL_FIRE_FLAME, player.getX(),
                        player.getY() + 1, player.getZ(), 60, 0.5, 1.0, 0.5, 0.05);
                // The acceptance states the timeframe of the pact and of any curse.
                toast = TIER[tier] + " pact sealed for " + MINUTES[tier] + " minutes. "
                        + (curse == null ? "The altar is satisfied and asks no curse."
                        : "The altar answers with a curse for " + MINUTES[tier] * CURSE_SHARE / 100
                        + " minutes: " + curse.name + ". " + curse.desc);
            }
            default -> {
            }
        }
        // Every action, including failed or ignored ones, ends with a refreshed screen.
        send(player, pos, toast, error, true);
    }
}
