// Stand-in for the host, Minecraft: a block that falls when nothing holds it up (sand, gravel).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlock extends Block implements Fallable {
    public FallingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // Minecraft schedules this tick on every placement and shape update, whatever lies below,
        // and lets the tick decide whether the block falls.
        if (isFree(level.getBlockState(pos.below()))) level.scheduleTick(pos, this, getDelayAfterPlace());
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        if (isFree(level.getBlockState(pos.below()))) ticks.scheduleTick(pos, this, getDelayAfterPlace());
        return super.updateShape(state, level, ticks, pos, direction, neighborPos, neighborState, random);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (isFree(level.getBlockState(pos.below())) && pos.getY() >= level.getMinY()) {
            FallingBlockEntity entity = FallingBlockEntity.fall(level, pos, state);
            falling(entity);
        }
    }

    protected int getDelayAfterPlace() {
        return 2;
    }

    /** Configures the falling entity just made from this block. */
    protected void falling(FallingBlockEntity entity) {
    }

    /** Whether a falling block passes through this state: air, fluids, replaceable blocks. */
    public static boolean isFree(BlockState state) {
        // Fire does not count as free here; in Minecraft a falling block also passes through fire.
        return state.isAir() || state.liquid() || state.canBeReplaced();
    }
}
