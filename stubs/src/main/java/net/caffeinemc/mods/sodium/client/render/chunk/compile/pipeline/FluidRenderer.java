// Stand-in for the host, Sodium: the block-shaped fluid surfaces of a section.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

import java.util.Arrays;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuiltQuad;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.Material;
import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class FluidRenderer {
    /** Per face, the unit cube's corners counter-clockwise seen from outside (by Direction ordinal); y 1 is the fluid's top. */
    private static final int[][] CORNERS = new int[6][];
    private final BlockPos.MutableBlockPos neighbor = new BlockPos.MutableBlockPos();

    static {
        CORNERS[Direction.DOWN.ordinal()] = new int[] {0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1};
        CORNERS[Direction.UP.ordinal()] = new int[] {0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0};
        CORNERS[Direction.NORTH.ordinal()] = new int[] {1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0};
        CORNERS[Direction.SOUTH.ordinal()] = new int[] {0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1};
        CORNERS[Direction.WEST.ordinal()] = new int[] {0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1};
        CORNERS[Direction.EAST.ordinal()] = new int[] {1, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0};
    }

    /** A quad per side bordering neither the same fluid nor a full opaque block (a lowered top shows under one). */
    public void render(LevelSlice level, BlockState blockState, FluidState fluid, BlockPos pos, BlockPos origin, ChunkBuildBuffers buffers) {
        FluidModel model = Minecraft.getInstance().getModelManager().getFluidStateModelSet().get(fluid);
        Material material = Material.forLayer(model.layer());
        int tint = model.fluidTintSource() != null ? model.fluidTintSource().colorInWorld(fluid, blockState, level, pos) : -1;
        // One height serves the whole top and one light all four vertices in this stub; Sodium's
        // fluid renderer gives each corner its own height and light.
        float top = fluid.getHeight(level, pos);
        int[] lights = new int[4];
        Arrays.fill(lights, LevelRenderer.getLightCoords(level, pos));
        for (Direction side : Direction.values()) {
            BlockState next = level.getBlockState(this.neighbor.setWithOffset(pos, side));
            if (next.getFluidState().getType().isSame(fluid.getType()) || next.isSolidRender() && (side != Direction.UP || top >= 1.0F)) continue;
            boolean flat = side.getAxis() == Direction.Axis.Y;
            // Sides show the upper half of the twice as large flowing texture.
            TextureAtlasSprite sprite = flat ? model.stillMaterial().sprite() : model.flowingMaterial().sprite();
            int[] corners = CORNERS[side.ordinal()];
            float[] positions = new float[12];
            float[] uvs = new float[8];
            for (int i = 0; i < 4; i++) {
                float x = corners[i * 3], y = corners[i * 3 + 1] * top, z = corners[i * 3 + 2];
                positions[i * 3] = pos.getX() - origin.getX() + x;
                positions[i * 3 + 1] = pos.getY() - origin.getY() + y;
                positions[i * 3 + 2] = pos.getZ() - origin.getZ() + z;
                uvs[i * 2] = flat ? sprite.getU(x) : sprite.getU((side.getAxis() == Direction.Axis.X ? z : x) * 0.5F);
                uvs[i * 2 + 1] = flat ? sprite.getV(z) : sprite.getV((1.0F - y) * 0.5F);
            }
            int[] colors = new int[4];
            Arrays.fill(colors, BlockRenderer.shade(tint, level, positions));
            buffers.push(new BuiltQuad(material.pass, pos.immutable(), blockState, side, positions, uvs, colors, lights, material.bits()));
        }
    }
}
