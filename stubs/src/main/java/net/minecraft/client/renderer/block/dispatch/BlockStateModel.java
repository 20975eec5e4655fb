// Stand-in for the host, Minecraft: the model of one block state: its parts (one variant here) and particle texture.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.Material;
import net.minecraft.util.RandomSource;

public final class BlockStateModel {
    private final List<BlockStateModelPart> parts;
    private final Material particle;

    public BlockStateModel(List<BlockStateModelPart> parts, Material particle) {
        this.parts = List.copyOf(parts);
        this.particle = particle;
    }

    /** Adds the parts of the variant the random source picks; these models have a single variant. */
    public void collectParts(RandomSource random, List<BlockStateModelPart> output) {
        output.addAll(parts);
    }

    public Material particleMaterial() {
        return particle;
    }
}
