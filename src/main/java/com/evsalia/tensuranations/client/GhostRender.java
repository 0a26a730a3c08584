/*
 * Client-side blueprint overlay: set fills a static list of ghost blocks from server data and
 * stamps the time, and a level-stage listener registered by init draws every ghost not yet built.
 * A ghost whose block is already in place counts as realized. The rest render as faded 80% models
 * with an outline where the spot is free, or as a red box where something else stands. The list
 * clears when it is two minutes old, the level is gone, the loaded focus block is no longer a
 * circle focus or workstation, or every ghost is realized.
 */
package com.evsalia.tensuranations.client;

import com.evsalia.tensuranations.block.CircleFocusBlock;
import com.evsalia.tensuranations.block.WorkstationBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.NeoForge;

final class GhostRender {
    private GhostRender() {}

    private record Ghost(BlockPos pos, BlockState state) {
        Block block() { return state.getBlock(); }
    }
    /**
     * Static, so only one blueprint layer exists at a time.
     */
    private static final List<Ghost> GHOSTS = new ArrayList<>();
    /**
     * shownAt is when the current layer was set; focus is a packed BlockPos.
     */
    private static long shownAt, focus;
    private static final long SHOW_MS = 120_000; // 2-minute life

    /**
     * Must be called before any ghosts can render; each call adds another listener.
     */
    static void init() {
        NeoForge.EVENT_BUS.addListener(GhostRender::render);
    }

    /** Shows (or replaces) the ghost blueprint layer. */
    static void set(CompoundTag data) {
        // Replaces the previous layer rather than merging into it.
        GHOSTS.clear();
        // at holds packed positions parallel to the states or blocks array; surplus entries in the
        // longer array are ignored.
        long[] at = data.getLongArray("at");
        if (data.contains("states")) {
            // These are global block-state ids, so properties such as facing are kept.
            int[] states = data.getIntArray("states");
            for (int i = 0; i < at.length && i < states.length; i++)
                GHOSTS.add(new Ghost(BlockPos.of(at[i]), Block.stateById(states[i])));
        } else {
            // Fallback: block ids only, shown with their default states.
            int[] blocks = data.getIntArray("blocks");
            for (int i = 0; i < at.length && i < blocks.length; i++)
                GHOSTS.add(new Ghost(BlockPos.of(at[i]),
                        BuiltInRegistries.BLOCK.byId(blocks[i]).defaultBlockState()));
        }
        shownAt = Util.getMillis();
        // A missing focus key reads as 0, which skips the focus check in render.
        focus = data.getLong("focus");
    }

    private static void render(RenderLevelStageEvent event) {
        // Drawn after translucent blocks, and only when there are ghosts to draw.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || GHOSTS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) { GHOSTS.clear(); return; }
        long now = Util.getMillis();
        if (now - shownAt > SHOW_MS) { GHOSTS.clear(); return; }
        // Clear if the focus block vanished.
        BlockPos fp = BlockPos.of(focus);
        // Checked only while that chunk is loaded, so a focus block out of range does not clear
        // the layer.
        if (focus != 0 && mc.level.isLoaded(fp)
                && !(mc.level.getBlockState(fp).getBlock() instanceof CircleFocusBlock)
                && !(mc.level.getBlockState(fp).getBlock() instanceof WorkstationBlock)) {
            GHOSTS.clear(); return;
        }

        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Alpha factor oscillating between 0.2 and 0.5, one cycle about every 1.9 s.
        float pulse = 0.35f + 0.15f * (float) Math.sin(now / 300.0);

        int realized = 0;
        for (Ghost ghost : GHOSTS) {
            BlockState current = mc.level.getBlockState(ghost.pos());
            // An air ghost counts as made when the spot is air; any other ghost counts when the
            // block type matches, regardless of state properties.
            boolean made = ghost.state().isAir()
                    ? current.isAir() : current.is(ghost.block());
            if (made) { realized++; continue; }

            // Cull ghosts farther than 64 blocks.
            if (cam.distanceToSqr(Vec3.atCenterOf(ghost.pos())) > 64 * 64.0) continue;

            pose.pushPose();
            pose.translate(ghost.pos().getX() - cam.x, ghost.pos().getY() - cam.y,
                    ghost.pos().getZ() - cam.z);
            // The model is drawn only where the spot is free or replaceable. An air ghost over a
            // block, or a solid ghost blocked by something else, gets the red box.
            if (!ghost.state().isAir() && (current.isAir() || current.canBeReplaced())) {
                // Solid ghost: the block model at 80% scale, tinted and
                // faded by the pulsing alpha, plus a thin outline.
                pose.translate(0.1, 0.1, 0.1);
                pose.scale(0.8f, 0.8f, 0.8f);
                BlockState st = ghost.state();
                VertexConsumer fade =
                        new Alpha(buffers.getBuffer(Sheets.translucentCullBlockSheet()), pulse);
                // Tinted by the colour multipliers and lit at full brightness, so ghosts look the
                // same in the dark.
                mc.getBlockRenderer().getModelRenderer().renderModel(
                        pose.last(), fade, st, mc.getBlockRenderer().getBlockModel(st),
                        0.75f, 0.9f, 1.0f,
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                        ModelData.EMPTY, null);
                pose.popPose();
                // Pops the inset and scale and translates again, so the outline box is in
                // whole-block units.
                pose.pushPose();
                pose.translate(ghost.pos().getX() - cam.x, ghost.pos().getY() - cam.y,
                        ghost.pos().getZ() - cam.z);
                LevelRenderer.renderLineBox(pose,
                        buffers.getBuffer(RenderType.lines()),
                        new AABB(0.08, 0.08, 0.08, 0.92, 0.92, 0.92), 0.36f, 0.78f, 1.0f, 0.6f);
            } else {
                // Mismatch: red box around the existing block.
                LevelRenderer.renderLineBox(pose,
                        buffers.getBuffer(RenderType.lines()),
                        new AABB(-0.01, -0.01, -0.01, 1.01, 1.01, 1.01), 1.0f, 0.3f, 0.3f, 0.9f);
            }
            pose.popPose();
        }
        // Flushes the shared buffers so this stage's ghosts are drawn now.
        buffers.endBatch();
        // Culled ghosts are not counted as realized, so distant unbuilt ghosts keep the layer
        // alive.
        if (realized == GHOSTS.size()) GHOSTS.clear(); // every ghost realized
    }

    /** Passes vertices through, scaling each vertex colour's alpha by a factor. */
    private record Alpha(VertexConsumer to, float alpha) implements VertexConsumer {
        @Override public com.mojang.blaze3d.vertex.VertexConsumer addVertex(float x, float y, float z) {
            to.addVertex(x, y, z); return this;
        }
        @Override public com.mojang.blaze3d.vertex.VertexConsumer setColor(int r, int g, int b, int a) {
            // Only alpha changes; for example, 200 with a factor of 0.4 becomes 80. Every method
            // returns this, so chained calls stay on the wrapper.
            to.setColor(r, g, b, (int) (a * alpha)); return this;
        }
        @Override public com.mojang.blaze3d.vertex.VertexConsumer setUv(float u, float v) {
            to.setUv(u, v); return this;
        }
        @Override public com.mojang.blaze3d.vertex.VertexConsumer setUv1(int u, int v) {
            to.setUv1(u, v); return this;
        }
        @Override public com.mojang.blaze3d.vertex.VertexConsumer setUv2(int u, int v) {
            to.setUv2(u, v); return this;
        }
        @Override public com.mojang.blaze3d.vertex.VertexConsumer setNormal(float x, float y, float z) {
            to.setNormal(x, y, z); return this;
        }
    }
}
