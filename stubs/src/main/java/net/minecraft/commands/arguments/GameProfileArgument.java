// Stand-in for net.minecraft.commands.arguments.GameProfileArgument (Minecraft): one or more player profiles given by name or selector.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
    public static final SimpleCommandExceptionType ERROR_UNKNOWN_PLAYER = new SimpleCommandExceptionType(
            new LiteralMessage("That player does not exist"));

    /** Turns the parsed text into profiles once the source is known. */
    @FunctionalInterface
    public interface Result {
        Collection<GameProfile> getNames(CommandSourceStack source) throws CommandSyntaxException;
    }

    public static GameProfileArgument gameProfile() {
        return new GameProfileArgument();
    }

    public static Collection<GameProfile> getGameProfiles(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, Result.class).getNames(context.getSource());
    }

    /**
     * A selector gives the profiles of the players it finds. A name gives the online player by that
     * name, or else the profile the server's profile cache remembers for it (players seen before).
     */
    @Override
    public Result parse(StringReader reader) throws CommandSyntaxException {
        // Text that reads as a UUID becomes a UUID selector in this stub, so it matches only an
        // online player with that UUID; Minecraft's argument reads any text that does not start
        // with '@' as a name and looks it up in the server's profile cache.
        EntitySelector selector = EntityArgument.parseSelector(reader);
        return source -> {
            List<ServerPlayer> players = selector.findPlayers(source);
            List<GameProfile> profiles = new ArrayList<>();
            for (ServerPlayer player : players) {
                profiles.add(player.getGameProfile());
            }
            if (profiles.isEmpty() && selector.getKind() == EntitySelector.Kind.NAME && source.getServer() != null) {
                source.getServer().getProfileCache().get(selector.getPlayerName()).ifPresent(profiles::add);
            }
            if (profiles.isEmpty()) {
                throw selector.getKind() == EntitySelector.Kind.NAME
                        ? ERROR_UNKNOWN_PLAYER.create() : EntityArgument.NO_PLAYERS_FOUND.create();
            }
            return profiles;
        };
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> candidates = new ArrayList<>(List.of("@a", "@p", "@r", "@s"));
        if (context.getSource() instanceof SharedSuggestionProvider provider) {
            candidates.addAll(provider.getOnlinePlayerNames());
        }
        return SharedSuggestionProvider.suggest(candidates, builder);
    }

    @Override
    public Collection<String> getExamples() {
        return List.of("Player", "0123", "dd12be42-52a9-4a91-a8a1-11c01849e498", "@e");
    }
}
