// Stand-in for the host, Minecraft: a snapshot of a section and its neighbourhood (blocks and light), read by meshing.
package net.minecraft.client.renderer.chunk;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

public final class RenderSectionRegion implements BlockAndTintGetter {
    /** Blocks copied around the section on each side; enough for the mod's padded sample grid. */
    private static final int PAD = 8;
    private static final int SIZE = 16 + 2 * PAD;

    private final Level level;
    private final int minX, minY, minZ;
    private final BlockState[] states = new BlockState[SIZE * SIZE * SIZE];
    private final byte[] sky = new byte[SIZE * SIZE * SIZE];
    private final byte[] block = new byte[SIZE * SIZE * SIZE];

    public RenderSectionRegion(Level level, int sectionX, int sectionY, int sectionZ) {
        this.level = level;
        this.minX = (sectionX << 4) - PAD;
        this.minY = (sectionY << 4) - PAD;
        this.minZ = (sectionZ << 4) - PAD;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < states.length; i++) {
            pos.set(minX + i % SIZE, minY + i / (SIZE * SIZE), minZ + i / SIZE % SIZE);
            states[i] = level.getBlockState(pos);
            // The game's region reads light from the level's light engine when asked; here sky and
            // block light are copied when the snapshot is built, so later light changes are not
            // seen.
            sky[i] = (byte) level.getBrightness(LightLayer.SKY, pos);
            block[i] = (byte) level.getBrightness(LightLayer.BLOCK, pos);
        }
    }

    private int index(BlockPos pos) {
        int x = pos.getX() - minX, y = pos.getY() - minY, z = pos.getZ() - minZ;
        if (x < 0 || y < 0 || z < 0 || x >= SIZE || y >= SIZE || z >= SIZE) {
            return -1;
        }
        return x + z * SIZE + y * SIZE * SIZE;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int i = index(pos);
        return i < 0 ? level.getBlockState(pos) : states[i];
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        int i = index(pos);
        if (i < 0) {
            return level.getBrightness(layer, pos);
        }
        return layer == LightLayer.SKY ? sky[i] : block[i];
    }

    @Override
    public CardinalLighting cardinalLighting() {
        return level.cardinalLighting();
    }
}
