package com.evsalia.tensuranations.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Every plank-based wood in the block registry, plus swapping oak blocks onto another wood.
 */
public final class Woods {

	private Woods() {}

	public static final String OAK = "minecraft:oak";

	private static List<String> woods;

	/** Oak first, then the other vanilla woods sorted, then modded woods sorted. */
	public static List<String> all() {
		// The first call fixes the list, so woods registered later are never picked up. The result
		// cannot be modified.
		if (woods != null) return woods;
		List<String> rest = new ArrayList<>();
		List<String> others = new ArrayList<>();
		for (ResourceLocation id : BuiltInRegistries.BLOCK.keySet()) {
			String path = id.getPath();
			// Only direct "*_planks" ids count; "minecraft:oak_planks" becomes "minecraft:oak".
			// Paths with '/' are skipped.
			if (!path.endsWith("_planks") || path.contains("/")) continue;
			String wood = id.getNamespace() + ":" + path.substring(0, path.length() - "_planks".length());
			if (wood.equals(OAK)) continue;
			(id.getNamespace().equals("minecraft") ? rest : others).add(wood);
		}
		rest.sort(String::compareTo);
		others.sort(String::compareTo);
		List<String> out = new ArrayList<>();
		out.add(OAK);
		out.addAll(rest);
		out.addAll(others);
		return woods = List.copyOf(out);
	}

	/** Display name for a wood id ("minecraft:crimson" -> "Crimson"; "supplementaries:redwood" -> "Redwood (supplementaries)"). */
	public static String label(String wood) {
		if (wood == null) wood = OAK;
		// Without a ':' the whole id is used as the name and the namespace is empty, giving "Name
		// ()".
		String path = wood.substring(wood.indexOf(':') + 1).replace('_', ' ');
		String ns = wood.substring(0, Math.max(0, wood.indexOf(':')));
		String name = Character.toUpperCase(path.charAt(0)) + path.substring(1);
		return ns.equals("minecraft") ? name : name + " (" + ns + ")";
	}

	// resolved target blocks per oak block id and wood, cached
	private static final Map<String, Block> CACHE = new HashMap<>();

	/** Re-skin an oak block onto the chosen wood: blocks whose id carries "oak"
	 *  become the matching wood block. Other blocks and the dark-oak family pass through untouched. */
	public static BlockState swap(BlockState block, String wood) {
		if (wood == null || wood.equals(OAK)) return block;
		ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block.getBlock());
		String path = id.getPath();
		// The pattern needs "oak" as a whole underscore-separated word ("oak_stairs",
		// "stripped_oak_log"). It would also match "dark_oak_*", so dark oak is excluded first.
		if (path.contains("dark_oak") || !path.matches("(.*_)?oak(_.*)?")) return block;
		// Key such as "minecraft:oak_stairs|minecraft:spruce". computeIfAbsent stores no null, so
		// misses are looked up again on every call.
		var target = CACHE.computeIfAbsent(id + "|" + wood, k -> find(id, wood));
		if (target == null || target == block.getBlock()) return block;
		BlockState out = target.defaultBlockState();
		// carry over shared properties (axis, facing, type, waterlogged, half...) from the oak block.
		for (Property<?> p : block.getProperties()) out = copy(block, out, p);
		return out;
	}

	/** The wood version of an oak block: same path with "oak" swapped, looked up on the OAK
	 *  block's namespace first, then the wood's. */
	private static Block find(ResourceLocation oak, String wood) {
		// wood must contain ':'. Ids from all() always do.
		String ns = wood.substring(0, wood.indexOf(':'));
		String name = wood.substring(wood.indexOf(':') + 1);
		// "$1" keeps the leading underscore: "stripped_oak_log" with spruce gives
		// "stripped_spruce_log".
		String base = oak.getPath().replaceAll("(^|_)oak(?=_|$)", "$1" + name);
		List<String> paths = new ArrayList<>();
		paths.add(base);
		// fallbacks for woods whose logs/wood are named stem/hyphae or block
		paths.add(base.replace(name + "_log", name + "_stem").replace(name + "_wood", name + "_hyphae"));
		// With bamboo, "bamboo_log" becomes "bamboo_block".
		paths.add(base.replace(name + "_log", name + "_block").replace(name + "_wood", name + "_block"));
		// The first id found in the registry wins. When both namespaces are the same, the search
		// simply repeats.
		for (String namespace : List.of(oak.getNamespace(), ns)) {
			for (String path : paths) {
				ResourceLocation id = ResourceLocation.tryBuild(namespace, path);
				if (id != null && BuiltInRegistries.BLOCK.containsKey(id)) return BuiltInRegistries.BLOCK.get(id);
			}
		}
		return null;
	}

	/**
	 * Matches the property by name and copies the value only if the target allows it. Otherwise
	 * the target keeps its default.
	 */
	private static <T extends Comparable<T>> BlockState copy(BlockState from, BlockState to, Property<T> p) {
		for (Property<?> tp : to.getProperties()) {
			if (!tp.getName().equals(p.getName())) continue;
			// setValue is called only once v is known to be among pt's possible values.
			@SuppressWarnings("unchecked") Property<T> pt = (Property<T>) tp;
			T v = from.getValue(p);
			if (pt.getPossibleValues().contains(v)) return to.setValue(pt, v);
		}
		return to;
	}
}
