// Stand-in for net.minecraft.client.renderer.block.ModelBlockRenderer (Minecraft): renders block models; nothing is drawn, the model is told to LevelRenderer.DRAWN_HOOK.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class ModelBlockRenderer {
    /** Would draw the model's quads tinted by the colour; nothing is drawn, the model's corner and state are told to the hook. */
    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model,
                            float red, float green, float blue, int packedLight, int packedOverlay,
                            ModelData modelData, RenderType renderType) {
        if (LevelRenderer.DRAWN_HOOK != null) LevelRenderer.DRAWN_HOOK.accept(pose.transform(0, 0, 0), state);
    }
}
