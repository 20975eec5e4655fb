// Stand-in for the host, Sodium: one quad of a built section mesh, in section-local coordinates.
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Per vertex: position (x, y, z), atlas uv, ARGB colour, packed light. {@code pos}, {@code state} and
 * {@code cullFace} are null for quads an additional section renderer wrote.
 */
public record BuiltQuad(TerrainRenderPass pass, @Nullable BlockPos pos, @Nullable BlockState state,
        @Nullable Direction cullFace, float[] positions, float[] uvs, int[] colors, int[] lights, int materialBits) {
}
