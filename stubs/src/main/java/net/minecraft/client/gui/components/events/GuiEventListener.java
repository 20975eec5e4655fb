// Stand-in for the host, Minecraft: an element of a screen that takes focus and typed characters.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    void setFocused(boolean focused);

    default boolean charTyped(char character) {
        return false;
    }
}
