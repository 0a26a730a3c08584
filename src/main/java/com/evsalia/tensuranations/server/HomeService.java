package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.block.ThresholdVeilBlock;
import com.evsalia.tensuranations.data.Citizen;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.BedBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Finds the nation's existing homes — closed room components around its beds. Scanning
 * periodically lets the automatic assignment fill those beds.
 */
public final class HomeService
{
    private HomeService() {}

    /**
     * One closed room. {@code space} counts the room's cells without beds — beds standing in the
     * room don't make it smaller. {@code w/d/h} are the room's bounding box: width, depth and height.
     */
    public record Room(boolean valid, long key, int space, String problem,
                       int w, int d, int h)
    {
        /**
         * Invalid rooms have no bounding box, so it stays 0.
         */
        Room(boolean valid, long key, int space, String problem)
        {
            this(valid, key, space, problem, 0, 0, 0);
        }
    }

    /** Every 200 ticks, rescan each nation whose last home scan is older than the configured interval. */
    public static void register()
    {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) ->
        {
            MinecraftServer server = event.getServer();
            // At the normal 20 ticks per second this runs every 10 seconds.
            if (server.getTickCount() % 200 != 0) return;

            long now = System.currentTimeMillis();
            // Minutes to milliseconds: 5 minutes gives 300000.
            long interval = Config.HOME_SCAN_MINUTES.get() * 60000L;
            for (Nation nation : NationData.get(server).all())
                if (now - nation.lastHomeScan >= interval) scan(server, nation);
        });
    }

    /**
     * Doors, trapdoors, gates and the Threshold Veil are a room's doorways; the room's flood
     * does not pass through them.
     */
    static boolean isDoor(BlockState state)
    {
        return state.getBlock() instanceof DoorBlock
                || state.getBlock() instanceof FenceGateBlock
                || state.getBlock() instanceof TrapDoorBlock
                || state.is(TensuraNations.THRESHOLD_VEIL.get());
    }

    /** Threshold Veils found by the last room flood, sealed by the scan once the room is valid. */
    static final LongArrayList LAST_VEILS = new LongArrayList();

    /** Seal Threshold Veils from each given position, spreading through connected veils. */
    static void sealVeils(ServerLevel level, LongCollection veils)
    {
        LongOpenHashSet seen = new LongOpenHashSet();
        LongArrayFIFOQueue open = new LongArrayFIFOQueue();
        for (LongIterator it = veils.iterator(); it.hasNext(); )
        {
            long veil = it.nextLong();
            if (seen.add(veil)) open.enqueue(veil);
        }

        // seen counts every position looked at, not only veils, so the 4096 limit bounds the work,
        // not the number of veils sealed.
        while (!open.isEmpty() && seen.size() < 4096)
        {
            BlockPos pos = BlockPos.of(open.dequeueLong());
            BlockState state = level.getBlockState(pos);
            // Non-veil positions are dropped here without spreading, so sealing only follows
            // connected veils.
            if (!(state.getBlock() instanceof ThresholdVeilBlock)) continue;

            // Writes only when the state changes; UPDATE_CLIENTS sends the change to clients
            // without neighbour updates.
            if (!state.getValue(ThresholdVeilBlock.SEALED))
                level.setBlock(pos, state.setValue(ThresholdVeilBlock.SEALED, true), Block.UPDATE_CLIENTS);

            for (Direction side : Direction.values())
            {
                long next = pos.relative(side).asLong();
                if (seen.add(next)) open.enqueue(next);
            }
        }
    }

    /** Can this position be part of the room? Not a door, and either a bed or without collision. */
    static boolean open(ServerLevel level, BlockPos pos, BlockState state)
    {
        // Checked before the collision test because an open door or gate has no collision shape;
        // without this order an open door would let the flood out of the room.
        if (isDoor(state)) return false;
        // Beds have collision, yet they are room cells so the flood crosses them and they stay
        // inside the bounding box.
        if (state.getBlock() instanceof BedBlock) return true;
        return state.getCollisionShape(level, pos).isEmpty();
    }

    /** Flood the room around one bed, or explain why there isn't one. */
    public static Room roomOf(ServerLevel level, Nation nation, BlockPos bed)
    {
        int cap = Config.MAX_ROOM_SPACE.get();
        // The flood starts above the bed; a blocked start means there is no room.
        BlockPos start = bed.above();
        if (!open(level, start, level.getBlockState(start)))
            return new Room(false, 0, 0, "blocked above the bed");

        LongOpenHashSet seen = new LongOpenHashSet();
        LongArrayFIFOQueue open = new LongArrayFIFOQueue();
        open.enqueue(start.asLong());
        seen.add(start.asLong());

        boolean door = false;
        // Shared static state, refilled by every flood: read it before the next roomOf call.
        LAST_VEILS.clear();
        // The room's key is its smallest packed position, so flooding the same room from any of
        // its beds yields the same key, and beds sharing a room share a key.
        long key = Long.MAX_VALUE;
        // Count the room's cells without beds and track its bounding box.
        int space = 0;
        int x1 = Integer.MAX_VALUE, y1 = Integer.MAX_VALUE, z1 = Integer.MAX_VALUE,
            x2 = Integer.MIN_VALUE, y2 = Integer.MIN_VALUE, z2 = Integer.MIN_VALUE;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        while (!open.isEmpty())
        {
            long packed = open.dequeueLong();
            mutable.set(packed);

            // Checks run as cells are dequeued, so the space returned on failure counts only the
            // cells visited so far.
            if (level.canSeeSky(mutable)) return new Room(false, 0, space, "no roof");
            // A cell outside this nation's land means the room reaches the outside.
            if (NationData.get(level.getServer()).ownerAt(level, mutable) != nation)
                return new Room(false, 0, space, "open to the outside");

            if (!(level.getBlockState(mutable).getBlock() instanceof BedBlock)) space++;
            key = Math.min(key, packed);
            x1 = Math.min(x1, mutable.getX()); x2 = Math.max(x2, mutable.getX());
            y1 = Math.min(y1, mutable.getY()); y2 = Math.max(y2, mutable.getY());
            z1 = Math.min(z1, mutable.getZ()); z2 = Math.max(z2, mutable.getZ());

            // seen also holds queued, not yet visited cells, so this limits cells reached. With a
            // cap of 200, reaching the 201st cell rejects the room.
            if (seen.size() > cap) return new Room(false, 0, space, "not closed in");

            for (Direction side : Direction.values())
            {
                BlockPos next = mutable.relative(side);
                long nextKey = next.asLong();
                if (seen.contains(nextKey)) continue;
                // An unloaded neighbour leaves the result unknown: say so.
                if (!level.isLoaded(next)) return new Room(false, 0, space, "not loaded");

                BlockState state = level.getBlockState(next);
                // Doors are never added to seen, so one door can be reached from several cells and
                // LAST_VEILS may hold duplicates; sealVeils drops them with its own seen set.
                if (isDoor(state))
                {
                    door = true;
                    if (state.getBlock() instanceof ThresholdVeilBlock) LAST_VEILS.add(nextKey);
                }
                else if (open(level, next, state))
                {
                    seen.add(nextKey);
                    open.enqueue(nextKey);
                }
            }
        }

        // Rooms without a door or too small still return their key, unlike the earlier failures.
        if (!door) return new Room(false, key, space, "no door");
        if (space < Config.MIN_ROOM_SPACE.get()) return new Room(false, key, space, "too small");

        // Width is the x extent, depth the z extent, height the y extent: cells at x 3..6, z
        // 10..11, y 64..66 give 4, 2, 3.
        return new Room(true, key, space, "",
                x2 - x1 + 1, z2 - z1 + 1, y2 - y1 + 1);
    }

    public static void scan(MinecraftServer server, Nation nation)
    {
        // Stamped first, so a nation without a level is not retried before the next interval
        // either.
        nation.lastHomeScan = System.currentTimeMillis();
        ServerLevel level = NationService.levelOf(server, nation);
        if (level == null) return;

        Set<Long> loaded = new HashSet<>();
        List<BlockPos> beds = new ArrayList<>();
        for (long packed : nation.chunks)
        {
            // getChunkNow does not load chunks; it returns null for one that isn't loaded.
            LevelChunk chunk = level.getChunkSource()
                    .getChunkNow(ChunkPos.getX(packed), ChunkPos.getZ(packed));
            // Homes in unloaded chunks keep their place as they were.
            if (chunk == null) continue;

            loaded.add(packed);
            for (BlockEntity blockEntity : chunk.getBlockEntities().values())
            {
                // Only the head half of each bed counts.
                if (blockEntity instanceof BedBlockEntity
                        && blockEntity.getBlockState().hasProperty(BedBlock.PART)
                        && blockEntity.getBlockState().getValue(BedBlock.PART) == BedPart.HEAD)
                    beds.add(blockEntity.getBlockPos());
            }
        }

        // Keep known homes only in unloaded chunks; those in loaded chunks are found again below.
        Map<Long, Long> merged = new LinkedHashMap<>();
        // Bed keys are packed block positions, converted here to the chunk they stand in.
        for (Map.Entry<Long, Long> entry : nation.homeBeds.entrySet())
            if (!loaded.contains(new ChunkPos(BlockPos.of(entry.getKey())).toLong()))
                merged.put(entry.getKey(), entry.getValue());

        // Rooms of the kept beds keep their recorded size too.
        Map<Long, int[]> rooms = new LinkedHashMap<>();
        for (long room : merged.values())
            if (nation.homeRooms.containsKey(room)) rooms.put(room, nation.homeRooms.get(room));

        Map<Long, Integer> beyondCap = new HashMap<>();
        // Counting starts from the kept beds, so the per-home bed limit includes beds in unloaded
        // chunks.
        for (long room : merged.values()) beyondCap.merge(room, 1, Integer::sum);
        Long2LongOpenHashMap grown = new Long2LongOpenHashMap();

        int cap = Config.BEDS_PER_HOME.get();
        for (BlockPos bed : beds)
        {
            Room room = roomOf(level, nation, bed);
            if (!room.valid()) continue;
            // Seal the veils around a valid room.
            if (!LAST_VEILS.isEmpty()) sealVeils(level, new LongArrayList(LAST_VEILS));

            int used = beyondCap.getOrDefault(room.key(), 0);
            // With a limit of 2, a third bed in the same room is not a home; block entity order
            // decides which beds count.
            if (used >= cap) continue;

            beyondCap.put(room.key(), used + 1);
            // Layout: space, width, depth, height, then the position of the first bed that
            // registered the room.
            rooms.putIfAbsent(room.key(),
                    new int[]{ room.space(), room.w(), room.d(), room.h(), bed.getX(), bed.getY(), bed.getZ() });
            merged.put(bed.asLong(), room.key());
            grown.put(bed.asLong(), room.key());
        }

        nation.homeBeds.clear();
        nation.homeBeds.putAll(merged);
        nation.homeRooms.clear();
        nation.homeRooms.putAll(rooms);
        // Counts distinct room keys, including rooms kept from unloaded chunks.
        nation.homesFound = beyondCap.size();
        // Runs after the maps are replaced, so seats on beds that are no longer homes are dropped.
        assign(nation);

        NationData.get(server).setDirty();
    }

    /** Could this citizen's body fit into this room at all? Citizens without a size fit anywhere. */
    public static boolean fits(Citizen citizen, int[] room)
    {
        if (room == null)
        {
            return false;
        }

        // If only one dimension is positive, the other rounds to 0 or less and always passes.
        if (citizen.width <= 0 && citizen.height <= 0) return true;

        // Rounded up to whole blocks: width 0.6 needs 1, height 1.8 needs 2.
        int width  = (int) Math.ceil(citizen.width);
        int height = (int) Math.ceil(citizen.height);
        // The narrower horizontal side is compared, since the room's orientation is not
        // considered.
        return Math.min(room[1], room[2]) >= width
                && room[3] >= height;
    }

    /** The room a bed belongs to, or null. */
    static int[] roomOfBed(Nation nation, long bed)
    {
        Long room = nation.homeBeds.get(bed);
        return room == null ? null : nation.homeRooms.get(room);
    }

    /**
     * Keep every valid seat, then give each citizen without one the nearest free bed that fits.
     * Pinned seats are kept even when the citizen doesn't fit.
     */
    static void assign(Nation nation)
    {
        Set<Long> taken = new HashSet<>();
        // When two citizens hold the same bed, the first in roster order keeps it.
        for (Citizen citizen : nation.roster.values())
        {
            boolean keep = citizen.home != 0
                    && nation.homeBeds.containsKey(citizen.home)
                    && !taken.contains(citizen.home);
            if (keep && (citizen.pinned || fits(citizen, roomOfBed(nation, citizen.home))))
            {
                taken.add(citizen.home);
            }
            else
            {
                // A citizen that loses its bed has to settle again.
                if (citizen.home != 0) citizen.settled = false;
                citizen.home = 0;
                // A pin survives only while its bed is still a home and not taken by someone
                // earlier.
                if (!keep) citizen.pinned = false;
            }
        }

        for (Citizen citizen : nation.roster.values())
        {
            if (citizen.home != 0) continue;

            // 0 means no recorded position, as 0 means no home for a seat.
            BlockPos anchor = citizen.lastPos == 0 ? nation.core : BlockPos.of(citizen.lastPos);
            long best = 0;
            double bestDistance = Double.MAX_VALUE;
            for (long bed : nation.homeBeds.keySet())
            {
                if (taken.contains(bed) || !fits(citizen, roomOfBed(nation, bed))) continue;

                double distance = BlockPos.of(bed).distSqr(anchor);
                // Strictly less, so ties keep the bed met first in homeBeds order.
                if (distance < bestDistance) { bestDistance = distance; best = bed; }
            }
            if (best == 0) continue;

            citizen.home = best;
            citizen.settled = false;
            taken.add(best);
        }
    }

    /**
     * Pin the citizen to what the client offered: {@code "auto"}, {@code "bed:"+packed bed
     * position}, or a room key. Only the citizen's owner, the Ruler or the Co-Ruler may choose.
     */
    public static int choose(ServerPlayer player, UUID brother, String token)
    {
        Nation nation = NationData.get(player.getServer()).of(player.getUUID());
        if (nation == null || !nation.roster.containsKey(brother))
        {
            NationService.say(player, NationService.err("That isn't one of your nation's citizens."));
            return 0;
        }
        if (!CitizenService.requireLectern(player)) return 0;

        Citizen citizen = nation.roster.get(brother);
        if (!player.getUUID().equals(citizen.owner) && !nation.powerOf(player.getUUID()).canLead())
        {
            NationService.say(player, NationService.err("Only its owner, the Ruler or the Co-Ruler can choose "
                    + citizen.name + "'s home."));
            return 0;
        }

        if (token.equals("auto"))
        {
            // Unpin and let the automatic assignment pick a fitting bed, which can be none.
            citizen.pinned = false;
            citizen.home = 0;
            assign(nation);
            NationData.get(player.getServer()).setDirty();
            NationService.say(player, NationService.ok(citizen.home == 0
                    ? citizen.name + " will get the next free home it fits in."
                    : citizen.name + " was given a home automatically."));
            return 1;
        }
        if (token.startsWith("bed:"))
            return chooseBed(player, nation, citizen, Long.parseLong(token.substring(4)));

        long room = Long.parseLong(token);
        int[] size = nation.homeRooms.get(room);
        if (size == null)
        {
            NationService.say(player, NationService.err("That home isn't there anymore. Check homes again."));
            return 0;
        }
        Set<Long> occupiedBeds = new HashSet<>();
        // The citizen itself is left out, so its current bed counts as free in that room.
        for (Citizen other : nation.roster.values())
            if (other != citizen && other.home != 0) occupiedBeds.add(other.home);
        long seat = 0;
        // Takes the first free bed of the room in homeBeds order.
        for (Map.Entry<Long, Long> bed : nation.homeBeds.entrySet())
            if (bed.getValue() == room && !occupiedBeds.contains(bed.getKey())) { seat = bed.getKey(); break; }
        if (seat == 0)
        {
            NationService.say(player, NationService.err("Every bed in that home is taken."));
            return 0;
        }
        citizen.home = seat;
        citizen.pinned = true;
        citizen.settled = false;
        NationData.get(player.getServer()).setDirty();
        // The seat is pinned even when the citizen doesn't fit; the message only warns.
        NationService.say(player, fits(citizen, size)
                ? NationService.ok(citizen.name + " moves into the home at " + size[4] + ", " + size[5] + ", " + size[6] + ".")
                : NationService.err(citizen.name + " moves in, but it may be too big for that home ("
                  + size[1] + "x" + size[2] + ", " + size[3] + " high)."));
        return 1;
    }

    /** Can this player move this citizen? Its owner can, and so can whoever can lead the nation. */
    static boolean canChoose(ServerPlayer player, Nation nation, Citizen citizen)
    {
        return player.getUUID().equals(citizen.owner) || nation.powerOf(player.getUUID()).canLead();
    }

    /**
     * Move a citizen onto the selected bed. A free bed is taken directly. A taken bed's occupant
     * moves to this citizen's old bed when it had one, otherwise the occupant gets a fitting bed
     * automatically, or none.
     */
    static int chooseBed(ServerPlayer player, Nation nation, Citizen citizen, long bed)
    {
        int[] size = null;
        Long room = nation.homeBeds.get(bed);
        if (room != null)
            size = nation.homeRooms.get(room);
        if (size == null)
        {
            NationService.say(player, NationService.err(
                    "That bed doesn't count as a home anymore. Check homes again."));
            return 0;
        }
        if (citizen.home == bed)
        {
            NationService.say(player, NationService.ok(citizen.name + " already sleeps in that bed."));
            return 1;
        }

        Citizen occupant = null;
        for (Citizen other : nation.roster.values())
        {
            if (other != citizen && other.home == bed)
            {
                occupant = other;
                break;
            }
        }
        String at = BlockPos.of(bed).getX() + ", " + BlockPos.of(bed).getY() + ", " + BlockPos.of(bed).getZ();
        if (occupant != null)
        {
            if (!canChoose(player, nation, occupant))
            {
                NationService.say(player, NationService.err(
                        occupant.name + " sleeps there, and only its owner, the Ruler or the Co-Ruler can move it."));
                return 0;
            }
            // 0 when the citizen had no bed or its bed no longer counts as a home.
            long moveTo = citizen.home == 0 || !nation.homeBeds.containsKey(citizen.home) ? 0 : citizen.home;
            occupant.home = moveTo;
            // The occupant is pinned only when it receives the old bed; no fit check applies to
            // it.
            occupant.pinned = moveTo != 0;
            occupant.settled = false;
            citizen.home = bed;
            citizen.pinned = true;
            citizen.settled = false;
            // Runs after the citizen is pinned to the bed, so assign keeps that seat and only
            // places the occupant.
            if (moveTo == 0) assign(nation);
            NationData.get(player.getServer()).setDirty();
            NationService.say(player, NationService.ok(citizen.name + " takes the bed at " + at + ". "
                    + (occupant.home != 0 ? occupant.name + " moves to " + citizen.name + "'s old bed."
                                          : occupant.name + " gets the next free bed it fits in.")));
            return 1;
        }

        citizen.home = bed;
        citizen.pinned = true;
        citizen.settled = false;
        NationData.get(player.getServer()).setDirty();
        NationService.say(player, fits(citizen, size)
                ? NationService.ok(citizen.name + " will sleep in the bed at " + at + ".")
                : NationService.err(citizen.name + " moves in, but it may be too big for that home ("
                  + size[1] + "x" + size[2] + ", " + size[3] + " high)."));
        return 1;
    }

    /** Home beds no citizen sleeps in. */
    public static int freeBeds(Nation nation)
    {
        Set<Long> used = new HashSet<>();
        for (Citizen citizen : nation.roster.values())
            if (citizen.home != 0) used.add(citizen.home);
        int count = 0;
        // Counts only beds that are homes; citizens pointing at beds no longer listed don't change
        // the result.
        for (long bed : nation.homeBeds.keySet())
            if (!used.contains(bed)) count++;
        return count;
    }
}
