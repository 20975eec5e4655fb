// Stand-in for the host, Minecraft: the vanilla creative tabs (for the blocks that exist here).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = key("building_blocks");
    public static final ResourceKey<CreativeModeTab> COLORED_BLOCKS = key("colored_blocks");
    public static final ResourceKey<CreativeModeTab> NATURAL_BLOCKS = key("natural_blocks");
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = key("functional_blocks");

    static {
        register(BUILDING_BLOCKS, Blocks.STONE, Blocks.COBBLESTONE, Blocks.STONE_BRICKS, Blocks.BRICKS, Blocks.OAK_PLANKS, Blocks.SANDSTONE,
                Blocks.RED_SANDSTONE);
        register(COLORED_BLOCKS, Blocks.TERRACOTTA, Blocks.WHITE_CONCRETE, Blocks.RED_CONCRETE, Blocks.WHITE_CONCRETE_POWDER,
                Blocks.RED_CONCRETE_POWDER, Blocks.GLASS);
        register(NATURAL_BLOCKS, Blocks.GRASS_BLOCK, Blocks.PODZOL, Blocks.MYCELIUM, Blocks.DIRT, Blocks.COARSE_DIRT, Blocks.ROOTED_DIRT,
                Blocks.MUD, Blocks.CLAY, Blocks.GRAVEL, Blocks.SAND, Blocks.SANDSTONE, Blocks.RED_SAND, Blocks.RED_SANDSTONE, Blocks.SNOW_BLOCK,
                Blocks.SNOW, Blocks.MOSS_BLOCK, Blocks.STONE, Blocks.DEEPSLATE, Blocks.GRANITE, Blocks.DIORITE, Blocks.ANDESITE, Blocks.CALCITE,
                Blocks.TUFF, Blocks.NETHERRACK, Blocks.BEDROCK, Blocks.OAK_LEAVES, Blocks.SPRUCE_LEAVES, Blocks.BIRCH_LEAVES,
                Blocks.JUNGLE_LEAVES, Blocks.ACACIA_LEAVES, Blocks.DARK_OAK_LEAVES, Blocks.PALE_OAK_LEAVES, Blocks.MANGROVE_LEAVES,
                Blocks.CHERRY_LEAVES, Blocks.AZALEA_LEAVES, Blocks.FLOWERING_AZALEA_LEAVES, Blocks.SHORT_GRASS, Blocks.FERN,
                Blocks.TALL_GRASS, Blocks.LARGE_FERN, Blocks.DANDELION, Blocks.POPPY, Blocks.LILY_PAD, Blocks.GLOWSTONE);
        register(FUNCTIONAL_BLOCKS, Blocks.ANVIL, Blocks.CHIPPED_ANVIL, Blocks.DAMAGED_ANVIL, Blocks.GLOWSTONE);
    }

    private CreativeModeTabs() {
    }

    private static ResourceKey<CreativeModeTab> key(String name) {
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace(name));
    }

    /**
     * Tabs here hold only the items generator, with no title, icon or row and column, unlike
     * Minecraft, whose tabs are built with all of these.
     */
    private static void register(ResourceKey<CreativeModeTab> key, ItemLike... items) {
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, key, new CreativeModeTab(output -> {
            for (ItemLike item : items) output.accept(item);
        }));
    }

}
