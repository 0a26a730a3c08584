// Stand-in for net.minecraft.client.KeyboardHandler (Minecraft): turns key events into screen input, or into key mapping presses when no screen is open; keeps a plain clipboard.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * A key event: {@code action} is GLFW_PRESS, GLFW_REPEAT or GLFW_RELEASE. An open screen gets
     * it; with none, the key mappings on that key are pressed or released.
     */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        // The window argument is ignored here, while Minecraft handles only events from its own
        // window and also acts on its debug, screenshot and escape keys.
        InputConstants.setKeyDown(key, action != GLFW.GLFW_RELEASE);
        InputConstants.Key mapped = InputConstants.getKey(key, scanCode);
        if (minecraft.screen != null) {
            if (action == GLFW.GLFW_RELEASE) {
                minecraft.screen.keyReleased(key, scanCode, modifiers);
                KeyMapping.set(mapped, false);
            } else {
                minecraft.screen.keyPressed(key, scanCode, modifiers);
            }
            return;
        }
        if (action == GLFW.GLFW_RELEASE) {
            KeyMapping.set(mapped, false);
        } else {
            KeyMapping.set(mapped, true);
            if (action == GLFW.GLFW_PRESS) KeyMapping.click(mapped);
        }
    }

    /** A typed character, given to the open screen. */
    public void charTyped(long window, int codePoint, int modifiers) {
        if (minecraft.screen == null) return;
        if (Character.charCount(codePoint) == 1) {
            minecraft.screen.charTyped((char) codePoint, modifiers);
        } else {
            for (char c : Character.toChars(codePoint)) minecraft.screen.charTyped(c, modifiers);
        }
    }

    /**
     * The clipboard is a plain field in this stub, whereas Minecraft reads and writes the system
     * clipboard through GLFW.
     */
    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text == null ? "" : text;
    }
}
