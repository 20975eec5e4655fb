// Stand-in for the host, Minecraft: a line of text on a screen.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class StringWidget extends AbstractWidget {
    public StringWidget(Component message, Font font) {
        this(font.width(message), 9, message, font);
    }

    public StringWidget(int width, int height, Component message, Font font) {
        super(width, height, message);
        active = false;
    }
}
