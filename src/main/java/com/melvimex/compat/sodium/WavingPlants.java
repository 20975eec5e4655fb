package com.melvimex.compat.sodium;

import com.melvimex.client.shader.Shaders;

import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LilyPadBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Classifies a block into the material bits the terrain shaders read, so they can find the plants and
 * leaves they should wave and the blocks that emit light.
 */
public final class WavingPlants {
    /** Where the waving value starts within the bits. */
    public static final int SHIFT = 3;

    private WavingPlants() {}

    /** Set for blocks that emit light. */
    public static final int EMISSIVE = 32;

    /**
     * The material bits for a block state: 0 when shaders are off, otherwise {@link #EMISSIVE} for
     * light-emitting blocks combined with a {@link #SHIFT}ed value of 1 (a {@code VegetationBlock}),
     * 2 (upper half of a double plant), or 3 (leaves).
     */
    public static int bits(final BlockState state) {
        if (!Shaders.enabled()) return 0;
        int bits = state.getLightEmission() > 0 ? EMISSIVE : 0;
        // Leaves are checked first, and << binds tighter than |, so this is bits | 24.
        if (state.getBlock() instanceof LeavesBlock) return bits | 3 << SHIFT;
        if (!(state.getBlock() instanceof VegetationBlock)) return bits;
        // Lily pads are vegetation but don't wave.
        if (state.getBlock() instanceof LilyPadBlock) return bits;
        // The lower half of a double plant falls through to value 1, like any other vegetation.
        final boolean upper = state.getBlock() instanceof DoublePlantBlock
            && state.getValue(DoublePlantBlock.HALF) == DoubleBlockHalf.UPPER;
        return bits | (upper ? 2 : 1) << SHIFT;
    }
}
