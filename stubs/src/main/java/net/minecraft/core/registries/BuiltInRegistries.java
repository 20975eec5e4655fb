// Stand-in for the host, Minecraft: the built-in registries of blocks, items, fluids and creative tabs.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, Identifier.withDefaultNamespace("air"));
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, Identifier.withDefaultNamespace("air"));
    public static final Registry<Fluid> FLUID = new Registry<>(Registries.FLUID, Identifier.withDefaultNamespace("empty"));
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>(Registries.CREATIVE_MODE_TAB, null);

    private BuiltInRegistries() {
    }

    /** Registers the vanilla fluids, blocks, items and tabs; call once before mods register theirs. */
    public static void bootstrap() {
        Fluids.EMPTY.getClass();
        Blocks.AIR.getClass();
        Items.AIR.getClass();
        CreativeModeTabs.NATURAL_BLOCKS.getClass();
    }

    /** Drops the loaded tags of every registry, so the next query reads the tag files again. */
    public static void reloadTags() {
        BLOCK.reloadTags();
        ITEM.reloadTags();
        FLUID.reloadTags();
    }
}
