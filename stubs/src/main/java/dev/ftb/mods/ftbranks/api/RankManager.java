// Stand-in for dev.ftb.mods.ftbranks.api.RankManager (FTB Ranks): the ranks, who was added to each, and which apply to a player; in memory.
package dev.ftb.mods.ftbranks.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerPlayer;

/**
 * Ranks by id. A fresh manager has FTB Ranks' two defaults: {@code member} (power 1, every player)
 * and {@code admin} (power 1000, operators). Other ranks apply to the players added to them.
 */
public final class RankManager {
    /**
     * Ranks and additions are kept only in memory. FTB Ranks reads and writes them in its rank and
     * player files, but here they last only while the JVM runs.
     */
    private final Map<String, RankImpl> ranks = new LinkedHashMap<>();

    RankManager() {
        ranks.put("member", new RankImpl("member", "Member", 1, p -> true));
        ranks.put("admin", new RankImpl("admin", "Admin", 1000, p -> p.hasPermissions(2)));
    }

    public synchronized Optional<Rank> getRank(String id) {
        return Optional.ofNullable(ranks.get(id));
    }

    public synchronized Collection<Rank> getAllRanks() {
        return List.copyOf(ranks.values());
    }

    /**
     * Creates a rank.
     *
     * @throws IllegalArgumentException if the id is taken
     */
    public synchronized Rank createRank(String id, String name, int power) {
        if (ranks.containsKey(id)) throw new IllegalArgumentException("Rank " + id + " already exists");
        RankImpl rank = new RankImpl(id, name, power, null);
        ranks.put(id, rank);
        return rank;
    }

    public synchronized boolean deleteRank(String id) {
        return ranks.remove(id) != null;
    }

    /** Ranks that apply to the online player (added or by condition), highest power first. */
    public synchronized List<Rank> getRanks(ServerPlayer player) {
        List<Rank> out = new ArrayList<>();
        for (RankImpl rank : ranks.values()) {
            if (rank.isAdded(player.getGameProfile()) || rank.condition != null && rank.condition.test(player)) {
                out.add(rank);
            }
        }
        out.sort(Comparator.comparingInt(Rank::getPower).reversed());
        return out;
    }

    /** Ranks the player was added to (conditions not applied), highest power first. */
    public synchronized List<Rank> getAddedRanks(GameProfile profile) {
        List<Rank> out = new ArrayList<>();
        for (RankImpl rank : ranks.values()) {
            if (rank.isAdded(profile)) out.add(rank);
        }
        out.sort(Comparator.comparingInt(Rank::getPower).reversed());
        return out;
    }

    private static final class RankImpl implements Rank {
        private final String id;
        private final String name;
        private final int power;
        private final Predicate<ServerPlayer> condition;
        private final Set<UUID> added = new LinkedHashSet<>();

        RankImpl(String id, String name, int power, Predicate<ServerPlayer> condition) {
            this.id = id;
            this.name = name;
            this.power = power;
            this.condition = condition;
        }

        @Override public String getId() { return id; }
        @Override public String getName() { return name; }
        @Override public int getPower() { return power; }

        @Override
        public boolean add(GameProfile profile) {
            synchronized (added) { return added.add(profile.getId()); }
        }

        @Override
        public boolean remove(GameProfile profile) {
            synchronized (added) { return added.remove(profile.getId()); }
        }

        @Override
        public boolean isAdded(GameProfile profile) {
            synchronized (added) { return added.contains(profile.getId()); }
        }

        @Override
        public String toString() {
            return "Rank[" + id + ", power " + power + "]";
        }
    }
}
