// Stand-in for net.minecraft.client.gui.components.EditBox (Minecraft): a one-line text field with real editing (cursor, selection, length limit, filter, responder); rendering records its text.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Editing follows Minecraft's EditBox: every change must pass the filter before it replaces value,
 * and then the responder hears the new value. Drawing differs: no border, background, blinking
 * cursor or selection highlight is drawn, only the text, hint or suggestion is recorded.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean canLoseFocus = true;
    private boolean isEditable = true;
    private int displayPos;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xFFE0E0E0;
    private int textColorUneditable = 0xFF707070;
    private String suggestion;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int width, int height, Component message) {
        this(font, 0, 0, width, height, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public EditBox(Font font, int x, int y, int width, int height, EditBox previous, Component message) {
        this(font, x, y, width, height, message);
        if (previous != null) setValue(previous.getValue());
    }

    // ---- value -----------------------------------------------------------

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    public String getValue() {
        return value;
    }

    public String getHighlighted() {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        return value.substring(start, end);
    }

    /** Replaces the selection (or inserts at the cursor) with {@code text}, cut to the room left. */
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        String add = filterText(text);
        if (room < add.length()) add = add.substring(0, Math.max(0, room));
        String result = new StringBuilder(value).replace(start, end, add).toString();
        if (!filter.test(result)) return;
        value = result;
        setCursorPosition(start + add.length());
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    private void onValueChange(String newValue) {
        if (responder != null) responder.accept(newValue);
    }

    private void deleteText(int count) {
        if (Screen.hasControlDown()) deleteWords(count);
        else deleteChars(count);
    }

    public void deleteWords(int count) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) insertText("");
        else deleteCharsToPos(getWordPosition(count));
    }

    public void deleteChars(int count) {
        deleteCharsToPos(getCursorPos(count));
    }

    public void deleteCharsToPos(int pos) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int start = Math.min(pos, cursorPos);
        int end = Math.max(pos, cursorPos);
        if (start == end) return;
        String result = new StringBuilder(value).delete(start, end).toString();
        if (!filter.test(result)) return;
        value = result;
        moveCursorTo(start, false);
        onValueChange(value);
    }

    /** The start of the word {@code count} words away from the cursor (negative for backwards). */
    public int getWordPosition(int count) {
        int pos = cursorPos;
        boolean back = count < 0;
        for (int n = 0; n < Math.abs(count); n++) {
            if (back) {
                while (pos > 0 && value.charAt(pos - 1) == ' ') pos--;
                while (pos > 0 && value.charAt(pos - 1) != ' ') pos--;
            } else {
                int len = value.length();
                pos = value.indexOf(' ', pos);
                if (pos == -1) pos = len;
                else while (pos < len && value.charAt(pos) == ' ') pos++;
            }
        }
        return pos;
    }

    private int getCursorPos(int delta) {
        return Math.max(0, Math.min(value.length(), cursorPos + delta));
    }

    // ---- cursor ----------------------------------------------------------

    public void moveCursor(int delta, boolean select) {
        moveCursorTo(getCursorPos(delta), select);
    }

    public void moveCursorTo(int pos, boolean select) {
        setCursorPosition(pos);
        if (!select) setHighlightPos(cursorPos);
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
        scrollTo(cursorPos);
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void moveCursorToStart(boolean select) {
        moveCursorTo(0, select);
    }

    public void moveCursorToEnd(boolean select) {
        moveCursorTo(value.length(), select);
    }

    public void setHighlightPos(int pos) {
        highlightPos = Math.max(0, Math.min(value.length(), pos));
        scrollTo(highlightPos);
    }

    /** Moves the shown window of text so that {@code pos} stays inside it. */
    private void scrollTo(int pos) {
        displayPos = Math.min(displayPos, value.length());
        if (pos < displayPos) displayPos = pos;
        int inner = Math.max(0, getInnerWidth());
        while (displayPos < pos && font.width(value.substring(displayPos, pos)) > inner) displayPos++;
    }

    // ---- input -----------------------------------------------------------

    public boolean canConsumeInput() {
        return isVisible() && isFocused() && isEditable();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean select = Screen.hasShiftDown();
        if (Screen.isSelectAll(keyCode)) {
            moveCursorToEnd(false);
            setHighlightPos(0);
            return true;
        }
        if (Screen.isCopy(keyCode)) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
            return true;
        }
        if (Screen.isPaste(keyCode)) {
            if (isEditable) insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
            return true;
        }
        if (Screen.isCut(keyCode)) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
            if (isEditable) insertText("");
            return true;
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (isEditable) deleteText(-1);
                return true;
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (isEditable) deleteText(1);
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                if (Screen.hasControlDown()) moveCursorTo(getWordPosition(1), select);
                else moveCursor(1, select);
                return true;
            }
            case GLFW.GLFW_KEY_LEFT -> {
                if (Screen.hasControlDown()) moveCursorTo(getWordPosition(-1), select);
                else moveCursor(-1, select);
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                moveCursorToStart(select);
                return true;
            }
            case GLFW.GLFW_KEY_END -> {
                moveCursorToEnd(select);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) return false;
        if (isAllowedChatCharacter(codePoint)) {
            if (isEditable) insertText(Character.toString(codePoint));
            return true;
        }
        return false;
    }

    /** A left click puts the cursor under the mouse (selecting up to it with shift held). */
    @Override
    public void onClick(double mouseX, double mouseY) {
        int offset = (int) Math.floor(mouseX) - getX();
        if (bordered) offset -= 4;
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        moveCursorTo(font.plainSubstrByWidth(shown, offset).length() + displayPos, Screen.hasShiftDown());
    }

    @Override
    public void setFocused(boolean focused) {
        if (canLoseFocus || focused) super.setFocused(focused);
    }

    // ---- look ------------------------------------------------------------

    /** Records the shown part of the value, or the hint while the box is empty and not focused. */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int textX = bordered ? getX() + 4 : getX();
        int textY = bordered ? getY() + (height - 8) / 2 : getY();
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.drawString(font, hint, textX, textY, textColorUneditable, true);
            return;
        }
        String shown = font.plainSubstrByWidth(value.substring(Math.min(displayPos, value.length())), getInnerWidth());
        graphics.drawString(font, shown, textX, textY, isEditable ? textColor : textColorUneditable, true);
        if (suggestion != null && cursorPos == value.length())
            graphics.drawString(font, suggestion, textX + font.width(shown), textY, 0xFF808080, true);
    }

    public int getInnerWidth() {
        return bordered ? width - 8 : width;
    }

    public int getScreenX(int charNum) {
        return charNum > value.length() ? getX() : getX() + font.width(value.substring(0, charNum));
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public boolean isBordered() {
        return bordered;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTextColorUneditable(int color) {
        textColorUneditable = color;
    }

    public void setCanLoseFocus(boolean canLoseFocus) {
        this.canLoseFocus = canLoseFocus;
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    /** Characters that can be typed into text: not the section sign, not control characters. */
    static boolean isAllowedChatCharacter(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    private static String filterText(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) if (isAllowedChatCharacter(c)) out.append(c);
        return out.toString();
    }
}
