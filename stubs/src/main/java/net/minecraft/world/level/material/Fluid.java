// Stand-in for the host, Minecraft: a fluid type (empty, a source, or a flowing variant).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class Fluid {
    private final Holder.Reference<Fluid> builtInRegistryHolder = BuiltInRegistries.FLUID.createIntrusiveHolder(this);

    public abstract FluidState defaultFluidState();

    public boolean isSame(Fluid other) {
        return other == this;
    }

    public boolean is(TagKey<Fluid> tag) {
        return builtInRegistryHolder.is(tag);
    }

    protected abstract int getAmount(FluidState state);

    protected boolean isEmpty() {
        return false;
    }

    protected abstract BlockState createLegacyBlock(FluidState state);

    protected float getOwnHeight(FluidState state) {
        return state.getAmount() / 9.0F;
    }

    /** A full block when the same fluid stands above, else the fluid's own height. */
    protected float getHeight(FluidState state, BlockGetter level, BlockPos pos) {
        return isSame(level.getFluidState(pos.above()).getType()) ? 1.0F : getOwnHeight(state);
    }

    /**
     * The horizontal direction the surface runs in: towards lower neighbours of the same fluid and
     * towards open cells (where it drains onto any fluid below), weighted by the height drop.
     */
    protected Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state) {
        float own = state.getOwnHeight();
        double fx = 0, fz = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            cursor.setWithOffset(pos, direction);
            FluidState neighbor = level.getFluidState(cursor);
            float drop;
            if (isSame(neighbor.getType())) {
                drop = own - neighbor.getOwnHeight();
            } else if (neighbor.isEmpty() && !level.getBlockState(cursor).isCollisionShapeFullBlock(level, cursor)) {
                FluidState below = level.getFluidState(cursor.move(Direction.DOWN));
                drop = isSame(below.getType()) ? own - (below.getOwnHeight() - 0.8888889F) : own;
            } else {
                continue;
            }
            fx += direction.getStepX() * drop;
            fz += direction.getStepZ() * drop;
        }
        return new Vec3(fx, 0, fz).normalize();
    }

    @Override
    public String toString() {
        return "Fluid{" + BuiltInRegistries.FLUID.getKey(this) + "}";
    }
}
