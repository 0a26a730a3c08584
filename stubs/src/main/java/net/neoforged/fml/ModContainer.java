// Stand-in for net.neoforged.fml.ModContainer (FML): a loaded mod; remembers the configs it registers and loads them on request.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {
    private final String modId;
    private final IModInfo info;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, String displayName) {
        this.modId = modId;
        this.info = new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public String getDisplayName() {
                return displayName;
            }
        };
    }

    public String getModId() {
        return modId;
    }

    public IModInfo getModInfo() {
        return info;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, this, fileName));
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.add(new ModConfig(type, spec, this));
    }

    /** The configs registered so far, in registration order. */
    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }

    /**
     * Loads every registered config from {@code config/<file name>} under the run folder, writing the
     * defaults to files that are missing. The launcher calls this once the mod is constructed.
     */
    public void loadConfigs(Path runFolder) {
        for (ModConfig config : configs) {
            config.load(runFolder);
        }
    }

    /** Same as {@link #loadConfigs(Path)} with the game folder of {@link FMLPaths#GAMEDIR}. */
    public void loadConfigs() {
        loadConfigs(FMLPaths.GAMEDIR.get());
    }
}
