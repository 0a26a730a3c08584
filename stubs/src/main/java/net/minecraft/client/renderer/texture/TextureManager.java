// Stand-in for net.minecraft.client.renderer.texture.TextureManager (Minecraft): textures registered by id, released on request.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    /** Keeps the texture under the id, closing one it replaces. */
    public void register(ResourceLocation path, AbstractTexture texture) {
        AbstractTexture old = byPath.put(path, texture);
        if (old != null && old != texture) old.close();
    }

    /** The texture under the id, or null. */
    public AbstractTexture getTexture(ResourceLocation path) {
        // An unknown id gives null here, while Minecraft's manager loads a texture from that path,
        // registers it and returns it.
        return byPath.get(path);
    }

    /** Drops and closes the texture under the id. */
    public void release(ResourceLocation path) {
        AbstractTexture texture = byPath.remove(path);
        if (texture != null) texture.close();
    }
}
