// Stand-in for the host, Minecraft: the fluid in a block space (type, amount 0..8, falling).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps the amount and falling flag as plain fields, unlike Minecraft, where they are LEVEL and
 * FALLING properties of a state holder.
 */
public final class FluidState {
    private final Fluid type;
    final int amount;
    final boolean falling;

    FluidState(Fluid type, int amount, boolean falling) {
        this.type = type;
        this.amount = amount;
        this.falling = falling;
    }

    public Fluid getType() {
        return type;
    }

    public int getAmount() {
        return type.getAmount(this);
    }

    public boolean isEmpty() {
        return type.isEmpty();
    }

    public float getOwnHeight() {
        return type.getOwnHeight(this);
    }

    public float getHeight(BlockGetter level, BlockPos pos) {
        return type.getHeight(this, level, pos);
    }

    public Vec3 getFlow(BlockGetter level, BlockPos pos) {
        return type.getFlow(level, pos, this);
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    public boolean is(TagKey<Fluid> tag) {
        return type.is(tag);
    }

    public BlockState createLegacyBlock() {
        return type.createLegacyBlock(this);
    }

    @Override
    public String toString() {
        return type + (isEmpty() ? "" : "[amount=" + amount + (falling ? ",falling" : "") + "]");
    }
}
