// Stand-in for net.neoforged.neoforge.capabilities.BlockCapability (NeoForge): a named capability of blocks; keeps the providers registered per block and per block entity type and answers queries.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockCapability<T, C> {
    private final ResourceLocation name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;
    private final Map<Block, List<IBlockCapabilityProvider<T, C>>> byBlock = new HashMap<>();
    private final Map<BlockEntityType<?>, List<ICapabilityProvider<BlockEntity, C, T>>> byBlockEntity = new HashMap<>();

    private BlockCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
    }

    /**
     * Each call here gives a new capability with its own providers, unlike NeoForge, where
     * creating the same name twice returns one shared instance.
     */
    public static <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return new BlockCapability<>(name, typeClass, contextClass);
    }

    /** A capability queried with the side (or null) it is asked from. */
    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Direction.class);
    }

    public static <T> BlockCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Void.class);
    }

    public ResourceLocation name() {
        return name;
    }

    public Class<T> typeClass() {
        return typeClass;
    }

    public Class<C> contextClass() {
        return contextClass;
    }

    void addProvider(Block block, IBlockCapabilityProvider<T, C> provider) {
        byBlock.computeIfAbsent(block, b -> new ArrayList<>()).add(provider);
    }

    @SuppressWarnings("unchecked")
    <BE extends BlockEntity> void addProvider(BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
        byBlockEntity.computeIfAbsent(type, t -> new ArrayList<>())
                .add((ICapabilityProvider<BlockEntity, C, T>) (ICapabilityProvider<?, C, T>) provider);
    }

    /** Whether any provider is registered for the block. */
    public boolean hasProviderFor(Block block) {
        return byBlock.containsKey(block);
    }

    /**
     * The capability at a position: the block's providers are asked first, in registration order,
     * then the providers of the block entity there. The first non-null answer wins.
     *
     * @param state       the state there, or null to read it from the level
     * @param blockEntity the block entity there, or null to read it from the level
     */
    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        // A null state is always read from the level here, even when a block entity is given,
        // unlike NeoForge, which then takes the block entity's own state.
        if (state == null) {
            state = level.getBlockState(pos);
        }
        List<IBlockCapabilityProvider<T, C>> blockProviders = byBlock.get(state.getBlock());
        if (blockProviders != null) {
            if (blockEntity == null && !byBlockEntity.isEmpty()) {
                blockEntity = level.getBlockEntity(pos);
            }
            for (IBlockCapabilityProvider<T, C> provider : blockProviders) {
                T found = provider.getCapability(level, pos, state, blockEntity, context);
                if (found != null) {
                    return found;
                }
            }
        }
        // Block entity providers are asked only after every block provider here, unlike NeoForge,
        // which turns them into block providers of the type's blocks, all asked in registration
        // order.
        if (byBlockEntity.isEmpty()) {
            return null;
        }
        if (blockEntity == null) {
            blockEntity = level.getBlockEntity(pos);
        }
        if (blockEntity == null) {
            return null;
        }
        List<ICapabilityProvider<BlockEntity, C, T>> entityProviders = byBlockEntity.get(blockEntity.getType());
        if (entityProviders != null) {
            for (ICapabilityProvider<BlockEntity, C, T> provider : entityProviders) {
                T found = provider.getCapability(blockEntity, context);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "BlockCapability[" + name + "]";
    }
}
