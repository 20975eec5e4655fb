// Stand-in for the host, Minecraft: the baked block and fluid models; reload() stitches the block atlas from every registered block's textures and builds new model sets (a new set identity, as after a resource reload).
package net.minecraft.client.resources.model;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;

public class ModelManager {
    private final TextureManager textures;
    private final ResourceManager resources;
    private @Nullable BlockStateModelSet blockModels;
    private @Nullable FluidStateModelSet fluidModels;

    public ModelManager(TextureManager textures, ResourceManager resources) {
        this.textures = textures;
        this.resources = resources;
    }

    public synchronized void reload() {
        TextureAtlas atlas = (TextureAtlas) textures.getTexture(TextureAtlas.LOCATION_BLOCKS);
        Set<Identifier> sprites = new LinkedHashSet<>(BlockStateModelSet.sprites(resources));
        sprites.addAll(FluidStateModelSet.SPRITES);
        atlas.stitch(sprites);
        blockModels = new BlockStateModelSet(atlas, resources);
        fluidModels = new FluidStateModelSet(atlas);
    }

    public synchronized BlockStateModelSet getBlockStateModelSet() {
        if (blockModels == null) {
            reload();
        }
        return blockModels;
    }

    public synchronized FluidStateModelSet getFluidStateModelSet() {
        if (fluidModels == null) {
            reload();
        }
        return fluidModels;
    }
}
