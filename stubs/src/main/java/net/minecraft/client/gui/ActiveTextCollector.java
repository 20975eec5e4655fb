// Stand-in for the host, Minecraft: receives the text a widget draws (nothing is drawn here).
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public interface ActiveTextCollector {
    void acceptScrolling(Component text, int centerX, int left, int right, int top, int bottom);
}
