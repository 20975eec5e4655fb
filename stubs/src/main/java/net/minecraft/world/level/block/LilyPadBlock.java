// Stand-in for the host, Minecraft: a lily pad, floating on still water.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

public class LilyPadBlock extends VegetationBlock {
    public LilyPadBlock(BlockBehaviour.Properties properties) {
        super(Block.box(1, 0, 1, 15, 1.5, 15), properties);
    }

    @Override
    protected boolean mayPlaceOn(BlockState ground, BlockGetter level, BlockPos pos) {
        // Unlike Minecraft, ice is refused as ground here.
        return ground.getFluidState().getType() == Fluids.WATER && level.getFluidState(pos.above()).isEmpty();
    }
}
