// Stand-in for net.minecraft.world.flag.FeatureFlagSet (Minecraft): the set of experimental features a world enables or an item needs.
package net.minecraft.world.flag;

import java.util.Set;
import java.util.TreeSet;

/** Holds feature names; vanilla content needs none, so items and worlds mostly use the empty set. */
public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet(Set.of());

    private final Set<String> flags;

    private FeatureFlagSet(Set<String> flags) {
        this.flags = flags;
    }

    public static FeatureFlagSet of() {
        return EMPTY;
    }

    /**
     * Flags here are plain names; Minecraft's set is a bit mask of FeatureFlag objects from one
     * universe, built with of(FeatureFlag...).
     */
    public static FeatureFlagSet of(String... names) {
        return names.length == 0 ? EMPTY : new FeatureFlagSet(Set.copyOf(new TreeSet<>(Set.of(names))));
    }

    public boolean isEmpty() {
        return flags.isEmpty();
    }

    public boolean contains(String name) {
        return flags.contains(name);
    }

    /** True when every flag of this set is also in the other one. */
    public boolean isSubsetOf(FeatureFlagSet other) {
        return other.flags.containsAll(flags);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FeatureFlagSet f && f.flags.equals(flags);
    }

    @Override
    public int hashCode() {
        return flags.hashCode();
    }

    @Override
    public String toString() {
        return "FeatureFlagSet" + new TreeSet<>(flags);
    }
}
