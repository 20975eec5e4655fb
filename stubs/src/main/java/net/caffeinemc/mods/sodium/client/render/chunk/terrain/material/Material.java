// Stand-in for the host, Sodium: a terrain material, its pass and the bits stored with each quad.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain.material;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;

/** Bits 0-1: alpha cutoff (0 none, 1 at 0.1, 2 at 0.5); bit 2: mipmapped; the higher bits are free. */
public final class Material {
    private static final Material SOLID = new Material(TerrainRenderPass.SOLID, 4);
    private static final Material CUTOUT = new Material(TerrainRenderPass.CUTOUT, 2 | 4);
    private static final Material TRANSLUCENT = new Material(TerrainRenderPass.TRANSLUCENT, 4);

    public final TerrainRenderPass pass;
    private final int bits;

    private Material(TerrainRenderPass pass, int bits) {
        this.pass = pass;
        this.bits = bits;
    }

    public static Material forLayer(ChunkSectionLayer layer) {
        return switch (layer) {
            case SOLID -> SOLID;
            case CUTOUT -> CUTOUT;
            case TRANSLUCENT -> TRANSLUCENT;
        };
    }

    public int bits() {
        return this.bits;
    }
}
