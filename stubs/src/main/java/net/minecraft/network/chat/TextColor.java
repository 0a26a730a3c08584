// Stand-in for net.minecraft.network.chat.TextColor (Minecraft): an RGB text colour, named when it is one of the legacy colours.
package net.minecraft.network.chat;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    private TextColor(int value) {
        this(value, null);
    }

    /** The colour of a legacy colour formatting, or null for formats. */
    public static TextColor fromLegacyFormat(ChatFormatting formatting) {
        return formatting.isColor() ? new TextColor(formatting.getColor(), formatting.getName()) : null;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb);
    }

    /** Parses "#RRGGBB" or a colour name; null when it is neither. */
    public static TextColor parse(String text) {
        if (text.startsWith("#")) {
            try {
                // The constructor masks to the low 24 bits, so "#1000000" gives #000000 in this
                // stub, whereas Minecraft's parse rejects values above 0xFFFFFF.
                return fromRgb(Integer.parseInt(text.substring(1), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        ChatFormatting f = ChatFormatting.getByName(text);
        return f != null && f.isColor() ? fromLegacyFormat(f) : null;
    }

    public int getValue() {
        return value;
    }

    /** The colour name when it has one, else "#RRGGBB". */
    public String serialize() {
        return name != null ? name : formatValue();
    }

    private String formatValue() {
        return String.format(Locale.ROOT, "#%06X", value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor other && value == other.value && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, name);
    }

    @Override
    public String toString() {
        return serialize();
    }
}
