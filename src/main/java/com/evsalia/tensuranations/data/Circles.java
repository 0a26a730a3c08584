/*
 * Loads ritual circle patterns from JSON data files on each resource reload into a static,
 * immutable map keyed by kind, and checks a built structure against a pattern. apply parses each
 * file into a Pattern holding layers, a char-to-block key, the focus position, a radius and
 * Offerings; a file that fails to parse is logged and skipped. Pattern.check tries four
 * quarter-turn rotations around the focus block and reports one Problem per wrong position.
 * materials and toTag summarise the build. Offering and Req handle the item cost: canAfford counts
 * matching inventory stacks, and take then removes them slot by slot.
 */
package com.evsalia.tensuranations.data;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Ritual circle patterns, loaded from data/&lt;ns&gt;/nation_circles/*.json.
 *
 * <p>A pattern is a 3D layout: layers bottom-up, one char per block, '.' (and
 * spaces) = ignore, 'F' = the focus. The key maps chars to block ids or
 * #tags. A pattern may match in ANY of 4 horizontal rotations.</p>
 *
 * <pre>{
 *   "name": "Binding Circle",
 *   "radius": 2.0,
 *   "layers": [ [ "..F..", ... ] ],
 *   "key": { "#": "minecraft:iron_block" }
 * }</pre>
 */
public final class Circles extends SimpleJsonResourceReloadListener {

    /**
     * fx, fy and fz are the column, layer and row index of the focus char. check measures every
     * other char's offset from them, so the forge position it receives stands for the focus block.
     * layers is indexed by layer, then row (z), then column (x) within the row string.
     */
    public record Pattern(String kind, String name, List<List<String>> layers,
                          Map<Character, List<String>> key, double radius,
                          int fx, int fy, int fz,
                          List<Offering> offerings) {
        /**
         * A char with no key entry always matches, so check never reports it. Ids are tried in key
         * order and the first hit wins: a '#ns:path' id matches any block in that block tag, and a
         * plain id must equal the block's registry key. An id that fails to parse is skipped and
         * the next one is tried.
         */
        boolean matches(char c, BlockState state) {
            List<String> ids = key.get(c);
            if (ids == null) return true;
            for (String id : ids) {
                if (id.startsWith("#")) {
                    ResourceLocation tag = ResourceLocation.tryParse(id.substring(1));
                    if (tag != null && state.is(TagKey.create(Registries.BLOCK, tag))) return true;
                } else {
                    ResourceLocation rl = ResourceLocation.tryParse(id);
                    if (rl != null && BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(rl)) return true;
                }
            }
            return false;
        }

        /** the primary block for a char (first key); a barrier if nothing in the key resolves. */
        Block first(char c) {
            // Falls through the ids in key order: an unparseable id, an unbound or empty tag, or
            // an unregistered block id each moves on to the next entry. For a tag, the first
            // holder in the tag's order is returned.
            for (String id : key.getOrDefault(c, List.of())) {
                if (id.startsWith("#")) {
                    ResourceLocation tag = ResourceLocation.tryParse(id.substring(1));
                    if (tag == null) continue;
                    var holders = BuiltInRegistries.BLOCK.getTag(TagKey.create(Registries.BLOCK, tag));
                    if (holders.isPresent() && holders.get().size() > 0) return holders.get().get(0).value();
                } else {
                    ResourceLocation rl = ResourceLocation.tryParse(id);
                    // containsKey is checked before get, so an unknown id moves on to the next
                    // entry instead of returning whatever the registry gives for a missing key.
                    if (rl != null && BuiltInRegistries.BLOCK.containsKey(rl)) return BuiltInRegistries.BLOCK.get(rl);
                }
            }
            return net.minecraft.world.level.block.Blocks.BARRIER;
        }

        /**
         * Rotates a horizontal offset by quarter turns, with 1 turn mapping (x, z) to (-z, x).
         * Example: offset (2, 0) becomes (0, 2) at 1 turn, (-2, 0) at 2 and (0, -2) at 3. Any
         * other value of turns leaves the offset unchanged.
         */
        private static int[] rot(int x, int z, int turns) {
            return switch (turns) {
                case 1 -> new int[]{-z, x};
                case 2 -> new int[]{-x, -z};
                case 3 -> new int[]{z, -x};
                default -> new int[]{x, z};
            };
        }

        /** Problems for the best-scoring of 4 rotations; empty = pattern matches. Each problem = the
         *  block that must go there: where it's missing, and whether a solid, non-replaceable block
         *  is in the way. */
        public List<Problem> check(Level level, BlockPos forge) {
            // best is null only before the first rotation is scored, so the method never returns
            // null.
            List<Problem> best = null;
            for (int turns = 0; turns < 4; turns++) {
                List<Problem> here = new ArrayList<>();
                for (int y = 0; y < layers.size(); y++) {
                    List<String> rows = layers.get(y);
                    for (int z = 0; z < rows.size(); z++) {
                        String row = rows.get(z);
                        for (int x = 0; x < row.length(); x++) {
                            char c = row.charAt(x);
                            // The focus position is the forge block itself, so it is skipped along
                            // with '.' and spaces.
                            if (c == '.' || c == ' ' || c == 'F') continue;
                            // Offsets are taken from the focus before rotating, so the pattern
                            // turns around the focus. Example: with the focus at column 2, row 2,
                            // layer 0, a char at column 4, row 2, layer 1 gives offset (2, 0); at
                            // 0 turns it is checked at forge + (2, 1, 0), and at 1 turn at forge +
                            // (0, 1, 2).
                            int[] r = rot(x - fx, z - fz, turns);
                            BlockPos p = forge.offset(r[0], y - fy, r[1]);
                            BlockState state = level.getBlockState(p);
                            // The flag is true only when the current block is neither air nor
                            // replaceable. This lets a caller tell an empty spot from one that
                            // must be cleared first.
                            if (!matches(c, state))
                                here.add(new Problem(p, first(c), !state.isAir() && !state.canBeReplaced()));
                        }
                    }
                }
                // Strict less-than keeps the earliest rotation on a tie, so 0 turns wins when all
                // four score the same.
                if (best == null || here.size() < best.size()) best = here;
                // Stops as soon as one rotation matches fully; the returned empty list is the
                // match signal.
                if (best.isEmpty()) break;
            }
            return best;
        }

        /** materials needed: block id -> count. */
        public Map<String, Integer> materials() {
            // Counts each occurrence of a keyed char across all layers under the id of the block
            // first() resolves. Any '.', space or 'F' is counted too if the key maps it.
            // LinkedHashMap keeps the ids in first-seen order. Example: key '#' ->
            // minecraft:iron_block with four '#' in the layers gives {minecraft:iron_block=4}. A
            // char whose ids resolve to nothing is counted as minecraft:barrier.
            Map<String, Integer> out = new LinkedHashMap<>();
            for (List<String> layer : layers)
                for (String row : layer)
                    for (char c : row.toCharArray()) {
                        if (!key.containsKey(c)) continue;
                        // first definition in the key is the block
                        String id = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                                .getKey(first(c)).toString();
                        out.merge(id, 1, Integer::sum);
                    }
            return out;
        }

        public CompoundTag toTag() {
            // Writes layers as nested string lists and materials as counts. The key is collapsed
            // to one resolved block id per char, so a tag entry becomes that tag's first block.
            // Radius, focus and offerings are not written.
            CompoundTag t = new CompoundTag();
            t.putString("kind", kind);
            t.putString("name", name);
            net.minecraft.nbt.ListTag layersTag = new net.minecraft.nbt.ListTag();
            for (List<String> layer : layers) {
                net.minecraft.nbt.ListTag rows = new net.minecraft.nbt.ListTag();
                for (String row : layer) rows.add(net.minecraft.nbt.StringTag.valueOf(row));
                layersTag.add(rows);
            }
            t.put("layers", layersTag);
            CompoundTag keyTag = new CompoundTag();
            // Each key char is stored as a one-character string key.
            for (var e : key.entrySet())
                keyTag.putString(String.valueOf(e.getKey()), BuiltInRegistries.BLOCK.getKey(first(e.getKey())).toString());
            t.put("key", keyTag);
            // material counts
            CompoundTag mats = new CompoundTag();
            materials().forEach(mats::putInt);
            t.put("materials", mats);
            return t;
        }
    }

    /** One reagent line. {@code items} is normally a single item id, but a LIST of ids is an
     *  "any of these" pool; ids starting with '#' are item tags. {@code count} is how many to consume. */
    public record Req(List<String> items, int count) {
        /** does {@code stack} satisfy this requirement (by item id or tag)? */
        public boolean matches(net.minecraft.world.item.ItemStack stack) {
            // An empty stack never satisfies a requirement.
            if (stack.isEmpty()) return false;
            // Plain ids are compared with this full namespaced string, so a JSON id only matches
            // when written with its namespace, as in minecraft:diamond.
            String id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            for (String it : items) {
                if (it.startsWith("#")) { // a tag — resolve properly
                    net.minecraft.resources.ResourceLocation tag = net.minecraft.resources.ResourceLocation.tryParse(it.substring(1));
                    if (tag != null && stack.is(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM, tag))) return true;
                } else if (it.equals(id)) return true;
            }
            return false;
        }
        /** a short human label: "16 × Saint's heart", or "16 × any ..." for a pool. */
        public String label() {
            // Only the first id is named. Example: for ["#ns:fire_crystals"] with count 16, the
            // tag path after ':' gives "16 × fire crystals". An item id uses its hover name, and
            // an id not found in the item registry falls back to the raw string. An empty list
            // gives "?".
            String first = items.isEmpty() ? "?" : items.get(0);
            String name;
            if (first.startsWith("#")) {
                String tag = first.substring(first.indexOf(':') + 1).replace('_', ' ');
                name = tag;
            } else {
                name = net.minecraft.core.registries.BuiltInRegistries.ITEM
                        .getOptional(net.minecraft.resources.ResourceLocation.tryParse(first))
                        .map(i -> new net.minecraft.world.item.ItemStack(i).getHoverName().getString())
                        .orElse(first);
            }
            // For a pool of more than one id, a leading element word becomes "any" and a trailing
            // one becomes "(any)", case-insensitively. For example, a first name "Fire Shard"
            // gives "any Shard" and "Shard Water" gives "Shard (any)". Single-item requirements
            // keep their name.
            if (items.size() > 1) name = name.replaceAll("(?i)^(fire|water|wind|earth|space|dragon|daemon) ", "any ")
                    .replaceAll("(?i) (fire|water|wind|earth|space)$", " (any)");
            return count + " × " + name;
        }
    }

    /** a named OFFERING: pay these items, with success and corruption chances. */
    public record Offering(String name, List<Req> reqs, double success, double corrupted) {
        /** whether the player's inventory holds enough of every requirement. */
        public boolean canAfford(Player player) {
            // Creative players can always afford an offering, and take removes nothing from them.
            if (player.isCreative()) return true;
            for (Req rq : reqs) {
                // Matching counts are summed over every slot, since one requirement may be spread
                // across stacks. Example: stacks of 10 and 8 against a count of 16 pass.
                int have = 0;
                for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                    var s = player.getInventory().getItem(i);
                    if (rq.matches(s)) have += s.getCount();
                }
                if (have < rq.count()) return false;
            }
            return true;
        }

        /** REMOVE the reagents from the player (call once {@link #canAfford} holds). Returns the
         *  ACTUAL stacks taken, split by slot. Creative takes nothing. */
        public List<net.minecraft.world.item.ItemStack> take(Player player) {
            // Walks the slots in order and takes from each matching stack until the count is
            // reached. Example: a count of 16 with matching stacks of 10 and 8 removes all 10,
            // then 6, returning copies of 10 and 6 and leaving 2. If fewer are present, it removes
            // all it finds and returns only those.
            List<net.minecraft.world.item.ItemStack> taken = new ArrayList<>();
            if (player.isCreative()) return taken;
            for (Req rq : reqs) {
                int left = rq.count();
                for (int i = 0; i < player.getInventory().getContainerSize() && left > 0; i++) {
                    var s = player.getInventory().getItem(i);
                    if (rq.matches(s)) {
                        int n = Math.min(left, s.getCount());
                        // The copy is made before shrink, because shrink lowers the live stack's
                        // count that a later copy would read.
                        taken.add(s.copyWithCount(n));          // keep what was actually removed
                        s.shrink(n);
                        left -= n;
                    }
                }
            }
            return taken;
        }

        /** a one-line cost string. */
        public String describe() {
            StringBuilder b = new StringBuilder();
            // Joins the labels with ", ", as in "16 × fire crystals, 1 × Diamond"; an offering
            // with no requirements reads "nothing".
            for (Req rq : reqs) { if (b.length() > 0) b.append(", "); b.append(rq.label()); }
            return b.length() == 0 ? "nothing" : b.toString();
        }
    }

    /** One block a build needs but that's wrong: where, and what belongs there. */
    public record Problem(BlockPos pos, Block expected, boolean wrong) {}

    /**
     * The private constructor keeps this the only instance; its apply replaces the shared static
     * map.
     */
    public static final Circles INSTANCE = new Circles();
    /**
     * Starts empty, so get returns null and all is empty until the first reload. apply swaps in a
     * new immutable map each time instead of editing this one.
     */
    private static Map<String, Pattern> patterns = Map.of();

    /**
     * Gson parses the files found under the nation_circles directory of each data namespace.
     */
    private Circles() { super(new Gson(), "nation_circles"); }

    /**
     * Returns null for an unknown kind.
     */
    public static Pattern get(String kind) { return patterns.get(kind); }
    public static Map<String, Pattern> all() { return patterns; }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager rm, ProfilerFiller prof) {
        // Entries are built into a local map and published only at the end, so a reload that
        // breaks some files still keeps every good file.
        Map<String, Pattern> out = new HashMap<>();
        files.forEach((loc, el) -> {
            try {
                JsonObject o = el.getAsJsonObject();
                // Without a "kind" field, the file's resource path is the kind. A later file with
                // the same kind replaces the earlier one in out.
                String kind = o.has("kind") ? o.get("kind").getAsString() : loc.getPath();
                List<List<String>> layers = new ArrayList<>();
                // Stays at -1 until an 'F' is found. If several rows hold an 'F', the last one
                // read wins, and only the first 'F' within that row counts.
                int[] fc = {-1, -1, -1}; // column, layer, row of the focus
                for (var layer : o.getAsJsonArray("layers")) {
                    List<String> rows = new ArrayList<>();
                    JsonArray arr = layer.getAsJsonArray();
                    for (int z = 0; z < arr.size(); z++) {
                        String row = arr.get(z).getAsString();
                        int f = row.indexOf('F');
                        // layers.size() is read before the current layer is added, so it equals
                        // that layer's index.
                        if (f >= 0) { fc[0] = f; fc[1] = layers.size(); fc[2] = z; }
                        rows.add(row);
                    }
                    layers.add(rows);
                }
                // Throwing here lands in the catch below, so the file is logged and skipped.
                if (fc[0] < 0) throw new IllegalArgumentException("no F (focus) in the pattern");
                Map<Character, List<String>> key = new HashMap<>();
                for (var e : o.getAsJsonObject("key").entrySet()) {
                    List<String> ids = new ArrayList<>();
                    if (e.getValue().isJsonArray()) e.getValue().getAsJsonArray().forEach(j -> ids.add(j.getAsString()));
                    else ids.add(e.getValue().getAsString());
                    // A key value may be one id or an array of ids. Only the first char of each
                    // key string is used, so "ab" keys 'a'; an empty key string throws and drops
                    // the whole file.
                    key.put(e.getKey().charAt(0), List.copyOf(ids));
                }
                // named OFFERINGS: what you pay, and the chances you roll
                List<Offering> offerings = new ArrayList<>();
                if (o.has("offerings")) {
                    for (var oe : o.getAsJsonArray("offerings")) {
                        JsonObject oo = oe.getAsJsonObject();
                        List<Req> reqs = new ArrayList<>();
                        for (var ie : oo.getAsJsonArray("items")) {
                            JsonObject io = ie.getAsJsonObject();
                            List<String> ids = new ArrayList<>();
                            if (io.get("item").isJsonArray()) io.getAsJsonArray("item").forEach(j -> ids.add(j.getAsString()));
                            else ids.add(io.get("item").getAsString());
                            // count defaults to 1 when absent.
                            reqs.add(new Req(List.copyOf(ids), io.has("count") ? io.get("count").getAsInt() : 1));
                        }
                        // When absent, the name defaults to "Offering", success to 0.7 and
                        // corrupted to 0.15.
                        offerings.add(new Offering(
                                oo.has("name") ? oo.get("name").getAsString() : "Offering", List.copyOf(reqs),
                                oo.has("success") ? oo.get("success").getAsDouble() : 0.7,
                                oo.has("corrupted") ? oo.get("corrupted").getAsDouble() : 0.15));
                    }
                }
                // When absent, the display name defaults to the kind and the radius to 0.
                out.put(kind, new Pattern(kind,
                        o.has("name") ? o.get("name").getAsString() : kind,
                        layers, key,
                        o.has("radius") ? o.get("radius").getAsDouble() : 0,
                        fc[0], fc[1], fc[2],
                        List.copyOf(offerings)));
            } catch (Exception e) {
                // A failure in one file, from a missing field to a wrong JSON type, is logged with
                // that file's location, and only that file is dropped.
                com.evsalia.tensuranations.TensuraNations.LOG.error("[Tensura Nations] Bad circle file {}: {}", loc, e.toString());
            }
        });
        // Map.copyOf makes the published map immutable. Assigning it in one step means readers see
        // either the old set or the new set.
        patterns = Map.copyOf(out);
        com.evsalia.tensuranations.TensuraNations.LOG.info("[Tensura Nations] Loaded {} ritual circles", patterns.size());
    }
}
