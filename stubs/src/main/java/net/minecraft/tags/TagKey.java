// Stand-in for net.minecraft.tags.TagKey (Minecraft): names a tag of one registry. Tag members live in a plain static table here
// (filled by addMember/addTag, e.g. from data pack tag files); Holder.is(TagKey), Registry.getTag and the block/item checks read it.
package net.minecraft.tags;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    /** Direct member ids of each tag, in the order added. */
    private static final Map<TagKey<?>, Set<ResourceLocation>> MEMBERS = new LinkedHashMap<>();
    /** Other tags whose members count as members of each tag ("#ns:path" entries). */
    private static final Map<TagKey<?>, Set<TagKey<?>>> INCLUDES = new LinkedHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        // Each call builds a new record that is equal to, but not the same object as, any earlier
        // key with the same registry and id. Minecraft interns tag keys, so there the same pair
        // always gives one shared instance and identity checks work.
        return new TagKey<>(registry, location);
    }

    /** Whether this tag belongs to the registry. */
    public boolean isFor(ResourceKey<? extends Registry<?>> otherRegistry) {
        return registry.location().equals(otherRegistry.location());
    }

    // ---- the member table ----

    /** Makes the entry with the id a member of the tag (the tag counts as bound from then on). */
    public static synchronized void addMember(TagKey<?> tag, ResourceLocation id) {
        MEMBERS.computeIfAbsent(tag, k -> new LinkedHashSet<>()).add(id);
    }

    public static synchronized void addMembers(TagKey<?> tag, Collection<ResourceLocation> ids) {
        MEMBERS.computeIfAbsent(tag, k -> new LinkedHashSet<>()).addAll(ids);
    }

    /** Makes every member of {@code included} (now and later) a member of {@code tag}. */
    public static synchronized void addTag(TagKey<?> tag, TagKey<?> included) {
        MEMBERS.computeIfAbsent(tag, k -> new LinkedHashSet<>());
        INCLUDES.computeIfAbsent(tag, k -> new LinkedHashSet<>()).add(included);
    }

    /** Declares the tag (possibly with no members), so lookups find it. */
    public static synchronized void bind(TagKey<?> tag) {
        MEMBERS.computeIfAbsent(tag, k -> new LinkedHashSet<>());
    }

    /** Forgets every tag, e.g. before a reload reads the tag files again. */
    public static synchronized void clearAll() {
        MEMBERS.clear();
        INCLUDES.clear();
    }

    /** Whether the tag was declared or given members. */
    public static synchronized boolean isBound(TagKey<?> tag) {
        return MEMBERS.containsKey(tag);
    }

    /** The ids of all members, included tags resolved. */
    public static synchronized Set<ResourceLocation> memberIds(TagKey<?> tag) {
        Set<ResourceLocation> out = new LinkedHashSet<>();
        collect(tag, out, new HashSet<>());
        return out;
    }

    private static void collect(TagKey<?> tag, Set<ResourceLocation> out, Set<TagKey<?>> seen) {
        if (!seen.add(tag)) return;
        out.addAll(MEMBERS.getOrDefault(tag, Set.of()));
        for (TagKey<?> inner : INCLUDES.getOrDefault(tag, Set.of())) collect(inner, out, seen);
    }

    /** Whether the entry with the id is a member of this tag. */
    public boolean contains(ResourceLocation id) {
        return memberIds(this).contains(id);
    }

    /** The bound tags of the registry. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> Stream<TagKey<T>> boundTags(ResourceKey<? extends Registry<T>> registry) {
        List<TagKey<T>> out = new java.util.ArrayList<>();
        for (TagKey<?> tag : MEMBERS.keySet()) {
            if (tag.isFor(registry)) out.add((TagKey<T>) tag);
        }
        return out.stream();
    }

    /** The bound tags that have the entry as a member. */
    public static <T> Stream<TagKey<T>> tagsContaining(ResourceKey<T> entry) {
        ResourceKey<Registry<T>> registry = entry.registryKey();
        return boundTags(registry).filter(tag -> tag.contains(entry.location())).toList().stream();
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.location() + " / " + location + "]";
    }
}
