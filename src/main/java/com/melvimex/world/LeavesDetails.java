package com.melvimex.world;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers a {@link LeavesDetailBlock} and its item for each vanilla leaves
 * kind, taking colour and sound from the leaves, and lists the items in the
 * natural blocks tab.
 */
public final class LeavesDetails {

    /**
     * Both registers use the "melvimex" namespace, so ids come out as e.g.
     * "melvimex:oak_leaves_detail".
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melvimex");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melvimex");

    /** One variant: the leaves it is made from, its detail block and its item. */
    public record Entry(Supplier<Block> leaves, DeferredBlock<LeavesDetailBlock> block, DeferredItem<BlockItem> item) {}

    /** Every registered variant. Add one by listing it below. */
    public static final List<Entry> ALL = new ArrayList<>();

    static {
        // Suppliers delay reading Blocks until the properties callback runs.
        add("oak_leaves", () -> Blocks.OAK_LEAVES);
        add("spruce_leaves", () -> Blocks.SPRUCE_LEAVES);
        add("birch_leaves", () -> Blocks.BIRCH_LEAVES);
        add("jungle_leaves", () -> Blocks.JUNGLE_LEAVES);
        add("acacia_leaves", () -> Blocks.ACACIA_LEAVES);
        add("dark_oak_leaves", () -> Blocks.DARK_OAK_LEAVES);
        add("pale_oak_leaves", () -> Blocks.PALE_OAK_LEAVES);
        add("mangrove_leaves", () -> Blocks.MANGROVE_LEAVES);
        add("cherry_leaves", () -> Blocks.CHERRY_LEAVES);
        add("azalea_leaves", () -> Blocks.AZALEA_LEAVES);
        add("flowering_azalea_leaves", () -> Blocks.FLOWERING_AZALEA_LEAVES);
    }

    private LeavesDetails() {}

    private static void add(String leavesName, Supplier<Block> leaves) {
        // Copies map colour and sound from the leaves; the block can be placed over, has no
        // collision, breaks instantly and is destroyed by pistons.
        DeferredBlock<LeavesDetailBlock> block = BLOCKS.registerBlock(leavesName + "_detail", LeavesDetailBlock::new, props -> {
            Block leavesBlock = leaves.get();
            return props.mapColor(leavesBlock.defaultMapColor()).replaceable().noCollision().instabreak()
                    .sound(leavesBlock.defaultBlockState().getSoundType())
                    .offsetType(BlockBehaviour.OffsetType.XZ)
                    .ignitedByLava().pushReaction(PushReaction.DESTROY);
        });
        ALL.add(new Entry(leaves, block, ITEMS.registerSimpleBlockItem(block)));
    }

    /**
     * Must get the mod event bus, so the registers and the tab listener attach there.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(BuildCreativeModeTabContentsEvent.class, LeavesDetails::addToTabs);
    }

    /** Puts each detail item right after its leaves in the natural blocks tab, or at the end if the leaves aren't there. */
    private static void addToTabs(BuildCreativeModeTabContentsEvent event) {
        // Every other tab is left as it was.
        if (event.getTabKey() != CreativeModeTabs.NATURAL_BLOCKS) return;
        for (Entry entry : ALL) {
            ItemStack leaf = new ItemStack(entry.leaves().get());
            ItemStack detail = new ItemStack(entry.item().get());
            if (event.getParentEntries().contains(leaf)) {
                // Each detail goes straight after its own leaves, in the tab and in search.
                event.insertAfter(leaf, detail, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            } else {
                event.accept(detail, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            }
        }
    }
}
