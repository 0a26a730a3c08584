// Stand-in for net.minecraft.network.chat.Component (Minecraft): a piece of chat text with a style and child components; getString() gives the plain text.
package net.minecraft.network.chat;

import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import net.minecraft.core.HolderLookup;
import net.minecraft.util.FormattedCharSequence;

public interface Component {
    Style getStyle();

    /** The plain text of this component and all its siblings. */
    String getString();

    List<Component> getSiblings();

    /** A new component with the same contents and style and no siblings. */
    MutableComponent plainCopy();

    /** A new component with the same contents, style and siblings. */
    MutableComponent copy();

    /** The text with each part's effective style, as drawn. */
    FormattedCharSequence getVisualOrderText();

    static MutableComponent literal(String text) {
        return MutableComponent.ofText(text);
    }

    static MutableComponent empty() {
        return MutableComponent.ofText("");
    }

    static Component nullToEmpty(String text) {
        return text != null ? literal(text) : empty();
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.ofTranslation(key, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.ofTranslation(key, null, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return MutableComponent.ofTranslation(key, fallback, new Object[0]);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.ofTranslation(key, fallback, args);
    }

    /** Converts components to and from the JSON text form (as in /tellraw and saved names). */
    final class Serializer {
        private Serializer() {
        }

        /**
         * The registries argument is ignored in this stub; Minecraft uses it to encode contents
         * that refer to registry entries, such as item hover events.
         */
        public static String toJson(Component component, HolderLookup.Provider registries) {
            return toJsonTree(component).toString();
        }

        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            if (json == null) return null;
            return fromJsonTree(JsonParser.parseString(json));
        }

        public static JsonElement toJsonTree(Component component) {
            // Only MutableComponent is accepted here, so any other Component implementation fails
            // this cast, whereas Minecraft encodes any Component.
            MutableComponent c = (MutableComponent) component;
            JsonObject out = new JsonObject();
            if (c.translationKey() != null) {
                out.addProperty("translate", c.translationKey());
                if (c.translationFallback() != null) out.addProperty("fallback", c.translationFallback());
                if (c.translationArgs().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : c.translationArgs()) {
                        if (arg instanceof Component sub) with.add(toJsonTree(sub));
                        else if (arg instanceof Number n) with.add(n);
                        else if (arg instanceof Boolean b) with.add(b);
                        else with.add(String.valueOf(arg));
                    }
                    out.add("with", with);
                }
            } else {
                out.addProperty("text", c.literalText());
            }
            Style s = c.getStyle();
            if (s.getColor() != null) out.addProperty("color", s.getColor().serialize());
            writeFlag(out, "bold", s.isBold(), s.withBold(null).equals(s));
            writeFlag(out, "italic", s.isItalic(), s.withItalic(null).equals(s));
            writeFlag(out, "underlined", s.isUnderlined(), s.withUnderlined(null).equals(s));
            writeFlag(out, "strikethrough", s.isStrikethrough(), s.withStrikethrough(null).equals(s));
            writeFlag(out, "obfuscated", s.isObfuscated(), s.withObfuscated(null).equals(s));
            if (s.getInsertion() != null) out.addProperty("insertion", s.getInsertion());
            if (s.getClickEvent() != null) {
                JsonObject click = new JsonObject();
                click.addProperty("action", s.getClickEvent().getAction().getSerializedName());
                click.addProperty("value", s.getClickEvent().getValue());
                out.add("clickEvent", click);
            }
            if (s.getHoverEvent() != null) {
                // Only show_text hover events are written in this stub; Minecraft also encodes
                // show_item and show_entity.
                Component text = s.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT);
                if (text != null) {
                    JsonObject hover = new JsonObject();
                    hover.addProperty("action", HoverEvent.Action.SHOW_TEXT.getName());
                    hover.add("contents", toJsonTree(text));
                    out.add("hoverEvent", hover);
                }
            }
            if (!c.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : c.getSiblings()) extra.add(toJsonTree(sibling));
                out.add("extra", extra);
            }
            return out;
        }

        private static void writeFlag(JsonObject out, String name, boolean value, boolean unset) {
            if (!unset) out.addProperty(name, value);
        }

        public static MutableComponent fromJsonTree(JsonElement json) {
            if (json.isJsonPrimitive()) return Component.literal(json.getAsString());
            if (json.isJsonArray()) {
                MutableComponent out = null;
                for (JsonElement e : json.getAsJsonArray()) {
                    MutableComponent part = fromJsonTree(e);
                    if (out == null) out = part;
                    else out.append(part);
                }
                return out == null ? Component.empty() : out;
            }
            JsonObject o = json.getAsJsonObject();
            MutableComponent out;
            if (o.has("translate")) {
                Object[] args = new Object[0];
                if (o.has("with")) {
                    JsonArray with = o.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        JsonElement e = with.get(i);
                        if (e instanceof JsonPrimitive p && p.isNumber()) args[i] = p.getAsNumber();
                        else if (e instanceof JsonPrimitive p && p.isBoolean()) args[i] = p.getAsBoolean();
                        else if (e instanceof JsonPrimitive p) args[i] = p.getAsString();
                        else args[i] = fromJsonTree(e);
                    }
                }
                String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
                out = MutableComponent.ofTranslation(o.get("translate").getAsString(), fallback, args);
            } else {
                // An object with keybind, score, selector or nbt contents becomes a literal here,
                // empty unless it also has text, whereas Minecraft parses those content types.
                out = Component.literal(o.has("text") ? o.get("text").getAsString() : "");
            }
            // A font key is never read in this stub, since its Style has no font, unlike
            // Minecraft, which keeps it.
            Style s = Style.EMPTY;
            if (o.has("color")) s = s.withColor(TextColor.parse(o.get("color").getAsString()));
            if (o.has("bold")) s = s.withBold(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.withItalic(o.get("italic").getAsBoolean());
            if (o.has("underlined")) s = s.withUnderlined(o.get("underlined").getAsBoolean());
            if (o.has("strikethrough")) s = s.withStrikethrough(o.get("strikethrough").getAsBoolean());
            if (o.has("obfuscated")) s = s.withObfuscated(o.get("obfuscated").getAsBoolean());
            if (o.has("insertion")) s = s.withInsertion(o.get("insertion").getAsString());
            if (o.has("clickEvent")) {
                JsonObject click = o.getAsJsonObject("clickEvent");
                ClickEvent.Action action = ClickEvent.Action.byName(click.get("action").getAsString());
                if (action != null) s = s.withClickEvent(new ClickEvent(action, click.get("value").getAsString()));
            }
            if (o.has("hoverEvent")) {
                JsonObject hover = o.getAsJsonObject("hoverEvent");
                if (HoverEvent.Action.SHOW_TEXT.getName().equals(hover.get("action").getAsString()) && hover.has("contents")) {
                    s = s.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, fromJsonTree(hover.get("contents"))));
                }
            }
            out.setStyle(s);
            if (o.has("extra")) {
                for (JsonElement e : o.getAsJsonArray("extra")) out.append(fromJsonTree(e));
            }
            return out;
        }
    }
}
