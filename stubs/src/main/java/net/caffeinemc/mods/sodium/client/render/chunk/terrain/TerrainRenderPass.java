// Stand-in for the host, Sodium: one of the terrain passes that section meshes are split into.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;

public final class TerrainRenderPass {
    public static final TerrainRenderPass SOLID = new TerrainRenderPass("solid", false, false);
    public static final TerrainRenderPass CUTOUT = new TerrainRenderPass("cutout", false, true);
    public static final TerrainRenderPass TRANSLUCENT = new TerrainRenderPass("translucent", true, false);

    public final String name;
    public final boolean translucent;
    /** Whether the fragment stage discards by the material's alpha cutoff. */
    public final boolean fragmentDiscard;

    private TerrainRenderPass(String name, boolean translucent, boolean fragmentDiscard) {
        this.name = name;
        this.translucent = translucent;
        this.fragmentDiscard = fragmentDiscard;
    }

    public static TerrainRenderPass forLayer(ChunkSectionLayer layer) {
        return switch (layer) {
            case SOLID -> SOLID;
            case CUTOUT -> CUTOUT;
            case TRANSLUCENT -> TRANSLUCENT;
        };
    }

    @Override
    public String toString() {
        return this.name;
    }
}
