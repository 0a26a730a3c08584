// Stand-in for net.minecraft.client.renderer.LevelRenderer (Minecraft): the world renderer; its line-box helper draws nothing here.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    public LevelRenderer() {}

    /** Would outline the box with lines; no drawing here. */
    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, AABB box,
                                     float red, float green, float blue, float alpha) {}
}
