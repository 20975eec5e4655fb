// Stand-in for the host, Minecraft: the absence of fluid.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class EmptyFluid extends Fluid {
    private final FluidState state = new FluidState(this, 0, false);

    @Override
    public FluidState defaultFluidState() {
        return state;
    }

    @Override
    protected int getAmount(FluidState state) {
        return 0;
    }

    @Override
    protected boolean isEmpty() {
        return true;
    }

    /**
     * Unlike Minecraft's EmptyFluid, whose height is always 0, the inherited getHeight gives 1.0
     * beneath another empty cell.
     */
    @Override
    protected float getOwnHeight(FluidState state) {
        return 0;
    }

    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        return Blocks.AIR.defaultBlockState();
    }
}
