// Stand-in for the host, Minecraft: sky and block light, spread cell by cell with falloff and updated where blocks change.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

/**
 * Sky light is 15 in every cell from which the way up is clear (no light-dimming block above) and
 * block light starts at each block's emission; both spread to the six neighbours losing
 * max(1, the neighbour's dimming) per step. Changes are queued and applied by
 * {@link #runLightUpdates()}: the old light around each changed cell is taken away, then light
 * is spread again from the sources and the lit cells around.
 */
public final class LevelLightEngine {
    private static final Direction[] DIRECTIONS = Direction.values();

    private final Level level;
    /** Cells whose emission, dimming or sky exposure changed. */
    private final LongOpenHashSet changed = new LongOpenHashSet();
    /** Lit cells to spread from again (borders of newly loaded chunks). */
    private final LongArrayList seeds = new LongArrayList();
    private final LongOpenHashSet changedSections = new LongOpenHashSet();
    private @Nullable LevelChunk cachedChunk;
    private long cachedKey = Long.MIN_VALUE;

    public LevelLightEngine(Level level) {
        this.level = level;
    }

    public synchronized void checkBlock(BlockPos pos) {
        changed.add(pos.asLong());
    }

    public synchronized void checkBlock(int x, int y, int z) {
        changed.add(BlockPos.asLong(x, y, z));
    }

    /** Light must flow across the new chunk's borders with its loaded neighbours, both ways. */
    public synchronized void onChunkLoad(LevelChunk chunk) {
        int cx = chunk.getPos().x(), cz = chunk.getPos().z();
        int x0 = chunk.getPos().getMinBlockX(), z0 = chunk.getPos().getMinBlockZ();
        boolean north = level.hasChunk(cx, cz - 1), south = level.hasChunk(cx, cz + 1);
        boolean west = level.hasChunk(cx - 1, cz), east = level.hasChunk(cx + 1, cz);
        for (int y = level.getMinY(); y <= level.getMaxY(); y++) {
            for (int i = 0; i < 16; i++) {
                if (north) seedPair(x0 + i, y, z0, 0, -1);
                if (south) seedPair(x0 + i, y, z0 + 15, 0, 1);
                if (west) seedPair(x0, y, z0 + i, -1, 0);
                if (east) seedPair(x0 + 15, y, z0 + i, 1, 0);
            }
        }
    }

    private void seedPair(int x, int y, int z, int dx, int dz) {
        seeds.add(BlockPos.asLong(x, y, z));
        seeds.add(BlockPos.asLong(x + dx, y, z + dz));
    }

    public synchronized boolean hasLightWork() {
        return !changed.isEmpty() || !seeds.isEmpty();
    }

    /** Applies the queued changes; returns the sections (SectionPos longs) whose light changed. */
    public synchronized LongSet runLightUpdates() {
        changedSections.clear();
        if (hasLightWork()) {
            cachedChunk = null;
            cachedKey = Long.MIN_VALUE;
            if (level.dimensionType().hasSkyLight()) {
                update(true);
            }
            update(false);
            changed.clear();
            seeds.clear();
        }
        return new LongOpenHashSet(changedSections);
    }

    /** The stored light; 15 sky above the build height, 0 below it or in unloaded chunks. */
    public int getLight(boolean sky, int x, int y, int z) {
        if (y > level.getMaxY()) return sky && level.dimensionType().hasSkyLight() ? 15 : 0;
        if (y < level.getMinY()) return 0;
        LevelChunk chunk = level.getChunkNow(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z));
        return chunk == null ? 0 : chunk.getLight(sky, x, y, z);
    }

    private void update(boolean sky) {
        LongArrayFIFOQueue removeQueue = new LongArrayFIFOQueue();
        IntArrayFIFOQueue removeLevels = new IntArrayFIFOQueue();
        LongArrayFIFOQueue addQueue = new LongArrayFIFOQueue();
        for (LongIterator it = changed.iterator(); it.hasNext(); ) {
            long p = it.nextLong();
            int old = get(sky, p);
            if (old > 0) {
                set(sky, p, 0);
                removeQueue.enqueue(p);
                removeLevels.enqueue(old);
            }
        }
        // Take away what the old light lit; lit cells at or above the removed level light
        // themselves from elsewhere and are spread again.
        while (!removeQueue.isEmpty()) {
            long p = removeQueue.dequeueLong();
            int removed = removeLevels.dequeueInt();
            for (Direction d : DIRECTIONS) {
                long n = BlockPos.offset(p, d);
                int value = get(sky, n);
                if (value == 0) continue;
                if (value < removed) {
                    set(sky, n, 0);
                    removeQueue.enqueue(n);
                    removeLevels.enqueue(value);
                    int source = source(sky, n);
                    if (source > 0) {
                        set(sky, n, source);
                        addQueue.enqueue(n);
                    }
                } else {
                    addQueue.enqueue(n);
                }
            }
        }
        for (LongIterator it = changed.iterator(); it.hasNext(); ) {
            long p = it.nextLong();
            int source = source(sky, p);
            if (source > get(sky, p)) set(sky, p, source);
            addQueue.enqueue(p);
            for (Direction d : DIRECTIONS) {
                long n = BlockPos.offset(p, d);
                if (get(sky, n) > 0) addQueue.enqueue(n);
            }
        }
        for (int i = 0; i < seeds.size(); i++) {
            addQueue.enqueue(seeds.getLong(i));
        }
        while (!addQueue.isEmpty()) {
            long p = addQueue.dequeueLong();
            int value = get(sky, p);
            if (value <= 1) continue;
            for (Direction d : DIRECTIONS) {
                long n = BlockPos.offset(p, d);
                LevelChunk chunk = chunk(n);
                if (chunk == null) continue;
                int dim = chunk.getBlockState(BlockPos.getX(n), BlockPos.getY(n), BlockPos.getZ(n)).getLightBlock();
                int spread = value - Math.max(1, dim);
                if (spread > get(sky, n)) {
                    set(sky, n, spread);
                    addQueue.enqueue(n);
                }
            }
        }
    }

    private int source(boolean sky, long p) {
        LevelChunk chunk = chunk(p);
        if (chunk == null) return 0;
        int x = BlockPos.getX(p), y = BlockPos.getY(p), z = BlockPos.getZ(p);
        if (sky) return y >= chunk.skyTop(x, z) ? 15 : 0;
        return chunk.getBlockState(x, y, z).getLightEmission();
    }

    private int get(boolean sky, long p) {
        LevelChunk chunk = chunk(p);
        return chunk == null ? 0 : chunk.getLight(sky, BlockPos.getX(p), BlockPos.getY(p), BlockPos.getZ(p));
    }

    private void set(boolean sky, long p, int value) {
        LevelChunk chunk = chunk(p);
        if (chunk == null) return;
        int x = BlockPos.getX(p), y = BlockPos.getY(p), z = BlockPos.getZ(p);
        if (chunk.getLight(sky, x, y, z) != value) {
            chunk.setLight(sky, x, y, z, value);
            changedSections.add(SectionPos.blockToSection(p));
        }
    }

    /** The loaded chunk holding the cell, or null outside the build height or loaded area. */
    private @Nullable LevelChunk chunk(long p) {
        int y = BlockPos.getY(p);
        if (y < level.getMinY() || y > level.getMaxY()) return null;
        int cx = SectionPos.blockToSectionCoord(BlockPos.getX(p));
        int cz = SectionPos.blockToSectionCoord(BlockPos.getZ(p));
        long key = (long) cx << 32 | cz & 0xFFFFFFFFL;
        if (key != cachedKey) {
            cachedChunk = level.getChunkNow(cx, cz);
            cachedKey = key;
        }
        return cachedChunk;
    }
}
