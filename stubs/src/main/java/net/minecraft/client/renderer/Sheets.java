// Stand-in for net.minecraft.client.renderer.Sheets (Minecraft): the render types for block-atlas sheets.
package net.minecraft.client.renderer;

public class Sheets {
    private Sheets() {}

    public static RenderType translucentCullBlockSheet() {
        // Gives the plain translucent block type here, while Minecraft gives an entity
        // translucent-cull type on the block atlas.
        return RenderType.translucent();
    }
}
