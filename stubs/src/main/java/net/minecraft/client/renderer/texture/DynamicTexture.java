// Stand-in for net.minecraft.client.renderer.texture.DynamicTexture (Minecraft): a texture backed by a NativeImage the code writes pixels into; upload has no GPU to go to.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public DynamicTexture(int width, int height, boolean useCalloc) {
        this(new NativeImage(width, height, useCalloc));
    }

    /** Would copy the pixels to the GPU; there is none here. */
    public void upload() {
        if (pixels == null) throw new IllegalStateException("Trying to upload disposed texture");
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void setPixels(NativeImage pixels) {
        if (this.pixels != null) this.pixels.close();
        this.pixels = pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            releaseId();
            pixels = null;
        }
    }
}
