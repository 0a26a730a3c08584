/*
 * Serves server operators: it builds the admin part of the sync packet and carries out admin
 * actions that arrive as an action name plus an id and a value. addToSync sends operators a
 * summary of every nation, then calls addPlayers for the player list and for a detail view of the
 * player that operator has selected. run is the single entry point for actions. It checks operator
 * permission, toggles the bypass and visitor modes, hands prefixed actions to other services or to
 * playerAction and edit, and otherwise changes one nation before marking NationData dirty.
 * SELECTED joins the two halves: admin_p_select and admin_p_editor store a selection that the next
 * addPlayers call reads.
 */
package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.data.Citizen;
import com.evsalia.tensuranations.data.Diplomacy;
import com.evsalia.tensuranations.data.Levels;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.data.Rank;
import com.evsalia.tensuranations.data.War;
import com.evsalia.tensuranations.data.Workstations;
import com.evsalia.tensuranations.net.NationNet;
import com.mojang.authlib.GameProfile;

import dev.architectury.registry.registries.Registrar;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.network.PacketDistributor;

// ============================================================================
// in-game operator tooling behind the Admin tab
// ============================================================================
public final class AdminService {
    /**
     * Holds only static members and is never instantiated.
     */
    private AdminService() {}

    /** the player each operator has selected in the player browser. */
    private static final Map<UUID, UUID> SELECTED = new HashMap<>();

    /**
     * Permission level 2 is the vanilla game-master level. addToSync and run both check it before
     * doing anything.
     */
    public static boolean isOp(ServerPlayer player) { return player.hasPermissions(2); }

    /** everyone the server has ever seen: online players, members of every nation, and the player data folder. */
    static Map<UUID, String> knownPlayers(MinecraftServer server) {
        // A LinkedHashMap keeps insertion order, so the browser lists online players first, then
        // nation members, then players found only on disk.
        Map<UUID, String> known = new LinkedHashMap<>();
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            known.put(online.getUUID(), online.getGameProfile().getName());
        }
        // putIfAbsent keeps the live profile name of an online player over the name a nation has
        // stored for them.
        for (Nation nation : NationData.get(server).all()) nation.memberNames.forEach(known::putIfAbsent);
        // Lists the world's player data folder. Any failure here, such as a missing folder, is
        // swallowed by the outer catch, and the names gathered so far are still returned.
        try (Stream<Path> files = Files.list(server.getWorldPath(LevelResource.PLAYER_DATA_DIR))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = file.getFileName().toString();
                // Only files ending in .dat are read, so a backup such as x.dat_old is skipped.
                // Once more than 400 players are known, each remaining file is skipped rather than
                // the loop being stopped.
                if (!name.endsWith(".dat") || known.size() > 400) continue;
                try {
                    // Drops the four characters of ".dat" to leave the UUID text. A file name that
                    // is not a UUID throws IllegalArgumentException, which is caught below so that
                    // only that file is skipped.
                    UUID id = UUID.fromString(name.substring(0, name.length() - 4));
                    if (known.containsKey(id)) continue;
                    // Uses the profile cache name when one is cached. Otherwise the fallback is
                    // the first 8 characters of the UUID, e.g. "123e4567" for 123e4567-e89b-….
                    known.put(id, (server.getProfileCache() == null ? Optional.<GameProfile>empty() : server.getProfileCache().get(id))
                            .map(GameProfile::getName).orElse(id.toString().substring(0, 8)));
                } catch (IllegalArgumentException ignored) { }
            }
        } catch (Exception ignored) { }
        return known;
    }

    /** list + detail tabs for the admin player browser ({@code adminPlayers}/{@code adminDetail}). */
    static void addPlayers(CompoundTag tag, ServerPlayer admin) {
        // Writes two keys: adminPlayers, which is always present, and adminDetail, which is
        // present only when this operator has a selection.
        MinecraftServer server = admin.getServer();
        NationData data = NationData.get(server);
        ListTag players = new ListTag();
        for (Map.Entry<UUID, String> entry : knownPlayers(server).entrySet()) {
            CompoundTag row = new CompoundTag();
            row.putString("id", entry.getKey().toString());
            row.putString("name", entry.getValue());
            // A player counts as online when the live player list can resolve them by UUID,
            // whatever source the name came from.
            row.putBoolean("online", server.getPlayerList().getPlayer(entry.getKey()) != null);
            Nation nation = data.of(entry.getKey());
            if (nation != null) {
                row.putString("nation", nation.name);
                row.putInt("color", nation.color);
                // Relies on data.of returning a nation whose members map holds this player, so
                // that get returns a rank.
                row.putString("rank", nation.members.get(entry.getKey()).name());
            }
            players.add(row);
        }
        tag.put("adminPlayers", players);

        UUID selectedId = SELECTED.get(admin.getUUID());
        // With nothing selected, the packet carries the list alone, and the client gets no
        // adminDetail key.
        if (selectedId == null) return;
        CompoundTag detail = new CompoundTag();
        detail.putString("id", selectedId.toString());
        // Rebuilds knownPlayers to find the name. A selected UUID that is no longer known shows as
        // "?".
        String name = knownPlayers(server).getOrDefault(selectedId, "?");
        detail.putString("name", name);
        Nation nation = data.of(selectedId);
        if (nation != null) {
            detail.putString("nation", nation.name);
            detail.putString("nationId", nation.id.toString());
            detail.putString("rank", nation.members.get(selectedId).name());
            // lastSeen is written only when the nation has recorded a time for this player.
            Long seen = nation.lastSeen.get(selectedId);
            if (seen != null) detail.putLong("lastSeen", seen);
        }
        ServerPlayer online = server.getPlayerList().getPlayer(selectedId);
        detail.putBoolean("online", online != null);
        ListTag customTitles = new ListTag();
        for (String title : TitleService.customOf(server, selectedId)) customTitles.add(net.minecraft.nbt.StringTag.valueOf(title));
        detail.put("customTitles", customTitles);
        detail.putString("titleChoice", data.titleChoice.getOrDefault(selectedId, "auto"));
        detail.putString("donor", DonorService.tierOf(selectedId, name));
        // Pact details are read from the live player, so an offline player gets the placeholder
        // text instead.
        detail.putString("pact", online == null ? "(offline)" : PactService.describe(online));
        if (online != null) {
            detail.putFloat("health", online.getHealth());
            detail.putFloat("maxHealth", online.getMaxHealth());
            detail.putInt("food", online.getFoodData().getFoodLevel());
            detail.putString("gamemode", online.gameMode.getGameModeForPlayer().getName());
            detail.putString("dim", online.level().dimension().location().toString());
            detail.putString("pos", online.blockPosition().getX() + ", " + online.blockPosition().getY() + ", " + online.blockPosition().getZ());
            detail.putInt("xp", online.experienceLevel);
            // Each Tensura read sits in its own try that catches Throwable. A failure in one block
            // therefore drops only that block's keys, while the rest of the detail and the packet
            // still go out. Keys written before the throw stay in place.
            try {
                IExistence ep = TensuraStorages.getExistenceFrom(online);
                if (ep != null) {
                    detail.putDouble("ep", ep.getEP());
                    detail.putDouble("magicule", ep.getMagicule());
                    detail.putDouble("aura", ep.getAura());
                    detail.putBoolean("demonLord", ep.isTrueDemonLord());
                    detail.putBoolean("hero", ep.isTrueHero());
                }
            } catch (Throwable ignored) { }
            ListTag skills = new ListTag();
            ListTag skillMaps = new ListTag();
            try {
                for (io.github.manasmods.manascore.skill.api.ManasSkillInstance skill : SkillAPI.getSkillsFrom(online).getLearnedSkills()) {
                    String skillName = skill.getSkill().getName() == null ? "?" : skill.getSkill().getName().getString();
                    // Display names are capped at 60 and carry a "*" prefix when mastered.
                    // skillList holds every skill, so a player with 75 skills sends 60 names but
                    // 75 maps.
                    if (skills.size() < 60) skills.add(net.minecraft.nbt.StringTag.valueOf((skill.isMastered(online) ? "*" : "") + skillName));
                    CompoundTag map = new CompoundTag();
                    map.putString("id", String.valueOf(skill.getSkill().getRegistryName()));
                    map.putDouble("mastery", skill.getMastery());
                    map.putInt("max", skill.getMaxMastery());
                    map.putBoolean("mastered", skill.isMastered(online));
                    skillMaps.add(map);
                }
            } catch (Throwable ignored) { }
            detail.put("skills", skills);
            detail.put("skillList", skillMaps);
            try {
                // race and raceName are written only when the player has a race set.
                RaceAPI.getRaceFrom(online).getRace().ifPresent(race -> {
                    detail.putString("race", String.valueOf(race.getRaceId()));
                    detail.putString("raceName", race.getDisplayName().getString());
                });
            } catch (Throwable ignored) { }
            try {
                // Stats come from attr, which reads attribute base values. If the existence lookup
                // yields null, the first call throws, and both the stats and flags keys are left
                // out.
                IExistence ep = TensuraStorages.getExistenceFrom(online);
                CompoundTag stats = new CompoundTag();
                stats.putDouble("magicule", ep.getMagicule());
                stats.putDouble("aura", ep.getAura());
                stats.putDouble("maxMagicule", attr(online, TensuraAttributes.MAX_MAGICULE));
                stats.putDouble("maxAura", attr(online, TensuraAttributes.MAX_AURA));
                stats.putDouble("spiritual", ep.getSpiritualHealth());
                stats.putDouble("maxSpiritual", attr(online, TensuraAttributes.MAX_SPIRITUAL_HEALTH));
                stats.putDouble("maxHealth", attr(online, net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH));
                stats.putDouble("attack", attr(online, net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE));
                stats.putDouble("speed", attr(online, net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED));
                stats.putDouble("armor", attr(online, net.minecraft.world.entity.ai.attributes.Attributes.ARMOR));
                stats.putDouble("soulPoints", ep.getSoulPoints());
                stats.putDouble("humanKills", ep.getHumanKill());
                stats.putDouble("xpLevel", online.experienceLevel);
                detail.put("stats", stats);
                // These six booleans match the names that edit's admin_e_flag action toggles, so
                // the client can send a key back unchanged.
                CompoundTag flip = new CompoundTag();
                flip.putBoolean("trueDemonLord", ep.isTrueDemonLord());
                flip.putBoolean("demonLordSeed", ep.isDemonLordSeed());
                flip.putBoolean("trueHero", ep.isTrueHero());
                flip.putBoolean("heroEgg", ep.isHeroEgg());
                flip.putBoolean("blessed", ep.isBlessed());
                flip.putBoolean("nameable", ep.isNameable());
                detail.put("flags", flip);
            } catch (Throwable ignored) { }
        }
        tag.put("adminDetail", detail);

    }

    /** the race picker tree: each race and the evolutions it can take, keyed by race id. */
    static ListTag raceTree(ServerPlayer player) {
        // Builds, for every registered race, its id and the ids of the evolutions it offers this
        // player when starting from a default instance.
        ListTag tree = new ListTag();
        Registrar<io.github.manasmods.manascore.race.api.ManasRace> registry = io.github.manasmods.manascore.race.api.RaceAPI.getRaceRegistry();
        for (net.minecraft.resources.ResourceLocation id : registry.getIds()) {
            io.github.manasmods.manascore.race.api.ManasRace race = registry.get(id);
            // Ids that resolve to no race are skipped.
            if (race == null) continue;
            CompoundTag row = new CompoundTag();
            row.putString("id", id.toString());
            ListTag next = new ListTag();
            // If asking one race for its evolutions throws, that race still gets a row, but its
            // "next" list is empty or partly filled.
            try {
                for (io.github.manasmods.manascore.race.api.ManasRace later : race.getNextEvolutions(race.createDefaultInstance(), player)) {
                    // Evolutions without a registry name are left out, because the id string is
                    // the only thing sent.
                    if (later != null && later.getRegistryName() != null) next.add(net.minecraft.nbt.StringTag.valueOf(later.getRegistryName().toString()));
                }
            } catch (Throwable ignored) { }
            row.put("next", next);
            tree.add(row);
        }
        return tree;
    }

    /** Tensura numbers are attribute values; tolerate the target not having one. */
    static double attr(ServerPlayer player, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) {
        // Returns the base value, so modifiers from gear or effects are not included. For example,
        // the shown maxHealth can differ from getMaxHealth(). A player without the attribute reads
        // as 0.
        net.minecraft.world.entity.ai.attributes.AttributeInstance instance = player.getAttribute(attribute);
        return instance == null ? 0 : instance.getBaseValue();
    }

    /**
     * Writes the same base value that attr reads, so the editor round-trips. If the player lacks
     * the attribute, the call does nothing and reports nothing.
     */
    static void setAttr(ServerPlayer player, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, double value) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance instance = player.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    /** the editing panel's buttons and fields. */
    static void edit(ServerPlayer admin, String action, ServerPlayer target, String value) {
        // Expects an online target, which run ensures. Any exception thrown here, including one
        // from a null skill or existence storage, is caught by run and shown to the operator.
        String name = target.getGameProfile().getName();
        SkillStorage skills = SkillAPI.getSkillsFrom(target);
        IExistence ep = TensuraStorages.getExistenceFrom(target);
        switch (action) {
            case "admin_e_grant" -> {
                // value is a resource location in namespace:path form, with surrounding spaces
                // stripped. An unparsable value or an unregistered id is reported back to the
                // operator.
                ResourceLocation id = ResourceLocation.tryParse(value.strip());
                if (id == null || SkillAPI.getSkillRegistry().get(id) == null) { NationService.say(admin, NationService.err("No skill called " + value + ".")); return; }
                TensuraSkillInstance instance = new TensuraSkillInstance(SkillAPI.getSkillRegistry().get(id));
                // The new instance is tagged NoMagiculeCost before it is learned, so the granted
                // copy carries that flag.
                instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
                // learnSkill returns false when the target already has the skill or cannot take
                // it. The storage is marked dirty either way.
                boolean ok = SkillHelper.learnSkill(target, instance, -1, null);
                skills.markDirty();
                NationService.say(admin, ok ? NationService.ok("Gave " + name + " " + SkillAPI.getSkillRegistry().get(id).getName().getString() + ".")
                        : NationService.err(name + " already has that, or can't learn it."));
            }
            case "admin_e_revoke" -> {
                ResourceLocation id = ResourceLocation.tryParse(value.strip());
                if (id == null) return;
                // There is no check that the skill was held, so the confirmation is sent even when
                // nothing was removed.
                skills.forgetSkill(id);
                skills.markDirty();
                NationService.say(admin, NationService.ok("Removed that skill from " + name + "."));
            }
            case "admin_e_master", "admin_e_unmaster" -> {
                ResourceLocation id = ResourceLocation.tryParse(value.strip());
                if (id == null) return;
                // Mastering sets mastery to the skill's maximum, and unmastering sets it to 0. If
                // the target lacks the skill, nothing changes, yet the confirmation message is
                // still sent.
                skills.getSkill(id).ifPresent(skill -> {
                    skill.setMastery(action.equals("admin_e_master") ? skill.getMaxMastery() : 0);
                    skills.updateSkill(skill, true);
                });
                skills.markDirty();
                NationService.say(admin, NationService.ok(action.equals("admin_e_master") ? "Mastered." : "Mastery reset."));
            }
            case "admin_e_race" -> {
                ResourceLocation id = ResourceLocation.tryParse(value.strip());
                if (id == null || io.github.manasmods.manascore.race.api.RaceAPI.getRaceRegistry().get(id) == null) { NationService.say(admin, NationService.err("No race called " + value + ".")); return; }
                // setRace is called with true. Its boolean result chooses between the success
                // message and the error message.
                boolean ok = io.github.manasmods.manascore.race.api.RaceAPI.getRaceFrom(target).setRace(id, true);
                NationService.say(admin, ok ? NationService.ok(name + " is now a " + io.github.manasmods.manascore.race.api.RaceAPI.getRaceRegistry().get(id).getName().getString() + ".")
                        : NationService.err("The race couldn't be set."));
            }
            case "admin_e_stat" -> {
                // Expects "key=number". With a split limit of 2, only the first '=' separates the
                // parts. Input without '=' is ignored without any message.
                String[] part = value.split("=", 2);
                if (part.length < 2) return;
                double number;
                try {
                    // Commas are stripped, so "maxHealth=1,000" parses as key maxHealth with the
                    // number 1000.0.
                    number = Double.parseDouble(part[1].strip().replace(",", ""));
                } catch (NumberFormatException e) {
                    NationService.say(admin, NationService.err("That's not a number."));
                    return;
                }
                // The key is matched exactly and is not stripped, so "maxHealth =5" falls to
                // default.
                switch (part[0]) {
                    case "magicule" -> ep.setMagicule(number);
                    case "aura" -> ep.setAura(number);
                    case "maxMagicule" -> setAttr(target, TensuraAttributes.MAX_MAGICULE, number);
                    case "maxAura" -> setAttr(target, TensuraAttributes.MAX_AURA, number);
                    case "spiritual" -> ep.setSpiritualHealth(number);
                    case "maxSpiritual" -> setAttr(target, TensuraAttributes.MAX_SPIRITUAL_HEALTH, number);
                    case "maxHealth" -> {
                        setAttr(target, net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH, number);
                        // Clamps current health to the new maximum. For example, health 30 with a
                        // new max of 20 becomes 20, while a larger new max leaves health
                        // unchanged.
                        target.setHealth((float) Math.min(target.getHealth(), number));
                    }
                    case "attack" -> setAttr(target, net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE, number);
                    case "speed" -> setAttr(target, net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED, number);
                    case "armor" -> setAttr(target, net.minecraft.world.entity.ai.attributes.Attributes.ARMOR, number);
                    // These int casts truncate, so 12.9 soul points becomes 12.
                    case "soulPoints" -> ep.setSoulPoints((int) number);
                    case "humanKills" -> ep.setHumanKill((int) number);
                    case "xpLevel" -> target.setExperienceLevels((int) number);
                    // An unknown key returns before markDirty and before any confirmation.
                    default -> { return; }
                }
                // The existence storage is marked dirty even when only an attribute changed.
                ep.markDirty();
                NationService.say(admin, NationService.ok("Set " + part[0] + " to " + part[1].strip() + " for " + name + "."));
            }
            case "admin_e_flag" -> {
                // Each flag flips its current state, so sending the same name twice restores the
                // original. Unknown names return without a message.
                switch (value) {
                    case "trueDemonLord" -> ep.setTrueDemonLord(!ep.isTrueDemonLord());
                    case "demonLordSeed" -> ep.setDemonLordSeed(!ep.isDemonLordSeed());
                    case "trueHero" -> ep.setTrueHero(!ep.isTrueHero());
                    case "heroEgg" -> ep.setHeroEgg(!ep.isHeroEgg());
                    case "blessed" -> ep.setBlessed(!ep.isBlessed());
                    case "nameable" -> ep.setNameable(!ep.isNameable());
                    default -> { return; }
                }
                ep.markDirty();
                NationService.say(admin, NationService.ok("Changed " + value + " for " + name + "."));
            }
        }
    }

    /** runs a command as the operator, with the target's name filled in for {@code {player}}. */
    static void command(ServerPlayer admin, String template, String name) {
        // Every "{player}" is replaced. For example, "/give {player} diamond" with the name Steve
        // becomes "give Steve diamond". The leading slash is dropped because the dispatcher takes
        // the bare command.
        String cmd = template.replace("{player}", name).strip();
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        // A template that ends up empty runs nothing and sends no message. admin_p_tensura relies
        // on this for unknown sub-actions.
        if (cmd.isEmpty()) return;
        // The command runs with the operator's own command source, so it uses the operator's
        // permissions, position and chat output.
        admin.getServer().getCommands().performPrefixedCommand(admin.createCommandSourceStack(), cmd);
        NationService.say(admin, NationService.info("Ran /" + cmd + " (see chat for the result)."));
    }

    /** player admin actions; {@code id} is the player's uuid. */
    static void playerAction(ServerPlayer admin, String action, UUID id, String value) {
        MinecraftServer server = admin.getServer();
        NationData data = NationData.get(server);
        // The name falls back to the full UUID string for a player that is not known. target is
        // null whenever the player is offline.
        String name = knownPlayers(server).getOrDefault(id, id.toString());
        ServerPlayer target = server.getPlayerList().getPlayer(id);
        switch (action) {
            // Only records the choice. The detail appears with the next addToSync sent to this
            // operator.
            case "admin_p_select" -> SELECTED.put(admin.getUUID(), id);
            case "admin_p_tp" -> {
                if (target == null) { NationService.say(admin, NationService.err(name + " is offline.")); return; }
                // Moves the operator to the target's level and position and takes on the target's
                // facing.
                admin.teleportTo(target.serverLevel(), target.getX(), target.getY(), target.getZ(),
                        target.getYRot(), target.getXRot());
            }
            case "admin_p_bring" -> {
                if (target == null) { NationService.say(admin, NationService.err(name + " is offline.")); return; }
                // The target keeps its own facing while moving to the operator's level and
                // position.
                target.teleportTo(admin.serverLevel(), admin.getX(), admin.getY(), admin.getZ(),
                        target.getYRot(), target.getXRot());
                NationService.say(admin, NationService.ok("Brought " + name + " to you."));
            }
            case "admin_p_heal" -> {
                if (target == null) { NationService.say(admin, NationService.err(name + " is offline.")); return; }
                target.setHealth(target.getMaxHealth());
                // Sets both the food level and saturation to 20.
                target.getFoodData().setFoodLevel(20);
                target.getFoodData().setSaturation(20);
                target.removeAllEffects();
                target.clearFire();
                NationService.say(admin, NationService.ok("Healed and fed " + name + "."));
            }
            case "admin_p_gamemode" -> {
                if (target == null) { NationService.say(admin, NationService.err(name + " is offline.")); return; }
                GameType current = target.gameMode.getGameModeForPlayer();
                // Each click advances one step around a cycle: survival to creative to spectator
                // to adventure and back to survival.
                GameType next = switch (current) {
                    case SURVIVAL -> GameType.CREATIVE;
                    case CREATIVE -> GameType.SPECTATOR;
                    case SPECTATOR -> GameType.ADVENTURE;
                    default -> GameType.SURVIVAL;
                };
                target.setGameMode(next);
                NationService.say(admin, NationService.ok(name + " is now in " + next.getName() + "."));
            }
            case "admin_p_rank" -> {
                Nation nation = data.of(id);
                if (nation == null) return;
                // value must be an exact Rank constant name, such as CO_RULER.
                Rank rank = Rank.valueOf(value);
                // there can be only one ruler: a promotion to ruler steps the old one down to co-ruler.
                if (rank == Rank.RULER) {
                    // Iterates over a copy so that setRank can write to members during the loop
                    // without a ConcurrentModificationException. A ruler who is promoted again is
                    // stepped down first and then set back to ruler.
                    for (Map.Entry<UUID, Rank> member : new ArrayList<>(nation.members.entrySet())) {
                        if (member.getValue() == Rank.RULER) data.setRank(nation, member.getKey(), Rank.CO_RULER);
                    }
                }
                data.setRank(nation, id, rank);
                // Formats the rank for the message, so CO_RULER reads as "co-ruler".
                NationService.say(admin, NationService.ok(name + " is now " + rank.name().toLowerCase().replace('_', '-') + " of " + nation.name + "."));
            }
            case "admin_p_remove" -> {
                Nation nation = data.of(id);
                if (nation == null) return;
                // The rank is read before removal, because afterwards the member is no longer in
                // the map.
                boolean wasRuler = nation.members.get(id) == Rank.RULER;
                // Removing the only member disbands the nation instead of leaving it with no
                // members.
                if (nation.members.size() <= 1) {
                    NationService.disbandNow(server, nation);
                    NationService.say(admin, NationService.ok(name + " was the last member, so " + nation.name + " was disbanded."));
                    return;
                }
                data.removeMember(nation, id);
                if (wasRuler) {
                    // leadership does not vanish: the first co-ruler inherits, or else any member.
                    UUID heir = null;
                    // "First" follows the members map's iteration order.
                    for (Map.Entry<UUID, Rank> m : nation.members.entrySet()) {
                        if (m.getValue() == Rank.CO_RULER) { heir = m.getKey(); break; }
                    }
                    // The nation had at least two members before the removal, so at least one
                    // remains to inherit.
                    if (heir == null) heir = nation.members.keySet().iterator().next();
                    data.setRank(nation, heir, Rank.RULER);
                }
                NationService.say(admin, NationService.ok("Removed " + name + " from " + nation.name + "."));
            }
            case "admin_p_join" -> {
                if (data.of(id) != null) { NationService.say(admin, NationService.err(name + " is already in a nation.")); return; }
                // value is the nation's UUID as text. A UUID that is well formed but unknown does
                // nothing.
                Nation nation = data.byId(UUID.fromString(value));
                if (nation == null) return;
                data.addMember(nation, id, name, Rank.CITIZEN);
                NationService.say(admin, NationService.ok("Added " + name + " to " + nation.name + "."));
            }
            case "admin_p_cmd" -> command(admin, value, name);
            case "admin_p_pact" -> {
                if (target == null) { NationService.say(admin, NationService.err(name + " is offline.")); return; }
                if (value.equals("clear")) {
                    PactService.clear(target);
                    NationService.say(admin, NationService.ok("Cleared " + name + "'s pact."));
                    return;
                }
                // Expects at least five '|'-separated parts. parts[0] is not read, parts 1 to 3
                // are passed through as text, parts[4] must parse as an int, and the last argument
                // is fixed at 0. Fewer parts are ignored without a message.
                String[] parts = value.split("\\|");
                if (parts.length < 5) return;
                String error = PactService.give(target, parts[1], parts[2], parts[3], Integer.parseInt(parts[4]), 0);
                NationService.say(admin, error != null ? NationService.err(error) : NationService.ok("Gave " + name + " a pact."));
            }
            case "admin_p_donor" -> {
                // Builds a profile from the UUID and the resolved name, so this works for offline
                // players too. The value "none" picks the removal wording.
                if (DonorService.setTier(server, new com.mojang.authlib.GameProfile(id, name), value))
                    NationService.say(admin, NationService.ok(name + (value.equals("none") ? " is no longer a donor."
                            : " is now a " + DonorService.label(value) + ".")));
                else NationService.say(admin, NationService.err("That didn't work. Are the goblin, hobgoblin and goblin_lord ranks in FTB Ranks?"));
            }
            case "admin_p_title_add" -> {
                // grant's boolean decides the message. The failure text gives the rule for title
                // length and colour codes.
                if (TitleService.grant(server, id, value))
                    NationService.say(admin, NationService.ok("Gave " + name + " the title " + TitleService.plain(value.trim()) + "."));
                else NationService.say(admin, NationService.err("A title is 1 to 16 characters. Start with a colour code like &6 for gold if you want one."));
            }
            case "admin_p_title_remove" -> {
                TitleService.revoke(server, id, value);
                NationService.say(admin, NationService.ok("Removed that title from " + name + "."));
            }
            case "admin_p_title_show" -> {
                TitleService.force(server, id, value);
                NationService.say(admin, NationService.ok(name + "'s displayed title was changed."));
            }
            case "admin_p_editor" -> {
                // Also selects the player, so the browser detail follows the editor. The editor
                // itself arrives as a separate Sync packet whose kind is "editor".
                SELECTED.put(admin.getUUID(), id);
                CompoundTag raw = new CompoundTag();
                raw.putString("kind", "editor");
                raw.putString("id", id.toString());
                raw.putString("name", name);
                // Building the race tree needs a live player, so an offline player's editor opens
                // without raceTree.
                if (target != null) raw.put("raceTree", raceTree(target));
                PacketDistributor.sendToPlayer(admin, new NationNet.Sync(raw));
            }
            case "admin_p_tensura" -> {
                if (target == null) { NationService.say(admin, NationService.err(name + " has to be online for Tensura changes.")); return; }
                // value is "<what> <rest>". For example, "grant namespace:skill" yields "tensura
                // edit ability grant {player} namespace:skill". reset with no rest defaults to
                // "everything".
                String[] parts = value.split(" ", 2);
                String what = parts[0];
                String detail = parts.length > 1 ? parts[1] : "";
                String cmd = switch (what) {
                    case "grant" -> "tensura edit ability grant {player} " + detail;
                    case "revoke" -> "tensura edit ability revoke {player} " + detail;
                    case "reset" -> "tensura edit reset {player} " + (parts.length > 1 ? parts[1] : "everything");
                    // An unknown sub-action yields an empty template, which command drops without
                    // running anything.
                    default -> "";
                };
                command(admin, cmd, name);
            }
        }
    }

    /** the admin part of the sync packet; only operators get it. */
    public static void addToSync(CompoundTag tag, ServerPlayer player) {
        // Non-operators get no admin keys at all, not even op=false.
        if (!isOp(player)) return;
        tag.putBoolean("op", true);
        tag.putBoolean("bypass", Protection.BYPASS.contains(player.getUUID()));
        tag.putBoolean("visitorMode", Protection.VISITOR.contains(player.getUUID()));
        MinecraftServer server = player.getServer();
        ListTag nations = new ListTag();
        boolean hasRival = false;
        // hasRival is true when at least one nation is marked test. testNations then lists each
        // such nation's id and name.
        for (Nation nation : NationData.get(server).all()) {
            if (nation.test) hasRival = true;
        }
        tag.putBoolean("hasRival", hasRival);
        ListTag testNations = new ListTag();
        for (Nation nation : NationData.get(server).all()) {
            if (nation.test) {
                CompoundTag row = new CompoundTag();
                row.putString("id", nation.id.toString());
                row.putString("name", nation.name);
                testNations.add(row);
            }
        }
        tag.put("testNations", testNations);
        for (Nation nation : NationData.get(server).all()) {
            CompoundTag row = new CompoundTag();
            row.putString("id", nation.id.toString());
            row.putString("name", nation.name);
            row.putInt("color", nation.color);
            row.putInt("level", nation.level);
            row.putString("tag", nation.tag);
            row.putString("levelName", Levels.nameOf(nation));
            row.putInt("levels", Levels.all().size());
            row.putString("treasury", NationService.fmt(nation.treasury));
            row.putInt("members", nation.members.size());
            row.putInt("citizens", nation.roster.size());
            row.putInt("expeditions", nation.expeditions.size());
            row.putInt("refugees", nation.refugees.size());
            int resting = 0;
            // The current time is taken once per nation. A citizen counts as resting while
            // restUntil is still in the future.
            long now = System.currentTimeMillis();
            for (Citizen citizen : nation.roster.values()) {
                if (citizen.restUntil > now) resting++;
            }
            row.putInt("resting", resting);
            ListTag stations = new ListTag();
            // Station keys are packed block positions, the same form that run's station actions
            // decode with BlockPos.of. A kind that Workstations does not know shows its raw kind
            // name with a max level of 1.
            for (Map.Entry<Long, Nation.Station> entry : nation.stations.entrySet()) {
                Nation.Station station = entry.getValue();
                Workstations.Def def = Workstations.get(station.kind);
                CompoundTag stationTag = new CompoundTag();
                stationTag.putLong("pos", entry.getKey());
                stationTag.putString("name", def == null ? station.kind : def.name());
                stationTag.putInt("level", station.level);
                stationTag.putInt("max", def == null ? 1 : def.maxLevel());
                stationTag.putBoolean("built", station.built);
                stationTag.putBoolean("custom", station.custom);
                stations.add(stationTag);
            }
            // Guard posts are added to the same list as stations and marked post=true. Their max
            // is the length of the GUARDS_PER_LEVEL list, at least 1, so a three-entry list gives
            // a max of 3.
            LongIterator posts = nation.guardPosts.iterator();
            while (posts.hasNext()) {
                long pos = posts.nextLong();
                CompoundTag postTag = new CompoundTag();
                postTag.putLong("pos", pos);
                postTag.putString("name", "Guard Post");
                postTag.putInt("level", WorkService.guardLevel(nation, pos));
                postTag.putInt("max", Math.max(1, ((List<?>) Config.GUARDS_PER_LEVEL.get()).size()));
                postTag.putBoolean("built", true);
                postTag.putBoolean("post", true);
                stations.add(postTag);
            }
            row.put("stations", stations);
            row.putBoolean("test", nation.test);
            ListTag allies = new ListTag();
            for (UUID ally : nation.allies) allies.add(StringTag.valueOf(ally.toString()));
            row.put("allies", allies);
            ListTag dipTest = new ListTag();
            // For each nation, lists every other test nation with its standing and any vassalage
            // between the two. The work therefore grows with nations times test nations.
            for (Nation other : NationData.get(server).all()) {
                if (other.test && other != nation) {
                    CompoundTag dip = new CompoundTag();
                    dip.putString("id", other.id.toString());
                    dip.putString("name", other.name);
                    dip.putInt("standing", NationData.get(server).standingBetween(nation.id, other.id));
                    Diplomacy.Vassalage vassalage = DiplomacyService.vassalageBetween(NationData.get(server), nation.id, other.id);
                    dip.putBoolean("vassalage", vassalage != null);
                    if (vassalage != null) {
                        // weAreOverlord tells the client which side of the vassalage this row's
                        // nation is on.
                        dip.putBoolean("weAreOverlord", vassalage.overlord.equals(nation.id));
                        dip.putBoolean("paymentMissed", vassalage.paymentMissed);
                    }
                    dipTest.add(dip);
                }
            }
            row.put("dipTest", dipTest);
            ListTag wars = new ListTag();
            // Each live war of this nation is rendered by WarService from this nation's point of
            // view at the current time.
            for (War war : NationData.get(server).liveWars(nation.id)) {
                wars.add(WarService.warTag(NationData.get(server), war, nation, System.currentTimeMillis()));
            }
            row.put("wars", wars);
            nations.add(row);
        }
        tag.put("adminNations", nations);
        // The player browser data goes into the same tag, so one sync carries the whole admin tab.
        addPlayers(tag, player);
    }

    /** operator admin actions; {@code id} is the nation's id, or the player's for player and editor actions. */
    public static void run(ServerPlayer player, String action, String id, String value) {
        // A rejected caller is told why, and nothing else runs.
        if (!isOp(player)) {
            NationService.say(player, NationService.err("Only operators can do that."));
            return;
        }
        MinecraftServer server = player.getServer();
        NationData data = NationData.get(server);
        if (action.equals("admin_bypass")) {
            // Set.remove returns true when the mode was on, which turns it off. Otherwise the mode
            // is added. Turning one mode on removes the other, so this path never leaves both on.
            boolean on = !Protection.BYPASS.remove(player.getUUID());
            if (on) {
                Protection.BYPASS.add(player.getUUID());
                Protection.VISITOR.remove(player.getUUID());
            }
            NationService.say(player, NationService.ok("Protection bypass "
                    + (on ? "on: you can build and open things in any nation." : "off.")));
            return;
        }
        if (action.equals("admin_visitor")) {
            boolean on = !Protection.VISITOR.remove(player.getUUID());
            if (on) {
                Protection.VISITOR.add(player.getUUID());
                Protection.BYPASS.remove(player.getUUID());
            }
            NationService.say(player, NationService.ok("Visitor test mode "
                    + (on ? "on: nation land treats you as an outsider." : "off.")));
            return;
        }
        // Actions with these prefixes are passed on whole and return here without setDirty. The
        // receiving service handles saving.
        if (action.startsWith("admin_npc_")) {
            NpcService.admin(player, action, id);
            return;
        }
        if (action.startsWith("admin_pact_")) {
            PactService.admin(player, action);
            return;
        }
        if (action.startsWith("admin_war_") || action.startsWith("admin_land_")) {
            WarService.admin(player, action, id, value);
            return;
        }
        if (action.startsWith("admin_dip_")) {
            DiplomacyService.admin(player, action, id, value);
            return;
        }
        if (action.startsWith("admin_p_")) {
            // For player actions, id is a player UUID. The data is marked dirty after each one,
            // whether or not it changed anything.
            playerAction(player, action, UUID.fromString(id), value);
            data.setDirty();
            return;
        }
        if (action.startsWith("admin_e_")) {
            // Tensura edits need the target online. Any Throwable from edit is shown to the
            // operator as text instead of propagating.
            ServerPlayer target = server.getPlayerList().getPlayer(UUID.fromString(id));
            if (target == null) {
                NationService.say(player, NationService.err("They have to be online to edit their Tensura stats."));
                return;
            }
            try {
                edit(player, action, target, value);
            } catch (Throwable e) {
                NationService.say(player, NationService.err("That didn't work: " + e));
            }
            return;
        }
        // The remaining actions treat id as a nation UUID.
        Nation nation = data.byId(UUID.fromString(id));
        if (nation == null) {
            NationService.say(player, NationService.err("That nation is gone."));
            return;
        }
        switch (action) {
            case "admin_tag_clear" -> {
                String oldTag = nation.tag;
                if (oldTag.isEmpty()) { NationService.say(player, NationService.err(nation.name + " has no tag.")); return; }
                nation.tag = "";
                // The old tag is blocked in upper case, and online members get their titles
                // refreshed so the removed tag stops showing.
                data.blockedTags.add(oldTag.toUpperCase());
                NationService.tellMembers(server, nation,
                        Component.literal("An operator removed your nation tag. Pick a new one in Settings.").withStyle(ChatFormatting.RED));
                for (UUID member : nation.members.keySet()) {
                    ServerPlayer online = server.getPlayerList().getPlayer(member);
                    if (online != null) TitleService.refresh(online);
                }
                NationService.say(player, NationService.ok("Removed [" + oldTag + "] from " + nation.name
                        + " and blocked it. Undo with /nation tagunblock " + oldTag + "."));
            }
            case "admin_level" -> {
                // value is a signed step, clamped to the range from 0 to the number of levels
                // minus 1. For example, level 2 with 5 levels and +4 gives min(4, 6) = 4.
                // readyNotified is reset to -1.
                nation.level = Math.max(0, Math.min(Levels.all().size() - 1, nation.level + Integer.parseInt(value)));
                nation.readyNotified = -1;
                NationService.say(player, NationService.ok(nation.name + " is now a " + Levels.nameOf(nation) + "."));
            }
            case "admin_money" -> {
                long amount = Long.parseLong(value);
                // zero means "empty the treasury"; anything else is added, never going below zero.
                if (amount == 0L) nation.treasury = 0L;
                else nation.treasury = Math.max(0L, nation.treasury + amount);
                // The log records the raw amount, so clearing the treasury logs 0, and a cut
                // clamped at zero logs the full requested amount. For example, a treasury of 500
                // with -800 logs -800 and ends at 0.
                nation.addLog("Admin", amount, "Admin change");
                NationService.say(player, NationService.ok(nation.name + "'s treasury: " + NationService.fmt(nation.treasury)));
            }
            case "admin_expeditions" -> {
                // The message pluralises the count: one "party", otherwise "parties".
                int finished = ExpeditionService.finishAll(server, nation);
                NationService.say(player, NationService.ok(finished == 0 ? "No parties were out."
                        : finished + " part" + (finished == 1 ? "y" : "ies") + " came back."));
            }
            case "admin_refugees" -> {
                // A null reason means the refugees arrived. Any other value is the text given for
                // why none came.
                String reason = RefugeeService.arrive(server, nation);
                NationService.say(player, reason == null ? NationService.ok("Refugees arrived at " + nation.name + "'s core.")
                        : NationService.err("No refugees came: " + reason + "."));
            }
            case "admin_heal" -> {
                int healed = 0;
                for (Citizen citizen : nation.roster.values()) {
                    // Every citizen with restUntil above 0 is counted, including those whose rest
                    // has already ended, so the number can exceed the resting count shown by
                    // addToSync.
                    if (citizen.restUntil > 0L) {
                        citizen.restUntil = 0L;
                        healed++;
                    }
                }
                NationService.say(player, NationService.ok(healed + " citizen" + (healed == 1 ? "" : "s") + " no longer resting."));
            }
            case "admin_work" -> {
                Nation.Station station = nation.stations.get(Long.parseLong(value));
                if (station == null) return;
                // far past any cycle length, so the cycle completes on the next work tick
                station.progress = 1073741823;
                NationService.say(player, NationService.ok("That workstation finishes its cycle on the next tick (if it has workers)."));
            }
            case "admin_station_up" -> {
                long pos = Long.parseLong(value);
                // Guard posts are raised one level, up to the length of GUARDS_PER_LEVEL. At the
                // cap the level stays the same, but the message is still sent.
                if (nation.guardPosts.contains(pos)) {
                    int level = WorkService.guardLevel(nation, pos);
                    if (level < ((List<?>) Config.GUARDS_PER_LEVEL.get()).size()) nation.guardLevels.put(pos, level + 1);
                    NationService.say(player, NationService.ok("Guard post set to level " + WorkService.guardLevel(nation, pos) + "."));
                    break;
                }
                BlockPos blockPos = BlockPos.of(pos);
                // A workstation upgrade places its building, so the operator must be in the
                // nation's dimension with that block loaded. break skips the error message below.
                if (player.level().dimension().location().toString().equals(nation.dimension)
                        && player.serverLevel().isLoaded(blockPos)) {
                    WorkService.upgrade(player, blockPos, true);
                    break;
                }
                NationService.say(player, NationService.err("Go near that workstation first, so its building can be placed."));
            }
            case "admin_station_down" -> {
                long pos = Long.parseLong(value);
                if (nation.guardPosts.contains(pos)) {
                    // Guard posts go down one level but never below 1.
                    nation.guardLevels.put(pos, Math.max(1, WorkService.guardLevel(nation, pos) - 1));
                    NationService.say(player, NationService.ok("Guard post set to level " + WorkService.guardLevel(nation, pos) + "."));
                    break;
                }
                Nation.Station station = nation.stations.get(pos);
                // Workstations stop at level 1. Lowering only changes the number, and the placed
                // building stays as it is.
                if (station == null || station.level <= 1) return;
                station.level--;
                NationService.say(player, NationService.ok("Set to level " + station.level + " (its building wasn't changed)."));
            }
            case "admin_tp" -> {
                // An empty value means the nation's core, and otherwise a packed block position.
                // The +0.5 centres the operator on the block and the +1 lands them on top. If
                // levelOf gives no level, nothing happens.
                BlockPos pos = value.isEmpty() ? nation.core : BlockPos.of(Long.parseLong(value));
                ServerLevel level = NationService.levelOf(server, nation);
                if (level != null) {
                    player.teleportTo(level, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, player.getYRot(), player.getXRot());
                }
            }
            default -> { }
        }
        // Reached by every nation action that finishes or breaks, including unknown ones. The
        // early returns above, such as a missing station or an empty tag, skip it.
        data.setDirty();
    }

}
