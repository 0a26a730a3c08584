// Stand-in for net.neoforged.fml.ModList (FML): which mods are present; the launcher decides by adding containers or ids.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
        add(new ModContainer("minecraft", "Minecraft"));
        add(new ModContainer("neoforge", "NeoForge"));
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    /** Marks a mod as present. */
    public void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }

    /** Marks a mod as present, its display name being its id. */
    public ModContainer add(String modId) {
        ModContainer container = mods.get(modId);
        if (container == null) {
            container = new ModContainer(modId, modId);
            add(container);
        }
        return container;
    }

    /** Marks a mod as absent. */
    public void remove(String modId) {
        mods.remove(modId);
    }

    public List<String> ids() {
        return new ArrayList<>(mods.keySet());
    }

    public int size() {
        return mods.size();
    }
}
