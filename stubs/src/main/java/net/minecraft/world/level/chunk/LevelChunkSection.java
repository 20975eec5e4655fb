// Stand-in for the host, Minecraft: a 16x16x16 cube of block states with its sky and block light.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public final class LevelChunkSection {
    /** Null while the section holds only air. */
    private BlockState @Nullable [] states;
    private int nonAir;
    /**
     * The section holds its own light arrays here, while Minecraft keeps light in its light
     * engine's storage, not in LevelChunkSection.
     */
    final byte[] skyLight = new byte[4096];
    final byte[] blockLight = new byte[4096];

    static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states == null ? Blocks.AIR.defaultBlockState() : states[index(x, y, z)];
    }

    /** Returns the state held before. */
    BlockState setBlockState(int x, int y, int z, BlockState state) {
        if (states == null) {
            if (state.isAir()) return Blocks.AIR.defaultBlockState();
            states = new BlockState[4096];
            java.util.Arrays.fill(states, Blocks.AIR.defaultBlockState());
        }
        int i = index(x, y, z);
        BlockState old = states[i];
        states[i] = state;
        nonAir += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
        return old;
    }

    public boolean hasOnlyAir() {
        return nonAir == 0;
    }

    void copyFrom(LevelChunkSection other) {
        states = other.states == null ? null : other.states.clone();
        nonAir = other.nonAir;
        System.arraycopy(other.skyLight, 0, skyLight, 0, 4096);
        System.arraycopy(other.blockLight, 0, blockLight, 0, 4096);
    }
}
