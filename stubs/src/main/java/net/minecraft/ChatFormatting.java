// Stand-in for net.minecraft.ChatFormatting (Minecraft): the legacy chat colours and formats with their codes and RGB values.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.util.StringRepresentable;

public enum ChatFormatting implements StringRepresentable {
    BLACK("BLACK", '0', 0, 0x000000),
    DARK_BLUE("DARK_BLUE", '1', 1, 0x0000AA),
    DARK_GREEN("DARK_GREEN", '2', 2, 0x00AA00),
    DARK_AQUA("DARK_AQUA", '3', 3, 0x00AAAA),
    DARK_RED("DARK_RED", '4', 4, 0xAA0000),
    DARK_PURPLE("DARK_PURPLE", '5', 5, 0xAA00AA),
    GOLD("GOLD", '6', 6, 0xFFAA00),
    GRAY("GRAY", '7', 7, 0xAAAAAA),
    DARK_GRAY("DARK_GRAY", '8', 8, 0x555555),
    BLUE("BLUE", '9', 9, 0x5555FF),
    GREEN("GREEN", 'a', 10, 0x55FF55),
    AQUA("AQUA", 'b', 11, 0x55FFFF),
    RED("RED", 'c', 12, 0xFF5555),
    LIGHT_PURPLE("LIGHT_PURPLE", 'd', 13, 0xFF55FF),
    YELLOW("YELLOW", 'e', 14, 0xFFFF55),
    WHITE("WHITE", 'f', 15, 0xFFFFFF),
    OBFUSCATED("OBFUSCATED", 'k', true),
    BOLD("BOLD", 'l', true),
    STRIKETHROUGH("STRIKETHROUGH", 'm', true),
    UNDERLINE("UNDERLINE", 'n', true),
    ITALIC("ITALIC", 'o', true),
    RESET("RESET", 'r', -1, null);

    public static final char PREFIX_CODE = '\u00a7';
    private static final Pattern STRIP_FORMATTING = Pattern.compile("(?i)" + PREFIX_CODE + "[0-9A-FK-OR]");

    private final String name;
    private final char code;
    private final boolean isFormat;
    private final String toString;
    private final int id;
    private final Integer color;

    ChatFormatting(String name, char code, int id, Integer color) {
        this(name, code, false, id, color);
    }

    ChatFormatting(String name, char code, boolean isFormat) {
        this(name, code, isFormat, -1, null);
    }

    ChatFormatting(String name, char code, boolean isFormat, int id, Integer color) {
        this.name = name;
        this.code = code;
        this.isFormat = isFormat;
        this.id = id;
        this.color = color;
        this.toString = "" + PREFIX_CODE + code;
    }

    public char getChar() {
        return code;
    }

    /** The colour index 0-15, or -1 for formats and reset. */
    public int getId() {
        return id;
    }

    public boolean isFormat() {
        return isFormat;
    }

    /** Whether this is one of the sixteen colours. */
    public boolean isColor() {
        return !isFormat && this != RESET;
    }

    /** The RGB value of a colour, or null for formats and reset. */
    public Integer getColor() {
        return color;
    }

    /** The lower-case name, e.g. "dark_red". */
    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String getSerializedName() {
        return getName();
    }

    @Override
    public String toString() {
        return toString;
    }

    /** The text with every section-sign code removed. */
    public static String stripFormatting(String text) {
        return text == null ? null : STRIP_FORMATTING.matcher(text).replaceAll("");
    }

    /** The formatting by name (any case, e.g. "gold"), or null. */
    public static ChatFormatting getByName(String friendlyName) {
        if (friendlyName == null) return null;
        String wanted = friendlyName.toUpperCase(Locale.ROOT).replaceAll("[^A-Z]", "");
        for (ChatFormatting f : values()) {
            if (f.name.replace("_", "").equals(wanted)) return f;
        }
        return null;
    }

    /** The colour with the index, or null (-1 gives RESET). */
    public static ChatFormatting getById(int id) {
        if (id < 0) return RESET;
        for (ChatFormatting f : values()) {
            if (f.id == id) return f;
        }
        return null;
    }

    /** The formatting with the code character (any case), or null. */
    public static ChatFormatting getByCode(char code) {
        char lower = Character.toLowerCase(code);
        for (ChatFormatting f : values()) {
            if (f.code == lower) return f;
        }
        return null;
    }

    public static Collection<String> getNames(boolean colors, boolean formats) {
        List<String> out = new ArrayList<>();
        for (ChatFormatting f : values()) {
            if ((!f.isColor() || colors) && (!f.isFormat() || formats)) out.add(f.getName());
        }
        return out;
    }
}
