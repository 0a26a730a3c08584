// Stand-in for net.minecraft.resources.ResourceLocation (Minecraft): a "namespace:path" id, checked for valid characters.
package net.minecraft.resources;

import net.minecraft.ResourceLocationException;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    public static final char NAMESPACE_SEPARATOR = ':';
    public static final String DEFAULT_NAMESPACE = "minecraft";

    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** The id, or a ResourceLocationException when either part has invalid characters. */
    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        if (!isValidNamespace(namespace)) {
            throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        }
        if (!isValidPath(path)) {
            throw new ResourceLocationException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        }
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
    }

    /** Parses "ns:path" or "path" (namespace minecraft); throws ResourceLocationException when invalid. */
    public static ResourceLocation parse(String text) {
        return bySeparator(text, NAMESPACE_SEPARATOR);
    }

    public static ResourceLocation bySeparator(String text, char separator) {
        int at = text.indexOf(separator);
        if (at >= 0) {
            String path = text.substring(at + 1);
            return at == 0 ? withDefaultNamespace(path) : fromNamespaceAndPath(text.substring(0, at), path);
        }
        return withDefaultNamespace(text);
    }

    /** Parses like {@link #parse}, giving null for invalid text. */
    public static ResourceLocation tryParse(String text) {
        if (text == null) return null;
        try {
            return parse(text);
        } catch (ResourceLocationException e) {
            return null;
        }
    }

    /** The id, or null when either part is invalid. */
    public static ResourceLocation tryBuild(String namespace, String path) {
        return namespace != null && path != null && isValidNamespace(namespace) && isValidPath(path)
                ? new ResourceLocation(namespace, path) : null;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    public ResourceLocation withPath(String newPath) {
        return fromNamespaceAndPath(namespace, newPath);
    }

    public ResourceLocation withPrefix(String prefix) {
        return withPath(prefix + path);
    }

    public ResourceLocation withSuffix(String suffix) {
        return withPath(path + suffix);
    }

    /** "namespace.path" with slashes turned into dots, as in translation keys. */
    public String toLanguageKey() {
        // Slashes in the path become dots in this stub, unlike Minecraft, whose toLanguageKey
        // joins namespace and path unchanged, so an id a:b/c gives a.b.c here and a.b/c there.
        return namespace + "." + path.replace('/', '.');
    }

    public String toLanguageKey(String prefix) {
        return prefix + "." + toLanguageKey();
    }

    /** "path" for the minecraft namespace, else "namespace:path". */
    public String toShortLanguageKey() {
        // Outside the minecraft namespace this stub gives namespace:path, unlike Minecraft, which
        // gives the language key namespace.path, so a:b comes out as a:b here and a.b there.
        return namespace.equals(DEFAULT_NAMESPACE) ? path : toString();
    }

    public static boolean isValidPath(String path) {
        for (int i = 0; i < path.length(); i++) {
            if (!validPathChar(path.charAt(i))) return false;
        }
        return true;
    }

    public static boolean isValidNamespace(String namespace) {
        for (int i = 0; i < namespace.length(); i++) {
            if (!validNamespaceChar(namespace.charAt(i))) return false;
        }
        return true;
    }

    public static boolean validPathChar(char c) {
        return c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '/' || c == '.';
    }

    private static boolean validNamespaceChar(char c) {
        return c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.';
    }

    /** Whether the text parses as an id. */
    public static boolean isValidResourceLocation(String text) {
        return tryParse(text) != null;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ResourceLocation r && namespace.equals(r.namespace) && path.equals(r.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    /** Orders by path, then namespace. */
    @Override
    public int compareTo(ResourceLocation other) {
        int c = path.compareTo(other.path);
        return c != 0 ? c : namespace.compareTo(other.namespace);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
