// Stand-in for net.minecraft.commands.SharedSuggestionProvider (Minecraft): helpers that offer the candidates matching what was typed.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    /**
     * Only the online player names are asked for here; Minecraft's interface also declares further
     * lookups, such as team names, and a permission check.
     */
    Collection<String> getOnlinePlayerNames();

    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) {
            if (matchesSubStr(remaining, candidate.toLowerCase(Locale.ROOT))) {
                builder.suggest(candidate);
            }
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> candidates, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        candidates.filter(candidate -> matchesSubStr(remaining, candidate.toLowerCase(Locale.ROOT)))
                .forEach(builder::suggest);
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(String[] candidates, SuggestionsBuilder builder) {
        return suggest(java.util.Arrays.asList(candidates), builder);
    }

    /** True when the typed text starts the candidate or starts one of its words after '_', '.', ':' or '/'. */
    static boolean matchesSubStr(String input, String candidate) {
        for (int i = 0; !candidate.startsWith(input, i); i++) {
            int next = nextBoundary(candidate, i);
            if (next < 0) {
                return false;
            }
            i = next;
        }
        return true;
    }

    private static int nextBoundary(String candidate, int from) {
        int best = -1;
        for (char c : new char[] {'_', '.', ':', '/'}) {
            int at = candidate.indexOf(c, from);
            if (at >= 0 && (best < 0 || at < best)) {
                best = at;
            }
        }
        return best;
    }
}
