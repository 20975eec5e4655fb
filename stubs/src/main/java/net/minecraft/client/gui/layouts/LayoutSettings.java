// Stand-in for the host, Minecraft: cell settings of a layout (alignment only matters when drawn).
package net.minecraft.client.gui.layouts;

public final class LayoutSettings {
    public LayoutSettings alignHorizontallyCenter() {
        return this;
    }
}
