// Stand-in for net.minecraft.network.chat.MutableComponent (Minecraft): a component (literal or translatable text) whose style and siblings can be changed.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.util.FormattedCharSequence;

public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    /** The literal text, or null for a translatable component. */
    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings;
    private Style style;

    private MutableComponent(String text, String key, String fallback, Object[] args, List<Component> siblings, Style style) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
        this.siblings = siblings;
        this.style = style;
    }

    static MutableComponent ofText(String text) {
        return new MutableComponent(Objects.requireNonNull(text), null, null, new Object[0], new ArrayList<>(), Style.EMPTY);
    }

    static MutableComponent ofTranslation(String key, String fallback, Object[] args) {
        return new MutableComponent(null, key, fallback, args, new ArrayList<>(), Style.EMPTY);
    }

    String literalText() {
        return text;
    }

    String translationKey() {
        return key;
    }

    String translationFallback() {
        return fallback;
    }

    Object[] translationArgs() {
        return args;
    }

    /** No language files here: a few host texts, names made from item/block/entity keys, else the key. */
    private static String english(String key) {
        switch (key) {
            case "multiplayer.player.joined": return "%s joined the game";
            case "multiplayer.player.left": return "%s left the game";
            default: break;
        }
        if (key.startsWith("death.attack.")) return "%s died";
        String[] parts = key.split("\\.");
        // A three-part key is turned into a name here: block.minecraft.oak_log splits into
        // "block", "minecraft" and "oak_log", and the words "oak" and "log" become "Oak Log";
        // Minecraft reads such names from its language file instead.
        if (parts.length == 3 && (parts[0].equals("item") || parts[0].equals("block") || parts[0].equals("entity"))) {
            StringBuilder name = new StringBuilder();
            for (String word : parts[2].split("_")) {
                if (word.isEmpty()) continue;
                if (name.length() > 0) name.append(' ');
                name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
            return name.toString();
        }
        return key;
    }

    /** The text of this component alone, without siblings. */
    private String ownText() {
        if (text != null) return text;
        String format = fallback != null ? fallback : english(key);
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(format);
        int last = 0;
        int next = 0;
        while (m.find()) {
            out.append(format, last, m.start());
            last = m.end();
            String type = m.group(2);
            if ("%".equals(type)) {
                out.append('%');
            } else if ("s".equals(type)) {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // An index outside the arguments adds nothing in this stub, so "%3$s" with two
                // arguments just vanishes; Minecraft treats such a format as invalid and shows it
                // unformatted.
                if (index >= 0 && index < args.length) {
                    Object arg = args[index];
                    out.append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
                }
            } else {
                // Not a valid placeholder: keep the text as written, like an untranslated key.
                return format;
            }
        }
        out.append(format.substring(last));
        return out.toString();
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(ownText());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public MutableComponent plainCopy() {
        return new MutableComponent(text, key, fallback, args, new ArrayList<>(), style);
    }

    @Override
    public MutableComponent copy() {
        return new MutableComponent(text, key, fallback, args, new ArrayList<>(siblings), style);
    }

    @Override
    public FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> parts = new ArrayList<>();
        collect(parts, Style.EMPTY);
        return FormattedCharSequence.composite(parts);
    }

    private void collect(List<FormattedCharSequence> parts, Style parent) {
        Style effective = style.applyTo(parent);
        parts.add(FormattedCharSequence.forward(ownText(), effective));
        for (Component sibling : siblings) {
            if (sibling instanceof MutableComponent m) m.collect(parts, effective);
            else parts.add(FormattedCharSequence.forward(sibling.getString(), sibling.getStyle().applyTo(effective)));
        }
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    /** Layers the given style over this one (fields it sets win). */
    public MutableComponent withStyle(Style over) {
        return setStyle(over.applyTo(style));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        return setStyle(style.applyFormats(formats));
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return setStyle(style.applyFormat(format));
    }

    public MutableComponent withColor(int rgb) {
        return setStyle(style.withColor(rgb));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o instanceof MutableComponent c && Objects.equals(text, c.text) && Objects.equals(key, c.key)
                && Objects.equals(fallback, c.fallback) && Arrays.equals(args, c.args)
                && style.equals(c.style) && siblings.equals(c.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, fallback, Arrays.hashCode(args), style, siblings);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        if (text != null) out.append("literal{").append(text).append('}');
        else out.append("translation{key='").append(key).append("', args=").append(Arrays.toString(args)).append('}');
        if (!style.isEmpty()) out.append("[style=").append(style).append(']');
        if (!siblings.isEmpty()) out.append("[siblings=").append(siblings).append(']');
        return out.toString();
    }
}
