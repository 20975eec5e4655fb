// Stand-in for the host, Minecraft: the scrolling list of option rows of an options screen.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public class OptionsList extends AbstractWidget {
    private static final int ROW_HEIGHT = 25;
    private final List<Entry> entries = new ArrayList<>();
    private double scrollAmount;

    public OptionsList(int width, int height) {
        super(width, height, Component.empty());
    }

    /** A header row holding its title as a text widget. */
    public void addHeader(Component title) {
        entries.add(new Entry(List.of(new StringWidget(310, 20, title, null))));
    }

    /** One row of one or two widgets. */
    public void addSmall(AbstractWidget left, @Nullable AbstractWidget right) {
        entries.add(new Entry(right == null ? List.of(left) : List.of(left, right)));
    }

    /** The widgets two to a row. */
    public void addSmall(List<AbstractWidget> widgets) {
        for (int i = 0; i < widgets.size(); i += 2) {
            addSmall(widgets.get(i), i + 1 < widgets.size() ? widgets.get(i + 1) : null);
        }
    }

    public void clearEntries() {
        entries.clear();
        scrollAmount = 0;
    }

    public List<Entry> children() {
        return Collections.unmodifiableList(entries);
    }

    public double scrollAmount() {
        return scrollAmount;
    }

    /** Clamped to the rows that do not fit the list's height. */
    public void setScrollAmount(double amount) {
        scrollAmount = Math.max(0, Math.min(amount, Math.max(0, entries.size() * ROW_HEIGHT + 4 - height)));
    }

    /** One row: its widgets, left to right. */
    public record Entry(List<AbstractWidget> children) {
    }
}
