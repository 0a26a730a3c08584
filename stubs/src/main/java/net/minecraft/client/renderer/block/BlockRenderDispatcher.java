// Stand-in for net.minecraft.client.renderer.block.BlockRenderDispatcher (Minecraft): gives the model for a block state and the model renderer; nothing is drawn.
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();
    private final Map<BlockState, BakedModel> models = new HashMap<>();

    public ModelBlockRenderer getModelRenderer() {
        return modelRenderer;
    }

    /** The model for the state: one per state, without geometry. */
    public BakedModel getBlockModel(BlockState state) {
        return models.computeIfAbsent(state, s -> new StateModel(s));
    }

    private record StateModel(BlockState state) implements BakedModel {}
}
