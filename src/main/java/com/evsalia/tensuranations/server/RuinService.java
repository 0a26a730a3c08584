/*
 * Turns a box of the live world into a reusable ruin. save() runs each block through keep(),
 * shifts the survivors so the smallest kept coordinate becomes 0,0,0, adds seeded loot chests and
 * writes the template. It then calls writeMeta() and writeData() in that order, so the new .nbt
 * file is already on disk when writeData() rescans. knownIds() is the single place ruin ids are
 * discovered, and both writeData() and list() rely on it. Every method is static; the only shared
 * state is the final Gson instance, the namespace constant and the files under exportRoot().
 */
package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.ObserverBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonHeadBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.common.Tags;

/**
 * Saves a chosen box of the world as a structure file and builds the worldgen data
 * that places each saved ruin in the world.
 *
 * save() keeps built blocks (walls, roofs, decoration) and leaves out air, loose fluids,
 * natural terrain, machines and redstone parts. It adds a few loot chests and writes the
 * structure in the vanilla structure NBT format, together with a JSON file about who built it.
 * writeData() then writes a template pool, a jigsaw structure and a structure set for every
 * ruin id it finds, plus one shared processor list.
 */
public final class RuinService {

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private RuinService() {}

    /**
     * Pretty printing applies only to the JSON built through Gson: the metadata file and the
     * template pools; the other worldgen files are hand-built strings.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Serves as the data-pack namespace in every path and resource id written here, and keep()
     * also uses it to drop this mod's own blocks.
     */
    private static final String NS = "tensura_nations";

    /** Folder where exports are written; its data/ subfolder mirrors kubejs/data/ for copying. */
    static Path exportRoot(MinecraftServer server) {
        // Every file that save() and writeData() produce lives below this folder, and knownIds()
        // scans its structure subfolder.
        return SeasonService.root(server).resolve("ruin_export");
    }

    private static Path nbtDir(Path root) {
        // Mirrors the data-pack layout, so the resource id of a file named castle.nbt here is
        // tensura_nations:winner_ruins/castle, as used in the pool's location.
        return root.resolve("data").resolve(NS).resolve("structure").resolve("winner_ruins");
    }

    /** a sign, banner or bed inside a ruin reads as decor and gets kept. */
    private static boolean decorativeEntity(BlockState state) {
        // Lets these three block-entity blocks pass the block-entity filter in keep(); any other
        // block with a block entity is dropped.
        return state.is(BlockTags.ALL_SIGNS) || state.is(BlockTags.BANNERS) || state.is(BlockTags.BEDS);
    }

    /** Should this block go into the ruin? */
    static boolean keep(BlockState state) {
        // Checks run from cheapest to most specific; the first one that matches decides, and
        // reaching the end means the block is kept.
        if (state.isAir()) {
            return false;
        }
        // A waterlogged slab has a fluid but is not a LiquidBlock, so it passes here; save() later
        // clears its WATERLOGGED flag.
        if (!state.getFluidState().isEmpty() && state.getBlock() instanceof LiquidBlock) {
            return false; // bare lava/water (waterlogged blocks keep their block instead)
        }
        Block block = state.getBlock();
        if (BuiltInRegistries.BLOCK.getKey(block).getNamespace().equals(NS)) {
            return false; // no blocks from this mod belong in a ruin
        }
        // Chests fall out here because they have a block entity and are not decor, so the only
        // chests in a ruin are the loot chests save() places.
        if (state.hasBlockEntity() && !decorativeEntity(state)) {
            return false; // machines and containers stay out
        }
        if (block instanceof RedStoneWireBlock || block instanceof DiodeBlock
                || block instanceof ObserverBlock || block instanceof PistonBaseBlock
                || block instanceof PistonHeadBlock || block instanceof MovingPistonBlock
                || block instanceof TntBlock || block instanceof BaseFireBlock) {
            return false; // contraptions and live fire are not scenery
        }
        // natural blocks belong to the live chunk: dirt, stone, ores, grass, plants.
        if (state.is(BlockTags.DIRT) || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.BASE_STONE_NETHER) || state.is(BlockTags.SAND)
                || state.is(Tags.Blocks.GRAVELS) || state.is(Tags.Blocks.ORES)
                || state.is(BlockTags.SNOW) || state.is(BlockTags.ICE)
                || state.is(BlockTags.REPLACEABLE) || state.is(BlockTags.FLOWERS)
                || state.is(BlockTags.SAPLINGS) || state.is(BlockTags.CROPS)
                || state.is(BlockTags.CORALS) || state.is(BlockTags.WART_BLOCKS)) {
            return false;
        }
        // Only leaves whose PERSISTENT flag is false are dropped; leaves with the flag set, and
        // leaves without that property, are kept.
        if (state.is(BlockTags.LEAVES) && state.hasProperty(BlockStateProperties.PERSISTENT)
                && !state.getValue(BlockStateProperties.PERSISTENT)) {
            return false;
        }
        return true;
    }

    /**
     * ok tells the caller whether files were written; message is text meant for the player in both
     * cases.
     */
    public record Result(boolean ok, String message) {}

    /**
     * Snapshot the box between the two corners into an NBT file under
     * the export folder's data/tensura_nations/structure/winner_ruins/<id>.nbt.
     */
    public static Result save(MinecraftServer server, ServerLevel level, String id,
                              BlockPos a, BlockPos b, String ownerName) {
        // Validating the id here also keeps it safe to drop into file names and resource ids later
        // without escaping.
        if (!id.matches("[a-z0-9_]{1,40}")) {
            return new Result(false, "The id may only use lower case letters, numbers and underscores (up to 40).");
        }
        // Sorting the corners lets them be given in either order; the box includes both corners.
        BlockPos min = new BlockPos(Math.min(a.getX(), b.getX()),
                Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
        BlockPos max = new BlockPos(Math.max(a.getX(), b.getX()),
                Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
        // The +1 counts both ends: corners at x=10 and x=14 give a width of 5.
        int width = max.getX() - min.getX() + 1;
        int height = max.getY() - min.getY() + 1;
        int depth = max.getZ() - min.getZ() + 1;
        // Width and depth share one limit, so a 40x10x41 box fails when ruinMaxWidth is 40.
        if (width > Config.RUIN_MAX_WIDTH.get() || depth > Config.RUIN_MAX_WIDTH.get()
                || height > Config.RUIN_MAX_HEIGHT.get()) {
            return new Result(false, "That area is " + width + "x" + height + "x" + depth
                    + ". The limit is " + Config.RUIN_MAX_WIDTH.get() + " wide and "
                    + Config.RUIN_MAX_HEIGHT.get() + " tall (config: ruinMaxWidth, ruinMaxHeight).");
        }

        // LinkedHashMap keeps scan order (x, then y, then z), so the later passes and the written
        // block list follow a fixed order.
        Map<BlockPos, BlockState> kept = new LinkedHashMap<>();
        Map<BlockPos, CompoundTag> blockEntities = new HashMap<>();
        int skipped = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = min.getX(); x <= max.getX(); x++) {
            for (int y = min.getY(); y <= max.getY(); y++) {
                for (int z = min.getZ(); z <= max.getZ(); z++) {
                    cursor.set(x, y, z);
                    BlockState state = level.getBlockState(cursor);
                    if (!keep(state)) {
                        // Air is left out of the count, so skipped counts only real blocks that
                        // were filtered away.
                        if (!state.isAir()) {
                            skipped++;
                        }
                        continue;
                    }
                    // Despite its name, this is still the absolute world position; the shift to
                    // template coordinates happens in the next pass.
                    BlockPos relative = cursor.immutable();
                    // Stored dry so the template does not place water; keep() has already let such
                    // blocks through on their own block.
                    if (state.hasProperty(BlockStateProperties.WATERLOGGED)
                            && state.getValue(BlockStateProperties.WATERLOGGED)) {
                        state = state.setValue(BlockStateProperties.WATERLOGGED, false);
                    }
                    kept.put(relative, state);
                    // The check uses the cleared state, and only signs, banners and beds reach it,
                    // because keep() drops every other block entity.
                    if (state.hasBlockEntity()) {
                        BlockEntity blockEntity = level.getBlockEntity(relative);
                        if (blockEntity != null) {
                            CompoundTag tag = blockEntity.saveWithoutMetadata(level.registryAccess());
                            // The saved tag carries no type id, so one is added for the template
                            // to know which block entity to rebuild.
                            tag.putString("id", BuiltInRegistries.BLOCK_ENTITY_TYPE
                                    .getKey(blockEntity.getType()).toString());
                            blockEntities.put(relative, tag);
                        }
                    }
                }
            }
        }
        // Nothing is written when every scanned block was air or filtered out.
        if (kept.isEmpty()) {
            return new Result(false, "Nothing to save in that area: it only held natural blocks, machines or air.");
        }

        // Finds the bounds of the kept blocks rather than the requested box, so empty or filtered
        // border layers are trimmed. In these names, shift holds the smallest coordinate and used
        // holds the largest.
        int shiftX = Integer.MAX_VALUE, shiftY = Integer.MAX_VALUE, shiftZ = Integer.MAX_VALUE;
        int usedWidth = Integer.MIN_VALUE, usedHeight = Integer.MIN_VALUE, usedDepth = Integer.MIN_VALUE;
        for (BlockPos pos : kept.keySet()) {
            shiftX = Math.min(shiftX, pos.getX());
            shiftY = Math.min(shiftY, pos.getY());
            shiftZ = Math.min(shiftZ, pos.getZ());
            usedWidth = Math.max(usedWidth, pos.getX());
            usedHeight = Math.max(usedHeight, pos.getY());
            usedDepth = Math.max(usedDepth, pos.getZ());
        }
        // For example, kept blocks spanning x=105..109 in a box from 100 to 120 give shiftX=105
        // and sizeX=5.
        int sizeX = usedWidth - shiftX + 1;
        int sizeY = usedHeight - shiftY + 1;
        int sizeZ = usedDepth - shiftZ + 1;

        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        Map<BlockPos, CompoundTag> entities = new HashMap<>();
        for (var entry : kept.entrySet()) {
            // Subtracting the shift puts every kept block at 0 or above on each axis and below the
            // size on that axis.
            BlockPos relative = new BlockPos(entry.getKey().getX() - shiftX,
                    entry.getKey().getY() - shiftY, entry.getKey().getZ() - shiftZ);
            blocks.put(relative, entry.getValue());
            CompoundTag blockEntity = blockEntities.get(entry.getKey());
            if (blockEntity != null) {
                entities.put(relative, blockEntity);
            }
        }
        // The seed depends only on the id and the kept block count, so saving the same build under
        // the same id again gives the same chest spots and facings.
        Random loot = new Random(id.hashCode() * 31L + kept.size());
        List<BlockPos> floors = new ArrayList<>();
        // Collects candidate chest cells: the cell right above a kept block, as long as that block
        // is the top of its stack with two free cells over it.
        for (BlockPos pos : blocks.keySet()) {
            BlockPos above = pos.above();
            BlockPos twoAbove = pos.above(2);
            // The size test stops a chest from being placed outside the template: with sizeY=6, a
            // block at y=5 is never a floor.
            if (blocks.containsKey(above) || blocks.containsKey(twoAbove)
                    || above.getY() >= sizeY) {
                continue; // needs two free cells above it: no chest buried inside a wall
            }
            // isFaceSturdy is asked against an empty world at the origin, so the test depends on
            // the block's shape alone.
            if (blocks.get(pos).is(BlockTags.LEAVES)
                    || !blocks.get(pos).isFaceSturdy(EmptyBlockGetter.INSTANCE,
                    BlockPos.ZERO, Direction.UP)) {
                continue; // sit on something solid, not on a leaf floor or a sign
            }
            floors.add(above);
        }
        int chestCount = 0;
        // Shuffling with the seeded Random spreads the picks across the whole ruin while keeping
        // them reproducible.
        Collections.shuffle(floors, loot);
        for (BlockPos spot : floors) {
            // When ruinChests is 0 this breaks at once and no chest is added.
            if (chestCount >= Config.RUIN_CHESTS.get()) {
                break;
            }
            boolean nearChest = false;
            // Only chests placed earlier in this loop carry the minecraft:chest id, because keep()
            // leaves out every other chest. A distance squared under 36 means closer than 6
            // blocks.
            for (var entry : entities.entrySet()) {
                if (entry.getValue().getString("id").equals("minecraft:chest")
                        && entry.getKey().distSqr(spot) < 36) {
                    nearChest = true; // spread the chests out
                }
            }
            if (nearChest) {
                continue;
            }
            // A RandomSource seeded from the shared Random keeps the facing tied to the same seed
            // as the spot choice.
            Direction facing = Direction.Plane.HORIZONTAL.getRandomDirection(
                    RandomSource.create(loot.nextLong()));
            blocks.put(spot, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, facing));
            CompoundTag chest = new CompoundTag();
            chest.putString("id", "minecraft:chest");
            // The chest holds only a loot table reference, so its items are rolled when the chest
            // is first opened in a generated world.
            chest.putString("LootTable", NS + ":chests/winner_ruin");
            entities.put(spot, chest);
            chestCount++;
        }

        // Builds the structure template NBT from size, palette, blocks, entities and DataVersion.
        CompoundTag nbt = new CompoundTag();
        ListTag size = new ListTag();
        size.add(IntTag.valueOf(sizeX));
        size.add(IntTag.valueOf(sizeY));
        size.add(IntTag.valueOf(sizeZ));
        nbt.put("size", size);

        ListTag palette = new ListTag();
        Map<BlockState, Integer> paletteIndex = new HashMap<>();
        ListTag blockList = new ListTag();
        for (var entry : blocks.entrySet()) {
            // Equal states share one palette entry: blocks of stone, stone and oak planks give a
            // palette of [stone, oak planks] and state indexes 0, 0 and 1.
            int stateIndex = paletteIndex.computeIfAbsent(entry.getValue(), state -> {
                palette.add(NbtUtils.writeBlockState(state));
                return palette.size() - 1;
            });
            CompoundTag blockTag = new CompoundTag();
            ListTag pos = new ListTag();
            pos.add(IntTag.valueOf(entry.getKey().getX()));
            pos.add(IntTag.valueOf(entry.getKey().getY()));
            pos.add(IntTag.valueOf(entry.getKey().getZ()));
            blockTag.put("pos", pos);
            blockTag.putInt("state", stateIndex);
            CompoundTag blockEntity = entities.get(entry.getKey());
            if (blockEntity != null) {
                blockTag.put("nbt", blockEntity);
            }
            blockList.add(blockTag);
        }
        nbt.put("palette", palette);
        nbt.put("blocks", blockList);
        // No entities are captured, so mobs, item frames and armor stands in the box are not
        // saved.
        nbt.put("entities", new ListTag());
        // Stamping the running game's data version lets the game upgrade the file when it is
        // loaded by a later version.
        nbt.putInt("DataVersion", SharedConstants.getCurrentVersion()
                .getDataVersion().getVersion());

        Path root = exportRoot(server);
        try {
            // The .nbt must be written before writeData(), whose rescan picks up the new id from
            // that folder.
            Files.createDirectories(nbtDir(root));
            NbtIo.writeCompressed(nbt, nbtDir(root).resolve(id + ".nbt"));
            writeMeta(server, root, id, ownerName, sizeX, sizeY, sizeZ, kept.size());
            writeData(server, root);
        } catch (IOException e) {
            TensuraNations.LOG.warn("[Tensura Nations] Couldn't save the ruin: {}", e.toString());
            return new Result(false, "Couldn't write the files: " + e.getMessage());
        }
        return new Result(true, "Saved ruin '" + id + "': " + sizeX + "x" + sizeY + "x" + sizeZ
                + ", " + kept.size() + " blocks kept, " + skipped
                + " working or natural blocks left out, " + chestCount + " loot chest"
                + (chestCount == 1 ? "" : "s") + " added. Files: " + root);
    }

    /** The record next to the ruin file so we know who built it. */
    private static void writeMeta(MinecraftServer server, Path root, String id, String ownerName,
                                  int sizeX, int sizeY, int sizeZ, int blocks) throws IOException {
        JsonObject meta = new JsonObject();
        meta.addProperty("id", id);
        meta.addProperty("season", SeasonService.currentNumber(server));
        meta.addProperty("theme", SeasonService.theme().name());
        meta.addProperty("size", sizeX + "x" + sizeY + "x" + sizeZ);
        meta.addProperty("blocks", blocks);
        meta.addProperty("savedAt", System.currentTimeMillis());
        // If no nation matches the name, the raw name is still recorded, and tag, ruler and
        // members are left out.
        Nation owner = ownerName == null || ownerName.isEmpty()
                ? null : NationData.get(server).byName(ownerName);
        meta.addProperty("nation", owner != null ? owner.name : (ownerName == null ? "" : ownerName));
        if (owner != null) {
            meta.addProperty("tag", owner.tag == null ? "" : owner.tag);
            UUID ruler = owner.ruler();
            // If the nation has no ruler, an empty string is written rather than leaving the key
            // out.
            meta.addProperty("ruler", ruler == null ? "" : owner.nameOf(ruler));
            JsonArray members = new JsonArray();
            for (UUID member : owner.members.keySet()) {
                members.add(owner.nameOf(member));
            }
            meta.add("members", members);
        }
        Path metaDir = root.resolve("ruins");
        Files.createDirectories(metaDir);
        Files.writeString(metaDir.resolve(id + ".json"), GSON.toJson(meta), StandardCharsets.UTF_8);
    }

    /** Every ruin id we can find: in the export folder or in the server's kubejs folder. */
    private static Set<String> knownIds(MinecraftServer server, Path root) {
        // TreeSet removes an id found in both folders and keeps the ids sorted alphabetically.
        Set<String> ids = new TreeSet<>();
        for (Path dir : List.of(nbtDir(root),
                Path.of(server.getServerDirectory().toString())
                        .resolve("kubejs").resolve("data").resolve(NS).resolve("structure").resolve("winner_ruins"))) {
            // A missing folder is skipped, so a fresh server with no kubejs data still works.
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (var stream = Files.newDirectoryStream(dir, "*.nbt")) {
                for (Path file : stream) {
                    String fileName = file.getFileName().toString();
                    // Removes the 4-character .nbt extension: castle.nbt gives castle.
                    ids.add(fileName.substring(0, fileName.length() - 4));
                }
            } catch (IOException ignored) {
            }
        }
        return ids;
    }

    /**
     * Rebuild the worldgen data for every ruin below root.
     * Each ruin gets three files:
     *   1. data/tensura_nations/worldgen/template_pool/winner_ruins/<id>.json
     *      a pool holding just that ruin's structure file.
     *   2. data/tensura_nations/worldgen/structure/winner_<id>.json
     *      a jigsaw structure that starts from that pool.
     *   3. data/tensura_nations/worldgen/structure_set/winner_<id>.json
     *      places it with its own salt and the configured spacing.
     * Old per-ruin files are deleted first. One shared
     * data/tensura_nations/worldgen/processor_list/winner_ruin.json ages the stonework.
     * Returns how many ruins it rebuilt data for.
     */
    public static int writeData(MinecraftServer server, Path root) throws IOException {
        Set<String> ids = knownIds(server, root);
        Path worldgen = root.resolve("data").resolve(NS).resolve("worldgen");
        Path poolDir = worldgen.resolve("template_pool").resolve("winner_ruins");
        Path[] dirs = {poolDir, worldgen.resolve("structure"), worldgen.resolve("structure_set"),
                worldgen.resolve("processor_list")};
        // Directories are created first because the directory streams below throw if the folder is
        // missing.
        for (Path dir : dirs) {
            Files.createDirectories(dir);
        }
        // In the pool folder every JSON file is removed; in structure and structure_set only
        // winner_ files go, so other files there survive. A ruin whose .nbt is gone therefore
        // loses its worldgen data on the next rebuild.
        for (Path dir : List.of(poolDir, worldgen.resolve("structure"), worldgen.resolve("structure_set"))) {
            try (var stream = Files.newDirectoryStream(dir, dir == poolDir ? "*.json" : "winner_*.json")) {
                for (Path stale : stream) {
                    Files.deleteIfExists(stale);
                }
            }
        }
        Files.deleteIfExists(worldgen.resolve("template_pool").resolve("winner_ruins.json")); // leftover single pool file

        // Spacing is read once per rebuild, so a later config change takes effect only after the
        // data is built again.
        int spacing = Config.RUIN_SPACING.get();
        for (String id : ids) {
            JsonObject element = new JsonObject();
            element.addProperty("element_type", "minecraft:single_pool_element");
            // Points at the .nbt written by save(), through the folder layout nbtDir() mirrors.
            element.addProperty("location", NS + ":winner_ruins/" + id);
            // Every ruin uses the same processor list, written once after this loop.
            element.addProperty("processors", NS + ":winner_ruin");
            element.addProperty("projection", "rigid");

            JsonObject poolEntry = new JsonObject();
            poolEntry.addProperty("weight", 1);
            poolEntry.add("element", element);
            JsonArray elements = new JsonArray();
            elements.add(poolEntry);
            JsonObject pool = new JsonObject();
            pool.addProperty("fallback", "minecraft:empty");
            pool.add("elements", elements);
            Files.writeString(poolDir.resolve(id + ".json"), GSON.toJson(pool), StandardCharsets.UTF_8);

            // Built by hand with the id inserted directly; the start is placed on the
            // world-surface heightmap, and the structure is limited to a size of one piece.
            String structure = "{\"type\": \"minecraft:jigsaw\", \"biomes\": \"#" + NS + ":has_overworld_land\", "
                    + "\"step\": \"surface_structures\", \"spawn_overrides\": {}, "
                    + "\"terrain_adaptation\": \"beard_thin\", \"start_pool\": \"" + NS + ":winner_ruins/" + id
                    + "\", \"size\": 1, \"start_height\": {\"absolute\": -1}, "
                    + "\"project_start_to_heightmap\": \"WORLD_SURFACE_WG\", "
                    + "\"max_distance_from_center\": 80, \"use_expansion_hack\": false}";
            Files.writeString(worldgen.resolve("structure").resolve("winner_" + id + ".json"), structure, StandardCharsets.UTF_8);

            // Depends only on the id, so a ruin keeps the same placement grid across rebuilds. For
            // example, an id with hash code 97 gets 97 + 1,746,201,000 = 1,746,201,097; the modulus
            // keeps the sum within an int.
            int salt = Math.abs(id.hashCode() % (Integer.MAX_VALUE - 1_746_201_000)) + 1_746_201_000;
            String set = "{\"structures\": [{\"structure\": \"" + NS + ":winner_" + id + "\", \"weight\": 1}], "
                    + "\"placement\": {\"type\": \"minecraft:random_spread\", \"spacing\": " + spacing
                    + ", \"separation\": " + Math.max(2, spacing / 2) + ", \"salt\": " + salt + "}}";
            Files.writeString(worldgen.resolve("structure_set").resolve("winner_" + id + ".json"), set, StandardCharsets.UTF_8);
        }
        // Air in the template is ignored, so it doesn't overwrite the terrain.
        // Some cobblestone and stone bricks turn mossy or cracked, some glass panes become cobwebs,
        // and block_rot leaves out a share of the blocks.
        String processors = "{\"processors\": [{\"processor_type\": \"minecraft:block_ignore\", "
                + "\"blocks\": [{\"Name\": \"minecraft:air\"}]}, "
                + "{\"processor_type\": \"minecraft:rule\", \"rules\": ["
                + rule("minecraft:cobblestone", 0.35, "minecraft:mossy_cobblestone") + ", "
                + rule("minecraft:stone_bricks", 0.30, "minecraft:cracked_stone_bricks") + ", "
                + rule("minecraft:stone_bricks", 0.25, "minecraft:mossy_stone_bricks") + ", "
                + rule("minecraft:glass_pane", 0.50, "minecraft:cobweb") + "]}, "
                + "{\"processor_type\": \"minecraft:block_rot\", \"integrity\": 0.85}]}";
        // Rewritten on every rebuild, even when no ids were found.
        Files.writeString(worldgen.resolve("processor_list").resolve("winner_ruin.json"), processors, StandardCharsets.UTF_8);

        // The ruin count in the text is the number of ids found in this rebuild.
        Files.writeString(root.resolve("README.txt"),
                "Winner ruins for the modpack.\n\n"
                + "1. Copy the 'data' folder in here into the modpack's kubejs/ folder (so it becomes "
                + "kubejs/data/tensura_nations/...). Keep the older seasons' ruin files there too.\n"
                + "2. Publish the modpack. Every ruin in kubejs/data/tensura_nations/structure/winner_ruins ("
                + ids.size() + " right now) then generates in its own place in the world,\n"
                + "   so each past winner can be found. Players with existing worlds find them in chunks they "
                + "haven't explored yet.\n"
                + "3. To find one in game: /locate structure tensura_nations:winner_<id>\n"
                + "4. Run /season ruin rebuild on a server that already has the pack to refresh the data for "
                + "every ruin it finds.\n\n"
                + "ruins/<id>.json holds who built each ruin (nation, ruler, members, season).\n"
                + "How rare each ruin is: the config key ruinSpacingChunks (one per square of that many chunks); "
                + "it is used when this data is built.\n", StandardCharsets.UTF_8);
        // Counts ids from both folders, so it can be larger than the number of .nbt files in the
        // export folder.
        return ids.size();
    }

    /**
     * Builds one rule for a rule processor. The input matches the given block with the given
     * chance at any location, and the block becomes the output state with no properties.
     */
    private static String rule(String block, double probability, String output) {
        return "{\"input_predicate\": {\"predicate_type\": \"minecraft:random_block_match\", "
                + "\"block\": \"" + block + "\", \"probability\": " + probability + "}, "
                + "\"location_predicate\": {\"predicate_type\": \"minecraft:always_true\"}, "
                + "\"output_state\": {\"Name\": \"" + output + "\"}}";
    }

    /** Every ruin id this server knows about. */
    public static List<String> list(MinecraftServer server) {
        // Copying the sorted set gives the caller a list in alphabetical order that it may change
        // freely.
        return new ArrayList<>(knownIds(server, exportRoot(server)));
    }
}
