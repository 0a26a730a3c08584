// Stand-in for dev.ftb.mods.ftbteams.api.property.TeamProperties (FTB Teams): the properties every team has.
package dev.ftb.mods.ftbteams.api.property;

import dev.ftb.mods.ftblibrary.icon.Color4I;
import net.minecraft.resources.ResourceLocation;

public final class TeamProperties {
    private TeamProperties() {}

    public static final TeamProperty<String> DISPLAY_NAME = new TeamProperty<>(id("display_name"), "");
    public static final TeamProperty<String> DESCRIPTION = new TeamProperty<>(id("description"), "");
    public static final TeamProperty<Color4I> COLOR = new TeamProperty<>(id("color"), Color4I.rgb(0xFFFFFF));

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("ftbteams", path);
    }
}
