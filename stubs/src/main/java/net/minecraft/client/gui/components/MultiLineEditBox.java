// Stand-in for net.minecraft.client.gui.components.MultiLineEditBox (Minecraft): a multi-line text area with real editing (limit, newlines, cursor, scroll); rendering records its wrapped lines.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

/**
 * Unlike Minecraft's box, there is no selection, and no scroll bar, border, cursor or character
 * count is drawn, only the text lines.
 */
public class MultiLineEditBox extends AbstractWidget {
    private static final int PADDING = 4;

    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int characterLimit = Integer.MAX_VALUE;
    private int cursor;
    private double scrollAmount;
    private Consumer<String> valueListener = s -> {};

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public void setCharacterLimit(int limit) {
        if (limit < 0) throw new IllegalArgumentException("Character limit cannot be negative");
        characterLimit = limit;
        if (value.length() > limit) setValue(value);
    }

    public int getCharacterLimit() {
        return characterLimit;
    }

    public void setValueListener(Consumer<String> listener) {
        valueListener = listener;
    }

    public void setValue(String text) {
        value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
        cursor = value.length();
        valueListener.accept(value);
    }

    public String getValue() {
        return value;
    }

    public int getCursor() {
        return cursor;
    }

    public double scrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(double amount) {
        scrollAmount = Math.max(0, Math.min(amount, maxScroll()));
    }

    private void insertText(String text) {
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) if (c == '\n' || EditBox.isAllowedChatCharacter(c)) clean.append(c);
        String add = clean.toString();
        int room = characterLimit - value.length();
        if (add.length() > room) add = add.substring(0, Math.max(0, room));
        if (add.isEmpty()) return;
        value = value.substring(0, cursor) + add + value.substring(cursor);
        cursor += add.length();
        valueListener.accept(value);
    }

    private void delete(int delta) {
        int other = Math.max(0, Math.min(value.length(), cursor + delta));
        int start = Math.min(cursor, other);
        int end = Math.max(cursor, other);
        if (start == end) return;
        value = value.substring(0, start) + value.substring(end);
        cursor = start;
        valueListener.accept(value);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !isFocused()) return false;
        if (Screen.isPaste(keyCode)) {
            insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
            return true;
        }
        // Minecraft's box also handles up, down, select all, copy and cut; here those keys fall to
        // the default branch, which returns false and leaves the text and cursor alone.
        switch (keyCode) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> insertText("\n");
            case GLFW.GLFW_KEY_BACKSPACE -> delete(-1);
            case GLFW.GLFW_KEY_DELETE -> delete(1);
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = value.lastIndexOf('\n', Math.max(0, cursor - 1)) + 1;
            case GLFW.GLFW_KEY_END -> {
                int next = value.indexOf('\n', cursor);
                cursor = next < 0 ? value.length() : next;
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!visible || !isFocused() || !EditBox.isAllowedChatCharacter(codePoint)) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Minecraft moves the cursor to the clicked character; this stub only reports whether a
        // left click hit the box, and the cursor stays where it was.
        return visible && clicked(mouseX, mouseY) && isValidClickButton(button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!visible) return false;
        setScrollAmount(scrollAmount - scrollY * font.lineHeight / 2.0);
        return true;
    }

    private List<FormattedCharSequence> lines() {
        return font.split(Component.literal(value), width - PADDING * 2);
    }

    private int maxScroll() {
        return Math.max(0, lines().size() * font.lineHeight - (height - PADDING * 2));
    }

    /** Records the placeholder while empty and unfocused, else the wrapped lines shown inside the box. */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int textX = getX() + PADDING;
        int textY = getY() + PADDING;
        if (value.isEmpty() && !isFocused()) {
            graphics.drawWordWrap(font, placeholder, textX, textY, width - PADDING * 2, 0xCCE0E0E0);
            return;
        }
        graphics.enableScissor(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1);
        int lineY = textY - (int) scrollAmount;
        for (FormattedCharSequence line : lines()) {
            graphics.drawString(font, line, textX, lineY, 0xFFE0E0E0, false);
            lineY += font.lineHeight;
        }
        graphics.disableScissor();
    }
}
