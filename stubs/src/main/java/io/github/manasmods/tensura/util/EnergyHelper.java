// Stand-in for io.github.manasmods.tensura.util.EnergyHelper (Tensura): energy helpers; here the energy config values.
package io.github.manasmods.tensura.util;

public final class EnergyHelper {
    private EnergyHelper() {}

    /** Tensura's energy settings. */
    public static final Config CONFIG = new Config();

    public static final class Config {
        /** Share of an area's magicule a body regains per tick from its surroundings. */
        public double areaMagiculeRegen = 0.01;
    }
}
