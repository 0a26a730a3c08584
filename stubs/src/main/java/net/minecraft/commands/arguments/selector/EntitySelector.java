// Stand-in for net.minecraft.commands.arguments.selector.EntitySelector (Minecraft): a parsed target (name, UUID, @a, @p, @r, @s) resolved against a command source.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Holds only a fixed kind plus a name or UUID, so the bracketed filters, sort order and limit that
 * the game's selector carries cannot be expressed here, and getMaxResults depends only on the kind
 * rather than on a parsed limit.
 */
public class EntitySelector {
    /** What the selector names. */
    public enum Kind {
        NAME,
        UUID,
        ALL_PLAYERS,
        NEAREST_PLAYER,
        RANDOM_PLAYER,
        SELF
    }

    private final Kind kind;
    private final String playerName;
    private final UUID entityUUID;

    public EntitySelector(Kind kind, String playerName, UUID entityUUID) {
        this.kind = kind;
        this.playerName = playerName;
        this.entityUUID = entityUUID;
    }

    public Kind getKind() {
        return kind;
    }

    /** The name a NAME selector gives, else null. */
    public String getPlayerName() {
        return playerName;
    }

    public int getMaxResults() {
        return kind == Kind.ALL_PLAYERS ? Integer.MAX_VALUE : 1;
    }

    /** Whether the selector can name something that is not a player. */
    public boolean includesEntities() {
        return kind == Kind.UUID || kind == Kind.SELF;
    }

    public boolean isSelfSelector() {
        return kind == Kind.SELF;
    }

    /**
     * Unlike the game, no permission check is made here and nothing is thrown; the game's player
     * and entity lookups first reject a selector the source is not allowed to use.
     */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        List<ServerPlayer> online = server == null ? List.of() : new ArrayList<>(server.getPlayerList().getPlayers());
        switch (kind) {
            case NAME: {
                for (ServerPlayer player : online) {
                    if (player.getGameProfile().getName().equalsIgnoreCase(playerName)) {
                        return List.of(player);
                    }
                }
                return List.of();
            }
            case UUID: {
                for (ServerPlayer player : online) {
                    if (player.getUUID().equals(entityUUID)) {
                        return List.of(player);
                    }
                }
                return List.of();
            }
            case SELF:
                return source.getEntity() instanceof ServerPlayer self ? List.of(self) : List.of();
            case ALL_PLAYERS:
                return online;
            case NEAREST_PLAYER: {
                ServerLevel level = source.getLevel();
                List<ServerPlayer> here = new ArrayList<>();
                for (ServerPlayer player : online) {
                    if (player.level() == level) {
                        here.add(player);
                    }
                }
                here.sort(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition())));
                return here.isEmpty() ? List.of() : List.of(here.get(0));
            }
            case RANDOM_PLAYER: {
                if (online.isEmpty()) {
                    return List.of();
                }
                return List.of(online.get(ThreadLocalRandom.current().nextInt(online.size())));
            }
            default:
                return List.of();
        }
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) {
        if (kind == Kind.SELF) {
            return source.getEntity() == null ? List.of() : List.of(source.getEntity());
        }
        if (kind == Kind.UUID) {
            List<ServerPlayer> players = findPlayers(source);
            if (!players.isEmpty()) {
                return players;
            }
            MinecraftServer server = source.getServer();
            if (server != null) {
                for (ServerLevel level : server.getAllLevels()) {
                    Entity entity = level.getEntity(entityUUID);
                    if (entity != null) {
                        return List.of(entity);
                    }
                }
            }
            return Collections.emptyList();
        }
        return findPlayers(source);
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) {
            throw EntityArgument.NO_PLAYERS_FOUND.create();
        }
        return players.get(0);
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> entities = findEntities(source);
        if (entities.isEmpty()) {
            throw EntityArgument.NO_ENTITIES_FOUND.create();
        }
        if (entities.size() > 1) {
            throw EntityArgument.ERROR_NOT_SINGLE_ENTITY.create();
        }
        return entities.get(0);
    }
}
