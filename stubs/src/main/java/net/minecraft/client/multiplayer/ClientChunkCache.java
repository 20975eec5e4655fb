// Stand-in for the host, Minecraft: the client level's chunk provider.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;

public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;

    ClientChunkCache(ClientLevel level) {
        super(level);
        this.level = level;
    }
}
