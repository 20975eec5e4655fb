// Stand-in for the host, Minecraft: the layers a section's geometry is sorted into, each drawn with its own pipeline.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.RenderPipelines;

public enum ChunkSectionLayer {
    SOLID(false),
    CUTOUT(false),
    TRANSLUCENT(true);

    private final boolean translucent;

    ChunkSectionLayer(boolean translucent) {
        this.translucent = translucent;
    }

    public boolean translucent() {
        return translucent;
    }

    public RenderPipeline pipeline() {
        return switch (this) {
            case SOLID -> RenderPipelines.SOLID_TERRAIN;
            case CUTOUT -> RenderPipelines.CUTOUT_TERRAIN;
            case TRANSLUCENT -> RenderPipelines.TRANSLUCENT_TERRAIN;
        };
    }
}
