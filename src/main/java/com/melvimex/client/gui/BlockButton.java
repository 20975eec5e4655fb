/*
 * Renders a block as a button that draws the block item's icon at the left, when one could be
 * built, and the block's name beside it, with the block's registry id as tooltip. The name sits
 * directly after the icon slot when it fits and otherwise scrolls inside the space left for it.
 */
package com.melvimex.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/** A button showing a block's icon (when its item is usable, otherwise none) and its name. */
final class BlockButton extends Button {
    private static final int ICON_SIZE = 16;
    private final ItemStack icon;

    BlockButton(Block block, int width, OnPress onPress) {
        super(Button.builder(block.getName(), onPress).width(width));
        Item item = block.asItem();
        // An ItemStack is built only when the item's registry holder reports its components bound;
        // otherwise the icon stays EMPTY and nothing is drawn.
        icon = item.builtInRegistryHolder().areComponentsBound()
                ? new ItemStack(item) : ItemStack.EMPTY;
        setTooltip(Tooltip.create(
                Component.literal(BuiltInRegistries.BLOCK.getKey(block).toString())));
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                   float partialTick) {
        extractDefaultSprite(graphics);
        int left = getX() + 4;
        if (!icon.isEmpty()) {
            graphics.item(icon, left, getY() + (getHeight() - ICON_SIZE) / 2);
        }
        // The text start moves past the icon slot even when no icon was drawn, so names line up
        // across buttons.
        left += ICON_SIZE + 4;
        int right = getX() + getWidth() - 4;
        // Place the name right after the icon, scrolling only if it is too wide.
        int textWidth = Minecraft.getInstance().font.width(getMessage());
        // For a button at x=0 and 150 wide, left is 24 and right is 146, leaving 122; an 80-wide
        // name gets centre 64 and so starts at 24, while a 200-wide one gets centre 85 and scrolls
        // between 24 and 146.
        int centre = textWidth <= right - left ? left + textWidth / 2
                : (left + right) / 2;
        ActiveTextCollector text =
                graphics.textRendererForWidget(this, GuiGraphicsExtractor.HoveredTextEffects.NONE);
        text.acceptScrolling(getMessage(), centre, left, right, getY(), getY() + getHeight());
    }
}
