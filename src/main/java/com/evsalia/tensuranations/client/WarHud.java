/*
 * Holds the latest war snapshot from the server as three NBT lists (wars, markers, captured),
 * which set replaces wholesale and clear empties. init registers two listeners that read those
 * lists every frame. render draws the GUI overlay: stacked war status lines, a notice for a
 * captured chunk the player stands in, and the five nearest markers with direction arrows. world
 * draws glowing marker columns and captured chunk outlines into the level. Between snapshots,
 * countdowns are aged locally from receivedAt.
 */
package com.evsalia.tensuranations.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.OptionalDouble;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

/** War status overlay, marker compass lines, and marker and captured chunk outlines in the world. */
final class WarHud {

    private WarHud() {}

    private static ListTag wars = new ListTag();
    private static ListTag markers = new ListTag();
    private static ListTag captured = new ListTag();
    /**
     * Millisecond clock reading from the last set; render subtracts the whole seconds elapsed
     * since then from each countdown.
     */
    private static long receivedAt;

    /**
     * Each call adds another pair of listeners, so calling it twice would draw everything twice.
     */
    static void init() {
        NeoForge.EVENT_BUS.addListener(WarHud::render);
        NeoForge.EVENT_BUS.addListener(WarHud::world);
    }

    /**
     * A missing key or a list of another element type yields an empty list, which simply hides
     * that part of the display.
     */
    static void set(final CompoundTag data) {
        wars = data.getList("wars", Tag.TAG_COMPOUND);
        markers = data.getList("markers", Tag.TAG_COMPOUND);
        captured = data.getList("captured", Tag.TAG_COMPOUND);
        receivedAt = Util.getMillis();
    }

    /**
     * With all lists empty, both listeners return at once.
     */
    static void clear() {
        wars = new ListTag();
        markers = new ListTag();
        captured = new ListTag();
    }

    // ---- the overlay ---------------------------------------------------

    private static final String[] ARROWS = {"\u2191", "\u2197", "\u2192", "\u2198", "\u2193", "\u2199", "\u2190", "\u2196"};

    private static void render(final RenderGuiEvent.Post event) {
        final Minecraft client = Minecraft.getInstance();
        // An empty war list hides the whole overlay, including the captured chunk notice and the
        // marker lines.
        if (wars.isEmpty() || client.options.hideGui || client.player == null) return;
        final GuiGraphics graphics = event.getGuiGraphics();
        final Font font = client.font;
        // Between snapshots the countdowns still move: count them locally.
        final long aged = (Util.getMillis() - receivedAt) / 1000;
        // Lines start 22 pixels from the top; each war line takes 16 pixels.
        int y = 22;
        for (final Iterator<Tag> war = wars.iterator(); war.hasNext(); y += 16) {
            final var warData = (CompoundTag) war.next();
            final String vs = warData.getString("vs");
            final String text;
            final int color;
            // Any state other than QUEUED or WARNING is treated as an active war with a score and
            // an end countdown.
            switch (warData.getString("state")) {
                case "QUEUED" -> {
                    text = "\u2694 War with " + vs + " \u00b7 waiting to begin";
                    color = 0xFFB8C4D8;
                }
                // Example: startsIn 90 from a snapshot received 30 seconds ago shows 1:00, and the
                // value is clamped so it never goes below 0:00.
                case "WARNING" -> {
                    text = "\u2694 War with " + vs + " begins in "
                            + clock(Math.max(0, warData.getLong("startsIn") - aged));
                    color = 0xFFFFCE6E;
                }
                default -> {
                    final String score = " \u00b7 You " + warData.getInt("us") + " \u2013 " + warData.getInt("them")
                            + " \u00b7 " + clock(Math.max(0, warData.getLong("endsIn") - aged)) + " left";
                    if (warData.getBoolean("window")) {
                        text = "\u2694 " + vs + " \u00b7 WAR WINDOW OPEN" + score;
                        color = 0xFFFF7070;
                    } else {
                        text = "\u2694 " + vs + " \u00b7 window closed" + score;
                        color = 0xFFC8D4E8;
                    }
                }
            }
            // Centred horizontally: x is half of the screen width minus the text width.
            line(graphics, font, text, (graphics.guiWidth() - font.width(text)) / 2, y, color);
        }

        // A notice for a captured chunk the player is standing in.
        final int chunkX = client.player.chunkPosition().x;
        final int chunkZ = client.player.chunkPosition().z;
        // Every matching entry adds its own line; the loop does not stop at the first match.
        for (final Iterator<Tag> gone = captured.iterator(); gone.hasNext(); ) {
            final var chunk = (CompoundTag) gone.next();
            if (chunk.getInt("x") != chunkX || chunk.getInt("z") != chunkZ) continue;
            final String text = chunk.getBoolean("ours")
                    ? "\u2691 You hold this chunk (captured from the enemy)"
                    : "\u2691 " + chunk.getString("by") + " holds this chunk: plant a banner here to take it back";
            // The stored color is plain RGB, so full alpha is OR'd in before drawing.
            line(graphics, font, text, (graphics.guiWidth() - font.width(text)) / 2, y, 0xFF000000 | chunk.getInt("color"));
            y += 16;
        }
        final Vec3 player = client.player.position();
        final List<CompoundTag> nearby = new ArrayList<>();
        // Copied into a separate list so sorting does not reorder the shared marker list.
        for (final Iterator<Tag> it = markers.iterator(); it.hasNext(); ) nearby.add((CompoundTag) it.next());
        // Nearest markers first; only five are shown.
        nearby.sort((a, b) -> Double.compare(dist2(player, a), dist2(player, b)));
        int shown = 0;
        for (final CompoundTag marker : nearby) {
            // The post-increment lets counts 0 to 4 through and breaks on the sixth marker.
            if (shown++ >= 5) break;
            final double dx = marker.getInt("x") + 0.5 - player.x;
            final double dz = marker.getInt("z") + 0.5 - player.z;
            final int dy = marker.getInt("y") - Mth.floor(player.y);
            // atan2(-dx, dz) gives the world yaw pointing at the marker, and subtracting the
            // player's yaw makes it relative to facing. Example: facing yaw 0 (toward +Z), a
            // marker at -X gives atan2(positive, 0) = 90, so the bearing is 90.
            final float bearing = Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-dx, dz)) - client.player.getYRot());
            // Each arrow covers 45 degrees. floorMod maps negative sectors too: a bearing of -90
            // rounds to -2, which becomes index 6, the left arrow; 90 gives index 2, the right
            // arrow.
            final String arrow = ARROWS[Math.floorMod(Math.round(bearing / 45f), 8)];
            // Horizontal distance only, truncated to whole metres; height is shown separately
            // below as an up or down arrow with the block difference.
            final int away = (int) Math.sqrt(dx * dx + dz * dz);
            String text = arrow + " " + marker.getString("label") + " \u00b7 " + away + "m"
                    + (dy == 0 ? "" : dy > 0 ? " \u2191" + dy : " \u2193" + (-dy));
            final float progress = marker.getFloat("progress");
            // A negative progress value means the marker reports no progress, so neither the
            // percentage nor the bar is drawn.
            if (progress >= 0) {
                text += " \u00b7 " + Math.round(progress * 100) + "%"
                        + (marker.getString("status").isEmpty() ? "" : " " + marker.getString("status"));
            }
            final int color = 0xFF000000 | marker.getInt("color");
            line(graphics, font, text, (graphics.guiWidth() - font.width(text)) / 2, y, color);
            // A progress bar under markers that report progress.
            if (progress >= 0) {
                final int width = font.width(text);
                final int left = (graphics.guiWidth() - width) / 2;
                // A 1-pixel bar just above the underline. Its width is clamped to the text width,
                // so at progress 0.4 and 120 pixels of text it fills 48 pixels.
                graphics.fill(left, y + 10, left + (int) (width * Math.min(1, progress)), y + 11, color);
            }
            // Marker lines are spaced 14 pixels, tighter than the 16 used for war lines.
            y += 14;
        }
    }

    /**
     * Squared horizontal distance from the marker block's corner; the square root is skipped
     * because it is only used for ordering.
     */
    private static double dist2(final Vec3 from, final CompoundTag marker) {
        final double dx = marker.getInt("x") - from.x;
        final double dz = marker.getInt("z") - from.z;
        return dx * dx + dz * dz;
    }

    /**
     * Draws a translucent dark panel padded 5 pixels on each side and 3 above, a 1-pixel underline
     * directly below it, then shadowed text.
     */
    private static void line(final GuiGraphics graphics, final Font font, final String text, final int x, final int y, final int color) {
        final int width = font.width(text);
        graphics.fill(x - 5, y - 3, x + width + 5, y + 11, 0x9A0B1630);
        // A thin underline in the line's own color.
        graphics.fill(x - 5, y + 11, x + width + 5, y + 12, (color & 0xFFFFFF) | 0xB0000000);
        graphics.drawString(font, text, x, y, color, true);
    }

    /**
     * Example: 3725 seconds gives 1:02:05, and 125 seconds gives 2:05 with no hour field.
     */
    private static String clock(final long seconds) {
        final long hours = seconds / 3600;
        final long minutes = seconds % 3600 / 60;
        final long secs = seconds % 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, secs) : String.format("%d:%02d", minutes, secs);
    }

    // ---- the world itself ------------------------------------------------

    /**
     * Glowing markers show as a pulsing box column that is never hidden by
     * blocks; captured chunks show as outlines around the player's height.
     */
    private static void world(final RenderLevelStageEvent event) {
        // The event fires once per render stage; drawing only after translucent blocks keeps the
        // lines from being drawn several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (markers.isEmpty() && captured.isEmpty()) return;
        final Minecraft client = Minecraft.getInstance();
        if (client.level == null) return;
        final Vec3 camera = event.getCamera().getPosition();
        final PoseStack pose = event.getPoseStack();
        final MultiBufferSource.BufferSource buffers = client.renderBuffers().bufferSource();
        // A slow pulse of alpha.
        final float pulse = 0.6f + 0.4f * (float) Math.sin(Util.getMillis() / 250.0);
        boolean drew = false;
        for (final Iterator<Tag> all = markers.iterator(); all.hasNext(); ) {
            final var marker = (CompoundTag) all.next();
            if (!marker.getBoolean("glow")) continue;
            final int x = marker.getInt("x");
            final int y = marker.getInt("y");
            final int z = marker.getInt("z");
            // Skip markers farther than 256 blocks.
            if (camera.distanceToSqr(x + 0.5, y, z + 0.5) > 256 * 256) continue;
            final int color = marker.getInt("color");
            pose.pushPose();
            // The pose is relative to the camera, so each box is translated by the marker's
            // position minus the camera position.
            pose.translate(x - camera.x, y - camera.y, z - camera.z);
            // A box inset 0.05 from the block edges, at least one block tall even if h is 0 or
            // missing.
            LevelRenderer.renderLineBox(pose, buffers.getBuffer(SeeThrough.LINES),
                    new AABB(0.05, 0, 0.05, 0.95, Math.max(1, marker.getInt("h")), 0.95),
                    (color >> 16 & 0xFF) / 255f, (color >> 8 & 0xFF) / 255f, (color & 0xFF) / 255f, pulse);
            pose.popPose();
            drew = true;
        }
        // Captured chunks: rings at several heights around the player's feet
        // plus a box spanning them.
        final double ground = client.player == null ? camera.y : client.player.getY();
        for (final Iterator<Tag> claim = captured.iterator(); claim.hasNext(); ) {
            final var chunk = (CompoundTag) claim.next();
            final int rgb = chunk.getInt("color");
            // Chunk coordinates times 16 give the chunk's north-west corner; the boxes are inset
            // to 0.02–15.98 so adjacent chunk outlines do not overlap.
            final double wx = chunk.getInt("x") * 16;
            final double wz = chunk.getInt("z") * 16;
            pose.pushPose();
            // Anchored at the floor of the player's feet height (the camera height when there is
            // no player); the rings sit 2 below and 2 and 6 above it.
            pose.translate(wx - camera.x, Math.floor(ground) - camera.y, wz - camera.z);
            final float red = (rgb >> 16 & 0xFF) / 255f;
            final float green = (rgb >> 8 & 0xFF) / 255f;
            final float blue = (rgb & 0xFF) / 255f;
            for (final int above : new int[]{-2, 2, 6})
                LevelRenderer.renderLineBox(pose, buffers.getBuffer(RenderType.lines()),
                        new AABB(0.02, above, 0.02, 15.98, above, 15.98), red, green, blue, 0.85f);
            LevelRenderer.renderLineBox(pose, buffers.getBuffer(RenderType.lines()),
                    new AABB(0.02, -2, 0.02, 15.98, 6, 15.98), red, green, blue, 0.5f);
            pose.popPose();
            drew = true;
        }
        // Flushing both line types here draws them during this stage rather than in a later batch.
        if (drew) {
            buffers.endBatch(SeeThrough.LINES);
            buffers.endBatch(RenderType.lines());
        }
    }

    /** Lines drawn without depth testing, so blocks never hide them. */
    private static abstract class SeeThrough extends RenderType {

        /**
         * The class is abstract with a private constructor and is never instantiated; extending
         * RenderType only gives access to its protected create method and state shards.
         */
        private SeeThrough() {
            super("", DefaultVertexFormat.POSITION, VertexFormat.Mode.LINES, 0, false, false, () -> {}, () -> {});
        }

        /**
         * The vertex format matches what renderLineBox writes for the lines shader. The line width
         * is 2.5, and only color is written, so these lines leave the depth buffer untouched.
         */
        static final RenderType LINES = create("tensura_nations_see_through_lines",
                DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, 256, false, false,
                CompositeState.builder()
                        .setShaderState(RENDERTYPE_LINES_SHADER)
                        .setLineState(new LineStateShard(OptionalDouble.of(2.5)))
                        .setLayeringState(VIEW_OFFSET_Z_LAYERING)
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setOutputState(ITEM_ENTITY_TARGET)
                        .setWriteMaskState(COLOR_WRITE)
                        .setCullState(NO_CULL)
                        // The lines draw over whatever is in front of them.
                        .setDepthTestState(NO_DEPTH_TEST)
                        .createCompositeState(false));
    }
}
