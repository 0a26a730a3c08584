// Stand-in for net.minecraft.advancements.AdvancementProgress (Minecraft): which criteria of one advancement a player has, and when.
package net.minecraft.advancements;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdvancementProgress {
    private final Map<String, Instant> obtained = new LinkedHashMap<>();
    private List<List<String>> requirements = List.of();

    /** Sets the requirements from the advancement; keeps criteria already obtained that still exist. */
    public void update(List<List<String>> requirements) {
        // Takes the requirement groups as plain lists, where the game's method takes an
        // AdvancementRequirements.
        this.requirements = requirements;
        List<String> known = new ArrayList<>();
        for (List<String> group : requirements) {
            known.addAll(group);
        }
        obtained.keySet().retainAll(known);
        for (String name : known) {
            obtained.putIfAbsent(name, null);
        }
    }

    public boolean isDone() {
        if (requirements.isEmpty()) {
            return false;
        }
        for (List<String> group : requirements) {
            boolean met = false;
            for (String name : group) {
                if (obtained.get(name) != null) {
                    met = true;
                    break;
                }
            }
            if (!met) {
                return false;
            }
        }
        return true;
    }

    public boolean hasProgress() {
        return obtained.values().stream().anyMatch(v -> v != null);
    }

    public boolean grantProgress(String criterion) {
        if (!obtained.containsKey(criterion) || obtained.get(criterion) != null) {
            return false;
        }
        obtained.put(criterion, Instant.now());
        return true;
    }

    public boolean revokeProgress(String criterion) {
        if (obtained.get(criterion) == null) {
            return false;
        }
        obtained.put(criterion, null);
        return true;
    }

    public Iterable<String> getRemainingCriteria() {
        List<String> out = new ArrayList<>();
        obtained.forEach((name, when) -> {
            if (when == null) {
                out.add(name);
            }
        });
        return out;
    }

    public Iterable<String> getCompletedCriteria() {
        List<String> out = new ArrayList<>();
        obtained.forEach((name, when) -> {
            if (when != null) {
                out.add(name);
            }
        });
        return out;
    }

    public Instant getCriterionObtainedTime(String criterion) {
        return obtained.get(criterion);
    }
}
