// Stand-in for net.minecraft.client.Options (Minecraft): the client settings the code reads, and the key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Arrays;

import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

public class Options {
    /** F1: the HUD is hidden. */
    public boolean hideGui;
    /** F3+H: tooltips show advanced details. */
    public boolean advancedItemTooltips;
    /** The render distance chosen in the video settings, in chunks. */
    public int renderDistance = 12;
    /** The view distance the server allows, in chunks; 0 when not limited. */
    public int serverRenderDistance;

    public final KeyMapping keyInventory = new KeyMapping("key.inventory", KeyConflictContext.UNIVERSAL,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_E, "key.categories.inventory");

    /**
     * Only the inventory key is listed in this stub, whereas Minecraft's options hold every
     * built-in binding, such as movement, chat and hotbar slots.
     */
    public KeyMapping[] keyMappings = {keyInventory};

    /** The render distance in effect: the player's choice, capped by the server's view distance. */
    public int getEffectiveRenderDistance() {
        return serverRenderDistance > 0 ? Math.min(renderDistance, serverRenderDistance) : renderDistance;
    }

    /** Adds a mapping to the controls list (what RegisterKeyMappingsEvent does). */
    public void addKeyMapping(KeyMapping mapping) {
        keyMappings = Arrays.copyOf(keyMappings, keyMappings.length + 1);
        keyMappings[keyMappings.length - 1] = mapping;
    }
}
