// Stand-in for net.minecraft.util.FormattedCharSink (Minecraft): receives the characters of formatted text one code point at a time.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** Takes one code point at the position with its style; false stops the walk. */
    boolean accept(int position, Style style, int codePoint);
}
