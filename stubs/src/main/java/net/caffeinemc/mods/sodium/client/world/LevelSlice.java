// Stand-in for the host, Sodium: a copy of the blocks a section build reads, taken on the main thread.
package net.caffeinemc.mods.sodium.client.world;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Blocks outside the copied volume read as air; light and tints come from the level. */
public final class LevelSlice implements BlockAndTintGetter {
    private final BlockAndTintGetter level;
    private final BoundingBox volume;
    private final BlockState[] states;

    private LevelSlice(BlockAndTintGetter level, BoundingBox volume) {
        this.level = level;
        this.volume = volume;
        this.states = new BlockState[(volume.maxX() - volume.minX() + 1) * (volume.maxY() - volume.minY() + 1) * (volume.maxZ() - volume.minZ() + 1)];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = volume.minY(); y <= volume.maxY(); y++) {
            for (int z = volume.minZ(); z <= volume.maxZ(); z++) {
                for (int x = volume.minX(); x <= volume.maxX(); x++) this.states[this.index(x, y, z)] = level.getBlockState(pos.set(x, y, z));
            }
        }
    }

    /** Copies the section's volume of the level. */
    public static LevelSlice prepare(BlockAndTintGetter level, SectionPos section) {
        return new LevelSlice(level, new BoundingBox(section.minBlockX(), section.minBlockY(), section.minBlockZ(),
                section.maxBlockX(), section.maxBlockY(), section.maxBlockZ()));
    }

    public BoundingBox volume() {
        return this.volume;
    }

    private int index(int x, int y, int z) {
        int sizeX = this.volume.maxX() - this.volume.minX() + 1;
        int sizeZ = this.volume.maxZ() - this.volume.minZ() + 1;
        return ((y - this.volume.minY()) * sizeZ + z - this.volume.minZ()) * sizeX + x - this.volume.minX();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (!this.volume.isInside(pos.getX(), pos.getY(), pos.getZ())) return Blocks.AIR.defaultBlockState();
        return this.states[this.index(pos.getX(), pos.getY(), pos.getZ())];
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return this.level.getBrightness(layer, pos);
    }

    @Override
    public CardinalLighting cardinalLighting() {
        return this.level.cardinalLighting();
    }
}
