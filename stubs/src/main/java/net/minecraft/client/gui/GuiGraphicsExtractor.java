// Stand-in for the host, Minecraft: the GUI draw context; screens are not drawn, so it draws nothing.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    public void item(ItemStack stack, int x, int y) {
    }

    public ActiveTextCollector textRendererForWidget(AbstractWidget widget, HoveredTextEffects effects) {
        return (text, centerX, left, right, top, bottom) -> {
        };
    }

    public enum HoveredTextEffects {
        NONE
    }
}
