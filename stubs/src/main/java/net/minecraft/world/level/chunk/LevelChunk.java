// Stand-in for the host, Minecraft: one loaded 16-wide column of sections, its block entities and sky heights.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

public class LevelChunk implements BlockGetter {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;
    private final Long2ObjectOpenHashMap<BlockEntity> blockEntities = new Long2ObjectOpenHashMap<>();
    /** Per column (z * 16 + x): the lowest y from which every block up to the sky lets light through undimmed. */
    private final int[] skyTop = new int[256];

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        this.sections = new LevelChunkSection[level.getSectionsCount()];
        byte sky = (byte) (level.dimensionType().hasSkyLight() ? 15 : 0);
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection();
            Arrays.fill(sections[i].skyLight, sky);
        }
        Arrays.fill(skyTop, level.getMinY());
    }

    public Level getLevel() {
        return level;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    public BlockState getBlockState(int x, int y, int z) {
        int i = level.getSectionIndex(y);
        if (i < 0 || i >= sections.length) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        return sections[i].getBlockState(x, y, z);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    /** Stores the state (the level checks the height range); returns the state held before. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        return sections[level.getSectionIndex(pos.getY())].setBlockState(pos.getX(), pos.getY(), pos.getZ(), state);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos().asLong(), blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        blockEntities.remove(pos.asLong());
    }

    public int skyTop(int x, int z) {
        return skyTop[(z & 15) << 4 | (x & 15)];
    }

    public void setSkyTop(int x, int z, int y) {
        skyTop[(z & 15) << 4 | (x & 15)] = y;
    }

    /** Light of one layer at world coordinates inside this chunk's height range. */
    public int getLight(boolean sky, int x, int y, int z) {
        LevelChunkSection section = sections[level.getSectionIndex(y)];
        return (sky ? section.skyLight : section.blockLight)[LevelChunkSection.index(x, y, z)];
    }

    public void setLight(boolean sky, int x, int y, int z, int value) {
        LevelChunkSection section = sections[level.getSectionIndex(y)];
        (sky ? section.skyLight : section.blockLight)[LevelChunkSection.index(x, y, z)] = (byte) value;
    }

    /** Takes over another chunk's blocks, light and sky heights, as a chunk sent to a client would. */
    public void copyFrom(LevelChunk other) {
        for (int i = 0; i < sections.length; i++) {
            sections[i].copyFrom(other.sections[i]);
        }
        System.arraycopy(other.skyTop, 0, skyTop, 0, skyTop.length);
    }
}
