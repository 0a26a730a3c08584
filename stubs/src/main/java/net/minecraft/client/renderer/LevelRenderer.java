// Stand-in for net.minecraft.client.renderer.LevelRenderer (Minecraft): the world renderer; nothing is drawn, but each outline box and block model asked for is told to DRAWN_HOOK.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.BiConsumer;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    /** Told of each outline box and block model asked for: its near corner through the pose (relative to the camera) and the block state (null for a box). */
    public static BiConsumer<float[], BlockState> DRAWN_HOOK;

    public LevelRenderer() {}

    /** Would outline the box with lines; no drawing here, the box is told to {@link #DRAWN_HOOK}. */
    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, AABB box,
                                     float red, float green, float blue, float alpha) {
        if (DRAWN_HOOK != null)
            DRAWN_HOOK.accept(poseStack.last().transform((float) box.minX, (float) box.minY, (float) box.minZ), null);
    }
}
