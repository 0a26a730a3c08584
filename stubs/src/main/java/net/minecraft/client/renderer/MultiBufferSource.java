// Stand-in for net.minecraft.client.renderer.MultiBufferSource (Minecraft): hands out a vertex sink per render type; the sinks keep nothing, as nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            // Every render type gets the same sink that keeps nothing, unlike Minecraft, where
            // each type has its own buffer and endBatch draws what was written to it.
            return VertexConsumer.NONE;
        }

        public void endLastBatch() {}

        public void endBatch() {}

        public void endBatch(RenderType renderType) {}
    }
}
