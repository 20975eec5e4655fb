// Stand-in for the host, Minecraft: a liquid, as its source fluid or its flowing fluid (amount 1..8, maybe falling).
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public class FlowingFluid extends Fluid {
    private final boolean source;
    private final Supplier<? extends LiquidBlock> block;
    private FlowingFluid sourceFluid, flowingFluid;
    // [amount][falling]; amount 0 is unused.
    private final FluidState[][] states = new FluidState[9][2];

    private FlowingFluid(boolean source, Supplier<? extends LiquidBlock> block) {
        this.source = source;
        this.block = block;
        for (int amount = 1; amount <= 8; amount++) {
            states[amount][0] = new FluidState(this, amount, false);
            states[amount][1] = new FluidState(this, amount, true);
        }
    }

    /** A liquid's source and flowing fluids, linked to each other; index 0 is the source. */
    public static FlowingFluid[] create(Supplier<? extends LiquidBlock> block) {
        FlowingFluid still = new FlowingFluid(true, block), flowing = new FlowingFluid(false, block);
        still.sourceFluid = flowing.sourceFluid = still;
        still.flowingFluid = flowing.flowingFluid = flowing;
        return new FlowingFluid[]{still, flowing};
    }

    public Fluid getSource() {
        return sourceFluid;
    }

    public FluidState getSource(boolean falling) {
        return sourceFluid.states[8][falling ? 1 : 0];
    }

    public FluidState getFlowing(int amount, boolean falling) {
        return flowingFluid.states[Math.max(1, Math.min(8, amount))][falling ? 1 : 0];
    }

    @Override
    public FluidState defaultFluidState() {
        return source ? getSource(false) : getFlowing(8, false);
    }

    @Override
    public boolean isSame(Fluid other) {
        return other == sourceFluid || other == flowingFluid;
    }

    @Override
    protected int getAmount(FluidState state) {
        return state.amount;
    }

    /** The liquid block whose LEVEL encodes this state: 0 a source, 8 - amount flowing, +8 falling. */
    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        int level = source ? 0 : 8 - Math.min(state.amount, 8) + (state.falling ? 8 : 0);
        return block.get().defaultBlockState().setValue(LiquidBlock.LEVEL, level);
    }
}
