// Stand-in for the Tensura mod's operator command /tensura edit (Tensura): grants and revokes skills and resets a player's race, skills, stats or awakening.
package io.github.manasmods.tensura.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.ExistenceStorage;
import io.github.manasmods.tensura.storage.ep.IExistence;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** {@code tensura edit ability grant|revoke <player> <skill>} and {@code tensura edit reset <player> <what>}. */
public final class TensuraEditCommand {
    private TensuraEditCommand() {
    }

    /** Tensura adds its commands when the server registers commands. */
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("tensura").requires(s -> s.hasPermission(2))
                .then(Commands.literal("edit")
                        .then(Commands.literal("ability")
                                .then(Commands.literal("grant").then(Commands.argument("player", StringArgumentType.word())
                                        .then(Commands.argument("skill", StringArgumentType.greedyString()).executes(c -> ability(c, true)))))
                                .then(Commands.literal("revoke").then(Commands.argument("player", StringArgumentType.word())
                                        .then(Commands.argument("skill", StringArgumentType.greedyString()).executes(c -> ability(c, false))))))
                        .then(Commands.literal("reset").then(Commands.argument("player", StringArgumentType.word())
                                .then(Commands.argument("what", StringArgumentType.word()).executes(TensuraEditCommand::reset))))));
    }

    private static ServerPlayer target(CommandContext<CommandSourceStack> c) {
        ServerPlayer player = c.getSource().getServer().getPlayerList()
                .getPlayerByName(StringArgumentType.getString(c, "player"));
        if (player == null) c.getSource().sendFailure(Component.literal("No player was found"));
        return player;
    }

    private static int ability(CommandContext<CommandSourceStack> c, boolean grant) {
        ServerPlayer player = target(c);
        if (player == null) return 0;
        ResourceLocation id = ResourceLocation.tryParse(StringArgumentType.getString(c, "skill").strip());
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        if (skill == null) {
            c.getSource().sendFailure(Component.literal("Unknown skill"));
            return 0;
        }
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        boolean changed = grant ? skills.learnSkill(skill) : skills.getSkill(id).isPresent();
        if (!grant) skills.forgetSkill(id);
        if (!changed) {
            c.getSource().sendFailure(Component.literal(player.getScoreboardName() + (grant ? " already has " : " doesn't have ") + id));
            return 0;
        }
        c.getSource().sendSuccess(() -> Component.literal((grant ? "Granted " : "Revoked ") + id + (grant ? " to " : " from ")
                + player.getScoreboardName()), true);
        return 1;
    }

    private static int reset(CommandContext<CommandSourceStack> c) {
        ServerPlayer player = target(c);
        if (player == null) return 0;
        String what = StringArgumentType.getString(c, "what");
        boolean all = what.equals("everything");
        if (!all && !List.of("race", "skills", "stats", "awakening").contains(what)) {
            c.getSource().sendFailure(Component.literal("Unknown reset: " + what));
            return 0;
        }
        if (all || what.equals("race")) RaceAPI.getRaceFrom(player).clearRace();
        if (all || what.equals("skills")) {
            SkillStorage skills = SkillAPI.getSkillsFrom(player);
            List<ResourceLocation> ids = new ArrayList<>();
            for (ManasSkillInstance instance : skills.getLearnedSkills()) ids.add(instance.getSkillId());
            ids.forEach(skills::forgetSkill);
        }
        if (all || what.equals("stats")) player.getPersistentData().remove(ExistenceStorage.KEY);
        if (all || what.equals("awakening")) {
            IExistence ep = TensuraStorages.getExistenceFrom(player);
            ep.setTrueDemonLord(false);
            ep.setDemonLordSeed(false);
            ep.setTrueHero(false);
            ep.setHeroEgg(false);
        }
        c.getSource().sendSuccess(() -> Component.literal("Reset " + what + " of " + player.getScoreboardName()), true);
        return 1;
    }
}
