// Stand-in for the host, NeoForge: fired on the mod bus for each creative tab; mods add or insert items into its ordered entries.
package net.neoforged.neoforge.event;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

/** Only the tab's own list is kept: entries for the search tab alone are dropped. */
public class BuildCreativeModeTabContentsEvent extends Event {
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemStack> entries;

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey, List<ItemStack> entries) {
        this.tabKey = tabKey;
        this.entries = new ArrayList<>(entries);
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    /** The tab's entries in order; contains() matches same item and components. */
    public Set<ItemStack> getParentEntries() {
        return new AbstractSet<>() {
            @Override
            public Iterator<ItemStack> iterator() {
                return Collections.unmodifiableList(entries).iterator();
            }

            @Override
            public int size() {
                return entries.size();
            }

            @Override
            public boolean contains(Object o) {
                return o instanceof ItemStack stack && find(stack) >= 0;
            }
        };
    }

    public void accept(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        add(entries.size(), stack, visibility);
    }

    /** Puts stack right after existing, which must be in the tab. */
    public void insertAfter(ItemStack existing, ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        int index = find(existing);
        if (index < 0) throw new IllegalArgumentException("Item stack not in the tab: " + existing);
        add(index + 1, stack, visibility);
    }

    private void add(int index, ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        if (visibility == CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY) return;
        if (find(stack) >= 0) throw new IllegalArgumentException("Item stack already in the tab: " + stack);
        entries.add(index, stack);
    }

    private int find(ItemStack stack) {
        for (int i = 0; i < entries.size(); i++) {
            if (ItemStack.isSameItemSameComponents(entries.get(i), stack)) return i;
        }
        return -1;
    }
}
