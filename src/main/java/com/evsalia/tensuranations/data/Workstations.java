/*
 * Loads station definitions during a resource reload: prepare reads every JSON under
 * nation_workstations into a Def, building one Tier per level from a compressed structure
 * template. Each template's blocks are stored relative to the lodestone core, along with the
 * bearing from the core to the template's solid mass. apply then replaces the static map that get,
 * all and forJob read, so lookups see an empty map until the first reload finishes. A failure in
 * one file is logged and only that file is skipped.
 */
package com.evsalia.tensuranations.data;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.block.ThresholdVeilBlock;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Workstation definitions, loaded from data/&lt;ns&gt;/nation_workstations/&lt;id&gt;.json. Each tier is built
 * from an .nbt template in the same folder, whose lodestone marks the core.
 *
 * A def lists one or more LEVELS, each a full template:
 *   - "levels"      : [ { "template", "materials": [ {"item", "count"} ] }, ... ] in upgrade
 *                     order; core facing is kept constant across levels (taken from tier 1).
 *   - OR "template" : a single-tier shop (defaults to the file name).
 */
public final class Workstations extends SimplePreparableReloadListener<Map<String, Workstations.Def>> {

    /**
     * The only instance, since the constructor is private; this is the listener object handed to
     * the reload system.
     */
    public static final Workstations INSTANCE = new Workstations();
    /**
     * Replaced whole by apply with an immutable copy, so readers see either the old or the new set
     * of definitions, never a partial one.
     */
    private static Map<String, Def> DEFS = Map.of();
    private Workstations() {}

    /** One block of a station: its position and state. */
    public record Placed(BlockPos rel, BlockState state) {}

    /**
     * One level. {@code blocks} are core-relative positions with the core at (0,0,0); {@code forward} is the
     * horizontal bearing from the core to the centre of the template's blocks, recorded at load.
     */
    public record Tier(int level, List<Placed> blocks, Direction forward, int slots, int storage, int stack, int bonus,
                       int nationLevel, long cost, List<Circles.Req> materials) {
        /** The cost scaled by the configured multiplier. */
        public long cost() { return Math.round(cost * Config.STATION_COST_MULT.get()); }

        /** The rotation that carries this tier's facing onto {@code frontNow} (NONE when none does). */
        public Rotation rotationFor(Direction frontNow) {
            // Rotation.values() starts with NONE, so a matching facing returns NONE; e.g. forward
            // NORTH and frontNow EAST gives CLOCKWISE_90, and a vertical frontNow matches nothing.
            for (Rotation r : Rotation.values()) if (r.rotate(forward) == frontNow) return r;
            return Rotation.NONE;
        }

        /** The world blocks of this tier at {@code core}, facing {@code frontNow}, in the given wood. */
        public List<Placed> at(BlockPos core, Direction frontNow, String wood) {
            // The same rotation is applied to each offset about the core and to each state, so
            // directional properties turn with the layout; the wood swap happens before rotating.
            Rotation r = rotationFor(frontNow);
            List<Placed> out = new ArrayList<>(blocks.size());
            for (Placed p : blocks)
                out.add(new Placed(core.offset(p.rel().rotate(r)), Woods.swap(p.state(), wood).rotate(r)));
            return out;
        }

        /** The material labels, comma-separated. */
        public String materialText() {
            // An empty materials list yields an empty string.
            StringBuilder sb = new StringBuilder();
            for (Circles.Req r : materials) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(r.label());
            }
            return sb.toString();
        }
    }

    /**
     * One {@code custom} requirement: blocks from {@code blocks} (each entry an exact block id, or a
     * {@code #namespace:path} block tag), with a required {@code count}.
     */
    public record Rule(String label, List<String> blocks, int count) {
        /**
         * Returns on the first matching entry; entries starting with '#' are tags, and a tag that
         * fails to parse is ignored rather than throwing.
         */
        public boolean matches(BlockState state) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            for (String entry : blocks) {
                if (entry.startsWith("#")) {
                    ResourceLocation tag = ResourceLocation.tryParse(entry.substring(1));
                    if (tag != null && state.is(TagKey.create(Registries.BLOCK, tag))) return true;
                } else if (entry.equals(id.toString())) return true;
            }
            return false;
        }
    }

    /**
     * roof comes from the level's JSON "roof" and is 0 when absent.
     */
    public record CustomLevel(double roof, List<Rule> rules) {}

    /** Custom-room requirements: a radius and the rules of each level. */
    public record Custom(int radius, List<CustomLevel> levels) {}

    public record Def(String kind, String name, String job, String tool, String loot, String process,
                      int batch, int cycle, boolean repair, List<Tier> tiers, Custom custom) {
        /**
         * Clamps the 1-based level into range: with 3 tiers, level 0 gives tier 1 and level 5
         * gives tier 3; prepare never stores a Def with zero tiers, because tiers.get(0) would
         * throw and skip the file.
         */
        public Tier tier(int level) { return tiers.get(Math.max(0, Math.min(tiers.size() - 1, level - 1))); }
        public int maxLevel() { return tiers.size(); }
    }

    /**
     * Null for an unknown id or before the first reload.
     */
    public static Def get(String id) { return DEFS.get(id); }

    /** Every loaded station. */
    public static Map<String, Def> all() { return DEFS; }

    /** The station whose job is {@code job}, or null. */
    public static Def forJob(String job) {
        // When several stations share a job, the one returned depends on Map.copyOf iteration
        // order, which is unspecified.
        for (Def d : DEFS.values()) if (d.job().equals(job)) return d;
        return null;
    }

    @Override
    protected Map<String, Def> prepare(ResourceManager rm, ProfilerFiller p) {
        Map<String, Def> out = new HashMap<>();
        // Listing is recursive, so the key carries the full path below the folder, including
        // subfolders.
        rm.listResources("nation_workstations", id -> id.getPath().endsWith(".json")).forEach((key, res) -> {
            try (InputStreamReader r = new InputStreamReader(res.open(), StandardCharsets.UTF_8)) {
                JsonObject j = JsonParser.parseReader(r).getAsJsonObject();
                // e.g. "nation_workstations/shops/smithy.json" becomes "smithy"; replace strips
                // every ".json" occurrence, not only the suffix.
                String file = key.getPath().substring(key.getPath().lastIndexOf('/') + 1).replace(".json", "");
                // kind is the map key, so a later file with the same kind overwrites an earlier
                // one in out.
                String kind = j.has("kind") ? j.get("kind").getAsString() : file;
                List<Tier> tiers = new ArrayList<>();
                // Levels are numbered 1, 2, 3 in array order, and that number feeds the per-level
                // defaults in tier.
                if (j.has("levels")) {
                    int level = 1;
                    for (JsonElement el : j.getAsJsonArray("levels"))
                        tiers.add(tier(rm, key.getNamespace(), level++, el.getAsJsonObject()));
                } else {
                    // A single-tier shop uses its "template", or the file name.
                    JsonObject o = new JsonObject();
                    o.addProperty("template", j.has("template") ? j.get("template").getAsString() : file);
                    tiers.add(tier(rm, key.getNamespace(), 1, o));
                }
                // Pin every level to tier 1's facing.
                Direction front = tiers.get(0).forward();
                // Rebuilds tiers 2 and up with tier 1's forward. It passes the raw cost field, not
                // the cost() accessor, so the config multiplier is not applied twice.
                for (int i = 1; i < tiers.size(); i++) {
                    Tier t = tiers.get(i);
                    tiers.set(i, new Tier(t.level(), t.blocks(), front, t.slots(), t.storage(),
                            t.stack(), t.bonus(), t.nationLevel(), t.cost, t.materials()));
                }
                // Defaults: name and job fall back to kind, tool and loot to "", process to null,
                // batch to 8, cycle to 0 and repair to false.
                out.put(kind, new Def(kind,
                        j.has("name") ? j.get("name").getAsString() : kind,
                        j.has("job") ? j.get("job").getAsString() : kind,
                        j.has("tool") ? j.get("tool").getAsString() : "",
                        j.has("loot") ? j.get("loot").getAsString() : "",
                        j.has("process") ? j.get("process").getAsString() : null,
                        j.has("batch") ? j.get("batch").getAsInt() : 8,
                        j.has("cycle") ? j.get("cycle").getAsInt() : 0,
                        j.has("repair") && j.get("repair").getAsBoolean(),
                        List.copyOf(tiers),
                        j.has("custom") ? custom(j.getAsJsonObject("custom")) : null));
            } catch (Exception e) {
                // Any exception, such as malformed JSON, a missing template or a template without
                // a lodestone, drops the whole file while the other files still load.
                TensuraNations.LOG.error("[Tensura Nations] Bad workstation {}: {}", key, e.toString());
            }
        });
        return out;
    }

    /**
     * "levels", "requires", "blocks", "label" and "count" are required here, so any missing one
     * throws and the caller skips the file; radius defaults to 6.
     */
    private static Custom custom(JsonObject j) {
        List<CustomLevel> levels = new ArrayList<>();
        for (JsonElement el : j.getAsJsonArray("levels")) {
            JsonObject o = el.getAsJsonObject();
            List<Rule> rules = new ArrayList<>();
            for (JsonElement r : o.getAsJsonArray("requires")) {
                JsonObject rj = r.getAsJsonObject();
                List<String> blocks = new ArrayList<>();
                rj.getAsJsonArray("blocks").forEach(b -> blocks.add(b.getAsString()));
                rules.add(new Rule(rj.get("label").getAsString(), List.copyOf(blocks), rj.get("count").getAsInt()));
            }
            levels.add(new CustomLevel(o.has("roof") ? o.get("roof").getAsDouble() : 0, List.copyOf(rules)));
        }
        return new Custom(j.has("radius") ? j.get("radius").getAsInt() : 6, List.copyOf(levels));
    }

    /** Load + decode one level's template, taking the cost/slot config and materials from {@code o}. */
    private static Tier tier(ResourceManager rm, String ns, int level, JsonObject o) throws Exception {
        // The template is looked up in the JSON's own namespace, so "template": "smithy" reads
        // nation_workstations/smithy.nbt beside it.
        String tpl = o.get("template").getAsString();
        ResourceLocation loc = ResourceLocation.fromNamespaceAndPath(ns, "nation_workstations/" + tpl + ".nbt");
        CompoundTag root;
        try (InputStream in = rm.getResource(loc)
                .orElseThrow(() -> new IllegalStateException("missing " + loc)).open()) {
            // Structure templates are gzip-compressed NBT, hence readCompressed.
            root = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
        }

        // Each block entry's "state" is an index into this palette, and size holds the template's
        // x, y, z extent used later for bounds checks.
        List<BlockState> palette = new ArrayList<>();
        for (Tag t : root.getList("palette", Tag.TAG_COMPOUND))
            palette.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), (CompoundTag) t));
        ListTag sz = root.getList("size", Tag.TAG_INT);

        // Parse template layout
        Map<Long, BlockState> cells = new HashMap<>();
        int[] marker = null;
        for (Tag t : root.getList("blocks", Tag.TAG_COMPOUND)) {
            CompoundTag b = (CompoundTag) t;
            ListTag pl = b.getList("pos", Tag.TAG_INT);
            int px = pl.getInt(0), py = pl.getInt(1), pz = pl.getInt(2);
            BlockState state = palette.get(b.getInt("state"));
            // The lodestone itself is never placed. If several exist, the last one listed becomes
            // the core.
            if (state.is(Blocks.LODESTONE)) { marker = new int[] {px, py, pz}; continue; }
            // Structure voids are left out entirely, so the world block there is untouched.
            if (state.is(Blocks.STRUCTURE_VOID)) continue;
            // A barrier in a template stands for air.
            if (state.is(Blocks.BARRIER)) {
            	state = Blocks.AIR.defaultBlockState();
            }
            // Veils are never placed sealed.
            if (state.hasProperty(ThresholdVeilBlock.SEALED))
                state = state.setValue(ThresholdVeilBlock.SEALED, false);
            // Cells are keyed by packed position for the neighbour and column lookups below.
            cells.put(BlockPos.asLong(px, py, pz), state);
        }
        // Without a core there is no origin for the relative offsets, so the tier cannot be built.
        if (marker == null) throw new IllegalStateException(tpl + ": no lodestone marking the core");

        // Air lying between the lowest and highest solid block of its (x,z) column is kept and placed as
        // air; other air is skipped.
        Map<Long, int[]> columnRange = new HashMap<>();
        for (Map.Entry<Long, BlockState> c : cells.entrySet()) {
            if (c.getValue().isAir()) continue;
            BlockPos p = BlockPos.of(c.getKey());
            // Packs x into the high 32 bits and z into the low 32 bits, giving one key per (x,z)
            // column.
            long column = ((long) p.getX() << 32) | (p.getZ() & 0xffffffffL);
            int[] range = columnRange.computeIfAbsent(column, k -> new int[] {Integer.MAX_VALUE, Integer.MIN_VALUE});
            range[0] = Math.min(range[0], p.getY());
            range[1] = Math.max(range[1], p.getY());
        }
        Set<Long> open = new HashSet<>();
        for (Map.Entry<Long, BlockState> c : cells.entrySet()) {
            if (!c.getValue().isAir()) continue;
            BlockPos p = BlockPos.of(c.getKey());
            int[] range = columnRange.get(((long) p.getX() << 32) | (p.getZ() & 0xffffffffL));
            // Strictly between, so with solid blocks at y=0 and y=4 in a column, air at y=2 is
            // kept and air at y=5 is dropped; barriers turned to air follow the same rule.
            if (range != null && p.getY() > range[0] && p.getY() < range[1]) open.add(c.getKey());
        }
        List<Placed> blocks = new ArrayList<>();
        long sx = 0, sz2 = 0;
        int solid = 0;
        // Replacement state for barrels on the outer surface.
        BlockState port = TensuraNations.STATION_PORT.get().defaultBlockState();
        for (Map.Entry<Long, BlockState> c : cells.entrySet()) {
            BlockPos p = BlockPos.of(c.getKey());
            BlockState state = c.getValue();
            if (state.isAir() && !open.contains(c.getKey())) continue;
            // A barrel touching the outside of the template becomes the station's port.
            if (state.is(Blocks.BARREL)) {
                // A barrel is external if any neighbour lies outside the template size, or is
                // absent or air that was not kept. e.g. a barrel at x=0 has its x=-1 neighbour out
                // of bounds, while one wrapped in solid blocks stays a barrel.
                boolean external = false;
                for (Direction d : Direction.values()) {
                    BlockPos n = p.relative(d);
                    boolean inBounds = n.getX() >= 0 && n.getY() >= 0 && n.getZ() >= 0
                            && n.getX() < sz.getInt(0) && n.getY() < sz.getInt(1) && n.getZ() < sz.getInt(2);
                    BlockState nb = cells.get(n.asLong());
                    if (!inBounds || ((nb == null || nb.isAir()) && !open.contains(n.asLong()))) {
                        external = true;
                        break;
                    }
                }
                if (external) state = port;
            }
            // The centroid counts only non-air blocks, so kept air does not pull the facing.
            if (!state.isAir()) { sx += p.getX(); sz2 += p.getZ(); solid++; }
            // Offsets subtract the marker, putting the core at (0,0,0).
            blocks.add(new Placed(new BlockPos(
                    p.getX() - marker[0], p.getY() - marker[1], p.getZ() - marker[2]), state));
        }

		// Centroid relative to the core. Math.max avoids dividing by zero when every kept block is
		// air.
		double cx = (double) sx / Math.max(1, solid) - marker[0];
		double cz = (double) sz2 / Math.max(1, solid) - marker[2];
		// The dominant axis wins, and a tie goes to x: cx=-2.5, cz=1 gives WEST; cx=1, cz=-1 gives
		// EAST.
		Direction forward = Math.abs(cx) >= Math.abs(cz) ? (cx < 0 ? Direction.WEST : Direction.EAST)
				: (cz < 0 ? Direction.NORTH : Direction.SOUTH);

		List<Circles.Req> reqs = new ArrayList<>();
		if (o.has("materials")) {
			for (JsonElement mel : o.getAsJsonArray("materials")) {
				JsonObject mo = mel.getAsJsonObject();
				List<String> items = new ArrayList<>();
				// "item" may be one id or an array of alternatives; count defaults to 1.
				if (mo.get("item").isJsonArray())
					mo.getAsJsonArray("item").forEach(s -> items.add(s.getAsString()));
				else
					items.add(mo.get("item").getAsString());
				reqs.add(new Circles.Req(List.copyOf(items), mo.has("count") ? mo.get("count").getAsInt() : 1));
			}
		}
		// "rotate" (degrees clockwise) turns the template's blocks.
		int turn = o.has("rotate") ? ((o.get("rotate").getAsInt() % 360) + 360) % 360 : 0;
		if (turn != 0) {
			Rotation rot = turn == 90 ? Rotation.CLOCKWISE_90
					: turn == 180 ? Rotation.CLOCKWISE_180 : Rotation.COUNTERCLOCKWISE_90;
			List<Placed> turned = new ArrayList<>(blocks.size());
			// Rotates about the core, so the core stays at the origin.
			for (Placed p : blocks) turned.add(new Placed(p.rel().rotate(rot), p.state().rotate(rot)));
			blocks = turned;
		}
		// Per-level defaults, e.g. at level 2: 4 slots, 54 storage, stack 2, bonus 1. Level 3 gets
		// stack 4, and nation level and cost default to 0.
		return new Tier(level, List.copyOf(blocks), forward,
                o.has("slots") ? o.get("slots").getAsInt() : 2 * level,
                o.has("storage") ? o.get("storage").getAsInt() : 27 * level,
                o.has("stack") ? o.get("stack").getAsInt() : (level == 3 ? 4 : level),
                o.has("bonus") ? o.get("bonus").getAsInt() : level - 1,
                o.has("nation") ? o.get("nation").getAsInt() : 0,
                o.has("cost") ? o.get("cost").getAsLong() : 0L,
                List.copyOf(reqs));
    }

    @Override
    protected void apply(Map<String, Def> o, ResourceManager rm, ProfilerFiller p) {
        // The immutable copy is published in one assignment, which ends the reload; the log
        // reports how many files parsed.
        DEFS = Map.copyOf(o);
        TensuraNations.LOG.info("[Tensura Nations] Loaded {} workstations", DEFS.size());
    }
}
