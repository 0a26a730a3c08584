// Stand-in for net.minecraft.world.level.block.SoulFireBlock (Minecraft): blue fire.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class SoulFireBlock extends BaseFireBlock {
    public SoulFireBlock(BlockBehaviour.Properties properties) {
        super(properties, 2.0f);
    }
}
