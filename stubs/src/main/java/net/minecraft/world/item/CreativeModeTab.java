// Stand-in for the host, Minecraft: a creative inventory tab and the items it lists.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final DisplayItemsGenerator displayItems;
    private List<ItemStack> contents;

    public CreativeModeTab(DisplayItemsGenerator displayItems) {
        this.displayItems = displayItems;
    }

    /** The tab's items in order: those last set, or else the tab's own. */
    public List<ItemStack> getDisplayItems() {
        if (contents == null) {
            List<ItemStack> items = new ArrayList<>();
            displayItems.accept((stack, visibility) -> items.add(stack));
            contents = List.copyOf(items);
        }
        return contents;
    }

    /** Replaces the listed items (with what the tab contents event produced). */
    public void setDisplayItems(List<ItemStack> items) {
        contents = List.copyOf(items);
    }

    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY
    }

    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemStack stack) {
            accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS);
        }

        default void accept(ItemLike item) {
            accept(new ItemStack(item));
        }
    }

    public interface DisplayItemsGenerator {
        void accept(Output output);
    }
}
