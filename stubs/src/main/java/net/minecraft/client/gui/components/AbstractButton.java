// Stand-in for the host, Minecraft: a widget that is pressed.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    protected AbstractButton(int width, int height, Component message) {
        super(width, height, message);
    }

    public abstract void onPress();

    @Override
    public void onClick(double mouseX, double mouseY) {
        if (active && visible) {
            onPress();
        }
    }

    /**
     * Draws nothing in this stub, unlike the game, which draws the button's background sprite.
     */
    protected void extractDefaultSprite(GuiGraphicsExtractor graphics) {
    }
}
