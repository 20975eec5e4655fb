// Stand-in for the host, Minecraft: the fluid models by fluid (water and lava; any other fluid draws as water).
package net.minecraft.client.renderer.block;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.Material;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.FluidState;

import java.util.List;

public final class FluidStateModelSet {
    /** The textures the fluid models use, stitched into the block atlas before the models are built. */
    public static final List<Identifier> SPRITES = List.of(sprite("water_still"), sprite("water_flow"),
            sprite("water_overlay"), sprite("lava_still"), sprite("lava_flow"));

    private final FluidModel water;
    private final FluidModel lava;

    public FluidStateModelSet(TextureAtlas atlas) {
        this.water = new FluidModel(ChunkSectionLayer.TRANSLUCENT, material(atlas, "water_still"),
                material(atlas, "water_flow"), material(atlas, "water_overlay"),
                (fluid, state, level, pos) -> 0xFF000000 | BlockColors.WATER, null);
        this.lava = new FluidModel(ChunkSectionLayer.SOLID, material(atlas, "lava_still"),
                material(atlas, "lava_flow"), null, null, null);
    }

    public FluidModel get(FluidState state) {
        return state.is(FluidTags.LAVA) ? lava : water;
    }

    private static Identifier sprite(String name) {
        return Identifier.withDefaultNamespace("block/" + name);
    }

    private static Material material(TextureAtlas atlas, String name) {
        return new Material(atlas.getSprite(sprite(name)));
    }
}
