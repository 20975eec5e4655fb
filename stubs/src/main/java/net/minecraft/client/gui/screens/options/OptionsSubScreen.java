// Stand-in for the host, Minecraft: an options screen with a title, a list of option rows and a footer.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Unlike the game's options screens, closing this one does not save the options, because removed()
 * is not overridden.
 */
public abstract class OptionsSubScreen extends Screen {
    protected final Screen lastScreen;
    protected final Options options;
    protected @Nullable OptionsList list;
    /** Made anew on every init, since init adds the title, contents and footer again. */
    protected HeaderAndFooterLayout layout = new HeaderAndFooterLayout(this);

    public OptionsSubScreen(Screen lastScreen, Options options, Component title) {
        super(title);
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void init() {
        layout = new HeaderAndFooterLayout(this);
        list = null;
        addTitle();
        addContents();
        addFooter();
        layout.visitWidgets(this::addRenderableWidget);
    }

    protected void addTitle() {
        layout.addToHeader(new StringWidget(title, font));
    }

    protected void addContents() {
        list = layout.addToContents(new OptionsList(width, layout.getContentHeight()));
        addOptions();
    }

    protected abstract void addOptions();

    protected void addFooter() {
        layout.addToFooter(Button.builder(CommonComponents.GUI_DONE, button -> onClose()).width(200).build());
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
