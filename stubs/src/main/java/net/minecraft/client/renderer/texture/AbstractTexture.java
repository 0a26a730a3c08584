// Stand-in for net.minecraft.client.renderer.texture.AbstractTexture (Minecraft): a texture the texture manager keeps; there is no GPU copy.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    private boolean released;

    /** Frees the texture; it is no longer usable. */
    public void releaseId() {
        // Only sets a flag here; Minecraft frees the texture's GPU id.
        released = true;
    }

    public boolean isReleased() {
        return released;
    }

    @Override
    public void close() {}
}
