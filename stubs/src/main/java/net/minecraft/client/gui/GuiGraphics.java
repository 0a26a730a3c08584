// Stand-in for net.minecraft.client.gui.GuiGraphics (Minecraft): draws nothing, but records every string drawn (text, position after the pose, colour) in a public list.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike Minecraft's GuiGraphics, nothing reaches the buffer source or the screen. Every text call
 * ends in record, which places the string through the pose and keeps it only if it touches the
 * innermost scissor box. The scissor stack affects nothing but that list.
 */
public class GuiGraphics {
    /**
     * One string as it lands on screen: x and y are the top-left corner in GUI pixels after the
     * pose's translation and scale, {@code scale} the pose's vertical scale (1 for normal text).
     */
    public record DrawnText(String text, float x, float y, int color, float scale) {
        @Override
        public String toString() {
            return String.format(java.util.Locale.ROOT, "(%d,%d) #%08X%s %s", Math.round(x), Math.round(y), color,
                    Math.abs(scale - 1f) < 1e-3 ? "" : String.format(java.util.Locale.ROOT, " x%.2f", scale), text);
        }
    }

    /** Every string drawn through this object, in drawing order; strings wholly outside the scissor are left out. */
    public final List<DrawnText> drawn = new ArrayList<>();

    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    /**
     * Minecraft's flush ends the buffer source's batch so that queued drawing is rendered; here it
     * does nothing.
     */
    public void flush() {}

    // ---- text ------------------------------------------------------------

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text, (float) x, (float) y, color, dropShadow);
    }

    public int drawString(Font font, String text, float x, float y, int color, boolean dropShadow) {
        if (text == null) return 0;
        record(font, text, x, y, color);
        return (int) x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getVisualOrderText(), (float) x, (float) y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text, (float) x, (float) y, color, dropShadow);
    }

    /** Styled text: recorded in the colour its first character is styled with, else {@code color}. */
    public int drawString(Font font, FormattedCharSequence text, float x, float y, int color, boolean dropShadow) {
        int[] styled = {color};
        boolean[] first = {true};
        text.accept((position, style, codePoint) -> {
            if (first[0] && style != null && style.getColor() != null)
                styled[0] = (color & 0xFF000000) | style.getColor().getValue();
            first[0] = false;
            return false;
        });
        return drawString(font, Font.plainText(text), x, y, styled[0], dropShadow);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawCenteredString(font, text.getVisualOrderText(), centerX, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color);
    }

    /** Text wrapped to {@code lineWidth}, one line every 9 px. */
    public void drawWordWrap(Font font, Component text, int x, int y, int lineWidth, int color) {
        for (FormattedCharSequence line : font.split(text, lineWidth)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    // ---- tooltips: drawn as text beside the cursor --------------------------

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        renderComponentTooltip(font, List.of(text), mouseX, mouseY);
    }

    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        renderComponentTooltip(font, net.minecraft.client.gui.screens.Screen.getTooltipFromItem(minecraft, stack), mouseX, mouseY);
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        tooltip(font, new ArrayList<>(lines), mouseX, mouseY);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        List<FormattedCharSequence> texts = new ArrayList<>();
        for (Component line : lines) texts.add(line.getVisualOrderText());
        tooltip(font, texts, mouseX, mouseY);
    }

    /** The tooltip box sits 12 px right of and above the cursor; the first line has 2 px more room below it. */
    private void tooltip(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) return;
        int x = mouseX + 12;
        int y = mouseY - 12;
        // Minecraft also draws the tooltip's background and border, and moves the box left or up
        // when it would run off the screen; this stub records only the lines, always at the fixed
        // offset from the cursor.
        pose.pushPose();
        pose.translate(0f, 0f, 400f);
        for (int i = 0; i < lines.size(); i++) {
            drawString(font, lines.get(i), (float) x, (float) y, 0xFFFFFFFF, true);
            y += i == 0 ? 12 : 10;
        }
        pose.popPose();
    }

    // ---- shapes, textures and items: nothing is drawn -----------------------

    public void fill(int x1, int y1, int x2, int y2, int color) {}

    public void fill(int x1, int y1, int x2, int y2, int z, int color) {}

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {}

    public void fillGradient(int x1, int y1, int x2, int y2, int z, int colorFrom, int colorTo) {}

    public void hLine(int minX, int maxX, int y, int color) {}

    public void vLine(int x, int minY, int maxY, int color) {}

    public void renderOutline(int x, int y, int width, int height, int color) {}

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {}

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {}

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {}

    public void renderItem(ItemStack stack, int x, int y) {}

    public void renderItem(ItemStack stack, int x, int y, int seed) {}

    public void renderFakeItem(ItemStack stack, int x, int y) {}

    /** The stack's count, bottom-right of the slot, when it is more than one. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        renderItemDecorations(font, stack, x, y, null);
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String text) {
        if (stack.isEmpty()) return;
        // Minecraft also draws the durability bar and the cooldown overlay for the stack; this
        // stub records only the count text.
        if (stack.getCount() != 1 || text != null) {
            String count = text == null ? String.valueOf(stack.getCount()) : text;
            pose.pushPose();
            pose.translate(0f, 0f, 200f);
            drawString(font, count, x + 19 - 2 - font.width(count), y + 6 + 3, 0xFFFFFFFF, true);
            pose.popPose();
        }
    }

    // ---- scissor -------------------------------------------------------------

    /** Clips later text to the rectangle, in GUI pixels (not moved by the pose), within any outer clip. */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        int[] box = {minX, minY, maxX, maxY};
        int[] outer = scissors.peekLast();
        if (outer != null) {
            box = new int[] {Math.max(minX, outer[0]), Math.max(minY, outer[1]),
                    Math.min(maxX, outer[2]), Math.min(maxY, outer[3])};
            box[2] = Math.max(box[0], box[2]);
            box[3] = Math.max(box[1], box[3]);
        }
        scissors.addLast(box);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.removeLast();
    }

    public boolean containsPointInScissor(int x, int y) {
        int[] box = scissors.peekLast();
        return box == null || x >= box[0] && x < box[2] && y >= box[1] && y < box[3];
    }

    private void record(Font font, String text, float x, float y, int color) {
        if (text.isEmpty()) return;
        PoseStack.Pose last = pose.last();
        float[] topLeft = last.transform(x, y, 0f);
        float[] bottomRight = last.transform(x + font.width(text), y + font.lineHeight - 1, 0f);
        int[] box = scissors.peekLast();
        if (box != null) {
            float minX = Math.min(topLeft[0], bottomRight[0]);
            float maxX = Math.max(topLeft[0], bottomRight[0]);
            float minY = Math.min(topLeft[1], bottomRight[1]);
            float maxY = Math.max(topLeft[1], bottomRight[1]);
            // A string that only partly overlaps the box is kept whole, where Minecraft clips it
            // to the scissor pixel by pixel.
            if (maxX <= box[0] || minX >= box[2] || maxY <= box[1] || minY >= box[3]) return;
        }
        drawn.add(new DrawnText(text, topLeft[0], topLeft[1], color, last.scaleY()));
    }
}
