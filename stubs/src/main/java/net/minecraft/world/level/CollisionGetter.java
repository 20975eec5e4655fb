// Stand-in for the host, Minecraft: a block getter that can hand out the chunk holding a column, for collision lookups.
package net.minecraft.world.level;

import org.jspecify.annotations.Nullable;

public interface CollisionGetter extends BlockGetter {
    /** The loaded chunk at chunk coordinates, or null when it isn't loaded. */
    @Nullable BlockGetter getChunkForCollisions(int chunkX, int chunkZ);
}
