// Stand-in for the host, Sodium: turns a block's model into section quads.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuiltQuad;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.Material;
import net.caffeinemc.mods.sodium.client.render.model.AbstractBlockRenderContext;
import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.ARGB;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

public class BlockRenderer extends AbstractBlockRenderContext {
    private final ChunkBuildBuffers buffers;
    private final List<BlockStateModelPart> parts = new ArrayList<>();
    private final BlockPos.MutableBlockPos lightPos = new BlockPos.MutableBlockPos();
    private BlockState state;
    private BlockPos origin = BlockPos.ZERO;

    public BlockRenderer(LevelSlice level, ChunkBuildBuffers buffers) {
        super(level);
        this.buffers = buffers;
    }

    public void renderModel(BlockStateModel model, BlockState state, BlockPos pos, BlockPos origin) {
        this.state = state;
        this.pos = pos.immutable();
        this.origin = origin;
        // The random used next is seeded from pos.asLong() here, so variants can differ from the
        // game's, which seeds model randomness from the block state's getSeed(pos).
        this.parts.clear();
        // Seeded by position, so a block keeps its model variant across rebuilds.
        model.collectParts(RandomSource.create(pos.asLong()), this.parts);
        for (Direction side : Direction.values()) {
            Boolean draw = null;
            for (BlockStateModelPart part : this.parts) {
                for (BakedQuad quad : part.getQuads(side)) {
                    if (draw == null) draw = this.shouldDrawSide(side);
                    if (draw) this.bufferQuad(quad, side);
                }
            }
        }
        for (BlockStateModelPart part : this.parts) {
            for (BakedQuad quad : part.getQuads(null)) this.bufferQuad(quad, null);
        }
    }

    private void bufferQuad(BakedQuad quad, @Nullable Direction cullFace) {
        Material material = Material.forLayer(quad.materialInfo().layer());
        int tint = -1;
        if (quad.materialInfo().tintIndex() >= 0) {
            BlockTintSource source = Minecraft.getInstance().getBlockColors().getTintSource(this.state, quad.materialInfo().tintIndex());
            if (source != null) tint = source.colorInWorld(this.state, this.level, this.pos);
        }
        // Flat light: a culled face takes the light of the block in front of it.
        int light = LevelRenderer.getLightCoords(this.level, cullFace == null ? this.pos : this.lightPos.setWithOffset(this.pos, cullFace));
        float[] positions = new float[12];
        float[] uvs = new float[8];
        for (int i = 0; i < 4; i++) {
            Vector3fc p = quad.position(i);
            positions[i * 3] = p.x() + this.pos.getX() - this.origin.getX();
            positions[i * 3 + 1] = p.y() + this.pos.getY() - this.origin.getY();
            positions[i * 3 + 2] = p.z() + this.pos.getZ() - this.origin.getZ();
            uvs[i * 2] = UVPair.unpackU(quad.packedUV(i));
            uvs[i * 2 + 1] = UVPair.unpackV(quad.packedUV(i));
        }
        // Every vertex of a quad gets the same colour and light here; Sodium's block renderer
        // works them out per vertex through its light pipeline, with smooth lighting and ambient
        // occlusion.
        int[] colors = new int[4];
        Arrays.fill(colors, shade(tint, this.level, positions));
        int[] lights = new int[4];
        Arrays.fill(lights, light);
        this.buffers.push(new BuiltQuad(material.pass, this.pos, this.state, cullFace, positions, uvs, colors, lights, material.bits()));
    }

    /** The tint, opaque, darkened by the level's directional shading for the quad's normal. */
    static int shade(int tint, BlockAndTintGetter level, float[] p) {
        // Every quad is shaded here, even one whose model turns shading off, which Minecraft
        // leaves unshaded.
        float ax = p[3] - p[0], ay = p[4] - p[1], az = p[5] - p[2];
        float bx = p[6] - p[0], by = p[7] - p[1], bz = p[8] - p[2];
        float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
        float length2 = nx * nx + ny * ny + nz * nz;
        if (length2 == 0.0F) return tint | 0xFF000000;
        CardinalLighting light = level.cardinalLighting();
        float shade = (nx * nx * (nx > 0 ? light.east() : light.west()) + ny * ny * (ny > 0 ? light.up() : light.down())
                + nz * nz * (nz > 0 ? light.south() : light.north())) / length2;
        return ARGB.scaleRGB(tint | 0xFF000000, Math.min(shade, 1.0F));
    }
}
