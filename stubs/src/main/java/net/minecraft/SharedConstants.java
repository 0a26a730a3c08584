// Stand-in for net.minecraft.SharedConstants (Minecraft): game-wide constants: the version (1.21.1, data version 3955).
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public final class SharedConstants {
    public static final int TICKS_PER_SECOND = 20;
    public static final int TICKS_PER_MINUTE = 1200;
    public static final int TICKS_PER_GAME_DAY = 24000;
    public static final int WORLD_VERSION = 3955;
    public static final String VERSION_STRING = "1.21.1";

    private static final WorldVersion CURRENT = new WorldVersion() {
        private final DataVersion dataVersion = new DataVersion(WORLD_VERSION, "main");

        @Override
        public DataVersion getDataVersion() {
            return dataVersion;
        }

        @Override
        public String getName() {
            return VERSION_STRING;
        }

        @Override
        public boolean isStable() {
            return true;
        }
    };

    private SharedConstants() {
    }

    /**
     * A fixed built-in version in this stub, unlike Minecraft, which reads version.json when first
     * asked.
     */
    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
