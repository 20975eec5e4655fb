// Stand-in for the host, Sodium: one 16^3 section and its built meshes.
package net.caffeinemc.mods.sodium.client.render.chunk;

import java.util.List;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuiltQuad;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.minecraft.core.BlockPos;

public final class RenderSection {
    private final int chunkX;
    private final int chunkY;
    private final int chunkZ;
    /**
     * Meshes are held here as quad lists in memory, whereas Sodium keeps a section's geometry in
     * the GPU buffers of its render regions.
     */
    private Map<TerrainRenderPass, List<BuiltQuad>> meshes = Map.of();
    /** The frame of the build the meshes came from, -1 before any. */
    private int lastBuiltFrame = -1;

    public RenderSection(int chunkX, int chunkY, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkY = chunkY;
        this.chunkZ = chunkZ;
    }

    public int getChunkX() {
        return this.chunkX;
    }

    public int getChunkY() {
        return this.chunkY;
    }

    public int getChunkZ() {
        return this.chunkZ;
    }

    public BlockPos getOrigin() {
        return new BlockPos(this.chunkX << 4, this.chunkY << 4, this.chunkZ << 4);
    }

    public List<BuiltQuad> getQuads(TerrainRenderPass pass) {
        return this.meshes.getOrDefault(pass, List.of());
    }

    public Map<TerrainRenderPass, List<BuiltQuad>> getMeshes() {
        return this.meshes;
    }

    public int getLastBuiltFrame() {
        return this.lastBuiltFrame;
    }

    void setMeshes(Map<TerrainRenderPass, List<BuiltQuad>> meshes, int frame) {
        this.meshes = meshes;
        this.lastBuiltFrame = frame;
    }
}
