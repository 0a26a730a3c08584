// Stand-in for net.minecraft.client.gui.Font (Minecraft): measures and wraps text at a fixed 6 px per character, 9 px per line; wrapped lines keep each character's style.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Width of every character, in GUI pixels. */
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public Font() {}

    /** Width of the text; a formatting code (the section sign and the letter after it) and line breaks take no room. */
    public int width(String text) {
        if (text == null) return 0;
        int w = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '\u00a7' && i < text.length()) {
                i += Character.charCount(text.codePointAt(i));
                continue;
            }
            if (cp != '\n') w += CHAR_WIDTH;
        }
        return w;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plainText(text));
    }

    /** The longest start of {@code text} that fits {@code maxWidth}. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return plainSubstrByWidth(text, maxWidth, false);
    }

    /** The longest start (or, with {@code tail}, end) of {@code text} that fits {@code maxWidth}. */
    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        if (width(text) <= maxWidth) return text;
        if (tail) {
            int start = text.length();
            while (start > 0 && width(text.substring(start - 1)) <= maxWidth) start--;
            return text.substring(start);
        }
        int end = 0;
        while (end < text.length() && width(text.substring(0, end + 1)) <= maxWidth) end++;
        return text.substring(0, end);
    }

    /**
     * Splits the text into lines no wider than {@code maxWidth}: at spaces where it can (the space
     * is dropped), inside a word where it must, and always at line breaks.
     */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<Integer> codePoints = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        text.getVisualOrderText().accept((position, style, codePoint) -> {
            codePoints.add(codePoint);
            styles.add(style);
            return true;
        });
        StringBuilder plain = new StringBuilder();
        for (int cp : codePoints) plain.append(Character.isBmpCodePoint(cp) ? String.valueOf((char) cp) : "\u0000");
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (int[] range : wrap(plain.toString(), maxWidth)) {
            int start = range[0];
            int end = range[1];
            lines.add(sink -> {
                for (int i = start; i < end; i++) if (!sink.accept(i - start, styles.get(i), codePoints.get(i))) return false;
                return true;
            });
        }
        return lines;
    }

    /** Height of the text once wrapped to {@code maxWidth}. */
    public int wordWrapHeight(String text, int maxWidth) {
        return lineHeight * wrap(text, maxWidth).size();
    }

    /** The plain characters of a formatted sequence. */
    public static String plainText(FormattedCharSequence sequence) {
        StringBuilder out = new StringBuilder();
        sequence.accept((position, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    /** Line ranges [start, end) over {@code text}, one character standing for one code point. */
    private List<int[]> wrap(String text, int maxWidth) {
        List<int[]> lines = new ArrayList<>();
        int lineStart = 0;
        while (true) {
            int newline = text.indexOf('\n', lineStart);
            int paragraphEnd = newline < 0 ? text.length() : newline;
            wrapParagraph(text, lineStart, paragraphEnd, maxWidth, lines);
            if (newline < 0) return lines;
            lineStart = newline + 1;
        }
    }

    private void wrapParagraph(String text, int from, int to, int maxWidth, List<int[]> lines) {
        int start = from;
        while (true) {
            if (width(text.substring(start, to)) <= maxWidth) {
                lines.add(new int[] {start, to});
                return;
            }
            // The last space whose text before it fits; otherwise as many characters as fit (at least one).
            int end = -1;
            for (int i = start + 1; i < to; i++) {
                if (text.charAt(i) != ' ') continue;
                if (width(text.substring(start, i)) > maxWidth) break;
                end = i;
            }
            if (end > start) {
                lines.add(new int[] {start, end});
                start = end + 1;
            } else {
                int cut = start + Math.max(1, plainSubstrByWidth(text.substring(start, to), maxWidth).length());
                lines.add(new int[] {start, cut});
                start = cut;
            }
        }
    }
}
