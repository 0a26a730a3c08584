// Stand-in for net.minecraft.nbt.TagParser (Minecraft): reads SNBT text such as {boss:"mod:x",cooldown:-1L} into tags.
package net.minecraft.nbt;

/** Compounds, lists, quoted or bare strings and numbers with the b/s/L/f/d suffixes. */
public final class TagParser {
    private final String s;
    private int i;

    private TagParser(String s) {
        this.s = s;
    }

    /** Parses a compound; throws IllegalArgumentException on bad text. */
    public static CompoundTag parseTag(String text) {
        // Throws IllegalArgumentException here where Minecraft throws CommandSyntaxException, and
        // any text after the closing brace is ignored, while Minecraft rejects trailing data.
        TagParser p = new TagParser(text);
        Tag tag = p.value();
        if (!(tag instanceof CompoundTag c)) throw new IllegalArgumentException("not a compound: " + text);
        return c;
    }

    private void skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private char expect(char c) {
        skip();
        if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("expected '" + c + "' at " + i + " in " + s);
        return s.charAt(i++);
    }

    private boolean peek(char c) {
        skip();
        return i < s.length() && s.charAt(i) == c;
    }

    private Tag value() {
        skip();
        if (peek('{')) {
            expect('{');
            CompoundTag c = new CompoundTag();
            while (!peek('}')) {
                String key = word();
                expect(':');
                c.put(key, value());
                if (!peek(',')) break;
                expect(',');
            }
            expect('}');
            return c;
        }
        // Typed arrays are not recognized: in [I;1,2] the first element becomes the string I;1 and
        // the second the int 2, where Minecraft builds an int array (likewise for B; and L;).
        if (peek('[')) {
            expect('[');
            ListTag l = new ListTag();
            while (!peek(']')) {
                l.add(value());
                if (!peek(',')) break;
                expect(',');
            }
            expect(']');
            return l;
        }
        boolean quoted = peek('"') || peek('\'');
        String w = word();
        // An empty bare value, as in {a:}, makes number fail on an empty word and so gives an
        // empty string tag, where Minecraft fails with an expected-value error.
        return quoted ? StringTag.valueOf(w) : number(w);
    }

    private String word() {
        skip();
        if (i < s.length() && (s.charAt(i) == '"' || s.charAt(i) == '\'')) {
            char q = s.charAt(i++);
            StringBuilder b = new StringBuilder();
            while (i < s.length() && s.charAt(i) != q) {
                if (s.charAt(i) == '\\') i++;
                b.append(s.charAt(i++));
            }
            expect(q);
            return b.toString();
        }
        int start = i;
        while (i < s.length() && "{}[],:\"' ".indexOf(s.charAt(i)) < 0) i++;
        return s.substring(start, i);
    }

    private static Tag number(String w) {
        if (w.equals("true")) return ByteTag.valueOf((byte) 1);
        if (w.equals("false")) return ByteTag.valueOf((byte) 0);
        try {
            char last = Character.toLowerCase(w.charAt(w.length() - 1));
            String n = w.substring(0, w.length() - 1);
            switch (last) {
                case 'b': return ByteTag.valueOf(Byte.parseByte(n));
                case 's': return ShortTag.valueOf(Short.parseShort(n));
                case 'l': return LongTag.valueOf(Long.parseLong(n));
                case 'f': return FloatTag.valueOf(Float.parseFloat(n));
                case 'd': return DoubleTag.valueOf(Double.parseDouble(n));
                default:
                    return w.matches("-?\\d+") ? IntTag.valueOf(Integer.parseInt(w)) : DoubleTag.valueOf(Double.parseDouble(w));
            }
        } catch (RuntimeException e) {
            return StringTag.valueOf(w);
        }
    }
}
