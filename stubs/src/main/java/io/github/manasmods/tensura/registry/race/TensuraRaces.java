// Stand-in for io.github.manasmods.tensura.registry.race.TensuraRaces (Tensura): a few Tensura races and their evolutions, registered in ManasCore's race registry.
package io.github.manasmods.tensura.registry.race;

import java.util.ArrayList;
import java.util.List;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import net.minecraft.resources.ResourceLocation;

/** Registers its races when loaded (RaceAPI loads it the first time its registry is used). */
public final class TensuraRaces {
    private TensuraRaces() {}

    public static final ManasRace HUMAN = register("human", "Human", "enlightened_human");
    public static final ManasRace ENLIGHTENED_HUMAN = register("enlightened_human", "Enlightened Human");
    public static final ManasRace GOBLIN = register("goblin", "Goblin", "hobgoblin");
    public static final ManasRace HOBGOBLIN = register("hobgoblin", "Hobgoblin");
    public static final ManasRace ORC = register("orc", "Orc", "high_orc");
    public static final ManasRace HIGH_ORC = register("high_orc", "High Orc");
    public static final ManasRace LIZARDMAN = register("lizardman", "Lizardman", "dragonewt");
    public static final ManasRace DRAGONEWT = register("dragonewt", "Dragonewt");
    public static final ManasRace DWARF = register("dwarf", "Dwarf");
    public static final ManasRace SLIME = register("slime", "Slime", "demon_slime");
    public static final ManasRace DEMON_SLIME = register("demon_slime", "Demon Slime");

    private static ManasRace register(String path, String name, String... evolutions) {
        List<ResourceLocation> next = new ArrayList<>();
        for (String e : evolutions) next.add(ResourceLocation.fromNamespaceAndPath("tensura", e));
        ManasRace race = new ManasRace(name, next);
        RaceAPI.getRaceRegistry().register(ResourceLocation.fromNamespaceAndPath("tensura", path), () -> race);
        return race;
    }
}
