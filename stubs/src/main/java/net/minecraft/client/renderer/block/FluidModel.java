// Stand-in for the host, Minecraft: how a fluid is drawn: its layer, still/flowing/overlay textures and tint.
package net.minecraft.client.renderer.block;

import net.minecraft.client.color.block.FluidTintSource;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.Material;

import org.jspecify.annotations.Nullable;

public record FluidModel(ChunkSectionLayer layer, Material stillMaterial, Material flowingMaterial,
                         @Nullable Material overlayMaterial, @Nullable FluidTintSource fluidTintSource,
                         @Nullable CustomRenderer customRenderer) {
    /** A renderer that draws the fluid instead of its model; the game's fluids have none. */
    public interface CustomRenderer {
    }
}
