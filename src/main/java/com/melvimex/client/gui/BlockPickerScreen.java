/*
 * Lets the user find a block by typing part of its registry id or display name, and reports the
 * chosen block's id to a callback. Each change in the search box stores the text and rebuilds the
 * result list from the whole block registry. The three air blocks are skipped, and at most
 * MAX_RESULTS buttons are built, with a line counting the matches left out.
 */
package com.melvimex.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Searchable block picker. */
final class BlockPickerScreen extends OptionsSubScreen {
    /**
     * Caps the number of buttons built per rebuild; matches beyond it are only counted.
     */
    private static final int MAX_RESULTS = 300;
    private final Consumer<Identifier> onPick;
    /**
     * Kept in a field so the search box gets the same text back if the header is built again.
     */
    private String query = "";
    private EditBox search;

    BlockPickerScreen(Screen parent, Component title, Consumer<Identifier> onPick) {
        super(parent, Minecraft.getInstance().options, title);
        this.onPick = onPick;
    }

    @Override
    protected void addTitle() {
        layout.setHeaderHeight(58);
        LinearLayout header = (LinearLayout) layout.addToHeader(LinearLayout.vertical().spacing(6));
        header.defaultCellSetting().alignHorizontallyCenter();
        header.addChild(new StringWidget(title, font));
        search = new EditBox(font, 310, 20, Component.translatable("melvimex.blockPicker.search"));
        search.setHint(Component.translatable("melvimex.blockPicker.search"));
        search.setMaxLength(100);
        search.setValue(query);
        search.setResponder(value -> {
            query = value;
            fill();
        });
        header.addChild(search);
    }

    @Override
    protected void addOptions() {
        fill();
    }

    @Override
    protected void setInitialFocus() {
        setInitialFocus(search);
    }

    @Override
    protected void addFooter() {
        layout.addToFooter(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
                .width(200).build());
    }

    private void fill() {
        // Does nothing until the options list exists.
        if (list == null) {
            return;
        }
        list.clearEntries();
        // Trimmed and lower-cased once, so "  Stone " and "stone" give the same results.
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<AbstractWidget> buttons = new ArrayList<>();
        int found = 0;
        for (Block block : BuiltInRegistries.BLOCK) {
            if (block == Blocks.AIR || block == Blocks.CAVE_AIR || block == Blocks.VOID_AIR) {
                continue;
            }
            if (matches(block, q)) {
                // Every match is counted, even past the cap, so the remainder can be reported
                // below.
                found++;
                if (buttons.size() < MAX_RESULTS) {
                    // The id is looked up here so each button's callback holds its own block's id.
                    Identifier id = BuiltInRegistries.BLOCK.getKey(block);
                    buttons.add(new BlockButton(block, 150, button -> onPick.accept(id)));
                }
            }
        }
        // The "none" line is shown only when nothing matched at all.
        if (buttons.isEmpty()) {
            list.addSmall(new StringWidget(310, 20,
                    Component.translatable("melvimex.blockPicker.none"), font), null);
        }
        list.addSmall(buttons);
        // With 350 matches, 300 buttons are shown and the message reports the other 50.
        if (found > buttons.size()) {
            list.addSmall(new StringWidget(310, 20,
                    Component.translatable("melvimex.blockPicker.more",
                            found - buttons.size()), font), null);
        }
        // Jumps back to the top, since the earlier scroll position has no meaning for a new result
        // set.
        list.setScrollAmount(0);
    }

    private static boolean matches(Block block, String q) {
        // An empty query matches every block, so the list starts out with the first 300 blocks.
        if (q.isEmpty()) {
            return true;
        }
        // Matches a substring of the full id, such as "minecraft:stone", or of the lower-cased
        // display name.
        String id = BuiltInRegistries.BLOCK.getKey(block).toString();
        return id.contains(q) || block.getName().getString().toLowerCase(Locale.ROOT).contains(q);
    }
}
