// Stand-in for dev.ftb.mods.ftbchunks.api.FTBChunksProperties (FTB Chunks): the team properties FTB Chunks adds (protection modes and toggles).
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftbteams.api.property.PrivacyMode;
import dev.ftb.mods.ftbteams.api.property.TeamProperty;
import net.minecraft.resources.ResourceLocation;

public final class FTBChunksProperties {
    private FTBChunksProperties() {}

    public static final TeamProperty<PrivacyMode> BLOCK_EDIT_MODE = privacy("block_edit_mode");
    public static final TeamProperty<PrivacyMode> BLOCK_INTERACT_MODE = privacy("block_interact_mode");
    public static final TeamProperty<PrivacyMode> BLOCK_EDIT_AND_INTERACT_MODE = privacy("block_edit_and_interact_mode");
    public static final TeamProperty<PrivacyMode> ENTITY_INTERACT_MODE = privacy("entity_interact_mode");
    public static final TeamProperty<PrivacyMode> NONLIVING_ENTITY_ATTACK_MODE = privacy("nonliving_entity_attack_mode");
    public static final TeamProperty<PrivacyMode> CLAIM_VISIBILITY = new TeamProperty<>(id("claim_visibility"), PrivacyMode.PUBLIC);
    public static final TeamProperty<Boolean> ALLOW_PVP = new TeamProperty<>(id("allow_pvp"), true);
    public static final TeamProperty<Boolean> ALLOW_EXPLOSIONS = new TeamProperty<>(id("allow_explosions"), false);
    public static final TeamProperty<Boolean> ALLOW_MOB_GRIEFING = new TeamProperty<>(id("allow_mob_griefing"), false);

    private static TeamProperty<PrivacyMode> privacy(String path) {
        return new TeamProperty<>(id(path), PrivacyMode.ALLIES);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("ftbchunks", path);
    }
}
