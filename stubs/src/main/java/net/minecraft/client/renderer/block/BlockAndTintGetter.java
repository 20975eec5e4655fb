// Stand-in for the host, Minecraft: a block getter with light, tint and face shading, what meshing reads.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.LightLayer;

public interface BlockAndTintGetter extends BlockGetter {
    /** The shading of faces by the direction they look along. */
    CardinalLighting cardinalLighting();

    /** Light level 0..15 of one channel at a position. */
    int getBrightness(LightLayer layer, BlockPos pos);

}
