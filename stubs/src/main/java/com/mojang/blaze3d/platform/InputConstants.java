// Stand-in for com.mojang.blaze3d.platform.InputConstants (Minecraft): key types and keys by GLFW code, with readable names.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    private InputConstants() {}

    private static final java.util.Set<Integer> HELD = new java.util.HashSet<>();

    /** Whether the key is held down; the keyboard handler reports presses and releases through {@link #setKeyDown}. */
    public static boolean isKeyDown(long window, int key) {
        // The window handle is ignored and the answer comes from HELD, not from GLFW as in
        // Minecraft, so a key counts as down only after setKeyDown reported it.
        synchronized (HELD) {
            return HELD.contains(key);
        }
    }

    /** Stand-in for GLFW's key state: records that a key went down or up. */
    public static void setKeyDown(int key, boolean down) {
        synchronized (HELD) {
            if (down) HELD.add(key);
            else HELD.remove(key);
        }
    }

    /** The key that stands for "no key bound". */
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_UNKNOWN);

    /** The key for a GLFW key code, or for a scan code when the key code is unknown. */
    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == GLFW.GLFW_KEY_UNKNOWN ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }

        String prefix() {
            return prefix;
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** The id, such as "key.keyboard.p" or "key.mouse.left". */
        public String getName() {
            return type.prefix() + "." + plainName().toLowerCase().replace(' ', '.');
        }

        /** The name shown to the player, such as "P", "Enter" or "Button 4". */
        public Component getDisplayName() {
            // Always a literal English name here; Minecraft gives a translatable text or the
            // keyboard layout's own key name.
            return Component.literal(plainName());
        }

        private String plainName() {
            if (type == Type.MOUSE) {
                return switch (value) {
                    case GLFW.GLFW_MOUSE_BUTTON_LEFT -> "Left";
                    case GLFW.GLFW_MOUSE_BUTTON_RIGHT -> "Right";
                    case GLFW.GLFW_MOUSE_BUTTON_MIDDLE -> "Middle";
                    default -> "Button " + (value + 1);
                };
            }
            if (type == Type.SCANCODE) return "Scancode " + value;
            if (value >= GLFW.GLFW_KEY_A && value <= GLFW.GLFW_KEY_Z) return String.valueOf((char) value);
            if (value >= GLFW.GLFW_KEY_0 && value <= GLFW.GLFW_KEY_9) return String.valueOf((char) value);
            if (value >= GLFW.GLFW_KEY_F1 && value <= GLFW.GLFW_KEY_F25) return "F" + (value - GLFW.GLFW_KEY_F1 + 1);
            if (value >= GLFW.GLFW_KEY_KP_0 && value <= GLFW.GLFW_KEY_KP_9) return "Keypad " + (value - GLFW.GLFW_KEY_KP_0);
            return switch (value) {
                case GLFW.GLFW_KEY_UNKNOWN -> "Unknown";
                case GLFW.GLFW_KEY_SPACE -> "Space";
                case GLFW.GLFW_KEY_APOSTROPHE -> "'";
                case GLFW.GLFW_KEY_COMMA -> ",";
                case GLFW.GLFW_KEY_MINUS -> "-";
                case GLFW.GLFW_KEY_PERIOD -> ".";
                case GLFW.GLFW_KEY_SLASH -> "/";
                case GLFW.GLFW_KEY_SEMICOLON -> ";";
                case GLFW.GLFW_KEY_EQUAL -> "=";
                case GLFW.GLFW_KEY_LEFT_BRACKET -> "[";
                case GLFW.GLFW_KEY_BACKSLASH -> "\\";
                case GLFW.GLFW_KEY_RIGHT_BRACKET -> "]";
                case GLFW.GLFW_KEY_GRAVE_ACCENT -> "`";
                case GLFW.GLFW_KEY_ESCAPE -> "Escape";
                case GLFW.GLFW_KEY_ENTER -> "Enter";
                case GLFW.GLFW_KEY_TAB -> "Tab";
                case GLFW.GLFW_KEY_BACKSPACE -> "Backspace";
                case GLFW.GLFW_KEY_INSERT -> "Insert";
                case GLFW.GLFW_KEY_DELETE -> "Delete";
                case GLFW.GLFW_KEY_RIGHT -> "Right Arrow";
                case GLFW.GLFW_KEY_LEFT -> "Left Arrow";
                case GLFW.GLFW_KEY_DOWN -> "Down Arrow";
                case GLFW.GLFW_KEY_UP -> "Up Arrow";
                case GLFW.GLFW_KEY_PAGE_UP -> "Page Up";
                case GLFW.GLFW_KEY_PAGE_DOWN -> "Page Down";
                case GLFW.GLFW_KEY_HOME -> "Home";
                case GLFW.GLFW_KEY_END -> "End";
                case GLFW.GLFW_KEY_CAPS_LOCK -> "Caps Lock";
                case GLFW.GLFW_KEY_KP_ENTER -> "Keypad Enter";
                case GLFW.GLFW_KEY_LEFT_SHIFT -> "Left Shift";
                case GLFW.GLFW_KEY_LEFT_CONTROL -> "Left Control";
                case GLFW.GLFW_KEY_LEFT_ALT -> "Left Alt";
                case GLFW.GLFW_KEY_RIGHT_SHIFT -> "Right Shift";
                case GLFW.GLFW_KEY_RIGHT_CONTROL -> "Right Control";
                case GLFW.GLFW_KEY_RIGHT_ALT -> "Right Alt";
                default -> "Key " + value;
            };
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
