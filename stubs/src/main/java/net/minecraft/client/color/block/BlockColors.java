// Stand-in for the host, Minecraft: the tint sources of blocks, one list per block (index = the quads' tint index).
package net.minecraft.client.color.block;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class BlockColors {
    /** Plain default colours, as in a temperate biome. */
    public static final int GRASS = 0x91BD59;
    public static final int FOLIAGE = 0x77AB2F;
    public static final int BIRCH = 0x80A755;
    public static final int SPRUCE = 0x619961;
    public static final int WATER = 0x3F76E4;

    private final Map<Block, List<BlockTintSource>> sources = new ConcurrentHashMap<>();

    /** The game's own tint sources, registered by block name for the blocks that exist. */
    public static BlockColors createDefault() {
        BlockColors colors = new BlockColors();
        colors.registerByName(GRASS, "grass_block", "short_grass", "tall_grass", "fern", "large_fern", "sugar_cane");
        colors.registerByName(FOLIAGE, "oak_leaves", "jungle_leaves", "acacia_leaves", "dark_oak_leaves",
                "mangrove_leaves", "vine");
        colors.registerByName(BIRCH, "birch_leaves");
        colors.registerByName(SPRUCE, "spruce_leaves");
        colors.registerByName(WATER, "water", "bubble_column", "water_cauldron");
        return colors;
    }

    private void registerByName(int rgb, String... names) {
        for (String name : names) {
            Block block = BuiltInRegistries.BLOCK.getValue(net.minecraft.resources.Identifier.withDefaultNamespace(name));
            if (block != null && BuiltInRegistries.BLOCK.getKey(block).getPath().equals(name)) {
                register(List.of(BlockTintSource.constant(rgb)), block);
            }
        }
    }

    public void register(List<BlockTintSource> tintSources, Block... blocks) {
        for (Block block : blocks) {
            sources.put(block, List.copyOf(tintSources));
        }
    }

    public @Nullable BlockTintSource getTintSource(BlockState state, int index) {
        List<BlockTintSource> list = sources.get(state.getBlock());
        return list == null || index < 0 || index >= list.size() ? null : list.get(index);
    }
}
