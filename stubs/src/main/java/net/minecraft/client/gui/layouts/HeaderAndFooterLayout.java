// Stand-in for the host, Minecraft: a screen layout of header, contents and footer.
package net.minecraft.client.gui.layouts;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

/**
 * Only collects elements and never positions them, unlike the game's layout, which arranges
 * header, contents and footer on screen.
 */
public class HeaderAndFooterLayout {
    private static final int FOOTER_HEIGHT = 33;
    private final Screen screen;
    private final LinearLayout header = LinearLayout.vertical();
    private final LinearLayout contents = LinearLayout.vertical();
    private final LinearLayout footer = LinearLayout.horizontal();
    private int headerHeight = 33;

    public HeaderAndFooterLayout(Screen screen) {
        this.screen = screen;
    }

    public void setHeaderHeight(int headerHeight) {
        this.headerHeight = headerHeight;
    }

    public int getContentHeight() {
        return screen.height - headerHeight - FOOTER_HEIGHT;
    }

    public <T extends LayoutElement> T addToHeader(T element) {
        return header.addChild(element);
    }

    public <T extends LayoutElement> T addToContents(T element) {
        return contents.addChild(element);
    }

    public <T extends LayoutElement> T addToFooter(T element) {
        return footer.addChild(element);
    }

    public void visitWidgets(Consumer<AbstractWidget> visitor) {
        header.visitWidgets(visitor);
        contents.visitWidgets(visitor);
        footer.visitWidgets(visitor);
    }
}
