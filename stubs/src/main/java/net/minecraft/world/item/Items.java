// Stand-in for the host, Minecraft: the vanilla items: air and one block item for every vanilla block that has one.
package net.minecraft.world.item;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties().setId(key("air"))));

    static {
        Set<Block> itemless = Set.of(Blocks.AIR, Blocks.CAVE_AIR, Blocks.VOID_AIR, Blocks.WATER, Blocks.LAVA);
        // Each vanilla block but these five gets a plain BlockItem, unlike Minecraft, which
        // registers items one by one, some as BlockItem subclasses.
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            if (!itemless.contains(block) && id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE)) {
                register(id.getPath(), new BlockItem(block, new Item.Properties().setId(key(id.getPath()))));
            }
        }
    }

    private Items() {
    }

    private static ResourceKey<Item> key(String name) {
        return ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, key(name), item);
    }
}
