/*
 * Awards a nation's quest advancements to its members. A tick listener, installed once by
 * register, fires every 100 server ticks. For each online player in a nation, it awards the
 * advancement for every level from founded up to the nation's current level. award looks up one
 * advancement under the tensura_nations namespace and grants whatever criteria are still open.
 */
package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Nation Quests: unlock advancements as the nation levels up. Checked every 5 seconds for each
 *  online player. */
public final class QuestService {
    private QuestService() {}

    /**
     * Index i is the advancement for nation level i, so levels past the last entry are capped to
     * it.
     */
    private static final String[] LEVEL = {"founded", "level_1", "level_2", "level_3", "level_4", "level_5"};

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            MinecraftServer server = event.getServer();
            // At 20 ticks a second this is every 5 seconds, firing on ticks 53, 153, 253 and so
            // on.
            if (server.getTickCount() % 100 != 53) return;
            NationData data = NationData.get(server);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                Nation nation = data.of(player.getUUID());
                if (nation == null) continue;
                // A nation at level 7 gives reached 5, which awards all six entries. Level 2
                // awards founded, level_1 and level_2. A negative level awards nothing.
                int reached = Math.min(nation.level, LEVEL.length - 1);
                // Lower levels are retried on every pass, so a player who joins a nation late
                // catches up on all earlier quests.
                for (int i = 0; i <= reached; i++) award(player, LEVEL[i]);
            }
        });
    }

    /** Grants every remaining criterion of one of this addon's own advancements. */
    public static void award(ServerPlayer player, String questId) {
        AdvancementHolder holder = player.getServer().getAdvancements()
            .get(ResourceLocation.fromNamespaceAndPath("tensura_nations", "nation/" + questId));
        // An id with no loaded advancement is skipped without error.
        if (holder == null) return;
        AdvancementProgress progress = player.getAdvancements().getOrStartProgress(holder);
        // Finished advancements return early, so the repeated passes cost little once a quest is
        // done.
        if (progress.isDone()) return;
        for (String criterion : progress.getRemainingCriteria()) {
            player.getAdvancements().award(holder, criterion);
        }
    }
}
