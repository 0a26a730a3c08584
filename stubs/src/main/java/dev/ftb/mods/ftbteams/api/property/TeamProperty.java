// Stand-in for dev.ftb.mods.ftbteams.api.property.TeamProperty (FTB Teams): a named team setting with a default value.
package dev.ftb.mods.ftbteams.api.property;

import net.minecraft.resources.ResourceLocation;

/** A team setting; a team that never set it has the default. */
public final class TeamProperty<T> {
    private final ResourceLocation id;
    private final T defaultValue;

    public TeamProperty(ResourceLocation id, T defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
    }

    public ResourceLocation getId() {
        return id;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
