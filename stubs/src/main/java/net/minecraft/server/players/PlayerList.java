// Stand-in for net.minecraft.server.players.PlayerList (Minecraft): the online players, operators, join/leave/respawn (posting NeoForge's player events), broadcasts and player data files.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * {@link #placeNewPlayer} loads the player's saved data ({@code <world>/playerdata/<uuid>.dat}),
 * adds the player, posts PlayerLoggedInEvent and announces the join. {@link #remove} posts
 * PlayerLoggedOutEvent, saves and drops the player. {@link #respawn} replaces a dead player with a
 * new object (PlayerEvent.Clone, then PlayerRespawnEvent). Broadcasts go to the console and to
 * every player.
 */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Map<UUID, Integer> ops = new LinkedHashMap<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();
    /** Every broadcast system message, in order. */
    public final List<Component> broadcasts = new ArrayList<>();
    /**
     * Minecraft takes the limit from the server settings; here it starts at 20 unless set.
     */
    private int maxPlayers = 20;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    // ---- who is online -----------------------------------------------------------------------

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    public ServerPlayer getPlayer(UUID id) {
        return playersByUUID.get(id);
    }

    /** Ignoring case, as the game does. */
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public String[] getPlayerNamesArray() {
        return players.stream().map(p -> p.getGameProfile().getName()).toArray(String[]::new);
    }

    // ---- joining and leaving -------------------------------------------------------------------

    /** Brings a new player object online (its saved data loaded first). */
    public void placeNewPlayer(ServerPlayer player) {
        GameProfile profile = player.getGameProfile();
        server.getProfileCache().add(profile);
        CompoundTag saved = load(player);
        if (saved != null) {
            ResourceLocation dim = ResourceLocation.tryParse(saved.getString("Dimension"));
            ServerLevel level = dim == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, dim));
            player.setLevel(level != null ? level : server.overworld());
        }
        // No login packets are sent and no position is set, unlike Minecraft's placeNewPlayer,
        // which also takes the connection.
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        getPlayerAdvancements(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        broadcastSystemMessage(Component.translatable("multiplayer.player.joined", player.getDisplayName())
                .withStyle(ChatFormatting.YELLOW), false);
    }

    /** Takes a player offline: logged-out event, data saved, menu closed, leave announced. */
    public void remove(ServerPlayer player) {
        if (!playersByUUID.containsKey(player.getUUID()) || playersByUUID.get(player.getUUID()) != player) {
            return;
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.disconnect();
        player.unRide();
        players.remove(player);
        playersByUUID.remove(player.getUUID());
        player.setRemoved(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        broadcastSystemMessage(Component.translatable("multiplayer.player.left", player.getDisplayName())
                .withStyle(ChatFormatting.YELLOW), false);
    }

    public void removeAll() {
        for (ServerPlayer player : new ArrayList<>(players)) {
            remove(player);
        }
    }

    /**
     * Replaces the player with a new object at the respawn point (or the overworld spawn), taking
     * over what {@code ServerPlayer.restoreFrom} keeps; {@code keepAllPlayerData} is a return from
     * the End rather than a death.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData) {
        players.remove(player);
        ServerLevel level = server.getLevel(player.getRespawnDimension());
        BlockPos pos = player.getRespawnPosition();
        // The stored position is used without checking for a bed or anchor there; Minecraft checks
        // the block and falls back to world spawn if it is gone.
        if (level == null || pos == null) {
            level = server.overworld();
            pos = level.getSharedSpawnPos();
        }
        ServerPlayer fresh = new ServerPlayer(server, level, player.getGameProfile(), player.clientInformation());
        fresh.setId(player.getId());
        fresh.restoreFrom(player, keepAllPlayerData);
        fresh.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, player.getRespawnAngle(), 0.0F);
        player.setRemoved(Entity.RemovalReason.DISCARDED);
        players.add(fresh);
        playersByUUID.put(fresh.getUUID(), fresh);
        getPlayerAdvancements(fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepAllPlayerData));
        return fresh;
    }

    /** Ticks every online player. */
    public void tick() {
        for (ServerPlayer player : new ArrayList<>(players)) {
            if (!player.isRemoved()) {
                // Minecraft ticks each player from its connection; in this stub the list calls
                // doTick.
                player.doTick();
            }
        }
    }

    // ---- messages ------------------------------------------------------------------------------

    /** To the console and every player (the action bar when {@code overlay}). */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        // The broadcasts record is extra to this stub; Minecraft's PlayerList keeps no such list.
        broadcasts.add(message);
        server.sendSystemMessage(message);
        for (ServerPlayer player : new ArrayList<>(players)) {
            player.sendSystemMessage(message, overlay);
        }
    }

    // ---- operators -----------------------------------------------------------------------------

    public void op(GameProfile profile) {
        // Ops live only in this map; Minecraft saves them to ops.json and sends the new level to
        // an online player.
        ops.put(profile.getId(), server.getOperatorUserPermissionLevel());
    }

    /** Sets the operator level (0 removes the player from the ops). */
    public void setOpLevel(GameProfile profile, int level) {
        if (level <= 0) {
            ops.remove(profile.getId());
        } else {
            ops.put(profile.getId(), level);
        }
    }

    public void deop(GameProfile profile) {
        ops.remove(profile.getId());
    }

    public boolean isOp(GameProfile profile) {
        return ops.containsKey(profile.getId());
    }

    public int getOpLevel(GameProfile profile) {
        return ops.getOrDefault(profile.getId(), 0);
    }

    public String[] getOpNames() {
        List<String> names = new ArrayList<>();
        for (UUID id : ops.keySet()) {
            names.add(server.getProfileCache().get(id).map(GameProfile::getName).orElse(id.toString()));
        }
        return names.toArray(String[]::new);
    }

    // ---- advancements and saved data -----------------------------------------------------------

    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        PlayerAdvancements a = advancements.computeIfAbsent(player.getUUID(), id -> new PlayerAdvancements(player));
        a.setPlayer(player);
        return a;
    }

    private Path dataFile(UUID id) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(id + ".dat");
    }

    /** Reads the player's saved file into it; returns the data, or null when there is none. */
    public CompoundTag load(ServerPlayer player) {
        Path file = dataFile(player.getUUID());
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            player.load(tag);
            return tag;
        } catch (IOException e) {
            // A read failure is thrown here; Minecraft's player data storage logs a warning and
            // goes on without the data.
            throw new UncheckedIOException(e);
        }
    }

    public void save(ServerPlayer player) {
        Path file = dataFile(player.getUUID());
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveAll() {
        for (ServerPlayer player : players) {
            save(player);
        }
    }
}
