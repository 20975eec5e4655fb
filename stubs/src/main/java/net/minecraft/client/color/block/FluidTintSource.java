// Stand-in for the host, Minecraft: the colour a fluid's faces are multiplied with.
package net.minecraft.client.color.block;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface FluidTintSource {
    int colorInWorld(FluidState fluid, BlockState state, BlockAndTintGetter level, BlockPos pos);
}
