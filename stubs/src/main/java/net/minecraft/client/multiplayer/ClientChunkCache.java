// Stand-in for the host, Minecraft: the client level's chunk provider.
package net.minecraft.client.multiplayer;

import java.util.Collection;

import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;

    ClientChunkCache(ClientLevel level) {
        super(level);
        this.level = level;
    }

    public Collection<LevelChunk> getLoadedChunks() {
        return level.getLoadedChunks();
    }
}
